// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// a call's direction; swigValue() is the ordinal.
package com.m800.msme.jni;

public enum MSMECallDirection {
    Incoming,
    Outgoing;

    public int swigValue() {
        return ordinal();
    }
}
