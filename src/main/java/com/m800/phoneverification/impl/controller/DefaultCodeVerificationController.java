/*
 * Specializes MtVerificationController's code flow. A retry re-invokes verification through
 * invokeIvrVerification with the session's token, URL, language, bundle id and device data, and a
 * code the user enters is confirmed through confirmTwoFactorCode. Both calls read the token and
 * service URL stored on the session by the core invoke.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.impl.CommonLog;
import com.m800.phoneverification.impl.SdkConfig;
import com.m800.phoneverification.impl.VerificationSession;

import javax.annotation.Nonnull;

public class DefaultCodeVerificationController extends MtVerificationController {

    private static final String logTag = "MTMO" + DefaultCodeVerificationController.class.getSimpleName();


    public DefaultCodeVerificationController(VerificationSession holder, SdkConfig deviceHolder, ControllerCallback controllerCallback) {
        super(holder, deviceHolder, controllerCallback);
    }

    @Override
    protected void retryVerification() {
        final VerificationSession currentRequest = requestHolder.get();
        // The reply comes back through connectCallback like every other connector call of this
        // controller.
        connectClient.invokeIvrVerification(currentRequest.authorizationToken, deviceInfo.getSdkVersion(),
                currentRequest.requestId, currentRequest.countryCode, currentRequest.callCode, currentRequest.phoneNumber,
                connectCallback, deviceInfo.getDeviceId(), deviceInfo.getHomeMnc(), deviceInfo.getHomeMcc(),
                deviceInfo.getCurrentMnc(), deviceInfo.getCurrentMcc(), deviceInfo.getSubscriberId(),
                deviceInfo.getLanguage(), currentRequest.serviceUrl, currentRequest.bundleId);
    }

    @Override
    protected void submitVerificationCode(@Nonnull String code) {
        // invocationResponse, inherited, must be set before a code is sent; otherwise the code is
        // dropped with only a log entry and no failure record.
        if (invocationResponse != null) {
            final VerificationSession currentRequest = requestHolder.get();
            connectClient.confirmTwoFactorCode(currentRequest.requestId, currentRequest.authorizationToken, code, currentRequest.serviceUrl, connectCallback);
        } else {
            CommonLog.error(logTag, "Doesn't invoke yet");
        }
    }
}
