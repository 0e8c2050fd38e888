// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// on-net (app to app) or off-net (to a phone number); swigValue() is the ordinal.
package com.m800.msme.jni;

public enum MSMECallType {
    Onnet,
    Offnet;

    public int swigValue() {
        return ordinal();
    }
}
