// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// what the client is started for; swigValue() is the ordinal.
package com.m800.msme.jni;

public enum MSMEClientPurpose {
    Normal,
    ProcessPush;

    public int swigValue() {
        return ordinal();
    }
}
