/*
 * Holds one network, FACEBOOK, and its name is what CheckoutRequest sends.
 */
package com.elvavo.channel.packet.store.enums;

/**
 * Social network of a beneficiary in the store.
 */
public enum SocialType {
    FACEBOOK
}
