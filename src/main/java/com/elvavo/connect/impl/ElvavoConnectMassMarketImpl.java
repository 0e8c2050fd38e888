/*
 * Sends account, login, push-token, preference, presence and people-discovery requests over the
 * current channel as IQ or presence packets, and stores what the responses carry in local settings
 * and tables. Each request method builds a message from the connection settings and returns
 * NOT_CONNECTED_SERVER when getChannel() yields null; otherwise it returns the send code, and the
 * server's answer arrives later through a PacketListener. Many methods wrap the caller's listener
 * so that data is persisted before the packet is forwarded. Sign-up can first wait for a
 * connection through ConnectWaitTask on a background executor. ClientPreference keeps a static key
 * registry plus a map of pending values that commit() sends in one update and writes locally only
 * after a response IQ.
 */
package com.elvavo.connect.impl;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ElvavoRequestIQ;
import com.elvavo.channel.packet.ElvavoResponseIQ;
import com.elvavo.channel.packet.PayloadIQ;
import com.elvavo.channel.packet.sourcing.SourcingRequestFactory;
import com.elvavo.connect.RequestSender;
import com.elvavo.connect.object.ErrorPacketListener;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.DBAdditionalIdentity;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoDatabaseHelper;
import com.elvavo.database.PrefValue;
import com.elvavo.database.RecordManager;
import com.elvavo.database.SuggestedProfileTable;
import com.elvavo.management.messages.MUMSNumberValidationRequest;
import com.elvavo.management.messages.MUMSUpdatePushTokenRequest;
import com.elvavo.management.messages.MUMSUpdatePushTokenResponse;
import com.elvavo.management.messages.MUMSUserLoginRequest;
import com.elvavo.management.messages.MUMSUserLoginResponse;
import com.elvavo.management.messages.MUMSUserPreferencesRequest;
import com.elvavo.management.messages.MUMSUserSignupRequest;
import com.elvavo.management.messages.MUMSUserSignupResponse;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindUsersByLocationRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsResponse;
import com.elvavo.management.messages.MUSSRemoveRecommendationRequest;
import com.elvavo.management.messages.MUSSRemoveRecommendationResponse;
import com.elvavo.management.messages.MUSSReportUserRequest;
import com.elvavo.management.messages.dto.ContactAccount;
import com.elvavo.management.messages.dto.MUMSApplication;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.dto.MUMSPushToken;
import com.elvavo.management.messages.dto.MUMSPushTokenValue;
import com.elvavo.management.messages.dto.MUMSSocialIdentity;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.management.messages.dto.RateTable;
import com.elvavo.management.messages.dto.UserRecommendation;
import com.elvavo.management.messages.enums.AttributeAction;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.BackgroundTask;
import com.elvavo.utils.DeviceInfo;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Implements RequestSender so that ClientPreference.commit, which casts
 * ElvavoConnectImpl.getInstance() to RequestSender, can reach updatePreferences; channel,
 * settings, context and connect come from the base class.
 */
public class ElvavoConnectMassMarketImpl extends ElvavoConnectImpl implements RequestSender {
    private static final String TAG = ElvavoConnectMassMarketImpl.class.getSimpleName();

    public ElvavoConnectMassMarketImpl(ElvavoConnectConfig config) {
        super(config);
        // Hands this instance to ContactSyncTask after super() has finished, so the task is given
        // a fully constructed connection object before syncAddressBook submits any task.
        ContactSyncTask.setConnection(this);
    }

    /**
     * Requests a number validation code from the Mobile Management service
     *
     * @param phoneNumber The phone number to receive the validation code
     * @param countryCode The country code of the phone number
     * @param language    The language of the validation message
     * @param type        The type of validation to be used
     * @param callback    Receives the result of the request
     * @return {@link com.elvavo.type.ElvavoError#NOT_CONNECTED_SERVER} if there is no channel, otherwise the result
     * of sending the request
     */
    public int requestValidationCode(String phoneNumber, String countryCode, String language, ValidationType type, PacketListener callback) {
        // The channel is read once; a null channel does not stop the request from being built, it
        // only changes the return value, and in that case the callback is never invoked.
        final ElvavoChannel channel = getChannel();
        MUMSNumberValidationRequest request = new MUMSNumberValidationRequest();
        request.setPhoneNumber(phoneNumber);
        request.setCountry(countryCode);
        request.setLanguage(language);
        request.setType(type);
        request.setApplicationKey(getConnectionSettings().getApplicationKey());
        ElvavoRequestIQ iq = new ElvavoRequestIQ();
        iq.setPayload(request);

        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code() : channel.sendIQ(iq, callback);
    }

    /**
     * Signs up in non verification mode without passive validation
     */
    public int signUp(String phoneNumber, String countryCode, String profileName, String language, PacketListener callback) {
        // Uses nonVerification true and passive validation false with no validation request id;
        // with these flags registerUser sends no validation type.
        return signUp(phoneNumber, countryCode, profileName, language, true, false, callback);
    }

    public int signUp(String phoneNumber, String countryCode, String profileName, String language,
            boolean nonVerification, boolean usePassiveValidation, PacketListener callback) {
        // No SMS code is passed here; registerUser derives the validation type from the two flags.
        return registerUser(phoneNumber, countryCode, null, null, language, nonVerification, profileName,
                usePassiveValidation, callback);
    }

    /**
     * Signs up with a validation request id using passive validation
     */
    public int signUp(String phoneNumber, String countryCode, String validationRequestId, String profileName,
            String language, PacketListener callback) {
        // Fixes nonVerification to false and passive validation to true, which is the one flag
        // combination for which registerUser sends ValidationType.VERIFICATION_SDK.
        return registerUser(phoneNumber, countryCode, validationRequestId, null, language, false, profileName, true,
                callback);
    }

    /**
     * Requests an account at the Elvavo network using the given number.
     * Waits for the connection first if the current user is not connected yet.
     *
     * @param phoneNumber          The phone number of the user
     * @param countryCode          The country code of the phone number
     * @param validationRequestId  The request id received from {@link #requestValidationCode} or null
     * @param smsVerificationCode  The optional sms verification code received by the user.
     * @param language             The language of the user
     * @param nonVerification      Indicates whether the user should be signed up in non verification mode.
     * @param profileAttributes    The optional profile name of the user.
     * @param usePassiveValidation The flag to enable passive validation.
     * @param callback             Receives the result of the request
     * @return result See {@link #signUp(String, String, String, String, PacketListener)}
     */
    private int registerUser(
            final String phoneNumber,
            final String countryCode,
            final String validationRequestId,
            final String smsVerificationCode,
            final String language,
            final boolean nonVerification,
            final String profileAttributes,
            final boolean usePassiveValidation,
            final PacketListener callback) {
        // Holds at most two entries: the profile name when one is given, then the platform name.
        // Example: "Ann" gives [profileName=Ann, profilePlatform=platform]; null or "" gives only
        // the platform entry.
        final List<MUMSAttribute> attributes = Lists.newArrayListWithExpectedSize(2);

        MUMSAttribute attribute = new MUMSAttribute();
        if (!TextUtils.isEmpty(profileAttributes)) {
            attribute.setName(ElvavoDatabase.UserSettings.profileName.getKey());
            attribute.setValue(profileAttributes);

            attributes.add(attribute);
            // A new object is needed because the first one is already in the list; reusing it
            // would overwrite the stored profile name with the platform values.
            attribute = new MUMSAttribute();
        }

        attribute.setName(ElvavoDatabase.UserSettings.profilePlatform.getKey());
        attribute.setValue(DeviceInfo.getPlatformName());
        attributes.add(attribute);

        int result;

        final ElvavoChannel channel = getChannel();

        if (channel == null) {
            result = ElvavoError.NOT_CONNECTED_SERVER.code();
        } else if (!channel.isCurrentUserConnected()) {
            // The channel exists but the user is not connected, so the sign-up is deferred to
            // ConnectWaitTask, which runs this Runnable once the connection is up. Because the
            // caller has already been told NO_ERROR, a failing send code is converted here into an
            // error IQ and passed to callback.onPacketReceived.
            new ConnectWaitTask(new Runnable() {
                @Override
                public void run() {
                    // The validation type is VERIFICATION_SDK only when nonVerification is false
                    // and passive validation is on; every other combination passes null, so no
                    // type is set on the request.
                    int result = executeSignUp(
                            phoneNumber, countryCode, validationRequestId,
                            smsVerificationCode, language, nonVerification, attributes, usePassiveValidation, !nonVerification && usePassiveValidation ? ValidationType.VERIFICATION_SDK : null, callback);
                    if (result != ElvavoError.NO_ERROR.code())
                        callback.onPacketReceived(ElvavoBaseIQ.newIQError(ElvavoError.fromCode(result)));
                }
            }, callback).submitToExecutor();

            // The deferred path reports success straight away; the real outcome, including a
            // connect timeout or connect error from ConnectWaitTask, reaches the callback later.
            result = ElvavoError.NO_ERROR.code();
        } else {
            // Already connected, so the sign-up is sent synchronously and its send code is
            // returned directly.
            result = executeSignUp(
                    phoneNumber, countryCode, validationRequestId,
                    smsVerificationCode, language, nonVerification, attributes, usePassiveValidation, !nonVerification && usePassiveValidation ? ValidationType.VERIFICATION_SDK: null, callback);
        }

        return result;
    }

    /**
     * Requests an account at the Elvavo network using the given number
     *
     * @param phoneNumber          The phone number of the user
     * @param countryCode          The country code of the phone number
     * @param validationRequestId  The request id received from {@link #requestValidationCode} or null
     * @param smsVerificationCode  The optional sms verification code received by the user.
     * @param language             The language of the user
     * @param nonVerificationMode  Indicates whether the user should be signed up in non verification mode.
     * @param userAttributes       The optional attributes used to create the user profile.
     * @param usePassiveValidation The flag to enable passive validation.
     * @param validationType       The optional validation type.
     * @param callback             Receives the result of the request
     * @return {@link com.elvavo.type.ElvavoError#NOT_CONNECTED_SERVER} if there is no channel, otherwise the result
     * of sending the request
     */
    public int executeSignUp(
            final String phoneNumber,
            final String countryCode,
            final String validationRequestId,
            final String smsVerificationCode,
            final String language,
            final boolean nonVerificationMode,
            final Collection<MUMSAttribute> userAttributes,
            final boolean usePassiveValidation,
            final ValidationType validationType,
            final PacketListener callback) {
        // The request is built even when the channel is null; the null check only happens at the
        // send.
        final ElvavoChannel channel = getChannel();

        final MUMSUserSignupRequest request = new MUMSUserSignupRequest();
        request.setPhoneNumber(phoneNumber);
        request.setValidationRequestId(validationRequestId);
        request.setSmsValidationCode(smsVerificationCode);
        request.setPassiveValidation(usePassiveValidation);
        // A null validation type leaves the request's own default in place instead of clearing it.
        if (validationType != null) {
            request.setValidationType(validationType);
        }
        request.setCountryCode(countryCode);
        request.setLanguage(language);
        request.setDeviceId(getConnectionSettings().getDeviceInfoId());
        request.setDeviceInformation(getConnectionSettings().createMobileDevice());
        request.setCarrierName(getConnectionSettings().getCarrier());
        request.setApplicationKey(getConnectionSettings().getApplicationKey());
        request.setNonVerifiedMode(nonVerificationMode);

        // The user profile is attached only when at least one attribute was passed; null and empty
        // collections both send no profile.
        if (userAttributes != null && !userAttributes.isEmpty()) {
            request.setUserProfile(userAttributes);
        }

        final ElvavoRequestIQ iq = new ElvavoRequestIQ();

        iq.setPayload(request);

        // The wrapping listener processes a successful response in a fixed order: restore a
        // matching database backup, store verification state and provisioning, credits, profile
        // and preferences, save credentials and session values, record identities, and finally
        // call connect. The caller's callback then receives the original packet.
        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code() : channel.sendIQ(iq, new PacketListener() {
            @Override
            public void onPacketFrom(String from, ElvavoBaseIQ packet) {
                try {
                    // Packets that are not ElvavoResponseIQ skip all local processing but are
                    // still forwarded to the callback below.
                    if (packet instanceof ElvavoResponseIQ) {
                        MUMSUserSignupResponse signupResponse = ((ElvavoResponseIQ) packet).parseBody(MUMSUserSignupResponse.class);
                        // bare address of the signed up user
                        ElvavoJid jid = new ElvavoJid(signupResponse.getUsername(), signupResponse.getCarrierName());

                        ElvavoLog.debug(TAG, "start to restore DB");
                        // The backup is looked up at the live database path with ".bak" appended,
                        // next to the file named "app.db".
                        File originalDBfile = getContext().getDatabasePath("app.db");
                        if (originalDBfile != null) {
                            File dbBackupFile = new File(originalDBfile.getPath() + ".bak");
                            if (dbBackupFile.exists() && dbBackupFile.isFile()) {
                                // then restore the backup DB if it belongs to the same user
                                SharedPreferences preferences = getContext().getSharedPreferences("ElvavoImportantConfig", 0);
                                String currentPhoneNumber = jid.getBareAddress();
                                String oldPhoneNumber = preferences.getString("com.elvavo.user.current.user", "");

                                if (!TextUtils.isEmpty(currentPhoneNumber) && !TextUtils.isEmpty(oldPhoneNumber) && currentPhoneNumber.equalsIgnoreCase(oldPhoneNumber)) {
                                    // The live file is deleted first so the backup can take its
                                    // name; a failed delete is not treated as an error here, only
                                    // the rename result decides the branch.
                                    if (originalDBfile.delete()) {
                                        ElvavoLog.debug("Removed the current DB file for restore :" + originalDBfile.getAbsolutePath());
                                    }
                                    if (dbBackupFile.renameTo(originalDBfile)) {
                                        // The helper is reinitialized after the file swap so later
                                        // queries go to the restored file, and the secret store is
                                        // cleared alongside it.
                                        ElvavoDatabaseHelper.reinitialize(getContext());
                                        // reset the secret store for the restored DB
                                        ElvavoSimpleCrypto.clearSecretStore();

                                        if (dbBackupFile.delete()) {
                                            ElvavoLog.debug("Removed old backup DB : " + dbBackupFile.getAbsolutePath());
                                        }
                                        ElvavoLog.error("Restored backed up DB.");
                                    } else {
                                        ElvavoLog.error("dbBackupFile cannot be restore.");
                                    }
                                } else {
                                    // When the backup belongs to a different user, it is left in
                                    // place and only the database named "call_log.db" is removed.
                                    ElvavoLog.info("Process status : ", "remove Elvavo call log DB DB start.");
                                    getContext().deleteDatabase("call_log.db");
                                    ElvavoLog.info("Process status : ", "remove Elvavo call log DB end.");
                                }
                            }
                        }
                        ElvavoLog.debug(TAG, "restore DB done");
                        ElvavoLog.debug("nonVerifiedMode:" + nonVerificationMode);
                        ElvavoLog.debug("signupResponse.isVerified():" + signupResponse.isVerified());
                        // Stored as verified when verification mode was used, or when the server
                        // says the user is verified. Example: nonVerification true with server
                        // false gives false; nonVerification false gives true whatever the server
                        // says.
                        ElvavoDatabase.UserSettings.verified.setBoolean(!nonVerificationMode || signupResponse.isVerified());
                        ElvavoDatabase.UserSettings.isoCountryCode.setString(countryCode);
                        // The language is written straight to local storage through setValue; it
                        // is not staged as pending and is not sent to the server.
                        ClientPreference.LANGUAGE.setValue(language);

                        // Same provisioning steps as processProvisionalInformation, minus the
                        // version check: updateAllocations returns how many allocations changed,
                        // the configuration is refreshed, and onAllocationUpdated fires only when
                        // that count is above zero.
                        if (signupResponse.getProvisionalInformation() != null) {
                            final Collection<MUMSInstanceAllocation> allocations =
                                    signupResponse.getProvisionalInformation().getAllocations();
                            int count = 0;
                            if (allocations != null) {
                                count = ElvavoDatabase.ProvisionSettings.updateAllocations(allocations);
                            }
                            ElvavoDatabase.ProvisionSettings.setProvision(
                                    signupResponse.getProvisionalInformation());

                            // The channel here is the non-null one the request was sent on, so no
                            // null check is needed.
                            applyAllocations(channel.getConfiguration());

                            if (count > 0) {
                                onAllocationUpdated();
                            }
                        }
                        ElvavoLog.debug(TAG, "get provision done");
                        if (signupResponse.getCreditInfo() != null) {
                            ElvavoDatabase.CreditSettings.setCreditInformation(signupResponse.getCreditInfo());
                        }

                        if (signupResponse.getUserProfile() != null) {
                            UserProfile profile = new UserProfile();
                            // A profile from the server replaces the stored user profile; when it
                            // is absent the stored profile is left as it is.
                            profile.addAttributes(signupResponse.getUserProfile());
                            ElvavoDatabase.UserSettings.setUserProfile(profile);
                        }

                        if (signupResponse.getPreferences() != null) {
                            // Server preferences are written directly to each preference's store;
                            // keys not in the ClientPreference registry are logged and skipped.
                            ClientPreference.applyServerAttributes(signupResponse.getPreferences());
                        }

                        // set elvavo username,password
                        getConnectionSettings().setCarrier(signupResponse.getCarrierName());
                        getConnectionSettings().setLoginToken(jid.getBareAddress());
                        getConnectionSettings().setPassword(signupResponse.getSsoToken());
                        getConnectionSettings().setUserName(signupResponse.getPassword());
                        channel.getConfiguration().setUsername(signupResponse.getUsername());
                        channel.getConfiguration().setPassword(signupResponse.getPassword());
                        channel.getConfiguration().setToken(signupResponse.getSsoToken());
                        String capabilities = signupResponse.getCapabilities();
                        String capsig = signupResponse.getCapsig();
                        String deviceSecret = signupResponse.getDeviceSecret();
                        String expires = signupResponse.getExpires() + "";

                        // Capsig and capabilities are each stored only when non-empty, and each
                        // goes both to the database and to the channel configuration.
                        if (!Strings.isNullOrEmpty(capsig)) {
                            ElvavoDatabase.VerifyDeviceSettings.verifyCapsig.setString(capsig);
                            channel.getConfiguration().setSessionSignature(capsig);
                        }

                        if (!Strings.isNullOrEmpty(capabilities)) {
                            ElvavoDatabase.VerifyDeviceSettings.verityCapabilities.setString(capabilities);
                            channel.getConfiguration().setSignUpVersion(capabilities);
                        }

                        if (!Strings.isNullOrEmpty(expires)) {
                            ElvavoDatabase.VerifyDeviceSettings.verityExpires.setString(expires);
                            channel.getConfiguration().setSessionExpiry(expires);
                        }

                        // The device secret is stored whenever it is not null, including when it
                        // is an empty string.
                        if (deviceSecret != null) {
                            channel.getConfiguration().setLoginName(deviceSecret);
                            ElvavoDatabase.VerifyDeviceSettings.setDeviceSecret(deviceSecret);
                        }

                        //store the information about all known user identities, if anything was sent back
                        Collection<ContactAccount> contactAccounts = signupResponse.getAdditionalIdentities();

                        if (signupResponse.getE164PhoneNumber() != null) {
                            // The E.164 number is saved before identities are processed below.
                            ElvavoDatabase.UserSettings.setCurrentUserPhoneNumber(signupResponse.getE164PhoneNumber());
                        }

                        if (contactAccounts != null && !contactAccounts.isEmpty()) {
                            Collection<DBAdditionalIdentity> additionalDBIdentities = DBAdditionalIdentity.fromDtos(contactAccounts);
                            for (DBAdditionalIdentity id : additionalDBIdentities) {
                                // Every additional identity is tagged with the JID currently
                                // stored as the current user before the set is written.
                                id.setJid(ElvavoDatabase.UserSettings.currentUser.getString());
                            }
                            ElvavoDatabase.UserSettings.updateSettings(additionalDBIdentities, true);
                        }

                        // Both freshStartup here and newSignup below are set to true on each
                        // successful sign-up response.
                        ElvavoDatabase.ProvisionSettings.freshStartup.setBoolean(true);

                        // get facebook token
                        Collection<MUMSSocialIdentity> signUps = signupResponse.getSocialIdentities();
                        if (signUps != null && signUps.size() > 0) {
                            // Only the first social identity is used. The display name joins
                            // first-or-full, middle and last names with single spaces and skips
                            // null parts. Example: "Ann", null, "Lee" gives "Ann Lee"; all null
                            // gives "".
                            MUMSSocialIdentity signUp = signUps.iterator().next();
                            if (signUp != null) {
                                StringBuilder displayNameBuilder = new StringBuilder();
                                if (signUp.getFirstNameOrFullName() != null)
                                    displayNameBuilder.append(signUp.getFirstNameOrFullName());
                                if (signUp.getMiddleName() != null) {
                                    if (displayNameBuilder.length() > 0)
                                        displayNameBuilder.append(" ");
                                    displayNameBuilder.append(signUp.getMiddleName());
                                }
                                if (signUp.getLastName() != null) {
                                    if (displayNameBuilder.length() > 0)
                                        displayNameBuilder.append(" ");
                                    displayNameBuilder.append(signUp.getLastName());
                                }
                                String displayName = displayNameBuilder.toString();
                                ElvavoLog.debug("user facebookName: " + displayName);
                                ElvavoDatabase.FacebookSettings.facebookToken.setString(signUp.getAuthorizationToken());
                                ElvavoDatabase.FacebookSettings.facebookDisplayName.setString(displayName);
                                ElvavoDatabase.FacebookSettings.facebookId.setString(signUp.getUserId());
                            }
                        }

                        ElvavoDatabase.ProvisionSettings.newSignup.setBoolean(true);

                        // Connects with the new username and password last, after every value
                        // above has been stored.
                        connect(signupResponse.getUsername(), signupResponse.getPassword());
                    }

                } catch (Exception e) {
                    // Any exception thrown while processing is logged here, and the callback below
                    // still receives the original packet through onPacketFrom, so the callback
                    // gets no separate signal that local processing failed.
                    ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
                    // the response carries credentials, so its content is not logged
                    ElvavoLog.debug(TAG, "Signup response could not be processed");
                }

                if (callback != null) {
                    callback.onPacketFrom(from, packet);
                }
            }

            @Override
            public void onPacketReceived(ElvavoBaseIQ packet) {
                // An error packet disconnects the channel before the caller's callback is
                // notified.
                channel.disconnect();

                if (callback != null) {
                    callback.onPacketReceived(packet);
                }
            }
        });
    }

    /**
     * Used by loginUser; a null argument does nothing. A missing channel is logged and skips only
     * applyAllocations, while the allocation count, stored provision and version check still
     * proceed.
     */
    private void processProvisionalInformation(MUMSApplicationProvisionalInformation provisionInformation) {
        if (provisionInformation != null) {
            final Collection<MUMSInstanceAllocation> allocations =
                    provisionInformation.getAllocations();
            int count = 0;
            if (allocations != null) {
                count = ElvavoDatabase.ProvisionSettings.updateAllocations(allocations);
            }

            ElvavoDatabase.ProvisionSettings.setProvision(provisionInformation);
            ElvavoChannel channel = getChannel();

            if (channel == null) ElvavoLog.wtf("No ElvavoChannel yet!");
            else applyAllocations(channel.getConfiguration());

            if (count > 0) {
                onAllocationUpdated();
            }

            MUMSVersionUpgrade versionUpgrade = provisionInformation.getVersionUpgrade();

            // The last ignored upgrade version comes from the "M800Config" preferences; each part
            // defaults to -1 when nothing has been stored.
            SharedPreferences upgradePrefs = getContext().getSharedPreferences("M800Config", 0);
            MUMSApplication upgradeApp = getConnectionSettings().createApplication();
            int currentMajor = upgradeApp.getVersionMajor();
            int currentMinor = upgradeApp.getVersionMinor();
            int currentPatch = upgradeApp.getVersionPatch();
            int ignoreMajor = upgradePrefs.getInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_MAJOR", -1);
            int ignoreMinor = upgradePrefs.getInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_MINOR", -1);
            int ignorePatch = upgradePrefs.getInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_PATCH", -1);

            if (versionUpgrade != null) {
                ElvavoLog.info(TAG, String.format(Locale.US, "Upgrade version message received.\nCurrent Version: %d.%d.%d\nIgnored Version: %d.%d.%d\nUpgrade Version: %d.%d.%d\nVersion isCritical: %b",
                        currentMajor, currentMinor, currentPatch,
                        ignoreMajor, ignoreMinor, ignorePatch,
                        versionUpgrade.getMajor(), versionUpgrade.getMinor(), versionUpgrade.getPatch(),
                        versionUpgrade.isCritical()));

                // Skip past versions that have been ignored already.
                if (!versionUpgrade.isCritical() && (currentMajor <= ignoreMajor)) {
                    if (currentMajor == ignoreMajor) {
                        if (currentMinor > ignoreMinor) {
                            currentMajor = ignoreMajor;
                        } else if (currentMinor == ignoreMinor && currentPatch > ignorePatch) {
                            currentMajor = ignoreMajor;
                            currentMinor = ignoreMinor;
                        } else {
                            currentMajor = ignoreMajor;
                            currentMinor = ignoreMinor;
                            currentPatch = ignorePatch;
                        }
                    } else {
                        currentMajor = ignoreMajor;
                        currentMinor = ignoreMinor;
                        currentPatch = ignorePatch;
                    }
                }

                // Compares major, then minor, then patch, and calls handleVersionUpgrade only for
                // a strictly newer version. Example: baseline 2.3.1 with upgrade 2.3.0 does
                // nothing, while upgrade 2.4.0 triggers it.
                if ((versionUpgrade.getMajor() > currentMajor) ||
                        (versionUpgrade.getMajor() == currentMajor && versionUpgrade.getMinor() > currentMinor) ||
                        (versionUpgrade.getMajor() == currentMajor && versionUpgrade.getMinor() == currentMinor && versionUpgrade.getPatch() > currentPatch)
                        ) {
                    handleVersionUpgrade(versionUpgrade);
                }
            }
        }
    }

    /**
     * Logs the user in
     *
     * @param username Username
     * @param carrierName Carrier name
     * @param callback Result callback handler
     *
     * @return Returns the result code.
     */
    public synchronized int loginUser(final String username, final String carrierName, final PacketListener callback) {
        // The channel is captured before the request is built; a null channel returns
        // NOT_CONNECTED_SERVER and the callback is never invoked.
        final ElvavoChannel channel = getChannel();
        MUMSUserLoginRequest request = new MUMSUserLoginRequest();
        request.setUsername(username);
        request.setCarrierName(carrierName);
        request.setSourceIP(null);
        final String deviceId = getConnectionSettings().getDeviceInfoId();
        request.setDeviceId(deviceId);
        request.setDeviceInformation(getConnectionSettings().createMobileDevice());

        request.setApplicationKey(getConnectionSettings().getApplicationKey());

        // Sends the stored rate table version, or "0" when none is stored.
        request.setRatesVersion(ElvavoDatabase.UserSettings.rateTableVersion.getStringOrDefault("0"));

        ElvavoRequestIQ iq = new ElvavoRequestIQ(request);

        return channel == null? ElvavoError.NOT_CONNECTED_SERVER.code() : channel.sendIQ(iq, new PacketListener() {
            @Override
            public void onPacketFrom(String packetId, ElvavoBaseIQ packet) {
                // Only response IQs are parsed; any packet that reaches onPacketFrom still
                // triggers the profile query and the callback below.
                if (packet instanceof ElvavoResponseIQ) {
                    MUMSUserLoginResponse loginResponse = ((ElvavoResponseIQ) packet).parseBody(MUMSUserLoginResponse.class);
                    // A response body that cannot be parsed is logged, but the login is still
                    // recorded as successful below.
                    if (loginResponse != null) {
                        if (loginResponse.getCreditInfo() != null) {
                            ElvavoDatabase.CreditSettings.setCreditInformation(loginResponse.getCreditInfo());
                        }

                        ElvavoLog.debug(TAG, "<loginUser complete> setCreditInformation done");
                        if (!TextUtils.isEmpty(loginResponse.getChargingRateEtag())) {
                            ElvavoDatabase.RateEtagSettings.chargingRateEtag.setString(loginResponse.getChargingRateEtag());
                        }
                        ElvavoLog.debug(TAG, "<loginUser complete> setChargingRateEtag done");
                        if (!TextUtils.isEmpty(loginResponse.getExchangeRateEtag())) {
                            ElvavoDatabase.RateEtagSettings.exchangeRateEtag.setString(loginResponse.getExchangeRateEtag());
                        }
                        ElvavoLog.debug(TAG, "<loginUser complete> setExchangeRateEtag done");
                        // Handles the provisional information and the version upgrade
                        MUMSApplicationProvisionalInformation provInfo = loginResponse.getProvisionalInformation();
                        processProvisionalInformation(provInfo);

                        ElvavoLog.debug(TAG, "<loginUser complete> processVersionUpgrade done");
                        // Handles the userVerifyResponse
                        if (!TextUtils.isEmpty(loginResponse.getCapsig()) && !TextUtils.isEmpty(loginResponse.getCapabilites())) {
                            ElvavoDatabase.VerifyDeviceSettings.verifyCapsig.setString(loginResponse.getCapsig());
                            channel.getConfiguration().setSessionSignature(loginResponse.getCapsig());
                            ElvavoDatabase.VerifyDeviceSettings.verityCapabilities.setString(loginResponse.getCapabilites());
                            channel.getConfiguration().setSignUpVersion(loginResponse.getCapabilites());
                            ElvavoDatabase.VerifyDeviceSettings.verityExpires.setString(loginResponse.getExpires());
                            channel.getConfiguration().setSessionExpiry(String.valueOf(loginResponse.getExpires()));
                        }
                        ElvavoLog.debug(TAG, "<loginUser complete> processUserVerify done");
                        // Handle the rate table from login response
                        final RateTable updatedRateTable = loginResponse.getRateTable();
                        if (updatedRateTable != null) {
                            // A rate table that fails to update is logged and skipped so the rest
                            // of the login handling still runs.
                            try{
                                DatabaseFactory.RateTableQueries.updateRateTable(updatedRateTable);
                            }catch (Exception e){
                                ElvavoLog.error(TAG, "<loginUser complete> Rate table is not updated." ,e );
                            }
                        }
                        ElvavoLog.debug(TAG, "<loginUser complete> updateElvavoRateTable done");
                    } else {
                        ElvavoLog.error(TAG, "<loginUser complete> loginUser error: No MUMSUserLoginResponse retrieve from userLogin response");
                    }
                    logLoginResult(username, carrierName, deviceId, true);
                }
                // These username and carrierName locals hide the method parameters; they are read
                // from the stored current-user JID, not from the login arguments.
                final String jid = ElvavoDatabase.UserSettings.currentUser.getString();
                String username = ElvavoStringUtils.getUsernameFromJid(jid);
                String carrierName = ElvavoStringUtils.getCarrierFromJid(jid);
                // Requests the current user's profile with a null listener on every onPacketFrom,
                // so its result is not reported to the caller.
                queryUserProfile(username, carrierName, null);
                ElvavoLog.debug(TAG, "<loginUser complete> requestUserProfile done");
                if (callback != null) {
                    ElvavoLog.debug(TAG, "<loginUser complete> Notify callback");
                    callback.onPacketFrom(packetId, packet);
                } else {
                    ElvavoLog.debug(TAG, "<loginUser complete> No callback found");
                }
            }

            @Override
            public void onPacketReceived(ElvavoBaseIQ packet) {
                ElvavoLog.error(TAG, "<loginUser error> loginUser error! response: " + packet.toString());
                // Here username and carrierName are the method parameters, because the locals from
                // onPacketFrom are not in scope.
                logLoginResult(username, carrierName, deviceId, false);
                if(callback != null) {
                    ElvavoLog.debug(TAG, "<loginUser error> Notify callback");
                    callback.onPacketReceived(packet);
                } else {
                    ElvavoLog.debug(TAG, "<loginUser error> No callback found");
                }
            }
        });
    }

    /**
     * Logs only when the username, carrier and device id are all non-null; any exception during
     * logging is swallowed with a warning.
     */
    private void logLoginResult(String username, String carrierName, String userDeviceId, boolean success) {
        try {
            if (username != null && carrierName != null && userDeviceId != null) {
                if (success) {
                    ElvavoLog.debug("User successfully login:" + username + "@" + carrierName + "/" + userDeviceId);
                } else {
                    ElvavoLog.debug("User could not login:" + username + "@" + carrierName + "/" + userDeviceId);
                }
            }
        } catch (Exception e) {
            ElvavoLog.warn(TAG, "Fabric not found, cannot log event");
        }
    }

    public int updatePushToken(final String username, final String pushToken, final String pushType, final PacketListener listener) {
        // Build request
        MUMSUpdatePushTokenRequest request = new MUMSUpdatePushTokenRequest();
        request.setApplicationKey(getConnectionSettings().getApplicationKey());
        request.setCarrierName(getConnectionSettings().getCarrier());
        request.setDeviceId(getConnectionSettings().getDeviceInfoId());
        request.setUsername(username);

        MUMSPushToken pushTokens = null;
        // "GCM" puts the token in the second constructor slot and "JPUSH" in the first, each
        // stamped with the current UTC time; any other type is logged and the request is sent with
        // null push tokens.
        if (TextUtils.equals(pushType, "GCM")) {
            MUMSPushTokenValue gcmToken = new MUMSPushTokenValue(pushToken, formatUtcTimestamp(new Date()));
            pushTokens = new MUMSPushToken(null, gcmToken);
        } else if (TextUtils.equals(pushType, "JPUSH")) {
            MUMSPushTokenValue jPushToken = new MUMSPushTokenValue(pushToken, formatUtcTimestamp(new Date()));
            pushTokens = new MUMSPushToken(jPushToken, null);
        } else {
            ElvavoLog.error(TAG, "Invalid push type: " + pushType);
        }
        request.setPushTokens(pushTokens);

        ElvavoRequestIQ iq = new ElvavoRequestIQ(request);

        final ElvavoChannel channel = getChannel();

        return channel == null? ElvavoError.NOT_CONNECTED_SERVER.code() : channel.sendIQ(iq, new PacketListener() {
            @Override
            public void onPacketFrom(String packetId, ElvavoBaseIQ packet) {
                try {
                    if (packet instanceof ElvavoResponseIQ) {
                        // The returned token for the requested type is saved. If parsing or
                        // reading the token throws, the packet is reported to
                        // listener.onPacketReceived instead of onPacketFrom.
                        MUMSUpdatePushTokenResponse response = ((ElvavoResponseIQ) packet).parseBody(MUMSUpdatePushTokenResponse.class);

                        // Save token to db
                        MUMSPushToken pushTokens = response.getPushTokens();

                        if (TextUtils.equals(pushType, "GCM")) {
                            MUMSPushTokenValue gcmToken = pushTokens.getGCM();
                            ElvavoDatabase.ProvisionSettings.gcmPushToken.setString(gcmToken.getToken());
                        } else if (TextUtils.equals(pushType, "JPUSH")) {
                            MUMSPushTokenValue jPushToken = pushTokens.getJPUSH();
                            ElvavoDatabase.ProvisionSettings.jpushPushToken.setString(jPushToken.getToken());
                        }
                    }

                    if (listener != null) {
                        listener.onPacketFrom(packetId, packet);
                    }
                } catch (Exception e) {
                    ElvavoLog.error(TAG, "Error processing MUMSUpdatePushTokenResponse", e);

                    if (listener != null) {
                        listener.onPacketReceived(packet);
                    }
                }
            }

            @Override
            public void onPacketReceived(ElvavoBaseIQ packet) {
                // On an error response the stored token for that push type is reset to "", and
                // other push types are left unchanged.
                if (TextUtils.equals(pushType, "GCM")) {
                    ElvavoDatabase.ProvisionSettings.gcmPushToken.setString("");
                } else if (TextUtils.equals(pushType, "JPUSH")) {
                    ElvavoDatabase.ProvisionSettings.jpushPushToken.setString("");
                }

                if (listener != null) {
                    listener.onPacketReceived(packet);
                }
            }
        });
    }

    private static String formatUtcTimestamp(Date date) {
        // A new formatter is built on each call; the output is UTC with milliseconds and a literal
        // Z, in the form yyyy-MM-ddTHH:mm:ss.SSSZ.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso8601Format.format(date);
    }

    // Returns the state reported by the contact sync task
    public boolean createChannel() {
        return ContactSyncTask.isRunning();
    }

    /**
     * Address book sync stays off unless the developer setting enables it.
     */
    public boolean isAddressBookSyncDisabled() {
        return !ElvavoDatabase.SdkSettings.developerEnableSyncAddressbook.getBoolean();
    }

    public void syncAddressBook(boolean fullSync) {
        // Marks the sync as requested; that flag is only logged by the overload below.
        syncAddressBook(true, fullSync);
    }

    public void syncAddressBook(boolean requested, boolean fullSync) {
        ElvavoLog.debug(TAG, "ContactSync - syncAddressBook : " + requested + ", " + fullSync);
        // Sync is skipped while no current user is stored; otherwise each call submits a new
        // ContactSyncTask to ServiceExecutor.
        if (TextUtils.isEmpty(ElvavoDatabase.UserSettings.currentUser.getString())) {
            ElvavoLog.warn(TAG, "Elvavo is not signed yet. No need to do address book sync!!!");
        } else {
            ServiceExecutor.submit(new ContactSyncTask(fullSync));
        }
    }

    @Override
    public int updatePreferences(Collection<MUMSPreferenceAttribute> attributes, PacketListener callback) {
        int result;
        // A null or empty collection returns ILLEGAL_STATE before the channel is looked at, and
        // nothing is sent.
        if (attributes != null && attributes.size() != 0) {
            ElvavoChannel channel = getChannel();
            for (MUMSPreferenceAttribute attribute : attributes) {
                // Every attribute passed in is modified in place to carry the SET action before it
                // is sent.
                attribute.setAction(AttributeAction.SET);
            }
            MUMSUserPreferencesRequest request = new MUMSUserPreferencesRequest();
            ElvavoConnectConfig settings = getConnectionSettings();
            request.setDeviceId(settings.getDeviceInfoId());
            request.setApplicationKey(settings.getApplicationKey());
            // The username comes from the formatted login token, the same source the sourcing
            // requests below use.
            request.setUsername(settings.getFormattedLoginToken());
            request.setCarrierName(settings.getCarrier());
            request.setAttributes(attributes);
            ElvavoRequestIQ iq = new ElvavoRequestIQ(request);
            result = channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code() : channel.sendIQ(iq, callback);
        } else {
            result = ElvavoError.ILLEGAL_STATE.code();
        }
        return result;
    }

    /**
     * Describes server-synced user preferences. registry maps each key string to its constant and
     * is filled as the constants below are created; pendingValues holds values staged by
     * setNotificationType until commit sends them.
     */
    public static class ClientPreference {
        private static final HashMap<String, ClientPreference> registry
                = new HashMap<String, ClientPreference>();
        private static final HashMap<ClientPreference, String> pendingValues
                = Maps.newHashMap();

        /**
         * LANGUAGE is a plain preference that is set through setValue or applyServerAttributes,
         * never through the pending map.
         */
        public static final ClientPreference LANGUAGE = new ClientPreference(
                "com.elvavo.personal.user.language.preference");

        /**
         * Excludes the own phone number from direct search if set
         */
        public static final BooleanPreference SEARCH_DIRECT_PHONE = new BooleanPreference(
                "com.elvavo.privacy.exclude.search.direct.phone");

        /**
         * Excludes the own pin from direct search if set
         */
        public static final BooleanPreference SEARCH_DIRECT_PIN = new BooleanPreference(
                "com.elvavo.privacy.exclude.search.direct.pin");

        /**
         * Excludes the own email address from direct search if set
         */
        public static final BooleanPreference SEARCH_DIRECT_EMAIL = new BooleanPreference(
                "com.elvavo.privacy.exclude.search.direct.email");

        /**
         * Excludes the own contact information from search if set
         */
        public static final BooleanPreference SEARCH_CONTACTS = new BooleanPreference(
                "com.elvavo.privacy.exclude.search.contacts");

        /**
         * Excludes the own location information from search if set
         */
        public static final BooleanPreference SEARCH_LOCATION = new BooleanPreference(
                "com.elvavo.privacy.exclude.search.location");

        /**
         * Notification preferences are the only ones that stage values through setNotificationType
         * for commit.
         */
        public static final Notification NOTIFY_WELCOME = new Notification(
                "com.elvavo.privacy.notification.welcome.setting");
        public static final Notification NOTIFY_JOINER = new Notification(
                "com.elvavo.privacy.notification.joiner.setting");
        public static final Notification NOTIFY_CALL = new Notification(
                "com.elvavo.privacy.notification.call.setting");
        public static final Notification NOTIFY_IM = new Notification(
                "com.elvavo.privacy.notification.im.setting");
        public static final Notification NOTIFY_VOICEMAIL = new Notification(
                "com.elvavo.privacy.notification.voicemail.setting");
        public static final Notification NOTIFY_PROMOTIONAL = new Notification(
                "com.elvavo.privacy.notification.promotional.setting");

        public static final BooleanPreference LAST_SEEN_HIDDEN = new BooleanPreference(
                "com.elvavo.privacy.lastseen.hidden");

        public static final BooleanPreference DISPLAYED_RECEIPT_DISABLED = new BooleanPreference(
                "com.elvavo.privacy.displayed.receipt.disabled");

        /**
         * Receives false when nothing is pending, when the send fails, or when an error packet
         * arrives; it receives true only when a response IQ comes back.
         */
        public interface Callback {
            void onResult(boolean success);
        }

        private String key;
        /**
         * The local persisted value is kept under the same key string that registry uses.
         */
        protected final PrefValue store;

        /**
         * The constructor is private, so only the constants in this class create instances; each
         * one is registered by key, and a repeated key would replace the earlier registry entry.
         */
        private ClientPreference(String key) {
            this.key = key;
            this.store = new PrefValue(key);
            registry.put(key, this);
        }

        public String getKey() {
            return key;
        }

        public static int pendingCount() {
            return pendingValues.size();
        }

        public static void clearPending() {
            pendingValues.clear();
        }

        /**
         * An empty pending map returns false through the callback at once, without contacting the
         * server.
         */
        public static synchronized void commit(@Nullable final Callback callback) {
            if (pendingValues.isEmpty()) {
                ElvavoLog.warn("Nothing is pending to be committed");
                if (callback != null) callback.onResult(false);
                return;
            }

            final RequestSender requestSender = (RequestSender) ElvavoConnectImpl.getInstance();
            // The instance is cast to RequestSender, so commit works only when the shared
            // connection instance implements it, as this class does.
            final Collection<MUMSPreferenceAttribute> attributes = Lists.newArrayListWithExpectedSize(pendingCount() + 1);

            for (Map.Entry<ClientPreference, String> entry : pendingValues.entrySet()) {
                MUMSPreferenceAttribute attribute = new MUMSPreferenceAttribute();
                attribute.setName(entry.getKey().store.getKey());
                attribute.setValue(entry.getValue());
                // Attributes whose name is null are dropped; if every one is dropped,
                // updatePreferences receives an empty list and returns ILLEGAL_STATE.
                if (attribute.getName() != null) {
                    attributes.add(attribute);
                }
            }

            int result = requestSender.updatePreferences(attributes, new PacketListener() {
                @Override
                public void onPacketFrom(String from, ElvavoBaseIQ packet) {
                    boolean status = packet instanceof ElvavoResponseIQ;

                    // pendingValues is read when the response arrives, so values staged between
                    // commit and the response are also stored and cleared here.
                    if (status) {
                        for (Map.Entry<ClientPreference, String> entry : pendingValues.entrySet()) {
                            entry.getKey().store.setString(entry.getValue());
                        }
                    }

                    // Pending values are cleared on both success and failure, so a failed commit
                    // has to be staged again before it can be retried.
                    clearPending();

                    if (callback != null) callback.onResult(status);
                }

                @Override
                public void onPacketReceived(ElvavoBaseIQ packet) {
                    clearPending();
                    if (callback != null) callback.onResult(false);
                }
            });

            // A failed send clears the pending values and reports false at once, because no
            // listener call will follow.
            if (result != ElvavoError.NO_ERROR.code()) {
                clearPending();
                if (callback != null) callback.onResult(false);
            }

        }

        public static ClientPreference findByKey(String key) {
            return registry.get(key);
        }

        /**
         * Server values are written directly to each store, bypassing the pending map; unknown
         * keys are logged and ignored.
         */
        public static void applyServerAttributes(Collection<MUMSAttribute> attributes) {
            for (MUMSAttribute attribute : attributes) {
                ClientPreference preference = findByKey(attribute.getName());
                if (preference == null) {
                    ElvavoLog.error("Unknown ClientPreferences: " + attribute.getName() + ":" + attribute.getValue());
                } else {
                    preference.store.setString(attribute.getValue());
                }
            }
        }

        /**
         * For LANGUAGE with nothing stored, the value under the key "com.elvavo.user.language" is
         * copied into the new key, even when that value is null. Other preferences simply return
         * null when nothing is stored.
         */
        public String getLanguage() {
            String preferredLanguage = store.getString();

            if (preferredLanguage == null) {
                if (equals(LANGUAGE)) {
                    // No language preference stored yet. Try to use the previous one
                    PrefValue oldPref = new PrefValue("com.elvavo.user.language");
                    preferredLanguage = oldPref.getString();
                    // Assign the old value to our new handler
                    setValue(preferredLanguage);
                }
            }

            return preferredLanguage;
        }

        public void setValue(String value) {
            store.setString(value);
        }

        public static class BooleanPreference extends ClientPreference {
            private BooleanPreference(String key) {
                super(key);
            }

            /**
             * Returns whatever boolean PrefValue holds for this key; true means the matching item
             * is excluded from search or hidden.
             */
            public boolean isExcluded() {
                return store.getBoolean();
            }
        }

        public static class Notification extends ClientPreference {
            private Notification(String key) {
                super(key);
            }

            /**
             * A null type is ignored; otherwise the enum name is staged, for example PUSH becomes
             * "PUSH", and it waits for commit.
             */
            public void setNotificationType(NotificationType value) {
                if (value != null)
                    pendingValues.put(this, value.name());
            }

            public enum NotificationType {
                BOTH,
                EMAIL,
                PUSH,
                DISABLED;

                @Nullable
                public static NotificationType fromString(String value) {
                    NotificationType result = null;
                    if (value != null) {
                        try {
                            result = NotificationType.valueOf(value.toUpperCase());
                        } catch (Exception ignored) {
                        }
                    }
                    return result;
                }
            }
        }
    }

    /**
     * Connects the channel and polls until the current user is connected, then runs onConnected on
     * this background thread; a timeout or connect error goes to callback.onPacketReceived.
     */
    private class ConnectWaitTask extends BackgroundTask {

        private Runnable onConnected = null;
        private PacketListener callback = null;

        public ConnectWaitTask(Runnable onConnected, PacketListener callback) {
            this.onConnected = onConnected;
            this.callback = callback;
        }

        @Override
        public void run() {
            ElvavoChannel channel = getChannel();
            if (channel != null) {
                // Starts a connect to the configured domain; if it does not return NO_ERROR, the
                // loop is skipped and that error is reported below.
                int result = channel.connect(channel.getConfiguration().getDomain(), null, null, null);
                int timeWait = 0;

                // Wait about 30 seconds for the connection, reconnecting every 5 seconds
                while(30001 > timeWait && result == ElvavoError.NO_ERROR.code()) {
                    if(channel.isCurrentUserConnected()) {
                        if (this.onConnected != null) onConnected.run();
                        break;
                    } else {
                        try {
                            // An interrupt is only printed; the wait is still counted as 500 ms
                            // and polling goes on.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        timeWait += 500;
                        if (timeWait % 5000 == 0) {
                            result = channel.connect(channel.getConfiguration().getDomain(), null, null, null);
                        }
                    }
                }

                try {
                    // On timeout, timeWait is 30500, which gives SDK_TIMEOUT. Within the time
                    // limit, a failed connect result is reported with its own code, and success
                    // reports nothing because onConnected has already run.
                    if (30001 <= timeWait && callback != null)
                        callback.onPacketReceived(ElvavoBaseIQ.newIQError(ElvavoError.SDK_TIMEOUT));
                    else if (30001 > timeWait && result != ElvavoError.NO_ERROR.code() && callback != null)
                        callback.onPacketReceived(ElvavoBaseIQ.newIQError(ElvavoError.fromCode(result)));
                } catch (Exception e) {
                    ElvavoLog.error("Error on XMPP connect!", e);
                }
            } else {
                // Without a channel the task reports NOT_CONNECTED_SERVER and never runs
                // onConnected.
                if (callback != null) callback.onPacketReceived(ElvavoBaseIQ.newIQError(ElvavoError.NOT_CONNECTED_SERVER));
                ElvavoLog.error("No ElvavoChannel yet!!!");
            }
        }
    }

    public int subscribePresence(final String jid, final ErrorPacketListener callback) {
        ElvavoChannel channel = getChannel();
        ElvavoPresence presence = new ElvavoPresence();
        // Sent from the stored current-user JID to the target JID as a subscribe presence.
        presence.setFrom(ElvavoDatabase.UserSettings.currentUser.getString());
        presence.setTo(jid);
        presence.setType(ElvavoPresence.Type.subscribe);

        // The wrapping listener deletes the target's suggested profile whenever a presence packet
        // comes back that is not of type error; every packet is forwarded to the caller's
        // callback.
        ErrorPacketListener callback2 = new ErrorPacketListener() {
            @Override
            public void onErrorPacket(String packetId, PacketErrorSource packet) {
                if (packet != null && (packet instanceof ElvavoPresence)) {
                    ElvavoPresence presencePacket = (ElvavoPresence) packet;

                    if (!ElvavoPresence.Type.error.equals(presencePacket.getType())) {
                        DatabaseFactory.SuggestedProfileQueries.deleteByJid(jid);
                    }
                }

                if (callback != null) {
                    callback.onErrorPacket(packetId, packet);
                }
            }
        };

        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendPresenceWithListener(presence, callback2);
    }

    public int unsubscribePresence(final String jid, final ErrorPacketListener callback) {
        ElvavoChannel channel = getChannel();
        ElvavoPresence presence = new ElvavoPresence();
        presence.setFrom(ElvavoDatabase.UserSettings.currentUser.getString());
        presence.setTo(jid);
        presence.setType(ElvavoPresence.Type.unsubscribe);

        // Unlike subscribePresence, no local cleanup happens here; the caller's callback is passed
        // straight to the channel.
        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendPresenceWithListener(presence, callback);
    }

    @Override
    public int requestRecommendations(final PacketListener packetListener) {
        ElvavoChannel channel = getChannel();
        MUSSGetRecommendationsRequest recommendationsRequest = new MUSSGetRecommendationsRequest();
        recommendationsRequest.setDeviceIdentifier(getConnectionSettings().getDeviceInfoId());
        recommendationsRequest.setCarrierName(getConnectionSettings().getCarrier());
        recommendationsRequest.setUsername(getConnectionSettings().getFormattedLoginToken());
        Time theTime = new Time();
        theTime.setToNow();
        // The request id is the text of the current local time from android.text.format.Time; the
        // other sourcing requests below build theirs the same way.
        recommendationsRequest.setRequestId(theTime.toString());

        SourcingRequestFactory.GetRecommendationsPacket recommendationsPacket =
                SourcingRequestFactory.createGetRecommendationsPacket(recommendationsRequest);


        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(recommendationsPacket, new PacketListener() {
            @Override
            public void onPacketFrom(String packetId, ElvavoBaseIQ packet) {
                // The packet is cast to PayloadIQ and its payload to the response type without a
                // type check.
                MUSSGetRecommendationsResponse response = (MUSSGetRecommendationsResponse) ((PayloadIQ) packet).getPayload();
                if (response != null) {
                    List<UserRecommendation> userRecommendations = response.getRecommendations();

                    if (userRecommendations != null && userRecommendations.size() > 0) {
                        // A non-empty result replaces the whole suggested profile table, even when
                        // every entry is filtered out below; an empty or null list leaves the
                        // table untouched.
                        SuggestedProfileTable.clearTable(ElvavoDatabaseHelper.getWritableDb());
                        int sequence = 0;

                        ArrayList<String> jids = Lists.newArrayList();

                        for (UserRecommendation recommendation : userRecommendations) {
                            String recJid = recommendation.getUsername() + "@" + recommendation.getCarrierName();
                            jids.add(recJid);
                        }

                        // Only JIDs kept by filterUnknownJids are stored, each built as
                        // username@carrierName.
                        List<String> filteredJids = DatabaseFactory.ElvavoUserQueries.filterUnknownJids(jids);
                        RecordManager recordManager = new RecordManager();
                        for (UserRecommendation recommendation : userRecommendations) {
                            String recJid = recommendation.getUsername() + "@" + recommendation.getCarrierName();
                            if (filteredJids.contains(recJid)) {
                                SuggestedProfileTable profile = DatabaseFactory.createSuggestedProfile();
                                profile.setReason(recommendation.getReason().name());
                                // Sequence numbers count only the stored entries, in server order.
                                // Example: A, B, C with B filtered out gives A=0 and C=1.
                                profile.setSequence(sequence++);
                                profile.setType("GetRecommendations");
                                profile.setVerified(recommendation.isVerified());
                                profile.setPromoted(recommendation.isPromoted());
                                profile.setAdditionalInformation(recommendation.getAdditionalInformation());
                                profile.setJid(recJid);

                                if (recommendation.getAttributes() != null && recommendation.getAttributes().size() > 0) {
                                    UserProfile userProfile = new UserProfile();
                                    userProfile.addAttributes(recommendation.getAttributes());
                                    profile.copyFromUserProfile(userProfile);
                                }
                                recordManager.track(profile);
                            }
                        }
                        // Every tracked profile is saved in one call after the loop.
                        recordManager.saveAll();
                    }
                }
                // packetListener is called without a null check, so callers must pass a non-null
                // listener.
                packetListener.onPacketFrom(packetId, packet);
            }

            @Override
            public void onPacketReceived(ElvavoBaseIQ packet) {
                packetListener.onPacketReceived(packet);
            }
        });
    }

    @Override
    public synchronized void dispose() {
        // Adds nothing beyond the base dispose, apart from holding this instance's lock.
        super.dispose();
    }

    @Override
    public int removeRecommendation(final String targetUsername, final String targetCarrierName, final PacketListener packetListener) {
        ElvavoChannel channel = getChannel();
        MUSSRemoveRecommendationRequest  removeRecommendationRequest = new MUSSRemoveRecommendationRequest();
        removeRecommendationRequest.setDeviceIdentifier(getConnectionSettings().getDeviceInfoId());
        removeRecommendationRequest.setCarrierName(getConnectionSettings().getCarrier());
        removeRecommendationRequest.setUsername(getConnectionSettings().getFormattedLoginToken());
        removeRecommendationRequest.setTargetCarrierName(targetCarrierName);
        removeRecommendationRequest.setTargetUsername(targetUsername);
        Time theTime = new Time();
        theTime.setToNow();
        removeRecommendationRequest.setRequestId(theTime.toString());
        SourcingRequestFactory.RemoveRecommendationPacket packet= SourcingRequestFactory.createRemoveRecommendationPacket(removeRecommendationRequest);

        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(packet, new PacketListener() {
            @Override
            public void onPacketFrom(String packetId, ElvavoBaseIQ packet) {
                MUSSRemoveRecommendationResponse response = (MUSSRemoveRecommendationResponse) ((PayloadIQ) packet).getPayload();
                // A non-null response payload removes the local suggested profile for
                // targetUsername@targetCarrierName; packetListener must be non-null, because it is
                // called without a check.
                if(response != null) {
                    DatabaseFactory.SuggestedProfileQueries.deleteByJid(targetUsername + "@" + targetCarrierName);
                }

                packetListener.onPacketFrom(packetId, packet);
            }

            @Override
            public void onPacketReceived(ElvavoBaseIQ packet) {
                packetListener.onPacketReceived(packet);
            }
        });
    }


    @Override
    public int findUsersByLocation(double latitude, double longitude, float requiredRadius, PacketListener callback) {
        ElvavoChannel channel = getChannel();
        MUSSFindUsersByLocationRequest findUsersByLocationRequest = new MUSSFindUsersByLocationRequest();
        findUsersByLocationRequest.setDeviceIdentifier(getConnectionSettings().getDeviceInfoId());
        findUsersByLocationRequest.setCarrierName(getConnectionSettings().getCarrier());
        findUsersByLocationRequest.setUsername(getConnectionSettings().getFormattedLoginToken());
        findUsersByLocationRequest.setCurrentLatitude(latitude);
        findUsersByLocationRequest.setCurrentLongitude(longitude);
        Time theTime = new Time();
        theTime.setToNow();
        findUsersByLocationRequest.setRequestId(theTime.toString());
        // The radius is passed through as given; the results go only to the callback and nothing
        // is stored locally.
        findUsersByLocationRequest.setRequiredRadius(requiredRadius);

        SourcingRequestFactory.FindUsersByLocationPacket findUsersByLocationPacket = SourcingRequestFactory.createFindUsersByLocationPacket(findUsersByLocationRequest);

        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(findUsersByLocationPacket, callback);
    }

    @Override
    public int findSingleUser(MUSSFindSingleUserRequest.SearchAttributeType type, String value, PacketListener callback) {
        ElvavoChannel channel = getChannel();
        MUSSFindSingleUserRequest findSingleUserRequest = new MUSSFindSingleUserRequest();
        findSingleUserRequest.setDeviceIdentifier(getConnectionSettings().getDeviceInfoId());
        findSingleUserRequest.setCarrierName(getConnectionSettings().getCarrier());
        findSingleUserRequest.setUsername(getConnectionSettings().getFormattedLoginToken());
        Time theTime = new Time();
        theTime.setToNow();
        findSingleUserRequest.setRequestId(theTime.toString());
        findSingleUserRequest.setAttributeType(type);
        // The attribute type and value identify the single user to look up; the response goes only
        // to the callback.
        findSingleUserRequest.setAttributeValue(value);

        SourcingRequestFactory.FindSingleUserPacket findSingleUserPacket = SourcingRequestFactory.createFindSingleUserPacket(findSingleUserRequest);

        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(findSingleUserPacket, callback);
    }

    @Override
    public int reportUser(String targetUsername, String targetCarrierName, PacketListener packetListener) {
        ElvavoChannel channel = getChannel();
        MUSSReportUserRequest getUserInfoRequest = new MUSSReportUserRequest();
        getUserInfoRequest.setDeviceIdentifier(getConnectionSettings().getDeviceInfoId());
        getUserInfoRequest.setCarrierName(getConnectionSettings().getCarrier());
        getUserInfoRequest.setUsername(getConnectionSettings().getFormattedLoginToken());
        Time theTime = new Time();
        theTime.setToNow();
        getUserInfoRequest.setRequestId(theTime.toString());
        // Reports the target user; the response goes only to packetListener, with no local change.
        getUserInfoRequest.setTargetUsername(targetUsername);
        getUserInfoRequest.setTargetCarrierName(targetCarrierName);

        SourcingRequestFactory.ReportUserPacket getUserInfoPacket = SourcingRequestFactory.createReportUserPacket(getUserInfoRequest);

        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code()
                : channel.sendIQ(getUserInfoPacket, packetListener);
    }
}
