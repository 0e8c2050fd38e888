// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// the client's state; swigValue() is the ordinal.
package com.m800.msme.jni;

public enum MSMEClientState {
    Finialized,
    Initializing,
    Initialized,
    Configurating,
    Ready,
    Registered;

    public int swigValue() {
        return ordinal();
    }
}
