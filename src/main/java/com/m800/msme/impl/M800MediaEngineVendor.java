/*
 * Closed set of the two engine vendors an integration can load.
 */
package com.m800.msme.impl;

/**
 * Vendor of the media engine that a MediaEngineIntegration loads.
 */
public enum M800MediaEngineVendor {
    Spirit,
    WebRTC
}
