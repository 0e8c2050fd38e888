// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// what the engine asks the app about the device (a SWIG director). The stand-in's MSMEClient reads
// the network state before a call is placed.
package com.m800.msme.jni;

public abstract class MSMEClientFeature {

    public String getIPAddress() {
        return null;
    }

    /**
     * 0 means no network.
     */
    public int getNetworkState() {
        return -1;
    }

    public int getAppState() {
        return 0;
    }
}
