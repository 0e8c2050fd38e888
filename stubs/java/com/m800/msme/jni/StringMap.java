// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// a string-to-string map kept in Java.
package com.m800.msme.jni;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringMap {
    private final Map<String, String> map = new LinkedHashMap<>();

    public StringMap() {
    }

    /**
     * The form MSMEJNI's upcalls use; with no native map behind the address it starts empty.
     */
    public StringMap(long cPtr, boolean cMemoryOwn) {
    }

    public void set(String key, String value) {
        map.put(key, value);
    }

    public String get(String key) {
        return map.get(key);
    }

    public boolean empty() {
        return map.isEmpty();
    }

    StringList keys() {
        return new StringList(new ArrayList<>(map.keySet()));
    }
}
