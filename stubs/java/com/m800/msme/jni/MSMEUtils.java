// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// helpers over StringMap.
package com.m800.msme.jni;

public class MSMEUtils {
    public static StringList keys(StringMap map) {
        return map.keys();
    }
}
