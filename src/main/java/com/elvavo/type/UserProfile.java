/*
 * Stores a user's profile in one string-to-string HashMap that the typed accessors, the generic
 * property methods and the attribute conversion all share. addAttributes puts incoming names under
 * the profile prefix, while getAttributes emits the full map keys. setBirthday also writes a
 * derived age entry, and several getters are aliases that read another accessor's key.
 */
package com.elvavo.type;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.utils.AgeUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Holds profile data as a flat string map. Well-known fields use keys under
 * "com.elvavo.user.profile." and are exposed through typed accessors. Anything else goes through
 * getProperty and setProperty.
 */
public class UserProfile {

    /**
     * HashMap keeps null values, so setting a field to null leaves its key present, with a null
     * value, in getPropertyNames and getAttributes.
     */
    private final Map<String, String> properties = Maps.newHashMapWithExpectedSize(32);

    /**
     * Each image kind maps to a fixed string, for example maaiime_thumbnail to "video/thumbnail",
     * which getValue returns.
     */
    public enum ProfileImageType {
        source("source"), profile_thumbnail("thumbnail"), profile_cover("cover"), maaiime_video("video"), maaiime_thumbnail("video/thumbnail");

        private final String mValue;

        ProfileImageType(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Adds each attribute under its name with the profile prefix, so "email" and
     * "com.elvavo.user.profile.email" end up in the same slot. A later duplicate overwrites an
     * earlier one. A null name throws NullPointerException.
     */
    public void addAttributes(Collection<MUMSAttribute> attrs) {
        for (MUMSAttribute attr : attrs) {
            String name = attr.getName();

            if (!name.startsWith("com.elvavo.user.profile.")) {
                name = "com.elvavo.user.profile." + name;
            }

            properties.put(name, attr.getValue());
        }
    }

    /**
     * Builds a new list on each call and names each attribute by its full key, so "email" added
     * through addAttributes comes back as "com.elvavo.user.profile.email". The order follows
     * HashMap iteration.
     */
    public Collection<MUMSAttribute> getAttributes() {
        Collection<MUMSAttribute> attrs = Lists.newArrayListWithExpectedSize(properties.size());

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            MUMSAttribute attr = new MUMSAttribute();
            attr.setName(entry.getKey());
            attr.setValue(entry.getValue());

            if (attr.getName() != null) {
                attrs.add(attr);
            }
        }

        return attrs;
    }

    public String getName() {
        return properties.get("com.elvavo.user.profile.name");
    }

    public void setName(String value) {
        properties.put("com.elvavo.user.profile.name", value);
    }

    @Nullable
    public String getSex() {
        return properties.get("com.elvavo.user.profile.sex");
    }

    /**
     * A null code clears the value, 0 becomes "Male", and every other value, whether 1 or -5,
     * becomes "Female".
     */
    public void setSexCode(Integer sexCode) {
        setSex(sexCode == null ? null : sexCode == 0 ? "Male" : "Female");
    }

    public void setSex(@Nullable String value) {
        properties.put("com.elvavo.user.profile.sex", value);
    }

    public String getImageUrl() {
        return properties.get("com.elvavo.user.profile.image.url");
    }

    public void setImageUrl(String value) {
        properties.put("com.elvavo.user.profile.image.url", value);
    }

    public String getThumbnailUrl() {
        return properties.get("com.elvavo.user.profile.image.thumbnail.url");
    }

    public void setThumbnailUrl(String value) {
        properties.put("com.elvavo.user.profile.image.thumbnail.url", value);
    }

    public String getCoverUrl() {
        return properties.get("com.elvavo.user.profile.cover.url");
    }

    public void setCoverUrl(String value) {
        properties.put("com.elvavo.user.profile.cover.url", value);
    }

    public String getVideoUrl() {
        return properties.get("com.elvavo.user.profile.video.url");
    }

    public void setVideoUrl(String value) {
        properties.put("com.elvavo.user.profile.video.url", value);
    }

    public String getVideoThumbUrl() {
        return properties.get("com.elvavo.user.profile.video.thumb.url");
    }

    public void setVideoThumbUrl(String value) {
        properties.put("com.elvavo.user.profile.video.thumb.url", value);
    }

    /**
     * The age entry is written only from setBirthday and has no typed getter, so it is read
     * through getProperty or getAttributes.
     */
    private void setAge(String value) {
        properties.put("com.elvavo.user.profile.age", value);
    }

    public String getBirthday() {
        return properties.get("com.elvavo.user.profile.birthday");
    }

    /**
     * Keeps age in step with the birthday: a null birthday clears both, and any other value has
     * its age computed by AgeUtils.getAge. Writing the birthday key through setProperty or
     * addAttributes skips this step.
     */
    public void setBirthday(String value) {
        properties.put("com.elvavo.user.profile.birthday", value);

        if (value == null) {
            setAge(null);
        } else {
            setAge(String.valueOf(AgeUtils.getAge(value)));
        }
    }

    public String getApplicationVersion() {
        return properties.get("com.elvavo.user.profile.application.version");
    }

    public void setApplicationVersion(String value) {
        properties.put("com.elvavo.user.profile.application.version", value);
    }

    public String getPlatform() {
        return properties.get("com.elvavo.user.profile.platform");
    }

    public void setPlatform(String value) {
        properties.put("com.elvavo.user.profile.platform", value);
    }

    public String getEmail() {
        return properties.get("com.elvavo.user.profile.email");
    }

    public void setEmail(String value) {
        properties.put("com.elvavo.user.profile.email", value);
    }

    /**
     * No prefix is added here, so getProperty("email") misses a value stored by setEmail.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Gender and sex share one key, so setGender and setSex overwrite each other.
     */
    public String getGender() {
        return getSex();
    }

    public void setGender(@Nullable String value) {
        setSex(value);
    }

    public String getProfileImageUrl() {
        return getImageUrl();
    }

    public String getProfileImageThumbnailUrl() {
        return getThumbnailUrl();
    }

    public String getCoverImageUrl() {
        return getCoverUrl();
    }

    public String getCallerVideoUrl() {
        return getVideoUrl();
    }

    public String getCallerVideoThumbnailUrl() {
        return getVideoThumbUrl();
    }

    /**
     * Returns the map's live key view, so removing a name from it removes that entry from the
     * profile.
     */
    public Set<String> getPropertyNames() {
        return properties.keySet();
    }

}
