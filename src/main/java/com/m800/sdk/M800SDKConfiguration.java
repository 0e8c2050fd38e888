/*
 * Declares the settings object that configures the SDK: application identifier, key and version,
 * expiration, carrier, capabilities and their signature, developer key, the Android application
 * context, and separate certificate files for IM and for calls. Each value has a getter and a
 * setter. M800SDK.newConfiguration returns an SDKConfigurationImpl instance, and
 * M800SDK.setConfiguration stores one for later reads. needToRestartWithNewConfiguration compares
 * this instance with another configuration.
 */
package com.m800.sdk;

import android.content.Context;

import java.io.File;

/**
 * SDK Configuration Interface
 */
public interface M800SDKConfiguration {

    public String getApplicationIdentifier();

    public void setApplicationIdentifier(String applicationIdentifier);

    public String getApplicationKey();

    public void setApplicationKey(String applicationKey);

    public String getApplicationVersion();

    public void setApplicationVersion(String applicationVersion);

    public String getExpiration();

    public void setExpiration(String expiration);

    public String getCarrier();

    public void setCarrier(String carrier);

    public String getCapabilities();

    public void setCapabilities(String capabilities);

    public String getCapabilitiesSignature();

    public void setCapabilitiesSignature(String capabilitiesSignature);

    public String getDeveloperKey();

    public void setDeveloperKey(String developerKey);

    public void setAppliationContext(Context appliationContext);

    Context getApplicationContext();

    File getCertificateFileForIM();

    void setCertificateFileForIM(File certificateFileForIM);

    File getCertificateFileForCall();

    void setCertificateFileForCall(File certificateFileForCall);

    /**
     * Check if the given SDK configuration requires a restart.
     * @return true if something changed and need to restart.
     */
    boolean needToRestartWithNewConfiguration(M800SDKConfiguration configuration);

    String toString();
}
