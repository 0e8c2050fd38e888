package com.m800.sdk.user;

import com.m800.sdk.common.IM800FileTransferListener;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800UserProfile.Gender;

import java.io.File;

/**
 * This class contains all the functions to operate the profile information of current login user.
 *
 */
public interface IM800AccountManager {
    /**
     * Get the PIN of current login user.
     *
     * @return String
     * PIN of current login user.
     */
    public String getPin();

    /**
     * Get the name of current login user.
     *
     * @return String
     * Name of current login user.
     */
    public String getName();

    /**
     * Get the birthday of current login user.
     *
     * @return String
     * Birthday of current login user.
     */
    public String getBirthday();

    /**
     * Get the gender of current login user.
     *
     * @return Gender
     * Gender of current login user.
     */
    public Gender getGender();

    /**
     * Get the status of current login user.
     *
     * @return String
     * Status of current login user.
     */
    public String getStatus();

    /**
     * Get the email of current login user.
     *
     * @return String
     * Email of current login user.
     */
    public String getEmailAddress();

    /**
     * Get the profile image's URL of current login user.
     *
     * @return String
     * Profile image's URL of current login user.
     */
    public String getProfileImageUrl();

    /**
     * Get the profile image's thumbnail URL of current login user.
     *
     * @return String
     * Profile image's thumbnail URL of current login user.
     */
    public String getProfileImageThumbnailUrl();

    /**
     * Get the cover image's URL of current login user.
     *
     * @return String
     * Cover image's URL of current login user.
     */
    public String getCoverImageUrl();

    /**
     * Get the CallerVideo's URL of current login user.
     *
     * @return String
     * CallerVideo's URL of current login user.
     */
    public String getCallerVideoUrl();

    /**
     * Get the CallerVideo's thumbnail URL of current login user.
     *
     * @return String
     * CallerVideo's thumbnail URL of current login user.
     */
    public String getCallerVideoThumbnailUrl();

    /**
     * Set the name of current login user.
     *
     * @param name     String
     * Name of current login user.
     * @param callback UpdateUserProfileCallback
     * @see UpdateUserProfileCallback
     */
    public void setName(String name, UpdateUserProfileCallback callback);

    /**
     * Set the birthday of current login user.
     *
     * @param year     int
     * Year.
     * @param month    int
     * Month from 1 to 12.
     * @param day      int
     * Day from 1 to 31.
     * @param callback UpdateUserProfileCallback
     * @see UpdateUserProfileCallback
     */
    public void setBirthday(int year, int month, int day, UpdateUserProfileCallback callback);

    /**
     * Set the gender of current login user.
     *
     * @param gender   Gender
     * Gender of current login user.
     * @param callback UpdateUserProfileCallback
     * @see UpdateUserProfileCallback
     */
    public void setGender(Gender gender, UpdateUserProfileCallback callback);

    /**
     * Set the status of current login user.
     *
     * @param status   String
     * Status of current login user.
     * @param callback UpdateUserProfileCallback
     * @see UpdateUserProfileCallback
     */
    public void setStatus(String status, UpdateUserProfileCallback callback);

    /**
     * Set the email of current login user.
     *
     * @param email    String
     * Email address of current login user.
     * @param callback UpdateUserProfileCallback
     * @see UpdateUserProfileCallback
     */
    public void setEmailAddress(String email, UpdateUserProfileCallback callback);

    /**
     * Set the profile image of current login user.
     *
     * @param imagePath File
     * Profile image file of current login user.
     * @param callback  UpdateUserProfileMediaSourceCallback
     * @see UpdateUserProfileMediaSourceCallback
     */
    public void setProfileImage(File imagePath, UpdateUserProfileMediaSourceCallback callback);

    /**
     * Set the CallerVideo of current login user.
     *
     * @param videoPath File
     * CallerVideo file of current login user.
     * @param callback  UpdateUserProfileMediaSourceCallback
     * @see UpdateUserProfileMediaSourceCallback
     */
    public void setCallerVideo(File videoPath, UpdateUserProfileMediaSourceCallback callback);

    /**
     * Set the cover image of current login user.
     *
     * @param imagePath File
     * Cover image file of current login user.
     * @param callback  UpdateUserProfileMediaSourceCallback
     * @see UpdateUserProfileMediaSourceCallback
     */
    public void setCoverImage(File imagePath, UpdateUserProfileMediaSourceCallback callback);

    /**
     * Delete the cover image of current login user.
     *
     * @param callback DeleteUserProfileMediaSourceCallback
     * @see DeleteUserProfileMediaSourceCallback
     */
    public void deleteCoverImage(DeleteUserProfileMediaSourceCallback callback);

    /**
     * Delete the profile image of current login user.
     *
     * @param callback DeleteUserProfileMediaSourceCallback
     * @see DeleteUserProfileMediaSourceCallback
     */
    public void deleteProfileImage(DeleteUserProfileMediaSourceCallback callback);

    /**
     * Delete the caller video of current login user.
     *
     * @param callback DeleteUserProfileMediaSourceCallback
     * @see DeleteUserProfileMediaSourceCallback
     */
    public void deleteCallerVideo(DeleteUserProfileMediaSourceCallback callback);

    /*****************************************
     * UpdateUserProfileCallback
     ****************************************/
    public interface UpdateUserProfileCallback {
        /**
         * A callback indicating to complete to update the user's profile.
         */
        public void complete();

        /**
         * A callback indicating not to complete to update the user's profile.
         *
         * @param packetError M800PacketError
         * An error indicating why the operation of updating the profile is not completed.
         * @param errorDescription
         * Details about the packetError.
         */
        public void error(M800PacketError packetError, String errorDescription);
    }

    /*****************************************
     * UpdateUserProfileMediaSourceCallback
     ****************************************/
    public interface UpdateUserProfileMediaSourceCallback extends IM800FileTransferListener {
        /**
         * A callback indicating to complete to update the user's profile.
         *
         * @param resultCode   int
         * Result code from the server
         * @param url          String
         * Uploaded media's URL.
         * @param resultString String
         * Result in string from the server.
         */
        public void complete(int resultCode, String url, String resultString);

        /**
         * A callback indicating not to complete to update the user's profile.
         *
         * @param packetError M800PacketError
         * An error indicating why the operation of updating the profile is not completed.
         * @param errorDescription
         * Details about the packetError.
         * @param resultCode   int
         * Result code from the server.
         * @param resultString String
         * Result in string from the server.
         */
        public void error(M800PacketError packetError, String errorDescription, int resultCode, String resultString);
    }

    /*****************************************
     * DeleteUserProfileMediaSourceCallback
     ****************************************/
    public interface DeleteUserProfileMediaSourceCallback {
        /**
         * A callback indicating to complete to delete the user's profile.
         */
        public void complete();

        /**
         * A callback indicating not to complete to delete the user's profile.
         *
         * @param packetError M800PacketError
         * An error indicating why the operation of deleting the profile is not completed.
         * @param errorDescription
         * Details about the packetError.
         */
        public void error(M800PacketError packetError, String errorDescription);
    }
}
