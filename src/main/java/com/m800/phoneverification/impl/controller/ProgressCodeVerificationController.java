/*
 * Specializes MtVerificationController's code flow. A retry first sets codeRequested on the
 * controller callback, then re-invokes through invokeSmsVerification with the session's token,
 * URL, language, bundle id and device data. An entered code is confirmed through
 * confirmTwoFactorMethod, using the token and service URL stored on the session.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.impl.CommonLog;
import com.m800.phoneverification.impl.SdkConfig;
import com.m800.phoneverification.impl.VerificationSession;

import javax.annotation.Nonnull;

public class ProgressCodeVerificationController extends MtVerificationController {

    private static final String logTag = "MTMO" + ProgressCodeVerificationController.class.getSimpleName();

    public ProgressCodeVerificationController(VerificationSession holder, SdkConfig deviceHolder, ControllerCallback controllerCallback) {
        super(holder, deviceHolder, controllerCallback);
    }

    @Override
    protected void retryVerification() {
        final ControllerCallback controllerCallback = callbackRef.get();
        if (controllerCallback != null) {
            // Set before the request is sent, and skipped without a log entry when the callback is
            // gone; the request goes out either way.
            controllerCallback.setCodeRequested(true);
        }
        final VerificationSession currentRequest = requestHolder.get();
        connectClient.invokeSmsVerification(currentRequest.authorizationToken, deviceInfo.getSdkVersion(),
                currentRequest.requestId, currentRequest.countryCode, currentRequest.callCode, currentRequest.phoneNumber,
                connectCallback, deviceInfo.getDeviceId(), deviceInfo.getHomeMnc(), deviceInfo.getHomeMcc(),
                deviceInfo.getCurrentMnc(), deviceInfo.getCurrentMcc(), deviceInfo.getSubscriberId(),
                deviceInfo.getLanguage(), currentRequest.serviceUrl, currentRequest.bundleId);
    }

    @Override
    protected void submitVerificationCode(@Nonnull String code) {
        // invocationResponse, inherited, must be set first; otherwise the code is dropped with
        // only a log entry and no failure record.
        if (invocationResponse != null) {
            final VerificationSession currentRequest = requestHolder.get();
            connectClient.confirmTwoFactorMethod(currentRequest.requestId, currentRequest.authorizationToken, code, currentRequest.serviceUrl, connectCallback);
        } else {
            CommonLog.error(logTag, "Doesn't invoke yet");
        }
    }
}
