/*
 * Holds the result of a user signup, registered for Jackson under the type name
 * "UserSignupResponse", and inherits requestId from MUMSResponse. It groups the signup outcome,
 * identity fields, credentials, profile and preference collections, credit data and a capability
 * string with capsig and expires. Every member is a plain getter or setter; capabilities can be
 * read and written under two spellings, and toString masks three credential fields.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.ContactAccount;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.MUMSSocialIdentity;
import com.elvavo.management.messages.enums.SignupLogicResult;

import java.util.Collection;

/**
 * Jackson type id for this response; changing it changes the JSON that readers receive.
 */
@JsonTypeName("UserSignupResponse")
public class MUMSUserSignupResponse extends MUMSResponse {
    private static final long serialVersionUID = 6594160576568981016L;

    /**
     * The collection setters keep the caller's collection rather than a copy, so later changes to
     * it show through here.
     */
    private Collection<MUMSAttribute> userProfile;
    private Collection<MUMSSocialIdentity> socialIdentities;
    private Collection<ContactAccount> additionalIdentities;
    /**
     * Null until set; no default outcome is assumed.
     */
    private SignupLogicResult signupResult;
    private String elvavoId;
    private String username;
    private String carrierName;
    private String password;
    private String e164PhoneNumber;
    private MUMSApplicationProvisionalInformation provisionalInformation;
    private Collection<MUMSAttribute> preferences;
    private String deviceSecret;
    private String ssoToken;
    /**
     * Null until set, like all object fields here.
     */
    private MUMSCreditInformation creditInfo;
    private String capabilities;
    private String capsig;
    /**
     * A primitive long, so an unset expires reads as 0 rather than null.
     */
    private long expires;
    /**
     * Explicitly false, which is also the Java default for a boolean field.
     */
    private boolean verified = false;

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Collection<MUMSAttribute> getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(Collection<MUMSAttribute> userProfile) {
        this.userProfile = userProfile;
    }

    public Collection<MUMSSocialIdentity> getSocialIdentities() {
        return socialIdentities;
    }

    public void setSocialIdentities(
            Collection<MUMSSocialIdentity> socialIdentities) {
        this.socialIdentities = socialIdentities;
    }

    /**
     * Its setter is further down the class, after setExpires.
     */
    public Collection<ContactAccount> getAdditionalIdentities() {
        return additionalIdentities;
    }

    public String getElvavoId() {
        return elvavoId;
    }

    public void setElvavoId(String elvavoId) {
        this.elvavoId = elvavoId;
    }

    public String getUsername() {
        return username;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Same field as getCapabilites and setCapabilites below, so a value set through either
     * spelling is read back by both getters.
     */
    public String getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}
	
	/**
	 * Second spelling of the capabilities accessors; it reads and writes the identical field, so
	 * the two pairs can never hold different values.
	 */
	public String getCapabilites() {
		return capabilities;
	}

	public void setCapabilites(String capabilities) {
		this.capabilities = capabilities;
	}

	public String getCapsig() {
		return capsig;
	}

	public void setCapsig(String capsig) {
		this.capsig = capsig;
	}

	/**
	 * Returns 0 when expires was never set.
	 */
	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public void setAdditionalIdentities(
            Collection<ContactAccount> additionalIdentities) {
        this.additionalIdentities = additionalIdentities;
    }

    public SignupLogicResult getSignupResult() {
        return signupResult;
    }

    public void setSignupResult(SignupLogicResult signupResult) {
        this.signupResult = signupResult;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stored as given; toString only shows whether it is set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
    }

    public MUMSApplicationProvisionalInformation getProvisionalInformation() {
        return provisionalInformation;
    }

    public void setProvisionalInformation(
            MUMSApplicationProvisionalInformation provisionalInformation) {
        this.provisionalInformation = provisionalInformation;
    }

    public Collection<MUMSAttribute> getPreferences() {
        return preferences;
    }

    public void setPreferences(Collection<MUMSAttribute> preferences) {
        this.preferences = preferences;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    /**
     * Kept as plain text in the field; only toString hides the value.
     */
    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public MUMSCreditInformation getCreditInfo() {
        return creditInfo;
    }

    public void setCreditInfo(MUMSCreditInformation creditInfo) {
        this.creditInfo = creditInfo;
    }

    @Override
    public String toString() {
        // requestId is inherited from MUMSResponse. Every field declared here is listed; password,
        // deviceSecret and ssoToken show only whether a value is set, not the value itself.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("socialIdentities", socialIdentities)
                .add("additionalIdentities", additionalIdentities)
                .add("signupResult", signupResult)
                .add("elvavoId", elvavoId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("password", password == null ? null : "****")
                .add("e164PhoneNumber", e164PhoneNumber)
                .add("provisionalInformation", provisionalInformation)
                .add("preferences", preferences)
                .add("deviceSecret", deviceSecret == null ? null : "****")
                .add("creditInfo", creditInfo)
                .add("ssoToken", ssoToken == null ? null : "****")
                .add("capabilities", capabilities)
                .add("capsig", capsig)
                .add("expires", expires)
                .add("verified", verified)
                .add("userProfile", userProfile)
                .toString();
    }
}
