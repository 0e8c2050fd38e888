// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// the connectivity-check listener (a SWIG director). Only MSMEJNI names it.
package com.m800.msme.jni;

public abstract class MSMEConnectivityFeedback {

    public void feedback(boolean success, double bandwidth, double latency, int sent, int received, int lost, String info) {
    }
}
