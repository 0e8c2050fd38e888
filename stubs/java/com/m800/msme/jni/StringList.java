// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// a list of strings kept in Java.
package com.m800.msme.jni;

import java.util.List;

public class StringList {
    private final List<String> list;

    StringList(List<String> list) {
        this.list = list;
    }

    public long size() {
        return list.size();
    }

    public String get(int i) {
        return list.get(i);
    }
}
