/*
 * Sends account requests to the server as IQ packets over the channel inherited from
 * ElvavoConnectImpl, and turns the replies into callbacks and stored state. signUp, and
 * requestNumberValidation when the user is not yet connected, go through ConnectWaitTask, which
 * connects, polls for about thirty seconds and then runs the send on its own background thread.
 * Every int-returning request returns NOT_CONNECTED_SERVER when there is no channel. Signup and
 * identity replies are parsed on ServiceExecutor and written to ElvavoDatabase, the connection
 * settings and the channel configuration before the caller's listener is called. Adding and
 * removing a phone identity call each other when the server's E.164 number differs from the
 * locally formatted one.
 */
package com.m800.sdk.connect;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoRequestIQ;
import com.elvavo.channel.packet.ElvavoResponseIQ;
import com.elvavo.connect.impl.ElvavoConnectConfig;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.MUMSAdditionIdentityRemoveRequest;
import com.elvavo.management.messages.MUMSAdditionIdentityRemoveResponse;
import com.elvavo.management.messages.MUMSAdditionIdentitySignupRequest;
import com.elvavo.management.messages.MUMSAdditionIdentitySignupResponse;
import com.elvavo.management.messages.MUMSNumberValidationRequest;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSPushToken;
import com.elvavo.management.messages.dto.MUMSPushTokenValue;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.sdk.MUMSSDKUpdatePushTokenRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUpdatePushTokenResponse;
import com.elvavo.management.messages.sdk.MUMSSDKUserDeactivationRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUserSignupRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUserSignupResponse;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.BackgroundTask;
import com.elvavo.utils.ServiceExecutor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Account-level requests over the Elvavo channel: signup, push tokens, deactivation, number
 * validation and additional phone identities.
 */
public class AccountConnection extends ElvavoConnectImpl {

    /**
     * Log tag for most messages here; the exception paths of the identity requests log under the
     * tag "ElvavoConnect" instead.
     */
    private final static String TAG = "ElvavoConnectSDK";

    /**
     * Result sink for signUp and deactivate: onSuccess gets the reply body read as a JSON object
     * map, and onError gets the packet error's code, source and message, or INVALID_PACKET with
     * source "Connect" when the reply is not a response IQ.
     */
    public static interface ResponseCallback {
        public void onError(int error, String errorCondition, String errorMessage);
        public void onSuccess(Map<String, Object> response);
    }

    /**
     * Push types accepted by updatePushToken; pushType is compared with TextUtils.equals, so it
     * must match exactly, case included, and null matches neither.
     */
    public static String PUSH_TYPE_GCM = "GCM";
    public static String PUSH_TYPE_JPUSH = "JPUSH";


    /**
     * Constructor
     *
     * @param connectConfig
     */
    public AccountConnection(ElvavoConnectConfig connectConfig) {
        super(connectConfig);
    }


    /**
     * Registers the user for this application and device and returns nothing. The outcome reaches
     * callback only: onSuccess with the raw reply map after the signup data has been stored, or
     * onError for an error packet, including SDK_TIMEOUT when no connection is made in time.
     */
    public void signUp(final String networkId, final String networkDisplayName,
                       final String language, final String sdkVersion, final String bundleId,
                       final ResponseCallback callback) {
        // Adapter from packet events to callback; it is also passed to ConnectWaitTask, so a
        // connect timeout arrives here as an error packet and ends in onError.
        final PacketListener listener = new PacketListener() {
            @Override
            public void onPacketFrom(String jid, ElvavoBaseIQ result) {
                handleJsonResponse((ElvavoResponseIQ)result, callback);
            }

            @Override
            public void onPacketReceived(ElvavoBaseIQ packet) {
                handleErrorResponse(packet, callback);
            }
        };

        // The body runs only after ConnectWaitTask sees the current user connected, and it runs on
        // that task's background thread.
        ConnectWaitTask signUpTask = new ConnectWaitTask(new BackgroundTask() {
            @Override
            public void run() {
                ElvavoRequestIQ iq = new ElvavoRequestIQ();
                MUMSSDKUserSignupRequest signupRequest = new MUMSSDKUserSignupRequest();
                // The application key, device id and device information all come from the
                // connection settings, so these must be set before signUp is called.
                signupRequest.setApplicationKey(getConnectionSettings().getApplicationKey());
                signupRequest.setSourceNetworkId(networkId);
                signupRequest.setSourceNetworkDisplayName(networkDisplayName);
                signupRequest.setLanguage(language);
                signupRequest.setDeviceId(getConnectionSettings().getDeviceInfoId());
                signupRequest.setDeviceInformation(getConnectionSettings().createMobileDevice());
                signupRequest.setSdkVersion(sdkVersion);
                signupRequest.setBundleId(bundleId);
                iq.setPayload(signupRequest);
                getChannel().sendIQ(iq, new PacketListener() {
                    @Override
                    public void onPacketFrom(String jid, ElvavoBaseIQ result) {
                        // Storage work moves to ServiceExecutor, which calls listener afterwards,
                        // so callback sees success only after the database and settings writes
                        // have run.
                        handleSignupResponse(jid, result, language, listener);
                    }

                    @Override
                    public void onPacketReceived(ElvavoBaseIQ packet) {
                        // A packet with no error object disconnects the channel before it is
                        // passed on; a packet carrying an error leaves the connection as it is.
                        if (packet.getError() == null) {
                            getChannel().disconnect();
                        }

                        if (listener != null)
                        listener.onPacketReceived(packet);
                    }
                });
            }
        }, listener);
        signUpTask.submitToExecutor();
    }

    /**
     * Parses the signup reply and writes its results into the database, the connection settings
     * and the channel configuration. Any exception is logged and the remaining steps are skipped,
     * but listener.onPacketFrom is still called with the unchanged reply either way.
     */
    private void handleSignupResponse(final String jid, final ElvavoBaseIQ result, final String language, final PacketListener listener) {
        ServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A packet that is not a response IQ skips all storage and goes straight to
                    // the listener.
                    if (result instanceof ElvavoResponseIQ) {
                        MUMSSDKUserSignupResponse signupResponse = ((ElvavoResponseIQ)result).parseBody(MUMSSDKUserSignupResponse.class);
                        int countOfAllocations = 0;
                        // The verified flag is set before any reply field is read, so it stays set
                        // even if a later step throws.
                        ElvavoDatabase.User.verified.setBooleanValue(true);
                        if (signupResponse.getProvisionalInformation() != null) {
                            Collection<MUMSInstanceAllocation> allocations = signupResponse.getProvisionalInformation().getAllocations();
                            if (allocations != null) {
                                // The count returned by updateAllocations decides below whether
                                // onAllocationUpdated fires; null allocations leave it at zero.
                                countOfAllocations = ElvavoDatabase.SystemInfo.updateAllocations(allocations);
                            }
                            ElvavoDatabase.SystemInfo.setProvision(signupResponse.getProvisionalInformation());
                            // Allocations are applied to the channel configuration whenever
                            // provisional information is present, even with none updated; only the
                            // notification depends on the count.
                            applyAllocations(getChannel().getConfiguration());
                            if (countOfAllocations > 0) {
                                onAllocationUpdated();
                            }
                        }

                        // Store CreditInformation
                        if (signupResponse.getCreditInfo() != null) {
                            ElvavoDatabase.Credit.setCreditInformation(signupResponse.getCreditInfo());
                        }

                        // The login token is the bare address of a JID built from the returned
                        // username and carrier name.
                        ElvavoJid elvavoJid = new ElvavoJid(signupResponse.getUsername(), signupResponse.getCarrierName());
                        getConnectionSettings().setCarrier(signupResponse.getCarrierName());
                        getConnectionSettings().setLoginToken(elvavoJid.getBareAddress());
                        getConnectionSettings().setPassword(signupResponse.getSsoToken());
                        getConnectionSettings().setUserName(signupResponse.getPassword());

                        // The channel's slots as ElvavoChannel.authenticate saves them: the carrier in
                        // the password slot, the password in the token slot, the token in the client name.
                        getChannel().getConfiguration().setUsername(signupResponse.getUsername());
                        getChannel().getConfiguration().setPassword(signupResponse.getCarrierName());
                        getChannel().getConfiguration().setToken(signupResponse.getPassword());
                        getChannel().getConfiguration().setClientName(signupResponse.getSsoToken());

                        String capabilitiesSignature = null;
                        if (!Strings.isNullOrEmpty(capabilitiesSignature)) {
                            ElvavoDatabase.Security.verifyCapsig.setStringValue(capabilitiesSignature);
                            getChannel().getConfiguration().setSessionSignature(capabilitiesSignature);
                        }
                        String capabilities = null;
                        if (!Strings.isNullOrEmpty(capabilities)) {
                            ElvavoDatabase.Security.verityCapabilities.setStringValue(capabilities);
                            getChannel().getConfiguration().setSignUpVersion(capabilities);
                        }
                        String expires = null;
                        if (!Strings.isNullOrEmpty(expires)) {
                            ElvavoDatabase.Security.verityExpires.setStringValue(expires);
                            getChannel().getConfiguration().setSessionExpiry(expires);
                        }

                        // The device secret is written only when present; a null secret leaves
                        // both the channel's login name and the stored secret unchanged.
                        String deviceSecret = signupResponse.getDeviceSecret();
                        if (deviceSecret != null) {
                            getChannel().getConfiguration().setLoginName(deviceSecret);
                            ElvavoDatabase.Security.setDeviceSecret(deviceSecret);
                        }

                        // Set last, so the fresh-startup flag is only set when every earlier step
                        // completed without an exception.
                        ElvavoDatabase.SystemInfo.freshStartup.setBooleanValue(true);
                    }
                } catch (Exception e) {
                    ElvavoLog.error(TAG, e.getMessage(), e);
                }

                if (listener != null) {
                    listener.onPacketFrom(jid, result);
                }
            }
        });
    }

    /**
     * Sends the push token for one push type and returns the sendIQ result code, or
     * NOT_CONNECTED_SERVER when there is no channel. On a reply, the token the server echoes for
     * that type is stored; on an error packet, the stored token of that type is overwritten with
     * an empty string.
     */
    public int updatePushToken(String sourceNetworkId, String pushToken, final String pushType, final PacketListener listener) {

        MUMSSDKUpdatePushTokenRequest request = new MUMSSDKUpdatePushTokenRequest();
        request.setApplicationKey(getConnectionSettings().getApplicationKey());
        request.setSourceNetworkId(sourceNetworkId);
        request.setDeviceId(getConnectionSettings().getDeviceInfoId());
        MUMSPushToken token = null;
        // A GCM token goes into the second MUMSPushToken argument and a JPUSH token into the
        // first; each value carries the current time from formatTimestamp.
        if (TextUtils.equals(pushType, PUSH_TYPE_GCM)) {
            MUMSPushTokenValue gcmToken = new MUMSPushTokenValue(pushToken, formatTimestamp(new Date()));
            token = new MUMSPushToken(null, gcmToken);
        } else if (TextUtils.equals(pushType, PUSH_TYPE_JPUSH)) {
            MUMSPushTokenValue jpushToken = new MUMSPushTokenValue(pushToken, formatTimestamp(new Date()));
            token = new MUMSPushToken(jpushToken, null);
        }
        else {
            // An unknown type only logs: the request is still sent, with a null token, and neither
            // reply handler stores anything for that type.
            ElvavoLog.error(TAG, "Invalid push type: " + pushType);
        }

        request.setPushTokens(token);
        ElvavoRequestIQ iq = new ElvavoRequestIQ(request);

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, new PacketListener() {
                        @Override
                        public void onPacketFrom(String jid, ElvavoBaseIQ result) {
                            try {
                                if (result instanceof ElvavoResponseIQ) {
                                    // A reply that cannot be parsed, or that has no token for the
                                    // requested type, throws and ends in listener.onPacketReceived
                                    // with the reply packet instead of onPacketFrom.
                                    MUMSSDKUpdatePushTokenResponse pushTokenResponse = ((ElvavoResponseIQ)result).parseBody(MUMSSDKUpdatePushTokenResponse.class);
                                    MUMSPushToken pushTokens = pushTokenResponse.getPushTokens();
                                    if (TextUtils.equals(pushType, PUSH_TYPE_GCM)) {
                                        MUMSPushTokenValue gcmToken = pushTokens.getGCM();
                                        ElvavoDatabase.SystemInfo.gcmPushToken.setStringValue(gcmToken.getToken());
                                    } else if (TextUtils.equals(pushType, PUSH_TYPE_JPUSH)) {
                                        MUMSPushTokenValue jpushToken = pushTokens.getJPUSH();
                                        ElvavoDatabase.SystemInfo.jpushPushToken.setStringValue(jpushToken.getToken());
                                    }
                                }

                                if (listener != null) {
                                    listener.onPacketFrom(jid, result);
                                }
                            } catch (Exception e) {
                                ElvavoLog.error(TAG, "Error processing MUMSUpdatePushTokenResponse", e);
                                if (listener != null) {
                                    listener.onPacketReceived(result);
                                }
                            }
                        }

                        @Override
                        public void onPacketReceived(ElvavoBaseIQ packet) {
                            if (TextUtils.equals(pushType, PUSH_TYPE_GCM)) {
                                ElvavoDatabase.SystemInfo.gcmPushToken.setStringValue("");
                            } else if (TextUtils.equals(pushType, PUSH_TYPE_JPUSH)) {
                                ElvavoDatabase.SystemInfo.jpushPushToken.setStringValue("");
                            }

                            if (listener != null) {
                                listener.onPacketReceived(packet);
                            }
                        }
                    }
            );
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

    }

    /**
     * Formats in UTC with millisecond precision and a literal Z suffix, with the US locale fixing
     * the digits. A new SimpleDateFormat is built on each call because instances of that class
     * must not be shared between threads.
     */
    private static String formatTimestamp(Date timestamp) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(timestamp);

    }

    /**
     * Sends a deactivation request on a background task without waiting for a connection, unlike
     * signUp, so it relies on getChannel() returning a channel. The reply reaches callback through
     * the same helpers signUp uses, and no local state is changed here.
     */
    public void deactivate(final String sourceNetworkId, final ResponseCallback callback) {
        new BackgroundTask() {
            @Override
            public void run() {
                MUMSSDKUserDeactivationRequest request = new MUMSSDKUserDeactivationRequest();
                request.setApplicationKey(getConnectionSettings().getApplicationKey());
                request.setDeviceId(getConnectionSettings().getDeviceInfoId());
                request.setSourceNetworkId(sourceNetworkId);
                ElvavoRequestIQ iq = new ElvavoRequestIQ(request);
                getChannel().sendIQ(iq, new PacketListener() {
                    @Override
                    public void onPacketFrom(String jid, ElvavoBaseIQ result) {
                        handleJsonResponse(result, callback);
                    }

                    @Override
                    public void onPacketReceived(ElvavoBaseIQ packet) {
                        handleErrorResponse(packet, callback);
                    }
                });
            }
        }.submitToExecutor();
    }

    /**
     * Reads the whole reply body into a map for onSuccess. If the body cannot be read as a JSON
     * object map, the exception is printed and callback gets neither onSuccess nor onError. A null
     * callback makes this do nothing.
     */
    private void handleJsonResponse(ElvavoBaseIQ result, ResponseCallback callback) {
        if (callback != null) {
            if (result instanceof ElvavoResponseIQ) {
                ElvavoResponseIQ elvavoResponseIQ = (ElvavoResponseIQ)result;
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> responseMap = JsonMapper.getMapper().readValue(elvavoResponseIQ.getBody(), Map.class);
                    callback.onSuccess(responseMap);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                callback.onError(ElvavoError.INVALID_PACKET.code(), "Connect", "Response is not MUMS response:" + result.toXML());
            }
        }
    }

    /**
     * Passes the packet's error code, source and message straight to onError; nothing is stored
     * and the connection is left as it is.
     */
    private void handleErrorResponse(ElvavoBaseIQ error, ResponseCallback callback) {
        if (callback != null) {
            ElvavoPacketError packetError = error.getPacketError();
            callback.onError(packetError.getCode(), packetError.getSource(), packetError.getMessage());
        }
    }

    /**
     * Sends at once when the user is connected or the channel is authenticated, and returns the
     * sendIQ code. Otherwise it queues a ConnectWaitTask and returns NO_ERROR immediately, so the
     * real outcome, including an SDK_TIMEOUT error packet after about thirty seconds, reaches only
     * listener, and the delayed send's return code is discarded.
     */
    public int requestNumberValidation(final String phoneNumber, final String country, final String language, final ValidationType type, final PacketListener listener) {
        ElvavoChannel channel = getChannel();

        if (channel != null) {
            if (channel.isCurrentUserConnected() || getChannel().isAuthenticated()) {
                return sendNumberValidation(phoneNumber, country, language, type, listener);
            } else {
                new ConnectWaitTask(new Runnable() {
                    @Override
                    public void run() {
                        sendNumberValidation(phoneNumber, country, language, type, listener);
                    }
                }, listener).submitToExecutor();
                return ElvavoError.NO_ERROR.code();
            }
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }


    /**
     * Builds the validation request with the application key and sends it with listener unchanged,
     * so all reply handling is the caller's. It does not check the connection state;
     * requestNumberValidation is the path that waits for one.
     */
    public int sendNumberValidation(String numberWithoutCountryCode, String countryCode, String languageCode, ValidationType type, PacketListener listener) {
        ElvavoChannel channel = getChannel();
        MUMSNumberValidationRequest validationRequest = new MUMSNumberValidationRequest();
        validationRequest.setPhoneNumber(numberWithoutCountryCode);
        validationRequest.setCountry(countryCode);
        validationRequest.setLanguage(languageCode);
        validationRequest.setType(type);
        validationRequest.setApplicationKey(getConnectionSettings().getApplicationKey());

        ElvavoRequestIQ iq = new ElvavoRequestIQ();
        iq.setPayload(validationRequest);

        if (channel != null) {
            return channel.sendIQ(iq, listener);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Adds a phone number as an extra identity for username on this device and carrier. When the
     * reply carries an E.164 number, it is compared with the number formatted locally from
     * phoneNumber and countryCode. A match becomes the current user's phone number. A mismatch
     * sends removeAdditionIdentity for the server's number, which signs up the original number
     * again once the removal is confirmed.
     */
    public int signUpAdditionIdentity(final String username, final String phoneNumber, final String countryCode, String language, String languageCode, final boolean nonVerifiedMode, final boolean passiveValidation, final PacketListener listener) {
        ElvavoChannel channel = getChannel();

        MUMSAdditionIdentitySignupRequest request = new MUMSAdditionIdentitySignupRequest();
        request.setUsername(username);
        request.setPhoneNumber(phoneNumber);
        request.setNonVerifiedMode(nonVerifiedMode);
        request.setPassiveValidation(passiveValidation);
        request.setCountryCode(countryCode);
        request.setDeviceId(getConnectionSettings().getDeviceInfoId());
        request.setCarrierName(getConnectionSettings().getCarrier());
        request.setApplicationKey(getConnectionSettings().getApplicationKey());
        request.setNonVerifiedMode(nonVerifiedMode);

        ElvavoRequestIQ iq = new ElvavoRequestIQ();
        iq.setPayload(request);

        if (channel != null) {
            return channel.sendIQ(iq, new PacketListener() {
                @Override
                public void onPacketFrom(final String jid, final ElvavoBaseIQ result) {
                    // Reply handling runs on ServiceExecutor, and listener is called from that
                    // thread afterwards, whatever the outcome of the check.
                    ServiceExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (result instanceof ElvavoResponseIQ) {
                                    MUMSAdditionIdentitySignupResponse signupResponse = ((ElvavoResponseIQ) result).parseBody(MUMSAdditionIdentitySignupResponse.class);
                                    String e164PhoneNumber = signupResponse.getE164PhoneNumber();
                                    if (e164PhoneNumber != null) {
                                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                        // Uses libphonenumber to build the E.164 form of the number
                                        // in the given region. For example, "us" and "5550100" give
                                        // "+15550100"; a number that already starts with the
                                        // region's country code, such as "86" + number for "cn", is
                                        // not prefixed twice. A null countryCode or an unparsable
                                        // number throws here, and the catch block handles it.
                                        String completePhoneNumberString = phoneUtil.format(phoneUtil.parse(phoneNumber, countryCode.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.E164);

                                        if (e164PhoneNumber.equals(completePhoneNumberString)) {
                                            ElvavoDatabase.User.setCurrentUserPhoneNumber(e164PhoneNumber);
                                        } else {
                                            ElvavoLog.debug(TAG, "e164PhoneNumber is not matched, have to remove it");
                                            // The server's number is passed as the one to remove
                                            // and the caller's number as the one to sign up again;
                                            // the listener is null, so the caller's listener hears
                                            // only this first reply.
                                            removeAdditionIdentity(username, e164PhoneNumber, phoneNumber, countryCode, nonVerifiedMode, passiveValidation, null);
                                        }
                                    } else {
                                        ElvavoLog.debug(TAG, "Sign up addition information failed.");
                                    }
                                }
                            } catch (Exception e) {
                                ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
                                ElvavoLog.debug(TAG, result.toXML().toString());
                            }

                            if (listener != null) {
                                listener.onPacketFrom(jid, result);
                            }
                        }
                    });
                }

                @Override
                public void onPacketReceived(ElvavoBaseIQ packet) {
                    if (listener != null) {
                        listener.onPacketReceived(packet);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Asks the server to drop phoneNumber as an identity of username. When the reply confirms
     * removal of that exact number and originalPhoneNumber is set, signUpAdditionIdentity is sent
     * again with originalPhoneNumber, null language values and no listener. Any other reply is
     * logged as a failed removal, and a null originalPhoneNumber makes this a plain removal.
     */
    public int removeAdditionIdentity(final String username, final String phoneNumber, final String originalPhoneNumber, final String countryCode, final boolean nonVerifiedMode, final boolean passiveValidation, final PacketListener listener) {
        ElvavoChannel channel = getChannel();

        MUMSAdditionIdentityRemoveRequest request = new MUMSAdditionIdentityRemoveRequest();
        request.setPhoneNumber(phoneNumber);
        request.setUsername(username);
        request.setCountryCode(countryCode);
        request.setDeviceId(getConnectionSettings().getDeviceInfoId());
        request.setCarrierName(getConnectionSettings().getCarrier());
        request.setApplicationKey(getConnectionSettings().getApplicationKey());

        ElvavoRequestIQ iq = new ElvavoRequestIQ();
        iq.setPayload(request);

        if (channel != null) {
            return channel.sendIQ(iq, new PacketListener() {
                @Override
                public void onPacketFrom(final String jid, final ElvavoBaseIQ result) {
                    ServiceExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (result instanceof ElvavoResponseIQ) {
                                    MUMSAdditionIdentityRemoveResponse removeResponse = ((ElvavoResponseIQ) result).parseBody(MUMSAdditionIdentityRemoveResponse.class);
                                    String e164PhoneNumber = removeResponse.getE164PhoneNumber();
                                    // The returned E.164 number must equal phoneNumber exactly, so
                                    // a reply that reports a different form counts as a failed
                                    // removal and no new signup is sent.
                                    if (e164PhoneNumber != null && e164PhoneNumber.equals(phoneNumber) && originalPhoneNumber != null) {
                                        signUpAdditionIdentity(username, originalPhoneNumber, countryCode, null, null, nonVerifiedMode, passiveValidation, null);
                                    } else {
                                        ElvavoLog.error(TAG, "Cannot Remove number" + phoneNumber + " from the server");
                                    }
                                }
                            } catch (Exception e) {
                                ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
                                ElvavoLog.debug(TAG, result.toXML().toString());
                            }

                            if (listener != null) {
                                listener.onPacketFrom(jid, result);
                            }
                        }
                    });
                }

                @Override
                public void onPacketReceived(ElvavoBaseIQ packet) {
                    if (listener != null) {
                        listener.onPacketReceived(packet);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Background task that connects the channel to its configured domain and polls every 500 ms
     * until the current user is connected, then runs task on this same thread. If no connection
     * comes before the timeout, callback receives an SDK_TIMEOUT error packet and task never runs.
     */
    private class ConnectWaitTask extends BackgroundTask {

        private Runnable task = null;
        private PacketListener callback = null;
        /**
         * With the extra millisecond, an elapsed 30000 still passes the loop test, so the wait
         * ends at 30500. That makes sixty-one polls and seven connect attempts: the first one,
         * then one each at 5000, 10000 and so on up to 30000.
         */
        private final int timeoutMillis = 30 * 1000 + 1;

        ConnectWaitTask(Runnable task, PacketListener callback) {
            this.task = task;
            this.callback = callback;
        }

        @Override
        public void run() {
            getChannel().connect(getChannel().getConfiguration().getDomain(), null, null, null);
            int elapsedMillis = 0;
            while (elapsedMillis < timeoutMillis) {
                try {
                    // An interrupt is printed and ignored, and the half second is still counted,
                    // so interruptions shorten the real wait rather than end it.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only isCurrentUserConnected ends the wait; a channel that is authenticated but
                // not reported as current-user-connected keeps polling here, unlike the check in
                // requestNumberValidation.
                if (!getChannel().isCurrentUserConnected()) {
                    elapsedMillis += 500;
                    /* Retry connecting every 5 seconds while still not connected */
                    if (elapsedMillis % 5000 == 0) {
                        getChannel().connect(getChannel().getConfiguration().getDomain(), null, null, null);
                    }
                } else {
                    if (task != null) {
                        // task runs synchronously, so its send happens on this background thread
                        // before the loop breaks.
                        task.run();
                    }
                    break;
                }
            }
            try {
                // After a break, elapsed is always below the timeout, so this branch sends the
                // timeout packet only when the loop ran out.
                if (elapsedMillis >= timeoutMillis) {
                    if (callback != null) {
                        callback.onPacketReceived(ElvavoBaseIQ.newIQError(ElvavoError.SDK_TIMEOUT));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
