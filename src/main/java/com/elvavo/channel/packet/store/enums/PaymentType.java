/*
 * Jackson writes the constant names as they are, so their exact spelling, capitals included, is
 * what gets sent.
 */
package com.elvavo.channel.packet.store.enums;

/**
 * How an item is paid: through the Android store, or not at all for a free item.
 */
public enum PaymentType {
    Android,
    Free
}
