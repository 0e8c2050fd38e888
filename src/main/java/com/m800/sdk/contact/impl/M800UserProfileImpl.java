/*
 * Maps each of several internal user records (a parsed UserProfile, a profile row, a
 * suggested-profile row, a user-view row, or server UserDetails) into one IM800UserProfile. Each
 * constructor fills fields through the package setters. getMSFResUrl joins relative media paths to
 * the account resource base URI, and numeric or textual gender codes are mapped to Gender.
 * Depending on the constructor, the blocked flag comes from the caller, the view row, or a
 * blocked-user database lookup. Fields a source does not set keep Java defaults, and distance
 * stays -1 unless given.
 */
package com.m800.sdk.contact.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.contact.IM800UserProfile;
import com.elvavo.account.AddressBookSync;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoUserViewTable;
import com.elvavo.database.SuggestedProfileTable;
import com.elvavo.database.UserProfileTable;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.type.UserProfile;

import java.net.URI;
import java.util.Collection;

class M800UserProfileImpl implements IM800UserProfile {
    private String JID;
    private String name;
    private String pinYinName;
    private Gender gender;
    private String emailAddress;
    private String birthDay;

    private String profileImageURL;
    private String coverImageURL;
    private String videoURL;
    private String videoThumbnailURL;

    private boolean blocked;

    /**
     * -1 is the value when no distance is known; only the constructor that takes a distance
     * changes it.
     */
    private double distance = -1;

    M800UserProfileImpl(String jid, UserProfile userProfile, URI accountResUri) {
        setUserProfile(jid, userProfile, accountResUri);
    }

    M800UserProfileImpl(String jid, UserProfile userProfile, URI accountResUri, double distance) {
        setUserProfile(jid, userProfile, accountResUri);
        setDistance(distance);
    }

    /**
     * The caller decides the blocked flag here instead of having it looked up.
     */
    M800UserProfileImpl(UserProfileTable userProfile, URI accountResUri, boolean blocked) {
        setJID(userProfile.getJid());
        setName(userProfile.getName());
        setPinYinName(userProfile.getPinYinName());
        setGender(fromElvavoGender(userProfile.getGender()));
        setEmailAddress(userProfile.getEmail());
        setBirthDay(userProfile.getBirthday());
        setProfileImageURL(getMSFResUrl(userProfile.getImage(), accountResUri));
        setCoverImageURL(getMSFResUrl(userProfile.getCoverImage(), accountResUri));
        setVideoURL(getMSFResUrl(userProfile.getVideo(), accountResUri));
        setVideoThumbnailURL(getMSFResUrl(userProfile.getVideoThumb(), accountResUri));
        setBlocked(blocked);
    }

    /**
     * Pinyin name is not set from this source, so it stays null.
     */
    M800UserProfileImpl(SuggestedProfileTable suggestedProfile, URI accountResUri, boolean blocked) {
        setJID(suggestedProfile.getJid());
        setName(suggestedProfile.getName());
        setGender(fromElvavoGender(suggestedProfile.getGender()));
        setEmailAddress(suggestedProfile.getEmail());
        setBirthDay(suggestedProfile.getBirthday());
        setProfileImageURL(getMSFResUrl(suggestedProfile.getImage(), accountResUri));
        setCoverImageURL(getMSFResUrl(suggestedProfile.getCoverImage(), accountResUri));
        setVideoURL(getMSFResUrl(suggestedProfile.getVideo(), accountResUri));
        setVideoThumbnailURL(getMSFResUrl(suggestedProfile.getVideoThumb(), accountResUri));
        setBlocked(blocked);
    }

    M800UserProfileImpl(ElvavoUserViewTable userView, URI accountResUri) {
        setJID(userView.getJid());
        setName(userView.getElvavoName());
        setPinYinName(userView.getPinYinName());
        setGender(fromElvavoGender(userView.getGender()));
        setEmailAddress(userView.getEmail());
        setBirthDay(userView.getBirthday());
        setProfileImageURL(getMSFResUrl(userView.getImage(), accountResUri));
        setCoverImageURL(getMSFResUrl(userView.getCoverImage(), accountResUri));
        setVideoURL(getMSFResUrl(userView.getVideo(), accountResUri));
        setVideoThumbnailURL(getMSFResUrl(userView.getVideoThumb(), accountResUri));
        setBlocked(userView.isBlocked());
    }

    /**
     * A UserProfile is built only when there is at least one attribute; otherwise null is passed
     * and only the JID gets set. The JID is username + "@" + carrier name, e.g. "alice" and "home"
     * give "alice@home". A null userDetails leaves every field at its default.
     */
    M800UserProfileImpl(UserDetails userDetails, URI accountResUri) {
        if (userDetails != null) {
            UserProfile userProfile = null;
            Collection<MUMSAttribute> attributes = userDetails.getAttributes();

            if (attributes != null && attributes.size() > 0) {
                userProfile = new UserProfile();
                userProfile.addAttributes(attributes);
            }

            setUserProfile(userDetails.getUsername() + "@" + userDetails.getCarrierName(), userProfile, accountResUri);
        }
    }

    /**
     * The JID is always stored. Every other field is filled only when the JID is non-empty and a
     * profile exists. The pinyin name is derived from the display name, and the blocked flag comes
     * from the blocked-user table.
     */
    private void setUserProfile(String jid, UserProfile userProfile, URI accountResUri) {
        setJID(jid);

        if (!TextUtils.isEmpty(jid) && userProfile != null) {
            setName(userProfile.getName());
            setPinYinName(AddressBookSync.getSortKey(userProfile.getName()));
            setGender(fromElvavoGenderStr(userProfile.getSex()));
            setEmailAddress(userProfile.getEmail());
            setBirthDay(userProfile.getBirthday());
            setProfileImageURL(getMSFResUrl(userProfile.getImageUrl(), accountResUri));
            setCoverImageURL(getMSFResUrl(userProfile.getCoverUrl(), accountResUri));
            setVideoURL(getMSFResUrl(userProfile.getVideoUrl(), accountResUri));
            setVideoThumbnailURL(getMSFResUrl(userProfile.getVideoThumbUrl(), accountResUri));
            setBlocked(DatabaseFactory.BlockedUserQueries.isUserBlocked(jid));
        }
    }

    /**
     * The null check is needed because switching on a null Integer would throw
     * NullPointerException when it is unboxed. Codes other than 0 or 1 map to Undefined.
     */
    private Gender fromElvavoGender(Integer code) {
        if (code == null)
            return Gender.Undefined;

        switch (code) {
            case 0: // Male
                return Gender.Male;

            case 1: // Female
                return Gender.Female;

            default: // Undefined
                return Gender.Undefined;
        }
    }

    /**
     * Accepts "male" or "female" in any case, or a numeric string passed on to fromElvavoGender.
     * For example "MALE" gives Male and "1" gives Female, while "x" or null makes parseInt throw
     * and gives Undefined. The method also writes the gender field itself.
     */
    private Gender fromElvavoGenderStr(String codeStr) {
        if ("male".equalsIgnoreCase(codeStr)) {
            gender = Gender.Male;
        } else if ("female".equalsIgnoreCase(codeStr)) {
            gender = Gender.Female;
        } else {
            try {
                int code = Integer.parseInt(codeStr);
                gender = fromElvavoGender(code);
            } catch (Exception e) {
                gender = Gender.Undefined;
            }
        }

        return gender;
    }

    /**
     * Returns null when the base URI is null or the path is empty. Otherwise it strips a leading
     * slash and appends the path to the base string. For example, base "B/" and "/img/a.jpg" give
     * "B/img/a.jpg".
     */
    private String getMSFResUrl(String resPath, URI accountResUri) {
        String fullResUrl = null;

        if (accountResUri != null && !TextUtils.isEmpty(resPath)) {
            // Only one slash is removed, so "//a" becomes "/a".
            if (resPath.startsWith("/")) {
                resPath = resPath.substring(1);
            }

            // No separator is inserted, so the result has exactly one slash between base and path
            // only when the base string ends with '/'.
            fullResUrl = accountResUri.toString() + resPath;
        }

        return fullResUrl;
    }

    void setJID(String JID) {
        this.JID = JID;
    }

    void setName(String name) {
        this.name = name;
    }

    void setPinYinName(String pinyinName) {
        this.pinYinName = pinyinName;
    }

    void setGender(Gender gender) {
        this.gender = gender;
    }

    void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }

    void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    void setVideoThumbnailURL(String videoThumbnailURL) {
        this.videoThumbnailURL = videoThumbnailURL;
    }

    void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    void setDistance(double distance) {
        this.distance = distance;
    }

    @NonNull
    @Override
    public String getJID() {
        return JID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPinYinName() {
        return pinYinName;
    }

    @Override
    public Gender getGender() {
        return gender;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String getBirthday() {
        return birthDay;
    }

    @Override
    public String getProfileImageURL() {
        return profileImageURL;
    }

    @Override
    public String getCoverImageURL() {
        return coverImageURL;
    }

    @Override
    public String getVideoURL() {
        return videoURL;
    }

    @Override
    public String getVideoThumbnailURL() {
        return videoThumbnailURL;
    }

    @Override
    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public double getDistance() {
        return distance;
    }
}
