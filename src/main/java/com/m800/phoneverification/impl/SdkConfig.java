/*
 * Mutable holder for SDK settings. It keeps home and current Mcc/Mnc values, subscriber and device
 * ids, application and developer keys with their secrets, language, SDK version and a call-log
 * flag. It has only plain getters and setters, with no validation. Every field starts null except
 * callLogEditable, which starts false.
 */
package com.m800.phoneverification.impl;

public class SdkConfig {
    private String homeMnc;
    private String homeMcc;
    private String currentMnc;
    private String currentMcc;
    private String subscriberId;
    private String deviceId;
    /**
     * developerKey, applicationKey, language, appSecret and devSecret correspond to the key,
     * secret and language parameters of M800VerificationManager.init.
     */
    private String developerKey;
    private String language;
    private String applicationKey;
    private String sdkVersion;
    /**
     * The only field with an explicit default; it stays false unless setCallLogEditable(true) is
     * called.
     */
    private boolean callLogEditable = false;
    private String appSecret;
    private String devSecret;

    public SdkConfig() {
    }

    public String getHomeMnc() {
        return this.homeMnc;
    }

    /**
     * Every setter stores its argument as given, null included; the "m" prefix on parameter names
     * has no effect.
     */
    public void setHomeMnc(String mHomeMnc) {
        this.homeMnc = mHomeMnc;
    }

    public String getHomeMcc() {
        return this.homeMcc;
    }

    public void setHomeMcc(String mHomeMcc) {
        this.homeMcc = mHomeMcc;
    }

    public String getCurrentMnc() {
        return this.currentMnc;
    }

    public void setCurrentMnc(String mCurrentMnc) {
        this.currentMnc = mCurrentMnc;
    }

    public String getCurrentMcc() {
        return this.currentMcc;
    }

    public void setCurrentMcc(String mCurrentMcc) {
        this.currentMcc = mCurrentMcc;
    }

    public String getSubscriberId() {
        return this.subscriberId;
    }

    public void setSubscriberId(String mSubscriberId) {
        this.subscriberId = mSubscriberId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String mDeviceId) {
        this.deviceId = mDeviceId;
    }

    public String getDeveloperKey() {
        return this.developerKey;
    }

    public void setDeveloperKey(String mDeveloperKey) {
        this.developerKey = mDeveloperKey;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String mLanguage) {
        this.language = mLanguage;
    }

    public String getApplicationKey() {
        return this.applicationKey;
    }

    public void setApplicationKey(String mApplicationKey) {
        this.applicationKey = mApplicationKey;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public void setSdkVersion(String mSdkVersion) {
        this.sdkVersion = mSdkVersion;
    }

    public boolean isCallLogEditable() {
        return this.callLogEditable;
    }

    public void setCallLogEditable(boolean mIsCallLogEditable) {
        this.callLogEditable = mIsCallLogEditable;
    }

    public String getAppSecret() {
        return this.appSecret;
    }

    public void setAppSecret(String mSecret) {
        this.appSecret = mSecret;
    }

    public String getDevSecret() {
        return this.devSecret;
    }

    public void setDevSecret(String mSecret) {
        this.devSecret = mSecret;
    }
}
