/*
 * Keeps two string sets for one node, a feature set and an identity set, and gives each a version
 * string: the set is sorted case-insensitively, concatenated, hashed with MD5 and Base64-encoded.
 * Each version is computed on first request and cached. Adding an entry that is not already
 * present clears that set's cache, so the next getter call recomputes it. The add, get and version
 * methods synchronize on the instance, and the address-book methods only delegate to them without
 * holding any state of their own.
 */
package com.elvavo.account.version;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.elvavo.ElvavoLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to manipulate a capability object and determine its hash to check while exchanging
 */
public class FeatureVersion {

    private String node;

    public int priority;

    private long timestamp;

    /**
     * Duplicates are dropped by the set, so re-adding an existing entry returns false and keeps
     * the cached version.
     */
    private final Set<String> features = new HashSet<>();
    private final Set<String> identities = new HashSet<>();

    /**
     * Cached computeHash result for features; null means it must be recomputed on the next
     * getVersion call.
     */
    private String featuresVersion = null;

    /**
     * Cached computeHash result for identities, cleared by addIdentity in the same way as
     * featuresVersion.
     */
    private String identitiesVersion = null;

    public FeatureVersion(long timestamp, String node, int priority) {
        this.node = node;
        this.priority = priority;
        this.timestamp = timestamp;
    }

    public String getNode() {
        return node;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The cached feature version is cleared only when the set actually grew.
     */
    public synchronized boolean addFeature(@NonNull String feature) {
        boolean isModify = features.add(feature);
        if (isModify) {
            featuresVersion = null;
        }
        return isModify;
    }

    @NonNull
    public synchronized Set<String> getFeatures() {
        // The returned set is a read-only view backed by the live set, so later additions show up
        // in it; the lock is released once the view is returned.
        return Collections.unmodifiableSet(features);
    }

    public synchronized boolean addIdentity(@NonNull String identity) {
        boolean isModify = identities.add(identity);
        if (isModify) {
            identitiesVersion = null;
        }
        return isModify;

    }

    @NonNull
    public synchronized Set<String> getIdentities() {
        return Collections.unmodifiableSet(identities);
    }

    @NonNull
    public synchronized String getVersion() {
        // A cached value is returned as is; it stays valid until a new feature is added.
        if (featuresVersion != null) {
            return featuresVersion;
        } else {
            featuresVersion = computeHash(getFeatures());
            return featuresVersion;
        }
    }

    @NonNull
    public synchronized String getIdentitiesVersion() {
        if (identitiesVersion != null) {
            return identitiesVersion;
        } else {
            identitiesVersion = computeHash(getIdentities());
            return identitiesVersion;
        }
    }

    /*
     * The address-book sync uses this class for one native contact: the timestamp is the contact
     * id, the node its display name, the features its phone numbers and the identities its email
     * addresses, so the two versions tell whether either set changed.
     */

    public long getContactId() {
        return getTimestamp();
    }

    public String getName() {
        return getNode();
    }

    public boolean addPhoneNumber(@NonNull String phoneNumber) {
        return addFeature(phoneNumber);
    }

    public boolean addEmailAddress(@NonNull String emailAddress) {
        return addIdentity(emailAddress);
    }

    @NonNull
    public Set<String> getPhoneNumbers() {
        return getFeatures();
    }

    @NonNull
    public Set<String> getEmailAddresses() {
        return getIdentities();
    }

    @NonNull
    public String getPhoneSetKey() {
        return getVersion();
    }

    @NonNull
    public String getEmailSetKey() {
        return getIdentitiesVersion();
    }

    @NonNull
    private static String computeHash(Set<String> features) {
        //Concatenate all string without ".".
        List<String> f = new ArrayList<>(features);
        // Sorting makes the result independent of HashSet iteration order. For example, {"b", "A"}
        // sorts to ["A", "b"] and concatenates to "Ab". The sort is stable, so entries that differ
        // only in case keep their relative order from the set's iteration.
        Collections.sort(f, String.CASE_INSENSITIVE_ORDER);

        StringBuilder strBuilder = new StringBuilder();
        for (String feature : f) {
            strBuilder.append(feature);
        }
        // An empty set gives the empty string, which is still hashed, so an empty set also gets a
        // fixed non-null version.
        String concatFeatureString = strBuilder.toString();

        //Compute the MD5 hash for the string on UTF-8
        String featuresVersion = concatFeatureString;
        // If MD5 is not available, the plain concatenation is returned as the version, so the
        // result is never null.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] featuresBytes = null;
            try {
                featuresBytes = concatFeatureString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                ElvavoLog.error("Device is not supported UTF-8 ?!", e);
                // This fallback uses the platform default charset, and the digest then depends on
                // that charset.
                featuresBytes = concatFeatureString.getBytes();
            }

            messageDigest.update(featuresBytes);
            // A 16-byte MD5 digest encodes to 24 Base64 characters. With Base64.DEFAULT, Android
            // appends a line break, and the returned string keeps it.
            featuresVersion = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            ElvavoLog.error("Error on creating string set version", e);
            ElvavoLog.warn("Use the concat String as version... : " + featuresVersion);

        }

        return featuresVersion;
    }
}
