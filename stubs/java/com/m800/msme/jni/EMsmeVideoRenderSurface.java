// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// an engine enum used only as a parameter type; nothing in the project names its constants.
package com.m800.msme.jni;

public enum EMsmeVideoRenderSurface {
}
