// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// a call's state.
package com.m800.msme.jni;

public enum MSMECallState {
    Idle,
    Outgoing,
    Incoming,
    Answering,
    Talking,
    LocalHold,
    RemoteHold,
    Terminating,
    Reconnecting
}
