package com.m800.msme.android;

import android.content.Context;

import com.m800.msme.impl.M800MediaEngineVendor;
import com.m800.msme.impl.MediaEngineIntegration;

import media5.m5t.sce.demo.CSceDemoLibrary;

import proguard.annotation.Keep;

/*
 * Android integration of the media engine: loads the native library and initializes the engine.
 */
@Keep
public class M800AndroidIntegration implements MediaEngineIntegration
{

    /**
     * Fixed, so getVendor always reports WebRTC.
     */
    private static final M800MediaEngineVendor vendor = M800MediaEngineVendor.WebRTC;


    @Override
    public M800MediaEngineVendor getVendor() {
        return vendor;
    }

    @Override
    public void loadLibraries()
    {
        // The native engine ("msmeVie") can't be had: the plain-Java stand-in of its proxy classes
        // (stubs/java, com.m800.msme.jni) needs no library.
    }

    @Override
    public void init(Context context)
    {
        CSceDemoLibrary.a(context);
    }


}
