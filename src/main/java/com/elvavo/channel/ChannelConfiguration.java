/*
 * Holds the settings for one XMPP channel: the server lists and a rotation index over them,
 * credentials, timeouts, and the session fields used to sign a login. getCurrentServer and
 * advanceServer move one index across the main servers and then the fallback servers, wrapping
 * back to the first entry; setMainServers and resetServer set it to zero. buildLoginSignature
 * fills in missing session fields, stores a session signature, sets a new nonce and returns an
 * HMAC over these fields through computeSignature. The reply timeout is not stored here: it is
 * read from and written to Smack's global default, so every instance shares it.
 */
package com.elvavo.channel;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;
import com.elvavo.utils.HmacSigner;
import com.elvavo.utils.ElvavoStringUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration Channel
 */
public class ChannelConfiguration
{
    private static final String logTag = ChannelConfiguration.class.getSimpleName();

    /**
     * When this is null, server selection uses the fallback list alone.
     */
    private List<XMPPServerInfo> mainServers = null;

    /**
     * Only getCurrentServer is synchronized; advanceServer, resetServer and setMainServers change
     * this index without taking the lock.
     */
    protected int currentServerIndex = 0; // index over the main servers first, then the fallback servers

    private boolean enabled = true;

    private String serverOverride = null;

    private String username;
    private String password;
    private String token;
    private String domain;
    private String clientId;
    private String resource;

    private long idleTimeoutSeconds = 240;
    /**
     * Connect timeout in milliseconds, ten seconds unless setConnectTimeout changes it.
     */
    private int connectTimeoutMs = 10000;

    private String clientName = "Jean";
    private boolean useSsl = false;

    /**
     * Static, so a single listener receives error codes from every channel; XmppChannel reads it
     * directly when a send fails.
     */
    protected static ErrorListener errorListener = null;

    /**
     * Each server added here takes the protocol that matches useSsl at the moment it is added, so
     * setUseSsl must be called first to affect it.
     */
    private List<XMPPServerInfo> fallbackServers = new ArrayList<XMPPServerInfo>();

    //Athentication
    private String signUpVersion = "SGINUP_V15"; //Override if not defined;
    /**
     * Unix time in seconds as a decimal string; buildLoginSignature sets it one hour ahead when it
     * is empty.
     */
    private String sessionExpiry = null;
    private String sessionSignature = null;
    private String nonce = null;
    private String loginName = null;

    public interface ErrorListener {
        void onErrorCode(int errorCode);
    }


    public ChannelConfiguration()
    {
        // Writes Smack's global default reply timeout, so creating any configuration sets it to 60
        // seconds for all connections.
        setReplyTimeout(60000);
    }

    @Nullable
    public synchronized XMPPServerInfo getCurrentServer()
    {
        // The index counts main servers first, then fallbacks. Example with 2 main and 1 fallback:
        // index 0 or 1 selects a main server, 2 selects fallbackServers[0], and 3 or more is reset
        // to 0 and selects the first main server.
        XMPPServerInfo server = null;

        if (mainServers != null && !mainServers.isEmpty()) { // Use IM Server

            int nMainServer = mainServers.size();
            int nFallbackServer = fallbackServers == null ? 0 : fallbackServers.size();
            int totalServerCount = nMainServer + nFallbackServer;

            if (currentServerIndex < nMainServer) {
                server = mainServers.get(currentServerIndex);
            } else if ((currentServerIndex < totalServerCount)) {

                if (fallbackServers == null) {
                    currentServerIndex = 0;
                    server = mainServers.get(currentServerIndex);
                } else {
                    server = fallbackServers.get(currentServerIndex - nMainServer);
                }

            } else {

                currentServerIndex = 0;
                server = mainServers.get(currentServerIndex);

            }
        } else { // Use fallback servers only

            if (currentServerIndex >= fallbackServers.size()) {
                currentServerIndex = 0;
            }

            server = fallbackServers.get(currentServerIndex);
        }

        return server;
    }

    /**
     * @return Whether it has reached the last server and has reverted back to the first server
     */
    public boolean advanceServer()
    {
        // Example with 2 main and 1 fallback: the index goes 0 to 1 to 2. From 2, the next value 3
        // reaches the total, so the index wraps to 0 and true is returned. A main list that is set
        // but empty counts only the fallbacks.
        boolean backToMainServer = false;

        if (mainServers != null) {

            int nMainServer = mainServers.size();

            int nFallbackServer = fallbackServers == null ? 0 : fallbackServers.size();

            int nextServerIdx = currentServerIndex + 1;

            if (nextServerIdx >= nMainServer + nFallbackServer) {
                currentServerIndex = 0;
                backToMainServer = true;

                ElvavoLog.warn(logTag, "next IM Server - Retry again with main server.");
            } else {
                currentServerIndex = nextServerIdx;
            }
        } else if (fallbackServers != null) {

            int next = currentServerIndex + 1;

            if (next >= fallbackServers.size()) {
                currentServerIndex = 0;
                backToMainServer = true;

                ElvavoLog.warn(logTag, "next SignUp Server - Retry again with main server.");
            } else {
                currentServerIndex = next;
            }
        }

        return backToMainServer;
    }

    public void resetServer() {
        ElvavoLog.debug(logTag, "resetServer(): mCurrentServer set to MAIN_SERVER_INDEX");
        currentServerIndex = 0;
    }

    public void setMainServers(List<XMPPServerInfo> mainServers) {
        // Replacing the main list restarts the rotation at its first entry.
        this.mainServers = mainServers;
        currentServerIndex = 0;
    }

    public void addFallbackServer(@Nonnull String host, @Nonnull String port)
    {
        final XMPPServerInfo server = new XMPPServerInfo(host, port, "xmpp");

        // The protocol is "xmpps" when SSL is enabled at add time, and "xmpp" otherwise.
        if (isUseSsl()) {
            server.setProtocol("xmpps");
        }

        fallbackServers.add(server);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getServerOverride() {
        return serverOverride;
    }

    public void setServerOverride(String serverOverride) {
        this.serverOverride = serverOverride;
    }

    public long getReplyTimeout() {
        // Reads Smack's process-wide default rather than a per-instance value.
        return org.jivesoftware.smack.SmackConfiguration.getDefaultPacketReplyTimeout();
    }

    public void setReplyTimeout(int ms) {
        org.jivesoftware.smack.SmackConfiguration.setDefaultPacketReplyTimeout(ms);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setClientName(@Nonnull String clientName) {
        this.clientName = clientName;
    }

    public String getClientName() {
        return clientName;
    }

    public void setDomain(@Nonnull String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isDomain(@Nonnull String domain) {
        // Case-insensitive; a null argument throws NullPointerException because the call is made
        // on the argument.
        return domain.equalsIgnoreCase(this.domain);
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    protected String getResource() {
        return resource;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(@Nonnull String username) {

        // An empty username is only logged; it is still stored.
        if(TextUtils.isEmpty(username)){
            ElvavoLog.error("username should not be empty");
        }

        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public String getSignUpVersion() {
        return signUpVersion;
    }

    public void setSignUpVersion(String signUpVersion) {
        this.signUpVersion = signUpVersion;
    }

    public String getSessionExpiry() {
        return sessionExpiry;
    }

    public void setSessionExpiry(String sessionExpiry) {
        this.sessionExpiry = sessionExpiry;
    }

    public String getSessionSignature() {
        return sessionSignature;
    }

    public void setSessionSignature(String sessionSignature) {
        this.sessionSignature = sessionSignature;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * Generate the Signature from the {@link ChannelConfiguration}
     *
     * @param fullJid The full JID to sign, may be null.
     */
    public String buildLoginSignature(String fullJid) throws InvalidKeyException, NoSuchAlgorithmException {
        // A null version is replaced with the default first, so the equals call further down never
        // runs on null.
        if (getSignUpVersion() == null) {
            setSignUpVersion("SGINUP_V15");
        }

        // A new expiry is set, and the stored session signature dropped so it is rebuilt below,
        // when there is no expiry or when the version is the default one. With any other version,
        // an existing expiry and signature are kept. Example: at 1000 seconds the expiry becomes
        // "4600".
        String expiry = getSessionExpiry();
        if (expiry == null || expiry.isEmpty()) {
            //Generate an expiry one hour from now
            setSessionExpiry("" + (System.currentTimeMillis() / 1000L + 60 * 60));
            setSessionSignature(null);
        } else if (getSignUpVersion().equals("SGINUP_V15")) {
            setSessionExpiry("" + (System.currentTimeMillis() / 1000L + 60 * 60));
            setSessionSignature(null);
        }

        // The login name falls back to the client id; it is also the key passed to HmacSigner.
        if (getLoginName() == null || getLoginName().isEmpty()) {
            setLoginName(this.getClientId());
        }

        // The session signature covers only the version and the expiry, because the session
        // signature passed in is null.
        if (getSessionSignature() == null || getSessionSignature().isEmpty()) {
            setSessionSignature(computeSignature(getSignUpVersion(), getSessionExpiry(), null, null, getLoginName(), null));
        }

        // The nonce is the current time in milliseconds and is replaced on every call.
        setNonce(String.valueOf(System.currentTimeMillis()));

        // The returned signature covers the version, expiry, session signature, nonce and, when
        // given, the JID.
        return computeSignature(getSignUpVersion(), getSessionExpiry(), getSessionSignature(), getNonce(), getLoginName(), fullJid);
    }

    /**
     * Compute the signature from scratch from different parts. This is just a reusable method based on the logic
     * used in {@link #buildLoginSignature(String)}
     */
    protected static String computeSignature(@Nonnull String signUpVersion,
                                             @Nonnull String sessionExpiry,
                                             @Nullable String sessionSignature,
                                             @Nullable String nonce,
                                             @Nonnull String loginName,
                                             @Nullable String fulljid) throws NoSuchAlgorithmException, InvalidKeyException {
        if (fulljid != null) {
            // A non-null JID must parse as a full JID; otherwise Preconditions throws
            // NullPointerException with the JID in the message.
            Preconditions.checkNotNull(ElvavoStringUtils.parseFullJid(fulljid), "fullJid is not read full jid:" + fulljid);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(signUpVersion); //1-Version

        builder.append(sessionExpiry); //2-SessionExpiry

        // The nonce and the JID are appended only when a session signature is present. Example:
        // version "V", expiry "4600", session "S", nonce "9" and JID "u@d/r" give the signed
        // string "V4600S9u@d/r".
        if (sessionSignature != null) //3-SessionSignature, do not append if null
        {
            builder.append(sessionSignature);

            if (nonce != null) { //4-nonce, do not append if null
                builder.append(nonce);
            }

            if (fulljid != null) //5-fulljid, do not append if null
            {
                builder.append(fulljid);
            }
        }

        // The result depends only on the concatenated string and the login name passed as key.
        return HmacSigner.sign(builder.toString(), loginName);
    }
    	
    /**
     * Returns the JSON equivalent including the private password.
     *
     * @return the JSON equivalent
     */
    public String toJson()
    {
        String json = "";
        try {
            // Jackson serializes this object through its getters.
            json = JsonMapper.getMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A serialization error is logged, and the empty string is returned instead of an
            // exception.
            ElvavoLog.error("ChannelConfiguration", e.getMessage(), e);
        }

        return json;
    }

    public long getIdleTimeout()
    {
        // In seconds, unlike the connect and reply timeouts, which are in milliseconds.
        return idleTimeoutSeconds;
    }

    public boolean isLoggingEnabled() {
        // Mirrors the global log switch, not a per-channel setting.
        return ElvavoLog.isEnabled();
    }

    public void setConnectTimeout(int ms) {
        this.connectTimeoutMs = ms;
    }

    public int getConnectTimeout() {
        return connectTimeoutMs;
    }
}
