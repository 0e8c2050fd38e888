/*
 * Lists the store types; each constant's public key stays null until setPublicKey is called.
 */
package com.elvavo.store;

public enum StoreType {
    GooglePlay;

    private String mPublicKey = null;

    public String getPublicKey() {
        return mPublicKey;
    }

    protected void setPublicKey(String key) {
        this.mPublicKey = key;
    }
}
