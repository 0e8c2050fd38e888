// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// a reference to a call that delegates receive; lock() gives the call.
package com.m800.msme.jni;

public class MSMECallRef {
    private final MSMECall call;

    MSMECallRef(MSMECall call) {
        this.call = call;
    }

    /**
     * The form MSMEJNI's upcalls use. No native call stands behind the address, so lock() gives null.
     */
    public MSMECallRef(long cPtr, boolean cMemoryOwn) {
        this.call = null;
    }

    public MSMECall lock() {
        return call;
    }
}
