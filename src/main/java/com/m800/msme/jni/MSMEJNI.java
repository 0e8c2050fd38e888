/*
 * Declares the whole native boundary for a calling engine. Each native method takes a native
 * object's address as a long and forwards to native code. Java proxy classes call these with their
 * own address and themselves, then wrap any long address returned in a new proxy. The public
 * static SwigDirector methods at the end run the other way: native code calls them to reach Java
 * overrides of the delegate, client feature, audio director and connectivity feedback classes.
 * Each upcall wraps incoming addresses in proxies that do not own the native objects, then
 * dispatches to the Java object. The static initializer calls swig_module_init when the class is
 * first initialized, so the library holding these natives must already be loaded by then.
 */
package com.m800.msme.jni;

/**
 * Holds no fields or instance state; every member is static, so any thread may call in, and any
 * locking or ordering rule lives on the native side.
 */
public class MSMEJNI {
  static {
    // Runs once, at class initialization, before any other member can be used. It is native, so if
    // the library is not yet loaded this line throws UnsatisfiedLinkError and the class fails to
    // initialize. Under SWIG's director scheme this call binds the SwigDirector upcall methods
    // below by name and signature, so renaming one or changing its parameters breaks that callback
    // path.
    swig_module_init();
  }

  /**
   * Builds an empty native map and returns its address; the StringMap proxy that receives it takes
   * ownership and later frees it through delete_StringMap.
   */
  public final static native long new_StringMap__SWIG_0();
  /**
   * Builds a new native map from the map at jarg1. As in most pairs here, the proxy object travels
   * with its address so the Java wrapper stays reachable for the whole call, and the garbage
   * collector cannot free the native object mid-call.
   */
  public final static native long new_StringMap__SWIG_1(long jarg1, StringMap jarg1_);
  /**
   * Returns the entry count widened to a Java long, so a map with three entries returns 3L, not an
   * int.
   */
  public final static native long StringMap_size(long jarg1, StringMap jarg1_);
  /**
   * Looks up jarg2 in the native map and returns a new Java string; what happens for an absent key
   * is decided natively, so check StringMap_has_key first when absence matters.
   */
  public final static native String StringMap_get(long jarg1, StringMap jarg1_, String jarg2);
  /**
   * Stores jarg3 under key jarg2 in the native map; the Java strings are converted at the
   * boundary, so later changes to Java-side objects do not reach the map.
   */
  public final static native void StringMap_set(long jarg1, StringMap jarg1_, String jarg2, String jarg3);
  /**
   * Removes key jarg2 from the map at jarg1; how a missing key is handled is decided natively.
   */
  public final static native void StringMap_del(long jarg1, StringMap jarg1_, String jarg2);
  public final static native boolean StringMap_has_key(long jarg1, StringMap jarg1_, String jarg2);
  public final static native void StringMap_clear(long jarg1, StringMap jarg1_);
  public final static native boolean StringMap_empty(long jarg1, StringMap jarg1_);
  /**
   * Frees the native map. The address must belong to a map the Java side owns, and each address
   * may be passed here at most once; proxies built with ownership false, as in the upcalls below,
   * must never reach this call.
   */
  public final static native void delete_StringMap(long jarg1);
  /**
   * Builds an empty native string list and returns its address for a StringList proxy to own.
   */
  public final static native long new_StringList__SWIG_0();
  /**
   * Unlike the map overload, the single long here has no proxy companion, so it is a plain value
   * given to the native constructor rather than another wrapped list.
   */
  public final static native long new_StringList__SWIG_1(long jarg1);
  public final static native long StringList_size(long jarg1, StringList jarg1_);
  /**
   * Capacity and size differ: after reserve(10) on an empty list, size stays 0 while capacity
   * reports at least 10.
   */
  public final static native long StringList_capacity(long jarg1, StringList jarg1_);
  public final static native void StringList_reserve(long jarg1, StringList jarg1_, long jarg2);
  /**
   * The list uses isEmpty while the map uses empty; both only query and never change the
   * collection.
   */
  public final static native boolean StringList_isEmpty(long jarg1, StringList jarg1_);
  public final static native void StringList_clear(long jarg1, StringList jarg1_);
  /**
   * Appends one string at the end of the list; index positions for get and set below are ints, not
   * longs.
   */
  public final static native void StringList_add(long jarg1, StringList jarg1_, String jarg2);
  /**
   * Reads the element at int index jarg2; range checking is left to the native code.
   */
  public final static native String StringList_get(long jarg1, StringList jarg1_, int jarg2);
  /**
   * Replaces the element at jarg2 with jarg3 without changing the list's size.
   */
  public final static native void StringList_set(long jarg1, StringList jarg1_, int jarg2, String jarg3);
  /**
   * Frees the native list; the same once-only, owner-only rule as delete_StringMap applies.
   */
  public final static native void delete_StringList(long jarg1);
  /**
   * Configuration accessors come in setter and getter pairs that act directly on the native
   * configuration at jarg1; nothing is cached in Java, so a getter always reflects the latest
   * native value, including changes made from native code.
   */
  public final static native void MSMEClientConfiguration_setSupportSSOToken(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportSSOToken(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Stores a token string on the native configuration; its sibling supportSSOToken flag above is a
   * separate setting and is not changed here.
   */
  public final static native void MSMEClientConfiguration_setSSOToken(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_SSOToken(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The heartbeat period crosses as a Java long, unlike most numeric settings here, which are
   * ints.
   */
  public final static native void MSMEClientConfiguration_setCallHeartbeatPeriod(long jarg1, MSMEClientConfiguration jarg1_, long jarg2);
  public final static native long MSMEClientConfiguration_callHeartbeatPeriod(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Log path and the int destination setting below are independent values; the destination is an
   * enumerated value carried as a raw int.
   */
  public final static native void MSMEClientConfiguration_setLogPath(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_logPath(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setLogsDestination(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_logsDestination(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setTargetServerToMSS(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_targetServerToMSS(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Each string setter copies the Java string across the boundary at call time; the getter returns
   * a fresh Java string, so two reads compare equal but are not the same object.
   */
  public final static native void MSMEClientConfiguration_setCarrier(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_carrier(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setApplicationId(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_applicationId(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setUserAgent(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_userAgent(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setDeviceId(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_deviceId(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Device build properties, like other free text settings here, are passed as one opaque string
   * with no parsing on the Java side.
   */
  public final static native void MSMEClientConfiguration_setDeviceBuildProperties(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_deviceBuildProperties(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setAudioProcessingFeatures(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_audioProcessingFeatures(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setUsername(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_username(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setPassword(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_password(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Boolean feature switches such as this one are plain flags on the native configuration; whether
   * they take effect once a client has started is decided natively.
   */
  public final static native void MSMEClientConfiguration_setSupportVideoCall(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportVideoCall(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportSessionTimer(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportSessionTimer(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Purpose is carried as a raw int; supportedPurpose below lets a caller test a value before
   * setting it.
   */
  public final static native void MSMEClientConfiguration_setPurpose(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_purpose(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Media security is another enumerated setting carried as a raw int.
   */
  public final static native void MSMEClientConfiguration_setMediaSecurity(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_mediaSecurity(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportSendDTMFWithSIPInfo(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportSendDTMFWithSIPInfo(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportPlayRingbackToneInEngine(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportPlayRingbackToneInEngine(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Tone settings pair an on/off flag with a separate string; setting the string alone leaves the
   * flag as it was.
   */
  public final static native void MSMEClientConfiguration_setRingBack(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_ringBack(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportPlayStopToneInEngine(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportPlayStopToneInEngine(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setStopTone(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_stopTone(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Push-call flags below each stand alone; setting one does not imply or clear another.
   */
  public final static native void MSMEClientConfiguration_setSupportAcknowledgePushCall(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportAcknowledgePushCall(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportRejectIncomingPushCall(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportRejectIncomingPushCall(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportAutoRejectIncomingPushCallSinceBusy(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportAutoRejectIncomingPushCallSinceBusy(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportAutoRejectIncomingCall(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportAutoRejectIncomingCall(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportAutoEndCallWhenReceivingMissedCallNotification(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportAutoEndCallWhenReceivingMissedCallNotification(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportCallingWithoutRegistration(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportCallingWithoutRegistration(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The getter for this pair is named getNetworkQualityReportLevel, unlike the bare-name getters
   * of the other settings, so search for both spellings when changing it.
   */
  public final static native void MSMEClientConfiguration_setNetworkQualityReportLevel(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_getNetworkQualityReportLevel(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportCallFailover(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportCallFailover(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The timeout is in milliseconds as an int, so 5000 means five seconds; it sits beside the
   * supportCallFailover flag above but is stored separately.
   */
  public final static native void MSMEClientConfiguration_setCallFailoverTimeoutInMs(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_callFailoverTimeoutInMs(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Hands the resource at jarg2 to the configuration; the resource proxy travels with its address
   * so it stays alive for the call.
   */
  public final static native void MSMEClientConfiguration_setResource(long jarg1, MSMEClientConfiguration jarg1_, long jarg2, MSMEClientResource jarg2_);
  /**
   * Asks whether the int purpose jarg2 is accepted by this configuration, without changing any
   * setting.
   */
  public final static native boolean MSMEClientConfiguration_supportedPurpose(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  /**
   * Static factory with no receiver address: returns the address of a new native configuration for
   * a proxy to wrap.
   */
  public final static native long MSMEClientConfiguration_createConfiguration();
  /**
   * Frees a native configuration; the owner-only, once-only rule applies here too.
   */
  public final static native void delete_MSMEClientConfiguration(long jarg1);
  /**
   * Builds a reference object from the client at jarg1 and returns its address; MSMEClientRef_lock
   * turns such a reference back into a client address.
   */
  public final static native long new_MSMEClientRef(long jarg1, MSMEClient jarg1_);
  /**
   * Returns a client address as a long that the caller wraps in a client proxy.
   */
  public final static native long MSMEClientRef_lock(long jarg1, MSMEClientRef jarg1_);
  public final static native void delete_MSMEClientRef(long jarg1);
  /**
   * The three time getters return whole seconds since 1970 as Java ints; all three read the call
   * at jarg1 and change nothing.
   */
  public final static native int MSMECall_getStartTimeInSecSince1970(long jarg1, MSMECall jarg1_);
  public final static native int MSMECall_getStartTalkingTimeInSecSince1970(long jarg1, MSMECall jarg1_);
  public final static native int MSMECall_getEndTimeInSecSince1970(long jarg1, MSMECall jarg1_);
  public final static native void delete_MSMECall(long jarg1);
  /**
   * Static factory for a native client; its address is the jarg1 used by every MSMEClient_ method
   * below.
   */
  public final static native long MSMEClient_createClient();
  public final static native void delete_MSMEClient(long jarg1);
  /**
   * Returns the address of the client's configuration object, so changes made through a proxy on
   * it act on the same native object.
   */
  public final static native long MSMEClient_configuration(long jarg1, MSMEClient jarg1_);
  /**
   * Builds a call reference from the call at jarg1; MSMECallRef_lock below turns it back into a
   * call address.
   */
  public final static native long new_MSMECallRef(long jarg1, MSMECall jarg1_);
  public final static native long MSMECallRef_lock(long jarg1, MSMECallRef jarg1_);
  public final static native void delete_MSMECallRef(long jarg1);
  public final static native void MSMECall_removeCustomSIPHeader(long jarg1, MSMECall jarg1_, String jarg2);
  /**
   * Registers the delegate at jarg2 with the call; the delegate must be a director-connected
   * object for native events to reach its Java overrides through the upcalls below.
   */
  public final static native void MSMECall_addCallDelegate(long jarg1, MSMECall jarg1_, long jarg2, MSMECallDelegate jarg2_);
  /**
   * Removes a delegate previously added with MSMECall_addCallDelegate, identified by the same pair
   * of address and proxy.
   */
  public final static native void MSMECall_removeCallDelegate(long jarg1, MSMECall jarg1_, long jarg2, MSMECallDelegate jarg2_);
  /**
   * ICE can be switched per call here and also on the configuration through
   * MSMEClientConfiguration_setEnabledICE; these are separate native calls.
   */
  public final static native void MSMECall_enableICE(long jarg1, MSMECall jarg1_, boolean jarg2);
  public final static native boolean MSMECall_isEnableICE(long jarg1, MSMECall jarg1_);

  /**
   * Takes an int selector and a flag; both are passed through unchanged to native code.
   */
  public final static native void MSMECall_enableMedia(long jarg1, MSMECall jarg1_, int jarg2, boolean jarg3);

  /**
   * Starts playback of the file named by jarg2 with two flags and an int; reqId is a caller-chosen
   * long, and the same long reqId shape appears in the delegate callbacks for file playback.
   */
  public final static native void MSMECall_startFilePlayback(long jarg1, MSMECall jarg1_, String jarg2, boolean jarg3, int jarg4, boolean jarg5, long reqId);
  /**
   * Stops playback for the given reqId; it takes no file name, only the request id.
   */
  public final static native void MSMECall_stopFilePlayback(long jarg1, MSMECall jarg1_, long reqId);

  /**
   * Two start overloads: __SWIG_0 passes a configuration explicitly, while __SWIG_1 takes none and
   * leaves the choice of configuration to native code.
   */
  public final static native void MSMEClient_start__SWIG_0(long jarg1, MSMEClient jarg1_, long jarg2, MSMEClientConfiguration jarg2_);
  public final static native void MSMEClient_start__SWIG_1(long jarg1, MSMEClient jarg1_);
  /**
   * Connects the client at jarg1; like start, it returns nothing, so progress is reported through
   * client delegate upcalls rather than a return value.
   */
  public final static native void MSMEClient_connect(long jarg1, MSMEClient jarg1_);
  /**
   * Installs a client feature object, which native code queries through the MSMEClientFeature
   * upcalls near the end of this class.
   */
  public final static native void MSMEClient_setClientFeature(long jarg1, MSMEClient jarg1_, long jarg2, MSMEClientFeature jarg2_);
  public final static native void MSMEClient_selectVideoCamera(long jarg1, MSMEClient jarg1_, int jarg2);
  /**
   * Sends jarg2 with a long argument and returns a long; onOodResponse upcalls also carry longs
   * alongside the client reference.
   */
  public final static native long MSMEClient_SendOod(long jarg1, MSMEClient jarg1_, String jarg2, long jarg3);
  /**
   * Passes a notification map to the client and returns a long address result for the caller to
   * wrap.
   */
  public final static native long MSMEClient_catchRemoteNotification(long jarg1, MSMEClient jarg1_, long jarg2, StringMap jarg2_);
  public final static native void MSMEClient_rejectCallSinceBusyWithRemoteNotification(long jarg1, MSMEClient jarg1_, long jarg2, StringMap jarg2_);
  /**
   * Counts calls as an int; getCurrentCalls returns an address rather than a count.
   */
  public final static native int MSMEClient_getNumOfCalls(long jarg1, MSMEClient jarg1_);
  /**
   * Looks up a call by its string id and returns the call's address, which the caller wraps in a
   * proxy.
   */
  public final static native long MSMEClient_getCall(long jarg1, MSMEClient jarg1_, String jarg2);
  public final static native long MSMEClient_getCurrentCalls(long jarg1, MSMEClient jarg1_);
  /**
   * Tests for an active call other than the one whose id is jarg2; getNumOfActiveCallsExcept below
   * counts them instead.
   */
  public final static native boolean MSMEClient_hasCallActiveExcept(long jarg1, MSMEClient jarg1_, String jarg2);
  public final static native int MSMEClient_getNumOfActiveCallsExcept(long jarg1, MSMEClient jarg1_, String jarg2);
  public final static native String MSMEClient_getMediaEngineName(long jarg1, MSMEClient jarg1_);
  /**
   * Returns the client state as a raw int; mapping it to named states is left to the proxy layer.
   */
  public final static native int MSMEClient_clientState(long jarg1, MSMEClient jarg1_);
  /**
   * stop __SWIG_0 passes a flag; __SWIG_1 omits it, leaving the default to native code.
   */
  public final static native void MSMEClient_stop__SWIG_0(long jarg1, MSMEClient jarg1_, boolean jarg2);
  public final static native void MSMEClient_stop__SWIG_1(long jarg1, MSMEClient jarg1_);
  /**
   * Lifecycle and network-change notices carry no data; native code reads what it needs from the
   * client feature object through its upcalls.
   */
  public final static native void MSMEClient_lifecycleUpdate(long jarg1, MSMEClient jarg1_);
  public final static native void MSMEClient_notifyNetworkChange(long jarg1, MSMEClient jarg1_);
  /**
   * Registers a client delegate; it must be director-connected for events such as onIncomingCall
   * to reach Java.
   */
  public final static native void MSMEClient_addClientDelegate(long jarg1, MSMEClient jarg1_, long jarg2, MSMEClientDelegate jarg2_);
  public final static native void MSMEClient_removeClientDelegate(long jarg1, MSMEClient jarg1_, long jarg2, MSMEClientDelegate jarg2_);
  /**
   * Three createCall forms share the same first six arguments: three strings, a header map, then a
   * string. __SWIG_0 adds a boolean, __SWIG_1 stops after the string, and __SWIG_2 adds the
   * boolean plus a trailing long. Each returns the new call's address.
   */
  public final static native long MSMEClient_createCall__SWIG_0(long jarg1, MSMEClient jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, StringMap jarg5_, String jarg6, boolean jarg7);
  public final static native long MSMEClient_createCall__SWIG_1(long jarg1, MSMEClient jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, StringMap jarg5_, String jarg6);
  public final static native long MSMEClient_createCall__SWIG_2(long jarg1, MSMEClient jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, StringMap jarg5_, String jarg6, boolean jarg7, long jarg8);
  /**
   * dial __SWIG_0 passes a string; __SWIG_1 dials with no argument, using whatever the call
   * already holds.
   */
  public final static native void MSMECall_dial__SWIG_0(long jarg1, MSMECall jarg1_, String jarg2);
  public final static native void MSMECall_dial__SWIG_1(long jarg1, MSMECall jarg1_);
  public final static native void MSMECall_answer(long jarg1, MSMECall jarg1_);
  /**
   * Three hangup forms: __SWIG_0 passes a reason string and a flag, __SWIG_1 the string only, and
   * __SWIG_2 neither; missing values fall back to native defaults.
   */
  public final static native void MSMECall_hangup__SWIG_0(long jarg1, MSMECall jarg1_, String jarg2, boolean jarg3);
  public final static native void MSMECall_hangup__SWIG_1(long jarg1, MSMECall jarg1_, String jarg2);
  public final static native void MSMECall_hangup__SWIG_2(long jarg1, MSMECall jarg1_);
  /**
   * Reject takes a reason string and has no overloads, unlike hangup.
   */
  public final static native void MSMECall_reject(long jarg1, MSMECall jarg1_, String jarg2);
  public final static native void MSMECall_hold(long jarg1, MSMECall jarg1_);
  public final static native void MSMECall_unhold(long jarg1, MSMECall jarg1_);
  /**
   * Sends the digits in jarg2 as one string; how they are sent depends on native settings such as
   * supportSendDTMFWithSIPInfo.
   */
  public final static native void MSMECall_sendDTMF(long jarg1, MSMECall jarg1_, String jarg2);
  /**
   * Custom headers are added by name and value and removed by name only through
   * MSMECall_removeCustomSIPHeader.
   */
  public final static native void MSMECall_addCustomSIPHeader(long jarg1, MSMECall jarg1_, String jarg2, String jarg3);
  public final static native boolean MSMECall_hasOtherActiveCalls(long jarg1, MSMECall jarg1_);
  /**
   * Returns an address, not a map object, so the caller must wrap it to read entries.
   */
  public final static native long MSMECall_userInfo(long jarg1, MSMECall jarg1_);
  /**
   * Call type, state and direction come back as raw ints; direction can be compared with the
   * MSMECallDirection constants below.
   */
  public final static native int MSMECall_callType(long jarg1, MSMECall jarg1_);
  public final static native int MSMECall_state(long jarg1, MSMECall jarg1_);
  /**
   * Seven overloads of one setter, each dropping one trailing argument: __SWIG_0 passes all seven
   * values after the surface object (an int, five longs and an int), __SWIG_1 drops the last int,
   * and so on down to __SWIG_6 with only the int. The surface arrives as a plain Java object with
   * no address, so JNI receives the object itself.
   */
  public final static native void MSMECall_setVideoRenderSurface__SWIG_0(long jarg1, MSMECall jarg1_, Object jarg2_, int jarg3, long jarg4, long jarg5, long jarg6, long jarg7, long jarg8, int jarg9);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_1(long jarg1, MSMECall jarg1_, Object jarg2_, int jarg3, long jarg4, long jarg5, long jarg6, long jarg7, long jarg8);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_2(long jarg1, MSMECall jarg1_, Object jarg2_, int jarg3, long jarg4, long jarg5, long jarg6, long jarg7);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_3(long jarg1, MSMECall jarg1_, Object jarg2_, int jarg3, long jarg4, long jarg5, long jarg6);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_4(long jarg1, MSMECall jarg1_, Object jarg2_, int jarg3, long jarg4, long jarg5);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_5(long jarg1, MSMECall jarg1_, Object jarg2_, int jarg3, long jarg4);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_6(long jarg1, MSMECall jarg1_, Object jarg2_, int jarg3);

  /**
   * The call id returned here is the same kind of string key that MSMEClient_getCall and the
   * Except queries above accept.
   */
  public final static native String MSMECall_callId(long jarg1, MSMECall jarg1_);

  public final static native boolean MSMECall_isHold(long jarg1, MSMECall jarg1_);

  public final static native String MSMECall_remoteUsername(long jarg1, MSMECall jarg1_);

  public final static native String MSMECall_remoteDisplayName(long jarg1, MSMECall jarg1_);

  /**
   * Status code is read as an int from the call; the StatusCode key constant below names a
   * user-info entry, a separate source.
   */
  public final static native int MSMECall_statusCode(long jarg1, MSMECall jarg1_);

  public final static native String MSMECall_remoteCarrier(long jarg1, MSMECall jarg1_);

  public final static native String MSMECall_userAgent(long jarg1, MSMECall jarg1_);

  public final static native String MSMECall_displayName(long jarg1, MSMECall jarg1_);

  public final static native int MSMECall_direction(long jarg1, MSMECall jarg1_);

  /**
   * Push-call flag and push call id are read separately; the id is meaningful only when the flag
   * is set, as decided natively.
   */
  public final static native boolean MSMECall_isPushCall(long jarg1, MSMECall jarg1_);

  public final static native String MSMECall_pushCallId(long jarg1, MSMECall jarg1_);

  /**
   * Constant getters read native values each time they are called; values are not compiled into
   * Java, so the proxy layer can cache them only after the library is loaded.
   */
  public final static native int MSME_M5T_ENGINE_BASE_get();
  public final static native int MSME_M5T_ENGINE_LAST_get();

  /**
   * Base and Last getters bound numeric ranges of codes; comparing a code against a pair tells
   * which family it belongs to.
   */
  public final static native int MSMEEngineCodeBase_get();
  public final static native int MSMEEngineCodeLast_get();
  public final static native int MSMECallCodeBase_get();
  public final static native int MSMECallCodeLast_get();
  public final static native int MSMEStatusCodeBase_get();
  public final static native int MSMEStatusCodeLast_get();
  /**
   * Call-ended cause constants, read one by one from native code; compare a received reason int
   * against these rather than against literals.
   */
  public final static native int MSMECallEndedCauseHungup_get();
  public final static native int MSMECallEndedCauseCancelled_get();
  public final static native int MSMECallEndedCauseError_get();
  public final static native int MSMECallEndedCauseNoNetwork_get();
  public final static native int MSMECallEndedCausePoorNetwork_get();
  public final static native int MSMECallEndedCauseNotAnswered_get();
  public final static native int MSMECallEndedCauseBusy_get();
  public final static native int MSMECallEndedCauseDenied_get();
  public final static native int MSMECallEndedCauseCallReconnection_get();
  public final static native int MSMECallEndedCauseCallReconnectionFailed_get();
  public final static native int MSMECallEndedCauseAbortedByUser_get();
  public final static native int MSMECallEndedCauseEngineNotReady_get();
  public final static native int MSMECallEndedCauseFailedToRegister_get();
  public final static native int MSMECallEndedCauseRecipientNotValid_get();
  public final static native int MSMECallEndedCauseMissed_get();
  public final static native int MSMECallEndedCauseFailedToReject_get();
  public final static native int MSMECallEndedCauseEngineNotInitialized_get();
  public final static native int MSMECallEndedCauseEngineNotRegistered_get();
  public final static native int MSMECallEndedCauseTimeout_get();
  public final static native int MSMECallEndedCauseNetworkChanged_get();
  public final static native int MSMECallEndedCauseConfigurationNotSupport_get();
  public final static native int MSMECallEndedCauseNetworkChangedToWiFi_get();
  public final static native int MSMECallEndedCauseNetworkChangedToCellular_get();
  public final static native int MSMECallEndedCauseNetworkChangedToUnknown_get();
  /**
   * Not every name in this run has the EndedCause prefix, but each is still read from native code
   * the same way as the causes above.
   */
  public final static native int MSMECallEndedSbcFailoverFailed_get();
  public final static native int MSMECallProvisionalResponseTimeout_get();
  public final static native int MSMECallBeingReconnectedByPeer_get();
  public final static native int MSMECallProgressIncomingCallRejected_get();
  public final static native int MSMECallProgressUpdateResumeSessionId_get();

  /**
   * Only one call state and two directions are exposed as getters here; other values must come
   * from elsewhere in the proxy layer.
   */
  public final static native int MSMECallState_Unknown_get();
  public final static native int MSMECallDirection_Outgoing_get();

  public final static native int MSMECallDirection_Incoming_get();

  /**
   * Native string constants naming user-info entries; each call returns a new Java string with the
   * native value.
   */
  public final static native String MSMECallUserInfoIsErrorKey_get();
  public final static native String MSMECallUserInfoStatusCodeKey_get();
  public final static native String MSMECallUserInfoIncomingCallerKey_get();

  /**
   * Resource getters read one field each from the resource at jarg1; port is the only int, the
   * rest are strings.
   */
  public final static native String MSMEClientResource_host(long jarg1, MSMEClientResource jarg1_);
  public final static native String MSMEClientResource_key(long jarg1, MSMEClientResource jarg1_);
  public final static native int MSMEClientResource_port(long jarg1, MSMEClientResource jarg1_);
  public final static native String MSMEClientResource_priority(long jarg1, MSMEClientResource jarg1_);
  public final static native String MSMEClientResource_protocol(long jarg1, MSMEClientResource jarg1_);
  public final static native String MSMEClientResource_type(long jarg1, MSMEClientResource jarg1_);
  /**
   * Returns the address of the resource's map form for a StringMap proxy to wrap.
   */
  public final static native long MSMEClientResource_stringMap(long jarg1, MSMEClientResource jarg1_);

  /**
   * Resource setters mirror the getters above and change the native resource in place.
   */
  public final static native void MSMEClientResource_setHost(long jarg1, MSMEClientResource jarg1_, String jarg2);
  public final static native void MSMEClientResource_setPort(long jarg1, MSMEClientResource jarg1_, int jarg2);
  public final static native void MSMEClientResource_setPriority(long jarg1, MSMEClientResource jarg1_, String jarg2);
  public final static native void MSMEClientResource_setProtocol(long jarg1, MSMEClientResource jarg1_, String jarg2);
  public final static native void MSMEClientResource_setType(long jarg1, MSMEClientResource jarg1_, String jarg2);
  /**
   * Replaces the resource's information from the map at jarg3, passed with its proxy so the map
   * stays alive during the call.
   */
  public final static native void MSMEClientResource_setInformation(long jarg1, MSMEClientResource jarg1_,
    long jarg3, StringMap jarg3_);
  /**
   * Static factory that builds a resource from a map and returns its address.
   */
  public final static native long MSMEClientResource_createResource(long jarg1, StringMap jarg1_);

  /**
   * resource __SWIG_0 looks up by two strings, __SWIG_1 by one, __SWIG_2 with none; each returns
   * an address for the caller to wrap.
   */
  public final static native long MSMEClientConfiguration_resource__SWIG_0(long jarg1, MSMEClientConfiguration jarg1_, String jarg2, String jarg3);
  public final static native long MSMEClientConfiguration_resource__SWIG_1(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native long MSMEClientConfiguration_resource__SWIG_2(long jarg1, MSMEClientConfiguration jarg1_);

  /**
   * Static, with no object address: combines two strings into a resource key string.
   */
  public final static native String MSMEClientResource_getResourceKey(String jarg1, String jarg2);

  /**
   * Field-name keys for resource maps, read from native globals.
   */
  public final static native String MSMEClientResourceKeyHost_get();
  public final static native String MSMEClientResourceKeyPort_get();
  public final static native String MSMEClientResourceKeyPriority_get();
  public final static native String MSMEClientResourceKeyProtocol_get();
  public final static native String MSMEClientResourceKeyType_get();

  /**
   * Each setter overwrites a native global key, so the change affects every later resource
   * operation in the process that reads that key, not just one resource.
   */
  public final static native void MSMEClientResourceKeyHost_set( String key );
  public final static native void MSMEClientResourceKeyPort_set( String key );
  public final static native void MSMEClientResourceKeyPriority_set( String key );
  public final static native void MSMEClientResourceKeyProtocol_set( String key );
  public final static native void MSMEClientResourceKeyType_set( String key );

  /**
   * Frees a native resource; the owner-only, once-only rule applies.
   */
  public final static native void delete_MSMEClientResource(long ptr);

  /**
   * Type and priority names are native global strings with setters; as with the key setters, a set
   * changes the value process-wide.
   */
  public final static native String MSMEClientResourceTypeSBC_get();
  public final static native void MSMEClientResourceTypeSBC_set(String m);
  public final static native String MSMEClientResourceTypeSBCPush_get();
  public final static native void MSMEClientResourceTypeSBCPush_set(String m);
  public final static native String MSMEClientResourcePriorityMain_get();
  public final static native void MSMEClientResourcePriorityMain_set(String m);
  public final static native String MSMEClientResourcePriorityFallback_get();
  public final static native void MSMEClientResourcePriorityFallback_set(String m);

  /**
   * Each delegate callback has two natives: the plain one dispatches virtually and may land back
   * in a Java override, while the SwigExplicit one runs the native base implementation. A Java
   * override that wants the base behaviour must use the explicit form, or it would re-enter
   * itself.
   */
  public final static native void MSMECallDelegate_callTerminated(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId, long map, StringMap map_);
  public final static native void MSMECallDelegate_callTerminatedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId, long map, StringMap map_);

  /**
   * File playback callbacks carry the long reqId passed to MSMECall_startFilePlayback and
   * MSMECall_stopFilePlayback.
   */
  public final static native void MSMECallDelegate_callStartPlayingFilePlayback(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callStartPlayingFilePlaybackSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callRestartPlayingFilePlayback(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callRestartPlayingFilePlaybackSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callFailedToPlayFilePlayback(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callFailedToPlayFilePlaybackSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callFinishedFilePlayback(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callFinishedFilePlaybackSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  /**
   * Hold, unhold, mute and unmute callbacks all share the shape of call reference plus reqId.
   */
  public final static native void MSMECallDelegate_callHoldByLocal(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callHoldByLocalSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callUnholdByLocal(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callUnholdByLocalSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callHoldByRemote(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callHoldByRemoteSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callUnHoldByRemote(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callUnHoldByRemoteSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callMuted(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callMutedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callUnmuted(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callUnmutedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callBeginTalking(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callBeginTalkingSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callDial(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callDialSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callWillStartMedia(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callWillStartMediaSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callEstablishing(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callEstablishingSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callAnswering(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callAnsweringSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_callAnswered(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callAnsweredSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  /**
   * Progress and termination are the only call callbacks that also carry a map, passed as an
   * address with its proxy.
   */
  public final static native void MSMECallDelegate_callProgress(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId, long map, StringMap map_);

  public final static native void MSMECallDelegate_callProgressSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId, long map, StringMap map_);

  public final static native void MSMECallDelegate_callWillDestroy(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_callWillDestroySwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  public final static native void MSMECallDelegate_networkQualityReport(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);
  public final static native void MSMECallDelegate_networkQualityReportSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, long reqId);

  /**
   * This callback carries no reqId; mediaType stays a raw int here and becomes an enum only in the
   * upcall below.
   */
  public final static native void MSMECallDelegate_callNewMediaOffer(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, int mediaType, boolean offer);
  public final static native void MSMECallDelegate_callNewMediaOfferSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, int mediaType, boolean offer);

  /**
   * Surface callbacks pass a plain Java object with no address, just as setVideoRenderSurface
   * does.
   */
  public final static native void MSMECallDelegate_callEvLocalSurfaceViewCreated(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, Object obj);
  public final static native void MSMECallDelegate_callEvLocalSurfaceViewCreatedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, Object obj);

  public final static native void MSMECallDelegate_callEvRemoteSurfaceViewCreated(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, Object obj);
  public final static native void MSMECallDelegate_callEvRemoteSurfaceViewCreatedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, Object obj);

  /**
   * The route type crosses as an int; the upcall converts it to EMsmeMediaRouteType.
   */
  public final static native void MSMECallDelegate_callMediaRouteChanged(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, int eType);
  public final static native void MSMECallDelegate_callMediaRouteChangedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, int eType);

  /**
   * Reconnection callbacks carry an int reason that is never converted to an enum anywhere in this
   * class.
   */
  public final static native void MSMECallDelegate_callReconnecting(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, int reason, boolean hasVideo);
  public final static native void MSMECallDelegate_callReconnectingSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, int reason, boolean hasVideo);

  public final static native void MSMECallDelegate_callFailedToReconnect(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, int reason);
  public final static native void MSMECallDelegate_callFailedToReconnectSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long ref, MSMECallRef ref_, int reason);

  /**
   * isNeedToRemove and uniqueKey are queries that native code makes of each delegate; their Java
   * answers come back through the upcalls below.
   */
  public final static native boolean MSMECallDelegate_isNeedToRemove(long jarg1, MSMECallDelegate jarg1_);
  public final static native boolean MSMECallDelegate_isNeedToRemoveSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_);
  public final static native String MSMECallDelegate_uniqueKey(long jarg1, MSMECallDelegate jarg1_);
  public final static native String MSMECallDelegate_uniqueKeySwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_);
  /**
   * Frees the native delegate; do so only after it has been removed from every call it was added
   * to.
   */
  public final static native void delete_MSMECallDelegate(long jarg1);
  /**
   * Creates the native half of a call delegate; director_connect must then bind it to its Java
   * object before native callbacks can reach Java.
   */
  public final static native long new_MSMECallDelegate();

  /**
   * Binds the native director at cptr to obj. mem_own says whether Java owns the native object,
   * and weak_global whether native code holds only a weak global reference to obj; with a weak
   * one, obj can be collected while still registered.
   */
  public final static native void MSMECallDelegate_director_connect(MSMECallDelegate obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Switches the native director's hold on obj between strong and weak global references;
   * take_or_release picks which.
   */
  public final static native void MSMECallDelegate_change_ownership(MSMECallDelegate obj, long cptr, boolean take_or_release);

  /**
   * Client delegate natives follow the same plain and SwigExplicit pairing as the call delegate.
   */
  public final static native String MSMEClientDelegate_uniqueKey(long jarg1, MSMEClientDelegate jarg1_);
  public final static native String MSMEClientDelegate_uniqueKeySwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_);

  public final static native void MSMEClientDelegate_onClientInitialized(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientInitializedSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);

  /**
   * The extra int in onClientNotReady is passed through unwrapped, unlike the reference and map.
   */
  public final static native void MSMEClientDelegate_onClientNotReady(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, int jarg3, long jarg4, StringMap jarg4_);
  public final static native void MSMEClientDelegate_onClientNotReadySwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, int jarg3, long jarg4, StringMap jarg4_);
  public final static native void MSMEClientDelegate_onClientReady(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientReadySwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientRegistered(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientRegisteredSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientUnRegistered(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientUnRegisteredSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientRegistrationFailed(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientRegistrationFailedSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onIncomingCall(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, MSMECallRef jarg3_, long jarg4, StringMap jarg4_);
  public final static native void MSMEClientDelegate_onIncomingCallSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, MSMECallRef jarg3_, long jarg4, StringMap jarg4_);
  /**
   * Reconcile carries two call references and a boolean between them, then a map.
   */
  public final static native void MSMEClientDelegate_onCallReconcile(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, MSMECallRef jarg3_, long jarg4, MSMECallRef jarg4_, boolean jarg5, long jarg6, StringMap jarg6_);
  public final static native void MSMEClientDelegate_onCallReconcileSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, MSMECallRef jarg3_, long jarg4, MSMECallRef jarg4_, boolean jarg5, long jarg6, StringMap jarg6_);
  /**
   * Native argument order is client, two longs, a short, a boolean; the matching upcall keeps the
   * same order.
   */
  public final static native void MSMEClientDelegate_onOodResponse(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, long jarg4, short jarg5, boolean jarg6);
  public final static native void MSMEClientDelegate_onOodResponseSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, long jarg4, short jarg5, boolean jarg6);

  public final static native boolean MSMEClientDelegate_isNeedToRemove(long jarg1, MSMEClientDelegate jarg1_);
  public final static native boolean MSMEClientDelegate_isNeedToRemoveSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_);

  /**
   * Creates the native half of a client delegate; director_connect must follow before its Java
   * overrides receive events.
   */
  public final static native long new_MSMEClientDelegate();
  public final static native void delete_MSMEClientDelegate(long jarg1);

  public final static native void MSMEClientDelegate_director_connect(MSMEClientDelegate obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void MSMEClientDelegate_change_ownership(MSMEClientDelegate obj, long cptr, boolean take_or_release);

  /**
   * Static helpers on a map: keys returns an address for a list, and the other two read through
   * the map without changing it.
   */
  public final static native long MSMEUtils_keys(long jarg1, StringMap jarg1_);

  public final static native String MSMEUtils_valueOfKey(long jarg1, StringMap jarg1_, String jarg2);

  public final static native boolean MSMEUtils_containsKey(long jarg1, StringMap jarg1_, String jarg2);
  /**
   * Frees a native utility object; the helpers above take no receiver of this type.
   */
  public final static native void delete_MSMEUtils(long jarg1);

  /**
   * Packet loss threshold and local network port are plain ints on the configuration.
   */
  public final static native int MSMEClientConfiguration_packetLossThreshold(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setPacketLossThreshold(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_localNetworkPort(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setLocalNetworkPort(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);

  /**
   * Loss and hold tones are strings on the configuration, stored and read back as is.
   */
  public final static native void MSMEClientConfiguration_setRtpLossTone(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_rtpLossTone(long jarg1, MSMEClientConfiguration jarg1_);

  public final static native void MSMEClientConfiguration_setHoldTone(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_holdTone(long jarg1, MSMEClientConfiguration jarg1_);

  /**
   * Log nodes are added by name with a flag and removed by name; getLogNodes returns an address
   * for a list, while getLogNodesAsString gives one string.
   */
  public final static native void MSMEClientConfiguration_addLogNode(long jarg1, MSMEClientConfiguration jarg1_, String jarg2, boolean jarg3);
  public final static native void MSMEClientConfiguration_removeLogNode(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native long MSMEClientConfiguration_getLogNodes(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native String MSMEClientConfiguration_getLogNodesAsString(long jarg1, MSMEClientConfiguration jarg1_);

  /**
   * Audio input states read from native code; compare against these rather than literals.
   */
  public final static native int MSMECallAudioInputState_Unmuted_get();
  public final static native int MSMECallAudioInputState_Muted_get();

  /**
   * Frees a native connectivity object; the two checks below are static and take none.
   */
  public final static native void delete_MSMEConnectivity(long jarg1);
  /**
   * Static RTP check: two strings, an int and three longs, then a feedback object whose Java
   * feedback override is reached through the upcall near the end of this class.
   */
  public final static native void MSMEConnectivity_checkRTPConnectivity(String jarg1, String jarg2, int jarg3, long jarg4, long jarg5, long jarg6, long jarg7, MSMEConnectivityFeedback jarg7_);
  /**
   * Static bandwidth check with two strings and five ints, reporting through the same feedback
   * path as the RTP check.
   */
  public final static native void MSMEConnectivity_checkBandwidth(String jarg1, String jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, long jarg8, MSMEConnectivityFeedback jarg8_);

  /**
   * Plain and SwigExplicit forms of the feedback method, as for the delegates.
   */
  public final static native void MSMEConnectivityFeedback_feedback(long jarg1, MSMEConnectivityFeedback jarg1_, boolean jarg2, double jarg3, double jarg4, int jarg5, int jarg6, int jarg7, String jarg8);
  public final static native void MSMEConnectivityFeedback_feedbackSwigExplicitMSMEConnectivityFeedback(long jarg1, MSMEConnectivityFeedback jarg1_, boolean jarg2, double jarg3, double jarg4, int jarg5, int jarg6, int jarg7, String jarg8);
  /**
   * Creates the native half of a feedback object; it needs director_connect before native code can
   * reach its Java override.
   */
  public final static native long new_MSMEConnectivityFeedback();
  public final static native void delete_MSMEConnectivityFeedback(long jarg1);
  public final static native void MSMEConnectivityFeedback_director_connect(MSMEConnectivityFeedback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void MSMEConnectivityFeedback_change_ownership(MSMEConnectivityFeedback obj, long cptr, boolean take_or_release);

  /**
   * CA certificate path is stored as a string; the file is not checked on the Java side.
   */
  public final static native String MSMEClientConfiguration_caCertPath(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCaCertPath(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);

  /**
   * ICE settings are one opaque string, separate from the ICE on/off flag further down.
   */
  public final static native String MSMEClientConfiguration_iceSettings(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setIceSettings(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);

  /**
   * Reconnection timeout is whole seconds, so 30 means thirty seconds; the retry count below is a
   * separate int.
   */
  public final static native int MSMEClientConfiguration_callReconnectionTimeoutInSec(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectionTimeoutInSec(long jarg1, MSMEClientConfiguration jarg1_,
    int jarg2);

  public final static native int MSMEClientConfiguration_callReconnectionMaxRetries(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectionMaxRetries(long jarg1, MSMEClientConfiguration jarg1_,
    int jarg2);

  /**
   * The RTP-loss and packet-loss thresholds are two different settings, both in milliseconds.
   */
  public final static native int MSMEClientConfiguration_callReconnectionOnRtpLossThresholdInMs(long jarg1,
    MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectionOnRtpLossThresholdInMs(long jarg1,
    MSMEClientConfiguration jarg1_, int jarg2);

  /**
   * Reconnection mode is an enumerated value carried as a raw int.
   */
  public final static native int MSMEClientConfiguration_callReconnectionMode(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectionMode(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);

  public final static native int MSMEClientConfiguration_callReconnectionPacketLossThresholdInMs(long jarg1,
    MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectionPacketLossThresholdInMs(long jarg1,
    MSMEClientConfiguration jarg1_, int jarg2);

  /**
   * Reconciliation and reconnection are separate switches; the onCallReconcile and
   * callReconnecting callbacks sit on different delegate classes.
   */
  public final static native boolean MSMEClientConfiguration_supportCallReconciliation(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportCallReconciliation(long jarg1, MSMEClientConfiguration jarg1_,
    boolean jarg2);

  public final static native boolean MSMEClientConfiguration_supportCallReconnection(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportCallReconnection(long jarg1, MSMEClientConfiguration jarg1_,
    boolean jarg2);

  /**
   * Configuration-wide ICE flag, distinct from the per-call MSMECall_enableICE.
   */
  public final static native boolean MSMEClientConfiguration_isEnabledICE(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setEnabledICE(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);

  /**
   * The method name is spelled as shown, and the native side binds to that exact spelling, so it
   * must not be corrected here alone.
   */
  public final static native void MSMEAudio_setAndriodAudioDirector(long jarg1, MSMEAudio jarg1_, long jarg2, MSMEAndroidAudioDirector jarg2_);
  public final static native void MSMEAudio_setEngineAudioRoute(long jarg1, MSMEAudio jarg1_, int jarg2);
  public final static native void MSMEAudio_mute(long jarg1, MSMEAudio jarg1_);
  public final static native void MSMEAudio_unmute(long jarg1, MSMEAudio jarg1_);
  public final static native boolean MSMEAudio_isMute(long jarg1, MSMEAudio jarg1_);
  /**
   * Static, with no arguments: returns the address of an audio object for a proxy to wrap.
   */
  public final static native long MSMEAudio_getAudioRef();
  public final static native void delete_MSMEAudio(long jarg1);
  /**
   * Audio director natives follow the plain and SwigExplicit pairing; the Java overrides are
   * reached through the upcalls near the end of this class.
   */
  public final static native void MSMEAndroidAudioDirector_mute(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_muteSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_unmute(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_unmuteSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native boolean MSMEAndroidAudioDirector_isMute(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native boolean MSMEAndroidAudioDirector_isMuteSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_setActive(long jarg1, MSMEAndroidAudioDirector jarg1_, boolean jarg2);
  public final static native void MSMEAndroidAudioDirector_setActiveSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_, boolean jarg2);
  public final static native void MSMEAndroidAudioDirector_playRingback(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_playRingbackSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_playDisconnect(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_playDisconnectSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_stop(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_stopSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native boolean MSMEAndroidAudioDirector_isPlaying(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native boolean MSMEAndroidAudioDirector_isPlayingSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);

  /**
   * Creates the native half of an audio director; director_connect must follow.
   */
  public final static native long new_MSMEAndroidAudioDirector();
  public final static native void delete_MSMEAndroidAudioDirector(long jarg1);

  /**
   * Same binding and ownership rules as the other director_connect calls above.
   */
  public final static native void MSMEAndroidAudioDirector_director_connect(MSMEAndroidAudioDirector obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void MSMEAndroidAudioDirector_change_ownership(MSMEAndroidAudioDirector obj, long cptr, boolean take_or_release);

  /**
   * Network-state constants plus an OK code, all read from native code at call time.
   */
  public final static native int MSMENetworkState_NetworkStateUnknown_get();
  public final static native int MSMENetworkState_NotReachable_get();
  public final static native int MSMEOK_get();

  /**
   * Ownership switch and binding for client feature directors, with the same meaning as for the
   * delegates.
   */
  public final static native void MSMEClientFeature_change_ownership(MSMEClientFeature obj, long cptr, boolean take_or_release);
  public final static native void MSMEClientFeature_director_connect(MSMEClientFeature obj, long cptr, boolean mem_own, boolean weak_global);

  /**
   * Feature queries in plain and SwigExplicit pairs; native code mostly reaches the Java answers
   * through the upcalls below.
   */
  public final static native String MSMEClientFeature_getIPAddress(long jarg1, MSMEClientFeature jarg1_);
  public final static native String MSMEClientFeature_getIPAddressSwigExplicitMSMEClientFeature(long jarg1, MSMEClientFeature jarg1_);
  public final static native int MSMEClientFeature_getNetworkState(long jarg1, MSMEClientFeature jarg1_);
  public final static native int MSMEClientFeature_getNetworkStateSwigExplicitMSMEClientFeature(long jarg1, MSMEClientFeature jarg1_);
  public final static native int MSMEClientFeature_getAppState(long jarg1, MSMEClientFeature jarg1_);
  public final static native int MSMEClientFeature_getAppStateSwigExplicitMSMEClientFeature(long jarg1, MSMEClientFeature jarg1_);

  /**
   * Creates the native half of a client feature; it must be director-connected before
   * MSMEClient_setClientFeature can reach its Java overrides.
   */
  public final static native long new_MSMEClientFeature();
  public final static native void delete_MSMEClientFeature(long jarg1);

  // Upcalls from the native directors into the Java implementations.
  public static boolean SwigDirector_MSMECallDelegate_isNeedToRemove(MSMECallDelegate jself) {
    // Returns the Java override's answer straight to native code with no conversion.
    return jself.isNeedToRemove();
  }

  public static String SwigDirector_MSMECallDelegate_uniqueKey(MSMECallDelegate jself) {
    return jself.uniqueKey();
  }

  public static void SwigDirector_MSMECallDelegate_callHoldByLocal(MSMECallDelegate jself, long ref, long reqId) {
    // Builds a new MSMECallRef around the native address with ownership false, so the Java proxy
    // never frees the call reference; two callbacks for one call give different Java objects, and
    // == between them is false.
    jself.callHoldByLocal(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callUnholdByLocal(MSMECallDelegate jself, long ref, long reqId) {
    jself.callUnholdByLocal(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callHoldByRemote(MSMECallDelegate jself, long ref, long reqId) {
    jself.callHoldByRemote(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callUnHoldByRemote(MSMECallDelegate jself, long ref, long reqId) {
    jself.callUnHoldByRemote(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callMuted(MSMECallDelegate jself, long ref, long reqId) {
    jself.callMuted(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callUnmuted(MSMECallDelegate jself, long ref, long reqId) {
    jself.callUnmuted(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callStartPlayingFilePlayback(MSMECallDelegate jself, long ref, long reqId) {
    // reqId is handed on unchanged, so the listener sees the same number that native code
    // reported.
    jself.callStartPlayingFilePlayback(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callRestartPlayingFilePlayback(MSMECallDelegate jself, long ref, long reqId) {
    jself.callRestartPlayingFilePlayback(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callFailedToPlayFilePlayback(MSMECallDelegate jself, long ref, long reqId) {
    jself.callFailedToPlayFilePlayback(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callFinishedFilePlayback(MSMECallDelegate jself, long ref, long reqId) {
    jself.callFinishedFilePlayback(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callBeginTalking(MSMECallDelegate jself, long ref, long reqId) {
    jself.callBeginTalking(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callTerminated(MSMECallDelegate jself, long ref, long reqId, long map) {
    // Both the call reference and the map are wrapped without ownership; freeing them stays with
    // native code.
    jself.callTerminated(new MSMECallRef(ref, false), reqId, new StringMap(map, false));
  }

  public static void SwigDirector_MSMECallDelegate_callDial(MSMECallDelegate jself, long ref, long reqId) {
    jself.callDial(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callWillStartMedia(MSMECallDelegate jself, long ref, long reqId) {
    jself.callWillStartMedia(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callEstablishing(MSMECallDelegate jself, long ref, long reqId) {
    jself.callEstablishing(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callAnswering(MSMECallDelegate jself, long ref, long reqId) {
    jself.callAnswering(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callAnswered(MSMECallDelegate jself, long ref, long reqId) {
    jself.callAnswered(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callProgress(MSMECallDelegate jself, long ref, long reqId, long map) {
    // Progress uses the same non-owning wrapping as termination; the map is read through the
    // proxy, not copied.
    jself.callProgress(new MSMECallRef(ref, false), reqId, new StringMap(map, false));
  }

  public static void SwigDirector_MSMECallDelegate_callWillDestroy(MSMECallDelegate jself, long ref, long reqId) {
    jself.callWillDestroy(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_networkQualityReport(MSMECallDelegate jself, long ref, long reqId) {
    jself.networkQualityReport(new MSMECallRef(ref, false), reqId);
  }

  public static void SwigDirector_MSMECallDelegate_callNewMediaOffer(MSMECallDelegate jself, long ref, int mediaType, boolean offer) {
    // Converts the raw media type int to EMsmeMediaType before dispatching, so the Java listener
    // receives an enum.
    jself.callNewMediaOffer(new MSMECallRef(ref, false), EMsmeMediaType.swigToEnum(mediaType), offer);
  }

  public static void SwigDirector_MSMECallDelegate_callEvLocalSurfaceViewCreated(MSMECallDelegate jself, long ref, Object obj) {
    // The surface object arrives as a Java object and is passed through untouched.
    jself.callEvLocalSurfaceViewCreated(new MSMECallRef(ref, false), obj);
  }

  public static void SwigDirector_MSMECallDelegate_callEvRemoteSurfaceViewCreated(MSMECallDelegate jself, long ref, Object obj) {
    jself.callEvRemoteSurfaceViewCreated(new MSMECallRef(ref, false), obj);
  }

  public static void SwigDirector_MSMECallDelegate_callMediaRouteChanged(MSMECallDelegate jself, long ref, int eType) {
    // The route type int is converted to EMsmeMediaRouteType in the same way as the media type
    // above.
    jself.callMediaRouteChanged(new MSMECallRef(ref, false), EMsmeMediaRouteType.swigToEnum(eType));
  }

  public static void SwigDirector_MSMECallDelegate_callReconnecting(MSMECallDelegate jself, long ref, int reason, boolean hasVideo) {
    // Unlike the media type, reason stays a raw int, and hasVideo passes through unchanged.
    jself.callReconnecting(new MSMECallRef(ref, false), reason, hasVideo);
  }

  public static void SwigDirector_MSMECallDelegate_callFailedToReconnect(MSMECallDelegate jself, long ref, int reason) {
    jself.callFailedToReconnect(new MSMECallRef(ref, false), reason);
  }

  public static boolean SwigDirector_MSMEClientDelegate_isNeedToRemove(MSMEClientDelegate jself) {
    return jself.isNeedToRemove();
  }

  public static String SwigDirector_MSMEClientDelegate_uniqueKey(MSMEClientDelegate jself) {
    return jself.uniqueKey();
  }

  public static void SwigDirector_MSMEClientDelegate_onClientInitialized(MSMEClientDelegate jself, long jarg2, long jarg3) {
    // Client callbacks wrap the client reference and map without ownership, so neither proxy frees
    // native memory.
    jself.onClientInitialized(new MSMEClientRef(jarg2, false), new StringMap(jarg3, false));
  }

  public static void SwigDirector_MSMEClientDelegate_onClientReady(MSMEClientDelegate jself, long jarg2, long jarg3) {
    jself.onClientReady(new MSMEClientRef(jarg2, false), new StringMap(jarg3, false));
  }

  public static void SwigDirector_MSMEClientDelegate_onClientNotReady(MSMEClientDelegate jself, long jarg2, int jarg3, long jarg4) {
    // The int jarg3 is passed through unconverted between the two wrapped values.
    jself.onClientNotReady(new MSMEClientRef(jarg2, false), jarg3, new StringMap(jarg4, false));
  }

  public static void SwigDirector_MSMEClientDelegate_onClientRegistered(MSMEClientDelegate jself, long jarg2, long jarg3) {
    jself.onClientRegistered(new MSMEClientRef(jarg2, false), new StringMap(jarg3, false));
  }

  public static void SwigDirector_MSMEClientDelegate_onClientUnRegistered(MSMEClientDelegate jself, long jarg2, long jarg3) {
    jself.onClientUnRegistered(new MSMEClientRef(jarg2, false), new StringMap(jarg3, false));
  }

  public static void SwigDirector_MSMEClientDelegate_onClientRegistrationFailed(MSMEClientDelegate jself, long jarg2, long jarg3) {
    jself.onClientRegistrationFailed(new MSMEClientRef(jarg2, false), new StringMap(jarg3, false));
  }

  public static void SwigDirector_MSMEClientDelegate_onIncomingCall(MSMEClientDelegate jself, long jarg2, long jarg3, long jarg4) {
    // Builds three non-owning proxies: client reference, call reference and map.
    jself.onIncomingCall(new MSMEClientRef(jarg2, false), new MSMECallRef(jarg3, false), new StringMap(jarg4, false));
  }

  public static void SwigDirector_MSMEClientDelegate_onCallReconcile(MSMEClientDelegate jself, long jarg2, long jarg3, long jarg4, boolean jarg5, long jarg6) {
    // Both call references are wrapped without ownership; the boolean passes through unchanged.
    jself.onCallReconcile(new MSMEClientRef(jarg2, false), new MSMECallRef(jarg3, false), new MSMECallRef(jarg4, false), jarg5,
      new StringMap(jarg6, false));
  }

  public static void SwigDirector_MSMEClientDelegate_onOodResponse(MSMEClientDelegate jself, long jarg2, long jarg3, long jarg4, short jarg5, boolean jarg6) {
    // Only the client reference is wrapped; both longs, the short and the boolean go to the
    // listener as received.
    jself.onOodResponse(new MSMEClientRef(jarg2, false), jarg3, jarg4, jarg5, jarg6);
  }

  public static String SwigDirector_MSMEClientFeature_getIPAddress(MSMEClientFeature jself) {
    // The returned string goes straight back to native code.
    return jself.getIPAddress();
  }

  public static int SwigDirector_MSMEClientFeature_getNetworkState(MSMEClientFeature jself) {
    // Network and app states return raw ints; the Java override must supply values that the native
    // side understands.
    return jself.getNetworkState();
  }

  public static int SwigDirector_MSMEClientFeature_getAppState(MSMEClientFeature jself) {
    return jself.getAppState();
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_mute(MSMEAndroidAudioDirector jself) {
    // Audio director upcalls with no arguments call the matching Java override directly.
    jself.mute();
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_unmute(MSMEAndroidAudioDirector jself) {
    jself.unmute();
  }

  public static boolean SwigDirector_MSMEAndroidAudioDirector_isMute(MSMEAndroidAudioDirector jself) {
    // The boolean from the Java override is the native side's answer.
    return jself.isMute();
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_setActive(MSMEAndroidAudioDirector jself, boolean jarg1) {
    // The flag from native code is passed through unchanged.
    jself.setActive(jarg1);
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_playRingback(MSMEAndroidAudioDirector jself) {
    jself.playRingback();
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_playDisconnect(MSMEAndroidAudioDirector jself) {
    jself.playDisconnect();
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_stop(MSMEAndroidAudioDirector jself) {
    jself.stop();
  }

  public static boolean SwigDirector_MSMEAndroidAudioDirector_isPlaying(MSMEAndroidAudioDirector jself) {
    // Returns the Java override's playing state to native code.
    return jself.isPlaying();
  }

  public static void SwigDirector_MSMEConnectivityFeedback_feedback(MSMEConnectivityFeedback jself, boolean jarg1,
      double jarg2, double jarg3, int jarg4, int jarg5, int jarg6, String jarg7) {
    // All seven values are passed through in native order with no conversion.
    jself.feedback(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6, jarg7);
  }

  /**
   * Private and called only from the static initializer above.
   */
  private final static native void swig_module_init();
}
