/*
 * Mirrors each native MSMEStatusCode as a public M800Code constant, so callers work with these
 * constants while the raw integer stays reachable. Each constant wraps its MSMEStatusCode.
 * getRawCode reads that code's swig value. fromValue maps an integer back by scanning the
 * constants in declaration order.
 */
package com.m800.msme.api;

import com.m800.msme.jni.MSMEStatusCode;

public enum M800Code {
    /**
     * Declaration order matters, since fromValue checks these constants from top to bottom.
     */
    M800OK(MSMEStatusCode.MSMEOK),
    M800EngineCodeBase(MSMEStatusCode.MSMEEngineCodeBase),
    M800EngineNotReady(MSMEStatusCode.MSMEEngineNotReady),
    M800EngineFailToRegister(MSMEStatusCode.MSMEEngineFailToRegister),
    M800EngineFailToConfigurate(MSMEStatusCode.MSMEEngineFailToConfigurate),
    M800EngineCodeLast(MSMEStatusCode.MSMEEngineCodeLast),
    M800CallCodeBase(MSMEStatusCode.MSMECallCodeBase),
    M800CallEndedCauseRecipientNotValid(MSMEStatusCode.MSMECallEndedCauseRecipientNotValid),
    M800CallEndedCauseEngineNotInitialized(MSMEStatusCode.MSMECallEndedCauseEngineNotInitialized),
    M800CallEndedCauseEngineNotReady(MSMEStatusCode.MSMECallEndedCauseEngineNotReady),
    M800CallEndedCauseEngineNotRegistered(MSMEStatusCode.MSMECallEndedCauseEngineNotRegistered),
    M800CallEndedCauseConfigurationNotSupport(MSMEStatusCode.MSMECallEndedCauseConfigurationNotSupport),
    M800CallEndedCauseFailedToRegister(MSMEStatusCode.MSMECallEndedCauseFailedToRegister),
    M800CallEndedCauseBusy(MSMEStatusCode.MSMECallEndedCauseBusy),
    M800CallEndedCauseMissed(MSMEStatusCode.MSMECallEndedCauseMissed),
    M800CallEndedCauseNoNetwork(MSMEStatusCode.MSMECallEndedCauseNoNetwork),
    M800CallEndedCausePoorNetwork(MSMEStatusCode.MSMECallEndedCausePoorNetwork),
    M800CallEndedCauseNetworkChangedToCellular(MSMEStatusCode.MSMECallEndedCauseNetworkChangedToCellular),
    M800CallEndedCauseNetworkChangedToWiFi(MSMEStatusCode.MSMECallEndedCauseNetworkChangedToWiFi),
    M800CallEndedCauseNetworkChangedToUnknown(MSMEStatusCode.MSMECallEndedCauseNetworkChangedToUnknown),
    M800CallEndedCauseTimeout(MSMEStatusCode.MSMECallEndedCauseTimeout),
    M800CallEndedCauseNotAnswered(MSMEStatusCode.MSMECallEndedCauseNotAnswered),
    M800CallEndedCauseCancelled(MSMEStatusCode.MSMECallEndedCauseCancelled),
    M800CallEndedCauseDenied(MSMEStatusCode.MSMECallEndedCauseDenied),
    M800CallEndedCauseHungup(MSMEStatusCode.MSMECallEndedCauseHungup),
    M800CallEndedCauseNetworkChanged(MSMEStatusCode.MSMECallEndedCauseNetworkChanged),
    M800CallEndedCauseError(MSMEStatusCode.MSMECallEndedCauseError),
    M800CallCodeLast(MSMEStatusCode.MSMECallCodeLast),
    M800_M5T_ENGINE_BASE(MSMEStatusCode.MSME_M5T_ENGINE_BASE),
    M800_M5T_ENGINE_LAST(MSMEStatusCode.MSME_M5T_ENGINE_LAST);

    /**
     * Set once per constant in the constructor; every raw-value read and lookup goes through it.
     */
    private final MSMEStatusCode mMsmeCode;

    M800Code(MSMEStatusCode msmeCode) {
        mMsmeCode = msmeCode;
    }

    /**
     * Delegates to the wrapped code's swigValue, so fromValue(c.getRawCode()) returns c unless an
     * earlier-declared constant has the same raw value.
     */
    public int getRawCode() {
        return mMsmeCode.swigValue();
    }

    public static M800Code fromValue(int rawValue) {
        // Linear scan over values(); the first constant whose raw value equals rawValue wins, so
        // any duplicate raw values resolve to the earlier entry. A result of M800CallCodeLast may
        // be a real match or the fallback.
        for (M800Code swigEnum : values()) {
            if (swigEnum.mMsmeCode.swigValue() == rawValue) {
                return swigEnum;
            }
        }
        // Unknown raw codes fall back to the last call code
        return M800CallCodeLast;
    }
}
