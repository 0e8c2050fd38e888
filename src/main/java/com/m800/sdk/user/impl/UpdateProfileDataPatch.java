/*
 * Applies name, gender, birthday and email changes for the current user and sends them to the
 * server in one profile update, blocking the caller until the outcome is known. getResult loads
 * the stored profile and runs each field present in the patch's bundle through a per-field method.
 * That method writes the new value into the profile object and reports whether the field changed,
 * is invalid or is the same. Only when at least one field changed and none was invalid does
 * sendProfileUpdate run; its listener later sets result, which getResult polls every 100 ms before
 * returning it and posting it to the callback on the main thread.
 */
package com.m800.sdk.user.impl;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.m800.sdk.common.ErrorMapper;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.user.IM800AccountManager;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ServiceExecutor;

/**
 * Use Strategy Pattern to update user's profile data
 */
class UpdateProfileDataPatch extends AccountManagerImpl.ProfilePatch {
    /**
     * The constant names are also the bundle keys read for each field, and the values() order
     * (Name, Gender, Birthday, Email) is the order in which fields are checked.
     */
    enum UserProfileField {Name, Gender, Birthday, Email}

    /**
     * NewChange counts toward sending, NothingChange is skipped, and InvalidChange stops
     * processing with INVALID_PARAMETER.
     */
    enum UpdateStatus {NewChange, NothingChange, InvalidChange}

    private String tag = UpdateProfileDataPatch.class.getSimpleName();
    /**
     * Null means the outcome is pending. It is volatile so the polling loop sees a value written
     * by ProfileUpdateListener, which may run on another thread.
     */
    private volatile M800PacketError result;
    private IM800AccountManager.UpdateUserProfileCallback callback;
    /**
     * Set by updateEmail on a bad format or by the listener from the server reply. When it is
     * null, the callback gets the result's own description.
     */
    private String errorMessage = null;

    public UpdateProfileDataPatch(IM800AccountManager.UpdateUserProfileCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public M800PacketError getResult() {
        // If the stored profile is null, updateField reports NothingChange for every field, so the
        // patch ends with NO_ERROR without contacting the server.
        UserProfile initProfile = ElvavoDatabase.userSettings.getUserProfile();
        int changes = 0;
        Bundle bundle = this.getBundle();

        if (bundle != null) {
            try {
                // For example, a bundle with a new Name and Email "bad" first counts one change
                // from Name. Email then sets the format message and breaks with INVALID_PARAMETER,
                // so nothing is sent even though the name was already written into the profile
                // object.
                for (UserProfileField item : UserProfileField.values()) {
                    if (bundle.containsKey(item.name())) {
                        UpdateStatus status = updateField(initProfile, bundle, item);

                        if (status == UpdateStatus.NewChange) {
                            changes++;
                        } else if (status == UpdateStatus.InvalidChange) {
                            result = M800PacketError.INVALID_PARAMETER;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the bundle or updating fields is treated as invalid
                // input.
                result = M800PacketError.INVALID_PARAMETER;
            }
        } else {
            result = M800PacketError.INVALID_PARAMETER;
        }

        if (result == null) {
            if (changes > 0) {
                // null means the request was sent and ProfileUpdateListener sets the result when
                // the server answers (it may have done so already).
                M800PacketError sent = sendProfileUpdate(initProfile);
                if (sent != null) {
                    result = sent;
                }
            } else {
                // When every present field matches the stored value, no request is needed and the
                // update succeeds at once.
                result = M800PacketError.NO_ERROR;
            }
        }

        // Wait until a result is available
        while (result == null) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // An interruption during sleep ends the wait with UNDEFINED, unless a result
                // arrived meanwhile.
                if (result == null) {
                    result = M800PacketError.UNDEFINED;
                }
            }
        }

        if (callback != null) {
            // The callback is posted after the wait so it always sees the final result, while the
            // return value gives the same outcome to the calling thread.
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (result == M800PacketError.NO_ERROR) {
                        callback.complete();
                    } else {
                        if (errorMessage == null) {
                            errorMessage = result.getDescription();
                        }

                        callback.error(result, errorMessage);
                    }
                }
            });
        }

        return result;
    }

    /**
     * Returns NothingChange when any argument is null, so the field is neither counted nor
     * rejected.
     */
    private UpdateStatus updateField(UserProfile userProfile, Bundle updatedBundle, UserProfileField field) {
        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && updatedBundle != null && field != null) {
            switch (field) {
                case Name:
                    status = updateName(userProfile, updatedBundle);
                    break;
                case Gender:
                    status = updateGender(userProfile, updatedBundle);
                    break;
                case Birthday:
                    status = updateBirthday(userProfile, updatedBundle);
                    break;
                case Email:
                    status = updateEmail(userProfile, updatedBundle);
                    break;
            }
        }

        return status;
    }

    /**
     * Name, gender and birthday follow the same rule: an empty or missing value is InvalidChange,
     * and a value equal to the stored one is NothingChange. Only a different non-empty value is
     * written into the profile and counted.
     */
    private UpdateStatus updateName(UserProfile userProfile, Bundle bundle) {
        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && bundle != null) {
            String name = bundle.getString(UserProfileField.Name.name(), "");

            if (!TextUtils.isEmpty(name)) {
                if (!name.equals(userProfile.getName())) {
                    userProfile.setName(name);
                    status = UpdateStatus.NewChange;
                }
            } else {
                status = UpdateStatus.InvalidChange;
            }
        }

        return status;
    }

    private UpdateStatus updateGender(UserProfile userProfile, Bundle bundle) {
        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && bundle != null) {
            String gender = bundle.getString(UserProfileField.Gender.name(), "");

            if (!TextUtils.isEmpty(gender)) {
                if (!gender.equals(userProfile.getGender())) {
                    userProfile.setGender(gender);
                    status = UpdateStatus.NewChange;
                }
            } else {
                status = UpdateStatus.InvalidChange;
            }
        }

        return status;
    }

    private UpdateStatus updateBirthday(UserProfile userProfile, Bundle bundle) {
        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && bundle != null) {
            String birthStr = bundle.getString(UserProfileField.Birthday.name(), "");

            if (!TextUtils.isEmpty(birthStr)) {
                // The birthday is compared and stored as the bundle's string as is, with no date
                // check here.
                if (!birthStr.equals(userProfile.getBirthday())) {
                    userProfile.setBirthday(birthStr);
                    status = UpdateStatus.NewChange;
                }
            } else {
                status = UpdateStatus.InvalidChange;
            }
        }

        return status;
    }

    private UpdateStatus updateEmail(UserProfile userProfile, Bundle bundle) {
        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && bundle != null) {
            String email = bundle.getString(UserProfileField.Email.name(), "");

            if (!TextUtils.isEmpty(email)) {
                // A non-empty email must match Android's EMAIL_ADDRESS pattern. A mismatch also
                // sets errorMessage, so the callback reports the specific reason.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    if (!email.equals(userProfile.getEmail())) {
                        userProfile.setEmail(email);
                        status = UpdateStatus.NewChange;
                    }
                } else {
                    errorMessage = "The provided email's format is invalid.";
                    status = UpdateStatus.InvalidChange;
                }
            } else {
                // An empty email clears the existing one
                if (!TextUtils.isEmpty(userProfile.getEmail())) {
                    userProfile.setEmail(email);
                    status = UpdateStatus.NewChange;
                } else {
                    // Clearing an email that is already empty is not a change.
                    status = UpdateStatus.NothingChange;
                }
            }
        }

        return status;
    }

    /**
     * Returns null once the request is sent; ProfileUpdateListener sets result and errorMessage
     * when the server replies.
     */
    private M800PacketError sendProfileUpdate(UserProfile userProfile) {
        M800PacketError packetError = null;

        if (userProfile != null) {
            if (ElvavoNetworkUtil.isNetworkConnected()) {
                ElvavoConnectImpl connection = null;

                try {
                    connection = ElvavoConnectImpl.getInstance();
                } catch (Exception e) {
                }

                if (connection != null) {
                    int code = connection.updateUserProfile(userProfile, new ProfileUpdateListener());

                    // Any code other than NO_ERROR means the request was refused locally and is
                    // mapped to a packet error; no reply will follow in that case.
                    packetError = (code == ElvavoError.NO_ERROR.code()) ? null : ErrorMapper.toPacketError(code);
                } else {
                    // When no connection instance is available, including when getInstance throws,
                    // the failure is reported as no network.
                    packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        } else {
            packetError = M800PacketError.INVALID_PARAMETER;
        }

        return packetError;
    }

    private class ProfileUpdateListener implements PacketListener {

        @Override
        public void onPacketFrom(String userJid, ElvavoBaseIQ response) {
            // A reply from a user JID is taken as success without inspecting the response.
            result = M800PacketError.NO_ERROR;
        }

        @Override
        public void onPacketReceived(ElvavoBaseIQ response) {
            // errorMessage is written before the volatile result, so a thread that sees the new
            // result also sees the message.
            errorMessage = ErrorMapper.getErrorDescription(response.getPacketError());
            result = ErrorMapper.toPacketError(response.getPacketError());
        }
    }
}
