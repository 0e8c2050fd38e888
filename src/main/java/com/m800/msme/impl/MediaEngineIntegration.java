/*
 * Media engine plug-in contract: vendor, native library loading, context initialization.
 */
package com.m800.msme.impl;

import android.content.Context;

public interface MediaEngineIntegration {
    public M800MediaEngineVendor getVendor();
    public void loadLibraries();
    public void init(Context context);
}
