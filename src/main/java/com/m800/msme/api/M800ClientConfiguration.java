/*
 * Declares the abstract settings object that a client's start call takes and
 * getCurrentConfiguration hands back. Subclasses hold the state behind paired getters and setters:
 * server targeting, SSO token, credentials and identifiers, push-call handling, session timer,
 * call reconnection tuning, network quality reporting, media security, ICE, DTMF mode, logging, CA
 * certificate and tone files. Server endpoints are added as resource objects and looked up again
 * by their type and priority strings.
 */
package com.m800.msme.api;

import com.m800.msme.jni.MSMECallReconnectionMode;

public abstract class M800ClientConfiguration {

    /**
     * Read and written only through the deprecated setClientPurpose and getPurpose accessors
     * below.
     */
    public enum M800ClientPurpose {
        Normal,
        ProcessPush
    }

    /**
     * Describes one server endpoint. Type and priority are plain strings because getResource
     * matches a stored resource on those two values.
     */
    public abstract static class M800ClientResource {
        public abstract void setHost(String _host);

        public abstract String getHost();

        public abstract void setProtocol(String _protocol);

        public abstract String getProtocol();

        public abstract void setPriority(String _priority);

        public abstract String getPriority();

        public abstract void setPort(int _port);

        public abstract int getPort();

        public abstract void setType(String _type);

        public abstract String getType();

    }

    /**
     * These are named levels for the int passed to setMediaSecurity and returned by
     * getMediaSecurity. Insecure is 0, enabled is 1 and secure is 2.
     */
    public static int M800_MEDIA_SECURITY_IS_INSECURE = 0;
    public static int M800_MEDIA_SECURITY_IS_ENABLED = 1;
    public static int M800_MEDIA_SECURITY_IS_SECURE = 2;

    public abstract boolean targetServerToMSS();

    public abstract void setTargetServerToMSS(boolean _enabled);

    public abstract boolean supportSSOToken();

    public abstract void setSupportSSOToken(boolean _enabled);

    public abstract boolean supportCallingWithoutRegistration();

    public abstract void setSupportCallingWithoutRegistration(boolean _enabled);

    public abstract boolean supportSessionTimer();

    public abstract void setSupportSessionTimer(boolean enabled);

    /**
     * The reconnection settings that follow go together: an on/off switch, a retry cap, a
     * packet-loss threshold in milliseconds, a timeout in seconds, and a mode from
     * callReconnectionMode. The unit is part of each accessor's name, so a caller must pass
     * milliseconds or seconds accordingly.
     */
    public abstract boolean supportCallReconnection();

    public abstract void setSupportCallReconnection(boolean enabled);

    public abstract int getNetworkQualityReportLevel();

    public abstract void setNetworkQualityReportLevel(int _level);

    public abstract int getPacketLossThreshold();

    public abstract void setPacketLossThreshold(int _threshold);

    public abstract int callReconnectionMaxRetries();

    public abstract void setCallReconnectionMaxRetries(int _max_retries);

    public abstract int callReconnectionPacketLossThresholdInMs();

    public abstract void setCallReconnectionPacketLossThresholdInMs(int _value_in_ms);

    public abstract int callReconnectionTimeoutInSec();

    public abstract void setCallReconnectionTimeoutInSec(int _value_in_sec);

    @Deprecated
    public abstract void setClientPurpose(M800ClientPurpose purpose);

    @Deprecated
    public abstract M800ClientPurpose getPurpose();

    public abstract String getLogPath();

    public abstract void setLogPath(String path);

    public abstract M800LogsDestination logsDestination();

    public abstract void setLogsDestination(M800LogsDestination destination);

    public abstract MSMECallReconnectionMode callReconnectionMode();

    public abstract void setCallReconnectionMode(MSMECallReconnectionMode mode);

    public abstract int getMediaSecurity();

    public abstract void setMediaSecurity(int value);

    public abstract boolean isEnabledICE();

    public abstract void setEnabledICE(boolean _enabled);

    public abstract String iceSettings();

    public abstract void setIceSettings(String value);

    public abstract boolean supportSendDTMFWithSIPInfo();

    public abstract void setSupportSendDTMFWithSIPInfo(boolean _enabled);

    /**
     * Media engine name has only a getter here, so subclasses decide its value.
     */
    public abstract String getMediaEngineName();

    public abstract String audioProcessingFeatures();

    public abstract void setAudioProcessingFeatures(String value);

    /**
     * Carrier's setter is declared further down, next to the user agent accessors rather than
     * beside this getter.
     */
    public abstract String getCarrier();

    public abstract String SSOToken();

    public abstract void setSSOToken(String _value);

    public abstract String getUsername();

    public abstract void setUsername(String name);

    public abstract String getPassword();

    public abstract void setPassword(String password);

    public abstract String applicationId();

    public abstract void setApplicationId(String appId);

    public abstract String getUserAgent();

    public abstract void setUserAgent(String agent);

    public abstract void setCarrier(String carrier);

    public abstract String deviceId();

    public abstract void setDeviceId(String deviceId);

    /**
     * Resources are stored through addResource and fetched again by type and priority. A lookup
     * needs both strings exactly as given on the stored resource.
     */
    public abstract void addResource(M800ClientResource resource);

    public abstract M800ClientResource getResource(String type, String priority);

    /**
     * These three switches shape push-call handling: answering without registration, acknowledging
     * the push, and rejecting an incoming push call automatically while busy.
     */
    public abstract boolean isSupportedAnswerPushCallWithoutRegistration();

    public abstract void setSupportedAnswerPushCallWithoutRegistration(boolean _enabled);

    public abstract boolean supportAcknowledgePushCall();

    public abstract void setSupportAcknowledgePushCall(boolean _enabled);

    public abstract boolean supportAutoRejectIncomingPushCallSinceBusy();

    public abstract void setSupportAutoRejectIncomingPushCallSinceBusy(boolean _enabled);

    public abstract String getCaCertFile();

    public abstract void setCaCertFile(String caCertFile);

    /**
     * Decides whether the engine itself plays the ringback tone. The tone file is supplied through
     * setRingbackTone.
     */
    public abstract boolean supportPlayRingbackToneInEngine();

    public abstract void setSupportPlayRingbackToneInEngine(boolean _enabled);

    /**
     * Tone files used for ringback and hold.
     */
    public abstract void setRingbackTone(String fileName);
    /**
     * The hold tone can only be set; unlike the ringback tone, it has no getter.
     */
    public abstract void setHoldTone(String fileName);
    public abstract String getRingbackTone();

}
