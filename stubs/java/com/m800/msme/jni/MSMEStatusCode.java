// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// the engine's status codes. The native side hands out the numbers at run time; these are the
// stand-in's own: 0 is OK, engine codes from 1000, call codes (end causes) from 2000.
package com.m800.msme.jni;

public enum MSMEStatusCode {
    MSMEOK(0),
    MSMEEngineCodeBase(1000),
    MSMEEngineNotReady(1001),
    MSMEEngineFailToRegister(1002),
    MSMEEngineFailToConfigurate(1003),
    MSMEEngineCodeLast(1099),
    MSMECallCodeBase(2000),
    MSMECallEndedCauseRecipientNotValid(2001),
    MSMECallEndedCauseEngineNotInitialized(2002),
    MSMECallEndedCauseEngineNotReady(2003),
    MSMECallEndedCauseEngineNotRegistered(2004),
    MSMECallEndedCauseConfigurationNotSupport(2005),
    MSMECallEndedCauseFailedToRegister(2006),
    MSMECallEndedCauseBusy(2007),
    MSMECallEndedCauseMissed(2008),
    MSMECallEndedCauseNoNetwork(2009),
    MSMECallEndedCausePoorNetwork(2010),
    MSMECallEndedCauseNetworkChangedToCellular(2011),
    MSMECallEndedCauseNetworkChangedToWiFi(2012),
    MSMECallEndedCauseNetworkChangedToUnknown(2013),
    MSMECallEndedCauseTimeout(2014),
    MSMECallEndedCauseNotAnswered(2015),
    MSMECallEndedCauseCancelled(2016),
    MSMECallEndedCauseDenied(2017),
    MSMECallEndedCauseHungup(2018),
    MSMECallEndedCauseNetworkChanged(2019),
    MSMECallEndedCauseError(2020),
    MSMECallCodeLast(2099),
    MSME_M5T_ENGINE_BASE(3000),
    MSME_M5T_ENGINE_LAST(3999);

    private final int swigValue;

    MSMEStatusCode(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
