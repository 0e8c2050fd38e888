/*
 * Implements the account manager for the signed-in user as a lazily created singleton. Name,
 * gender, birthday, email and the media set and delete calls wrap their data in ProfilePatch
 * objects and queue them in pendingPatches. One PatchWorker task, submitted to ServiceExecutor
 * when none is running, takes them off in order. setStatus skips the queue and sends presence
 * through ElvavoConnectImpl, reporting to the callback on the main thread. The getters read stored
 * settings from ElvavoDatabase, and the URL getters join a stored path onto the file server URI
 * from DatabaseFactory.
 */
package com.m800.sdk.user.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.common.ErrorMapper;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.SdkLogger;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.user.IM800AccountManager;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.ErrorPacketListener;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AccountManagerImpl implements IM800AccountManager {

    private static final String logTag = AccountManagerImpl.class.getSimpleName();

    private static AccountManagerImpl instance;

    /**
     * Created on the first call and kept afterwards, so later callers share one queue and one
     * worker.
     */
    public static AccountManagerImpl getInstance() {
        if (instance == null) {
            instance = new AccountManagerImpl();
        }
        return instance;
    }

    /**
     * Base unit of queued work: patchName is fixed to "ProfilePatch" here, and this getResult
     * reports UNDEFINED, which the worker logs as not applied.
     */
    static class ProfilePatch {

        private String patchName = ProfilePatch.class.getSimpleName();
        private Bundle bundle = null;

        public String getPatchName() {
            return patchName;
        }

        public Bundle getBundle() {
            return bundle;
        }

        public void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }

        public M800PacketError getResult() {
            return M800PacketError.UNDEFINED;
        }
    }

    /**
     * Shared by callers and the worker; enqueuePatch and the worker's exit check both lock this
     * deque so the queue's emptiness and workerFuture are read and changed together.
     */
    private final LinkedBlockingDeque<ProfilePatch> pendingPatches = new LinkedBlockingDeque<>();
    /**
     * Null or done means no worker is running; the worker sets it back to null itself just before
     * exiting.
     */
    private Future<?> workerFuture = null;
    private final Runnable worker = new PatchWorker();

    /**
     * Drains the queue until it stays empty for 5 minutes, then exits. An interrupt while waiting
     * also ends it once the queue is empty; patches still queued at that point are processed
     * first.
     */
    private class PatchWorker implements Runnable {

        @Override
        public void run() {
            while (true) {
                ProfilePatch patch = null;
                try {
                    patch = pendingPatches.pollFirst(5, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    SdkLogger.error(logTag, e.toString(), e);
                    patch = null;
                }
                if (patch == null) {
                    // The emptiness check and clearing workerFuture share the lock with
                    // enqueuePatch, so a patch added at the same time is either seen here, keeping
                    // this worker going, or finds workerFuture null and starts a new worker.
                    synchronized (pendingPatches) {
                        if (pendingPatches.isEmpty()) {
                            workerFuture = null;
                            return;
                        }
                    }
                    continue;
                }
                long starttime = System.currentTimeMillis();
                SdkLogger.debug(logTag, "Update user profile (Start), patchName:" + patch.getPatchName());
                // getResult runs on the worker thread and is timed; only NO_ERROR counts as
                // applied.
                boolean result = (patch.getResult() == M800PacketError.NO_ERROR);
                long endtime = System.currentTimeMillis();
                SdkLogger.debug(logTag, "Update user profile (End), patchApplied:" + result + ", timeSpent:" + (endtime - starttime));
            }
        }
    }

    private void enqueuePatch(ProfilePatch patch) {
        synchronized (pendingPatches) {
        // Null patches and ones already queued (by equals) are ignored; a patch the worker has
        // already taken out can be queued again.
        if (patch != null && !pendingPatches.contains(patch)) {
            pendingPatches.offerLast(patch);
            // A done future also triggers a new submit, which covers a worker that ended without
            // clearing workerFuture, for example by throwing from getResult.
            if (workerFuture == null || workerFuture.isDone()) {
                workerFuture = ServiceExecutor.submit(worker);
            }
        }
        }
    }

    @Override
    public void setName(final String name, final UpdateUserProfileCallback callback) {
        // A null name is stored as an empty string under the "Name" key.
        String profileName = name == null ? "" : name;
        Bundle bundle = new Bundle();
        bundle.putString(UpdateProfileDataPatch.UserProfileField.Name.name(), profileName);
        UpdateProfileDataPatch patch = new UpdateProfileDataPatch(callback);
        patch.setBundle(bundle);
        enqueuePatch(patch);
    }

    @Override
    public void setStatus(String status, final UpdateUserProfileCallback callback) {
        final M800PacketError result;
        // TextUtils.isEmpty is true for null as well as "", so both give INVALID_PARAMETER without
        // touching the network.
        if (!TextUtils.isEmpty(status)) {
            if (ElvavoNetworkUtil.isNetworkConnected()) {
                ElvavoConnectImpl impl = null;
                try {
                    impl = ElvavoConnectImpl.getInstance();
                } catch (Exception e) {}
                if (impl != null) {
                    // The listener hands the packet outcome to the callback when onErrorPacket
                    // fires; the returned code only decides the immediate error path below.
                    int code = impl.setAvailablePresence(status, new ProfileUpdateListener(callback));
                    if (code == ElvavoError.NO_ERROR.code()) {
                        result = M800PacketError.NO_ERROR;
                    } else  {
                        result = ErrorMapper.toPacketError(code);
                    }
                } else {
                    result = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                result = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        } else {
            result = M800PacketError.INVALID_PARAMETER;
        }

        //Handle return error if any
        if (callback != null && result != M800PacketError.NO_ERROR) {
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(result, result.getDescription());
                }
            });
        }
    }

    @Override
    public void setGender(IM800UserProfile.Gender gender, final UpdateUserProfileCallback callback) {
        // Null maps to Undefined, and the enum name is stored lower-cased, e.g. "undefined";
        // getGender matches it back ignoring case.
        IM800UserProfile.Gender userGender = gender == null ? IM800UserProfile.Gender.Undefined : gender;
        Bundle bundle = new Bundle();
        bundle.putString(UpdateProfileDataPatch.UserProfileField.Gender.name(),
                userGender.name().toLowerCase());
        UpdateProfileDataPatch patch = new UpdateProfileDataPatch(callback);
        patch.setBundle(bundle);
        enqueuePatch(patch);
    }

    @Override
    public void setBirthday(int year, int month, int day, UpdateUserProfileCallback callback) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based and the calendar is lenient, so setBirthday(1990, 0, 15)
        // gives 1990-01-15 and setBirthday(2000, 1, 30) rolls over to 2000-03-01.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        submitBirthday(calendar.getTimeInMillis(), callback);
    }

    private void submitBirthday(long time, UpdateUserProfileCallback callback) {
        String birthdayStr = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // the time was built in UTC, so format it in UTC to keep the same calendar day
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // If formatting throws, birthdayStr stays empty and the patch is still queued with
            // that empty value.
            birthdayStr = sdf.format(new Date(time));
        } catch (Exception e) {
        }
        Bundle bundle = new Bundle();
        bundle.putString(UpdateProfileDataPatch.UserProfileField.Birthday.name(), birthdayStr);
        UpdateProfileDataPatch patch = new UpdateProfileDataPatch(callback);
        patch.setBundle(bundle);
        enqueuePatch(patch);
    }

    @Override
    public void setEmailAddress(String email, UpdateUserProfileCallback callback) {
        String emailStr = email == null ? "" : email;
        Bundle bundle = new Bundle();
        bundle.putString(UpdateProfileDataPatch.UserProfileField.Email.name(), emailStr);
        UpdateProfileDataPatch patch = new UpdateProfileDataPatch(callback);
        patch.setBundle(bundle);
        enqueuePatch(patch);
    }

    @Override
    public String getName() {
        return ElvavoDatabase.userSettings.profileName.getValue();
    }

    @Override
    public String getStatus() {
        return ElvavoDatabase.userSettings.getUserStatus();
    }

    @Override
    public IM800UserProfile.Gender getGender() {
        IM800UserProfile.Gender gender = IM800UserProfile.Gender.Undefined;
        String genderStr = ElvavoDatabase.userSettings.profileSex.getValue();
        // An empty or unmatched stored value leaves the result at Undefined; the first constant
        // whose name matches ignoring case wins.
        if (!TextUtils.isEmpty(genderStr)) {
            for (IM800UserProfile.Gender g : IM800UserProfile.Gender.values()) {
                if (g.name().equalsIgnoreCase(genderStr)) {
                    gender = g;
                    break;
                }
            }
        }
        return gender;
    }

    @Override
    public String getBirthday() {
        return ElvavoDatabase.userSettings.profileBirthday.getValue();
    }

    @Override
    public String getEmailAddress() {
        return ElvavoDatabase.userSettings.profileEmail.getValue();
    }

    @Override
    public void setProfileImage(File file, UpdateUserProfileMediaSourceCallback callback) {
        enqueuePatch(new UpdateProfileMediaPatch(file, UpdateProfileMediaPatch.ProfileMediaType.ProfileImage, callback));
    }

    @Override
    public void setCoverImage(File file, UpdateUserProfileMediaSourceCallback callback) {
        enqueuePatch(new UpdateProfileMediaPatch(file, UpdateProfileMediaPatch.ProfileMediaType.CoverImage, callback));
    }

    @Override
    public void setCallerVideo(File file, UpdateUserProfileMediaSourceCallback callback) {
        enqueuePatch(new UpdateProfileMediaPatch(file, UpdateProfileMediaPatch.ProfileMediaType.CallerVideo, callback));
    }

    @Override
    public String getProfileImageUrl() {
        // Each URL getter reads the server URI and the stored path separately, and buildUrl
        // returns null when either is missing.
        URI uri = DatabaseFactory.userProfileQueries.getFileServerUri();
        String url = ElvavoDatabase.userSettings.getUserProfile().getProfileImageUrl();
        return buildUrl(url, uri);
    }

    @Override
    public String getProfileImageThumbnailUrl() {
        URI uri = DatabaseFactory.userProfileQueries.getFileServerUri();
        String url = ElvavoDatabase.userSettings.getUserProfile().getProfileImageThumbnailUrl();
        return buildUrl(url, uri);
    }

    @Override
    public String getCoverImageUrl() {
        URI uri = DatabaseFactory.userProfileQueries.getFileServerUri();
        String url = ElvavoDatabase.userSettings.getUserProfile().getCoverImageUrl();
        return buildUrl(url, uri);
    }

    @Override
    public String getCallerVideoUrl() {
        URI uri = DatabaseFactory.userProfileQueries.getFileServerUri();
        String url = ElvavoDatabase.userSettings.getUserProfile().getCallerVideoUrl();
        return buildUrl(url, uri);
    }

    @Override
    public String getCallerVideoThumbnailUrl() {
        URI uri = DatabaseFactory.userProfileQueries.getFileServerUri();
        String url = ElvavoDatabase.userSettings.getUserProfile().getCallerVideoThumbnailUrl();
        return buildUrl(url, uri);
    }

    private String buildUrl(String path, URI serverUri) {
        String url = null;
        if (serverUri != null && !TextUtils.isEmpty(path)) {
            // Only one leading slash is removed and none is added, so the parts are separated by a
            // slash only when the server URI text ends with one; a server URI ending in "/" with
            // the path "/a/b.jpg" yields that URI followed by "a/b.jpg".
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            url = serverUri.toString() + path;
        }
        return url;
    }

    @Override
    public void deleteProfileImage(DeleteUserProfileMediaSourceCallback callback) {
        enqueuePatch(new DeleteProfileMediaPatch(DeleteProfileMediaPatch.ProfileMediaType.ProfileImage, callback));
    }

    @Override
    public void deleteCoverImage(DeleteUserProfileMediaSourceCallback callback) {
        enqueuePatch(new DeleteProfileMediaPatch(DeleteProfileMediaPatch.ProfileMediaType.CoverImage, callback));
    }

    @Override
    public void deleteCallerVideo(DeleteUserProfileMediaSourceCallback callback) {
        enqueuePatch(new DeleteProfileMediaPatch(DeleteProfileMediaPatch.ProfileMediaType.CallerVideo, callback));
    }

    /**
     * Reads the PIN from the provisioning attribute "com.elvavo.user.pin" and upper-cases it.
     * Returns null when the attributes are missing or no attribute has that name.
     */
    @Override
    public String getPin() {
        Collection<MUMSAttribute> attributes = ElvavoDatabase.provisionSettings.getProvision().getAttributes();
        String pin =  null;
        if (attributes != null) {
            for (MUMSAttribute attribute : attributes) {
                // The first attribute with this exact name wins; an empty value is returned as ""
                // rather than null.
                if (attribute.getName().equals("com.elvavo.user.pin")) {
                    pin = attribute.getValue();
                    break;
                }
            }
            if (!TextUtils.isEmpty(pin)) {
                pin = pin.toUpperCase();
            }
        }
        return pin;
    }

    private class ProfileUpdateListener implements ErrorPacketListener {

        private UpdateUserProfileCallback callback;

        public ProfileUpdateListener(UpdateUserProfileCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorPacket(String packetName, final PacketErrorSource source) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The packet error is read when the runnable runs on the main thread; null
                        // leads to complete(), anything else is mapped through ErrorMapper, and
                        // with no callback nothing is posted at all.
                        ElvavoPacketError error = source.getPacketError();
                        if (error == null) {
                            callback.complete();
                        } else {
                            callback.error(ErrorMapper.toPacketError(error),
                                    ErrorMapper.getErrorDescription(error));
                        }
                    }
                });
            }
        }
    }
}
