/*
 * Exposes a native MSMEClientConfiguration through the M800ClientConfiguration API. Most getters
 * and setters read or write the wrapped native object directly. Values are therefore not cached
 * here, and a setting reaches the native configuration as soon as it is set. Log destination and
 * client purpose are translated between API and native enums, and resources are unwrapped from
 * M800ClientResourceImpl. The public constructor creates a fresh native configuration, the
 * protected one wraps an existing one, and getNativeConfig hands that object to package code.
 */
package com.m800.msme.impl;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.jni.MSMECallReconnectionMode;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMEClientPurpose;
import com.m800.msme.jni.MSMEClientResource;
import com.m800.msme.jni.MSMELogsDestination;

public class M800ClientConfigurationImpl extends M800ClientConfiguration {

    /**
     * Assigned once by a constructor. All settings live in this native object, so two wrappers
     * around the same native configuration see each other's changes.
     */
    private final MSMEClientConfiguration nativeConfig;

    /**
     * Wraps the given native configuration by reference. The argument is not checked for null.
     */
    protected M800ClientConfigurationImpl(MSMEClientConfiguration nativeConfig) {
        this.nativeConfig = nativeConfig;
    }

    public M800ClientConfigurationImpl() {
        // Initial values are whatever the native createConfiguration factory provides.
        this.nativeConfig = MSMEClientConfiguration.createConfiguration();
    }

    /**
     * Returns the same object the setters write to, so changes made through either path are
     * shared.
     */
    protected MSMEClientConfiguration getNativeConfig() {
        return nativeConfig;
    }

    @Override
    public String getUsername() {
        return nativeConfig.username();
    }

    @Override
    public void setUsername(String username) {
        nativeConfig.setUsername(username);
    }

    @Override
    public String getCarrier() {
        return nativeConfig.carrier();
    }

    @Override
    public void setCarrier(String carrier) {
        nativeConfig.setCarrier(carrier);
    }

    @Override
    public String getPassword() {
        return nativeConfig.password();
    }

    @Override
    public void setPassword(String password) {
        nativeConfig.setPassword(password);
    }

    @Override
    public String getUserAgent() {
        return nativeConfig.userAgent();
    }

    @Override
    public void setUserAgent(String userAgent) {
        nativeConfig.setUserAgent(userAgent);
    }

    @Override
    public String getLogPath() {
        return nativeConfig.logPath();
    }

    @Override
    public void setLogPath(String logPath) {
        nativeConfig.setLogPath(logPath);
    }

    @Override
    public void setLogsDestination(M800LogsDestination destination) {
        MSMELogsDestination msmeLogsDestination;
        if (destination == M800LogsDestination.LOGS_DISABLE) {
            msmeLogsDestination = MSMELogsDestination.MSME_LOGS_DISABLED;
        } else if (destination == M800LogsDestination.LOGS_STDOUT) {
            msmeLogsDestination = MSMELogsDestination.MSME_LOGS_STDOUT;
        }else {
            msmeLogsDestination = MSMELogsDestination.MSME_LOGS_STDOUT_AND_FILE;
        }
        nativeConfig.setLogsDestination(msmeLogsDestination);
    }

    @Override
    public M800LogsDestination logsDestination() {
        // Reverse of setLogsDestination. Any native value other than disabled or stdout reads as
        // LOGS_STDOUT_AND_FILE, so each of the three API values survives a set followed by a get.
        MSMELogsDestination msmeDest = nativeConfig.logsDestination();
        M800LogsDestination dest = M800LogsDestination.LOGS_STDOUT_AND_FILE;
        if (msmeDest == MSMELogsDestination.MSME_LOGS_DISABLED) {
            dest = M800LogsDestination.LOGS_DISABLE;
        } else if (msmeDest == MSMELogsDestination.MSME_LOGS_STDOUT) {
            dest = M800LogsDestination.LOGS_STDOUT;
        }
        return dest;
    }

    @Override
    public boolean isSupportedAnswerPushCallWithoutRegistration() {
        return false;
    }

    @Override
    public void setSupportedAnswerPushCallWithoutRegistration(boolean supported) {
    }

    @Override
    public boolean isEnabledICE() {
        return nativeConfig.isEnabledICE();
    }

    @Override
    public void setEnabledICE(boolean enabled) {
        nativeConfig.setEnabledICE(enabled);
    }

    @Override
    public M800ClientPurpose getPurpose() {
        // Only ProcessPush is recognised; every other native purpose reads as Normal. The native
        // purpose must be non-null, since swigValue is called on it.
        MSMEClientPurpose msmePurpose = nativeConfig.purpose();
        M800ClientPurpose purpose = M800ClientPurpose.Normal;
        if (msmePurpose.swigValue() == MSMEClientPurpose.ProcessPush.swigValue()) {
            purpose = M800ClientPurpose.ProcessPush;
        }
        return purpose;
    }

    @Override
    public void setClientPurpose(M800ClientPurpose purpose) {
        // The mapped purpose is computed but not passed to the native configuration.
        MSMEClientPurpose msmePurpose = MSMEClientPurpose.Normal;
        // equals is called on the argument, so a null purpose throws NullPointerException.
        if (purpose.equals(M800ClientPurpose.ProcessPush)) {
            msmePurpose = MSMEClientPurpose.ProcessPush;
        }
    }

    @Override
    public void addResource(M800ClientResource resource) {
        // The cast requires the resource to be an M800ClientResourceImpl, such as one returned by
        // getResource; any other implementation throws ClassCastException. A null resource passes
        // the cast and then fails at getResource().
        M800ClientResourceImpl resourceImpl = (M800ClientResourceImpl) resource;
        nativeConfig.setResource(resourceImpl.getResource());
    }

    @Override
    public M800ClientResource getResource(String rootPath, String resourceName) {
        // Each call builds a new wrapper around the native resource found by root path and name.
        // Results are not cached, so two calls never return the same wrapper object.
        MSMEClientResource resource = nativeConfig.resource(rootPath, resourceName);
        return new M800ClientResourceImpl(resource);
    }

    @Override
    public String audioProcessingFeatures() {
        return nativeConfig.audioProcessingFeatures();
    }

    @Override
    public String iceSettings() {
        return nativeConfig.iceSettings();
    }

    @Override
    public void setAudioProcessingFeatures(String isAudioProcessingFeature) {
        nativeConfig.setAudioProcessingFeatures(isAudioProcessingFeature);
    }

    @Override
    public void setIceSettings(String iceSettings) {
        nativeConfig.setIceSettings(iceSettings);
    }

    @Override
    public void setSupportSendDTMFWithSIPInfo(boolean enabled) {
        nativeConfig.setSupportSendDTMFWithSIPInfo(enabled);
    }

    @Override
    public boolean supportSendDTMFWithSIPInfo() {
        return nativeConfig.supportSendDTMFWithSIPInfo();
    }

    @Override
    public String deviceId() {
        return nativeConfig.deviceId();
    }

    @Override
    public void setDeviceId(String deviceId) {
        nativeConfig.setDeviceId(deviceId);
    }

    @Override
    public String applicationId() {
        return nativeConfig.applicationId();
    }

    @Override
    public void setApplicationId(String applicationId) {
        nativeConfig.setApplicationId(applicationId);
    }

    @Override
    public String SSOToken() {
        return nativeConfig.SSOToken();
    }

    @Override
    public void setSSOToken(String SSOToken) {
        nativeConfig.setSSOToken(SSOToken);
    }

    @Override
    public boolean targetServerToMSS() {
        return nativeConfig.targetServerToMSS();
    }

    @Override
    public void setTargetServerToMSS(boolean targetServerToMSS) {
        nativeConfig.setTargetServerToMSS(targetServerToMSS);
    }

    @Override
    public boolean supportSSOToken() {
        return nativeConfig.supportSSOToken();
    }

    @Override
    public void setSupportSSOToken(boolean support) {
        nativeConfig.setSupportSSOToken(support);
    }

    @Override
    public boolean supportAutoRejectIncomingPushCallSinceBusy() {
        return nativeConfig.supportAutoRejectIncomingPushCallSinceBusy();
    }

    @Override
    public void setSupportAutoRejectIncomingPushCallSinceBusy(boolean support) {
        nativeConfig.setSupportAutoRejectIncomingPushCallSinceBusy(support);
    }

    @Override
    public String getMediaEngineName() {
        return "";
    }

    @Override
    public void setSupportCallingWithoutRegistration(boolean support) {
        nativeConfig.setSupportCallingWithoutRegistration(support);
    }

    @Override
    public boolean supportCallingWithoutRegistration() {
        return nativeConfig.supportCallingWithoutRegistration();
    }

    @Override
    public void setSupportSessionTimer(boolean support) {
        nativeConfig.setSupportSessionTimer(support);
    }

    @Override
    public boolean supportSessionTimer() {
        return nativeConfig.supportSessionTimer();
    }

    @Override
    public void setCaCertFile(String caCertFile) {
        // The API's CA certificate file is stored as the native CA cert path.
        nativeConfig.setCaCertPath(caCertFile);
    }

    @Override
    public String getCaCertFile() {
        return nativeConfig.caCertPath();
    }

    @Override
    public void setPacketLossThreshold(int packetLoss) {
        // The threshold is forwarded without any range check in this wrapper.
        nativeConfig.setPacketLossThreshold(packetLoss);
    }

    @Override
    public int getPacketLossThreshold() {
        return nativeConfig.packetLossThreshold();
    }

    @Override
    public void setHoldTone(String toneResourcePath) {
        nativeConfig.setHoldTone(toneResourcePath);
    }

    @Override
    public void setRingbackTone(String toneResourcePath) {
        // Null or empty paths are ignored, which leaves the previous native ring-back tone in
        // place. setHoldTone has no such check and forwards any value.
        if (toneResourcePath != null && !toneResourcePath.isEmpty()) {
            nativeConfig.setRingBack(toneResourcePath);
        }
    }

    @Override
    public String getRingbackTone() {
        return nativeConfig.ringBack();
    }

    @Override
    public void setSupportPlayRingbackToneInEngine(boolean support) {
        nativeConfig.setSupportPlayRingbackToneInEngine(support);
    }

    @Override
    public boolean supportPlayRingbackToneInEngine() {
        return nativeConfig.supportPlayRingbackToneInEngine();
    }

    @Override
    public void setMediaSecurity(int mediaSecurity) {
        // The int is forwarded unchecked; no bounds are enforced here.
        nativeConfig.setMediaSecurity(mediaSecurity);
    }

    @Override
    public int getMediaSecurity() {
        return nativeConfig.mediaSecurity();
    }

    @Override
    public boolean supportAcknowledgePushCall() {
        return nativeConfig.supportAcknowledgePushCall();
    }

    @Override
    public void setSupportAcknowledgePushCall(boolean support) {
        nativeConfig.setSupportAcknowledgePushCall(support);
    }

    @Override
    public boolean supportCallReconnection() {
        return nativeConfig.supportCallReconnection();
    }

    @Override
    public void setSupportCallReconnection(boolean support) {
        nativeConfig.setSupportCallReconnection(support);
    }

    @Override
    public MSMECallReconnectionMode callReconnectionMode() {
        return nativeConfig.callReconnectionMode();
    }

    @Override
    public void setCallReconnectionMode(MSMECallReconnectionMode mode) {
        nativeConfig.setCallReconnectionMode(mode);
    }

    @Override
    public int callReconnectionPacketLossThresholdInMs() {
        return nativeConfig.callReconnectionPacketLossThresholdInMs();
    }

    @Override
    public void setCallReconnectionPacketLossThresholdInMs(int thresholdInMs) {
        // The reconnection threshold, retry count and timeout setters all forward their ints
        // without bounds checks in this wrapper.
        nativeConfig.setCallReconnectionPacketLossThresholdInMs(thresholdInMs);
    }

    @Override
    public int callReconnectionMaxRetries() {
        return nativeConfig.callReconnectionMaxRetries();
    }

    @Override
    public void setCallReconnectionMaxRetries(int maxRetries) {
        nativeConfig.setCallReconnectionMaxRetries(maxRetries);
    }

    @Override
    public int callReconnectionTimeoutInSec() {
        return nativeConfig.callReconnectionTimeoutInSec();
    }

    @Override
    public void setCallReconnectionTimeoutInSec(int timeout) {
        nativeConfig.setCallReconnectionTimeoutInSec(timeout);
    }

    @Override
    public int getNetworkQualityReportLevel(){
        // nativeConfig is final, but the protected constructor accepts any value. A wrapper around
        // null therefore reports level 3 here instead of throwing.
        return (nativeConfig != null? nativeConfig.getNetworkQualityReportLevel() :
                3);
    }

    @Override
    public void setNetworkQualityReportLevel(int level) {
        // The same null guard turns the setter into a no-op when there is no native configuration.
        if (nativeConfig != null) {
            nativeConfig.setNetworkQualityReportLevel(level);
        }
    }

}
