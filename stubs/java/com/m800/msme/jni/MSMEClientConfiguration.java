// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// the client configuration, kept as plain fields, with the server resources it is given.
package com.m800.msme.jni;

import java.util.ArrayList;
import java.util.List;

public class MSMEClientConfiguration {
    private final List<MSMEClientResource> resources = new ArrayList<>();
    private String username;
    private String carrier;
    private String password;
    private String userAgent;
    private String logPath;
    private MSMELogsDestination logsDestination = MSMELogsDestination.MSME_LOGS_DISABLED;
    private boolean enabledICE;
    private String audioProcessingFeatures;
    private String iceSettings;
    private boolean supportSendDTMFWithSIPInfo;
    private String deviceId;
    private String applicationId;
    private String ssoToken;
    private boolean targetServerToMSS;
    private boolean supportSSOToken;
    private boolean supportAutoRejectIncomingPushCallSinceBusy;
    private boolean supportCallingWithoutRegistration;
    private boolean supportSessionTimer;
    private String caCertPath;
    private int packetLossThreshold;
    private String holdTone;
    private String ringBack;
    private boolean supportPlayRingbackToneInEngine;
    private int mediaSecurity;
    private boolean supportAcknowledgePushCall;
    private boolean supportCallReconnection;
    private MSMECallReconnectionMode callReconnectionMode;
    private int callReconnectionPacketLossThresholdInMs;
    private int callReconnectionMaxRetries;
    private int callReconnectionTimeoutInSec;
    private int networkQualityReportLevel = 3;

    public static MSMEClientConfiguration createConfiguration() {
        return new MSMEClientConfiguration();
    }

    public MSMEClientPurpose purpose() {
        return MSMEClientPurpose.Normal;
    }

    public void setResource(MSMEClientResource resource) {
        resources.add(resource);
    }

    /**
     * The resource of the given type and priority, or null.
     */
    public MSMEClientResource resource(String type, String priority) {
        for (MSMEClientResource r : resources) {
            if (type != null && type.equals(r.type()) && priority != null && priority.equals(r.priority())) {
                return r;
            }
        }
        return null;
    }

    public String username() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String carrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String password() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String userAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String logPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public MSMELogsDestination logsDestination() {
        return logsDestination;
    }

    public void setLogsDestination(MSMELogsDestination logsDestination) {
        this.logsDestination = logsDestination;
    }

    public boolean isEnabledICE() {
        return enabledICE;
    }

    public void setEnabledICE(boolean enabledICE) {
        this.enabledICE = enabledICE;
    }

    public String audioProcessingFeatures() {
        return audioProcessingFeatures;
    }

    public void setAudioProcessingFeatures(String audioProcessingFeatures) {
        this.audioProcessingFeatures = audioProcessingFeatures;
    }

    public String iceSettings() {
        return iceSettings;
    }

    public void setIceSettings(String iceSettings) {
        this.iceSettings = iceSettings;
    }

    public boolean supportSendDTMFWithSIPInfo() {
        return supportSendDTMFWithSIPInfo;
    }

    public void setSupportSendDTMFWithSIPInfo(boolean supportSendDTMFWithSIPInfo) {
        this.supportSendDTMFWithSIPInfo = supportSendDTMFWithSIPInfo;
    }

    public String deviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String applicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String SSOToken() {
        return ssoToken;
    }

    public void setSSOToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public boolean targetServerToMSS() {
        return targetServerToMSS;
    }

    public void setTargetServerToMSS(boolean targetServerToMSS) {
        this.targetServerToMSS = targetServerToMSS;
    }

    public boolean supportSSOToken() {
        return supportSSOToken;
    }

    public void setSupportSSOToken(boolean supportSSOToken) {
        this.supportSSOToken = supportSSOToken;
    }

    public boolean supportAutoRejectIncomingPushCallSinceBusy() {
        return supportAutoRejectIncomingPushCallSinceBusy;
    }

    public void setSupportAutoRejectIncomingPushCallSinceBusy(boolean supportAutoRejectIncomingPushCallSinceBusy) {
        this.supportAutoRejectIncomingPushCallSinceBusy = supportAutoRejectIncomingPushCallSinceBusy;
    }

    public boolean supportCallingWithoutRegistration() {
        return supportCallingWithoutRegistration;
    }

    public void setSupportCallingWithoutRegistration(boolean supportCallingWithoutRegistration) {
        this.supportCallingWithoutRegistration = supportCallingWithoutRegistration;
    }

    public boolean supportSessionTimer() {
        return supportSessionTimer;
    }

    public void setSupportSessionTimer(boolean supportSessionTimer) {
        this.supportSessionTimer = supportSessionTimer;
    }

    public String caCertPath() {
        return caCertPath;
    }

    public void setCaCertPath(String caCertPath) {
        this.caCertPath = caCertPath;
    }

    public int packetLossThreshold() {
        return packetLossThreshold;
    }

    public void setPacketLossThreshold(int packetLossThreshold) {
        this.packetLossThreshold = packetLossThreshold;
    }

    public void setHoldTone(String holdTone) {
        this.holdTone = holdTone;
    }

    public String ringBack() {
        return ringBack;
    }

    public void setRingBack(String ringBack) {
        this.ringBack = ringBack;
    }

    public boolean supportPlayRingbackToneInEngine() {
        return supportPlayRingbackToneInEngine;
    }

    public void setSupportPlayRingbackToneInEngine(boolean supportPlayRingbackToneInEngine) {
        this.supportPlayRingbackToneInEngine = supportPlayRingbackToneInEngine;
    }

    public int mediaSecurity() {
        return mediaSecurity;
    }

    public void setMediaSecurity(int mediaSecurity) {
        this.mediaSecurity = mediaSecurity;
    }

    public boolean supportAcknowledgePushCall() {
        return supportAcknowledgePushCall;
    }

    public void setSupportAcknowledgePushCall(boolean supportAcknowledgePushCall) {
        this.supportAcknowledgePushCall = supportAcknowledgePushCall;
    }

    public boolean supportCallReconnection() {
        return supportCallReconnection;
    }

    public void setSupportCallReconnection(boolean supportCallReconnection) {
        this.supportCallReconnection = supportCallReconnection;
    }

    public MSMECallReconnectionMode callReconnectionMode() {
        return callReconnectionMode;
    }

    public void setCallReconnectionMode(MSMECallReconnectionMode callReconnectionMode) {
        this.callReconnectionMode = callReconnectionMode;
    }

    public int callReconnectionPacketLossThresholdInMs() {
        return callReconnectionPacketLossThresholdInMs;
    }

    public void setCallReconnectionPacketLossThresholdInMs(int callReconnectionPacketLossThresholdInMs) {
        this.callReconnectionPacketLossThresholdInMs = callReconnectionPacketLossThresholdInMs;
    }

    public int callReconnectionMaxRetries() {
        return callReconnectionMaxRetries;
    }

    public void setCallReconnectionMaxRetries(int callReconnectionMaxRetries) {
        this.callReconnectionMaxRetries = callReconnectionMaxRetries;
    }

    public int callReconnectionTimeoutInSec() {
        return callReconnectionTimeoutInSec;
    }

    public void setCallReconnectionTimeoutInSec(int callReconnectionTimeoutInSec) {
        this.callReconnectionTimeoutInSec = callReconnectionTimeoutInSec;
    }

    public int getNetworkQualityReportLevel() {
        return networkQualityReportLevel;
    }

    public void setNetworkQualityReportLevel(int networkQualityReportLevel) {
        this.networkQualityReportLevel = networkQualityReportLevel;
    }
}
