// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// an engine enum whose constants nothing in the project names; swigToEnum is what MSMEJNI's upcalls need.
package com.m800.msme.jni;

public enum EMsmeMediaType {
    ;

    public static EMsmeMediaType swigToEnum(int swigValue) {
        // With no constants, every value reaches the throw.
        for (EMsmeMediaType e : values()) {
            if (e.ordinal() == swigValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + EMsmeMediaType.class + " with value " + swigValue);
    }
}
