/*
 * Carries a request to deactivate a social network link, with an OAuth token and a flag saying
 * whether the social provider sent it.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("SocialDeactivationRequest")
public class MUMSSocialDeactivationRequest extends MUMSSocialRequest {
    private static final long serialVersionUID = 6077789611919412370L;
    private String oauthToken;
    /**
     * Starts true, so a request built without setFromSocialProvider reports that it came from the
     * provider.
     */
    private boolean isFromSocialProvider = true;

    public String getOauthToken() {
        return oauthToken;
    }

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public boolean isFromSocialProvider() {
        return isFromSocialProvider;
    }

    public void setFromSocialProvider(boolean isFromSocialProvider) {
        this.isFromSocialProvider = isFromSocialProvider;
    }

}
