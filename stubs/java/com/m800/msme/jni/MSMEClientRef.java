// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// a reference to the client that client delegates receive; lock() gives the client.
package com.m800.msme.jni;

public class MSMEClientRef {
    private final MSMEClient client;

    MSMEClientRef(MSMEClient client) {
        this.client = client;
    }

    /**
     * The form MSMEJNI's upcalls use. No native client stands behind the address, so lock() gives
     * null.
     */
    public MSMEClientRef(long cPtr, boolean cMemoryOwn) {
        this.client = null;
    }

    public MSMEClient lock() {
        return client;
    }
}
