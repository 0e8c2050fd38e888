/*
 * Mutable holder of the values that configure the SDK: application context, identifier, key and
 * version, developer key, carrier, a capability string with its signature and expiration, and
 * certificate files for messaging and calls. Setters store values as given, except for the
 * context, which is reduced to its application context. needToRestartWithNewConfiguration compares
 * eight of the string settings with another configuration to decide whether the SDK must restart.
 * toString lists every field.
 */
package com.m800.sdk.common;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.m800.logger.LogDispatcher;
import com.m800.sdk.M800SDKConfiguration;

import java.io.File;

/**
 * It is an implementation for {@link M800SDKConfiguration}.
 */
public class SDKConfigurationImpl implements M800SDKConfiguration {

    /**
     * Only the application context is kept, so the holder never retains a shorter-lived context
     * such as an activity.
     */
    private Context applicationContext = null;
    private String applicationIdentifier = null;
    private String applicationKey = null;
    private String applicationVersion = null;
    private String developerKey = null;
    private String carrier = null;
    /**
     * Capabilities and their signature are compared separately, so a change to either one forces a
     * restart.
     */
    private String capabilities = null;
    /**
     * Kept as text and compared by exact string equality, not as a date.
     */
    private String expiration = null;
    private String capabilitiesSignature = null;
    /**
     * Neither certificate file takes part in the restart comparison.
     */
    private File certificateFileForIM = null;
    private File certificateFileForCall = null;

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setAppliationContext(Context context) {
        // A null argument throws NullPointerException, because getApplicationContext is called on
        // it.
        applicationContext = context.getApplicationContext();
    }

    @Override
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    @Override
    public void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    @Override
    public String getApplicationKey() {
        return applicationKey;
    }

    @Override
    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    @Override
    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public String getCapabilitiesSignature() {
        return capabilitiesSignature;
    }

    @Override
    public void setCapabilitiesSignature(String capabilitiesSignature) {
        this.capabilitiesSignature = capabilitiesSignature;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    @Override
    public String getDeveloperKey() {
        return developerKey;
    }

    @Override
    public void setDeveloperKey(String developerKey) {
        this.developerKey = developerKey;
    }

    @Override
    public String getExpiration() {
        return expiration;
    }

    @Override
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    @Override
    public File getCertificateFileForIM() {
        return certificateFileForIM;
    }

    @Override
    public void setCertificateFileForIM(File certificateFileForIM) {
        this.certificateFileForIM = certificateFileForIM;
    }

    @Override
    public File getCertificateFileForCall() {
        return certificateFileForCall;
    }

    @Override
    public void setCertificateFileForCall(File certificateFileForCall) {
        this.certificateFileForCall = certificateFileForCall;
    }

    @Override
    public boolean needToRestartWithNewConfiguration(M800SDKConfiguration newConfig) {
        // keys are not logged
        LogDispatcher.debug("M800SDKConfiguration", "this=" + this.getApplicationIdentifier() + " newConfig=" + newConfig.getApplicationIdentifier());
        // The result starts as true and is cleared only when all eight strings are equal; the
        // context and the certificate files are ignored. For example, changing only the carrier
        // returns true, while swapping only a certificate file returns false.
        boolean ret = true;
        // equals is called on this object's values, so each of the eight must be non-null. A null
        // in newConfig simply counts as different. newConfig itself must be non-null, since it is
        // already read in the log line above.
        if (this.getApplicationIdentifier().equals(newConfig.getApplicationIdentifier())
                && this.getApplicationKey().equals(newConfig.getApplicationKey())
                && this.getApplicationVersion().equals(newConfig.getApplicationVersion())
                && this.getCarrier().equals(newConfig.getCarrier()) && this.getCapabilities().equals(newConfig.getCapabilities())
                && this.getCapabilitiesSignature().equals(newConfig.getCapabilitiesSignature())
                && this.getDeveloperKey().equals(newConfig.getDeveloperKey())
                && this.getExpiration().equals(newConfig.getExpiration())) {
            ret = false;
        }
        LogDispatcher.debug("M800SDKConfiguration", "needToRestartWithNewConfiguration ret=" + String.valueOf(ret));
        return ret;
    }

    @Override
    public String toString() {
        // applicationContext is dereferenced without a check, so toString needs
        // setAppliationContext to have run first. The file fields are null-checked and print their
        // absolute paths.
        return MoreObjects.toStringHelper(this)
                .add("context", applicationContext.toString())
                .add("applicationIdentifier", applicationIdentifier)
                .add("applicationKey", applicationKey)
                .add("applicationVersion", applicationVersion)
                .add("developerKey", developerKey)
                .add("carrier", carrier)
                .add("capabilities", capabilities)
                .add("capabilitiesSignature", capabilitiesSignature)
                .add("expiration", expiration)
                .add("certificateFileForIM", certificateFileForIM != null ? certificateFileForIM.getAbsolutePath() : null)
                .add("certificateFileForCall", certificateFileForCall != null ? certificateFileForCall.getAbsolutePath() : null)
                .toString();
    }
}
