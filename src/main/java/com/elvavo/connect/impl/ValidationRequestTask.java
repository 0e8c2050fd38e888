/*
 * A Runnable that calls the owner's requestValidationCode with its package-private fields, which
 * must all be set before run; it discards the returned code.
 */
package com.elvavo.connect.impl;

import com.elvavo.connect.object.PacketListener;
import com.elvavo.management.messages.enums.ValidationType;

class ValidationRequestTask implements Runnable {

    String phoneNumber;
    String country;
    String language;
    ValidationType type;
    PacketListener listener;
    ElvavoConnectMassMarketImpl owner;

    @Override
    public void run() {
        owner.requestValidationCode(phoneNumber, country, language, type, listener);
    }
}
