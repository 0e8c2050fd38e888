/*
 * Adapts one native MSMECall to the public call interfaces. It maps native enums to API enums,
 * converts second-based timestamps to Date, and forwards actions to the native call. getCall is
 * the factory: it caches one wrapper per call id in a static map. When it creates a wrapper, it
 * attaches the CallEventCenter singleton to the native call so that call's events are routed
 * through it. addCallDelegate and removeCallDelegate register application delegates with that same
 * center, and removeCall drops a cache entry.
 */
package com.m800.msme.impl;

import android.view.SurfaceView;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.msme.jni.EMsmeVideoRenderSurface;
import com.m800.msme.jni.EVideoScalingMode;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMECallDirection;
import com.m800.msme.jni.MSMECallState;
import com.m800.msme.jni.MSMECallType;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps a native MSME call as M800Call, M800IncomingCall and M800OutgoingCall.
 */
public class M800CallImpl implements M800Call, M800IncomingCall, M800OutgoingCall {

    private static final String TAG = "M800Call";

    /**
     * Values are weak, so a cached session lives only while a caller holds it. An entry is removed
     * when its call is destroyed (removeCall); a cleared one stays under its call id until then.
     */
    private static Map<String, WeakReference<M800CallImpl>> sessionCache = new HashMap<>();
    /**
     * Fixed for the wrapper's lifetime. Every accessor and action forwards to this object.
     */
    @Nonnull
    protected final MSMECall nativeCall;

    /**
     * Protected, so wrappers are normally obtained through getCall, which also caches them and
     * attaches the event center. A wrapper built directly is neither cached nor attached.
     */
    protected M800CallImpl(@Nonnull MSMECall call) {
        this.nativeCall = call;
    }

    @Nullable
    protected static M800CallImpl getCall(MSMECall nativeCall) {
        WeakReference<M800CallImpl> refSession;
        M800CallImpl session = null;
        // When the size is not exactly one, or the only referent was collected, null is returned.
        if (nativeCall == null) {
            // Without a native call, fall back to the only cached session, if there is exactly one.
            if (sessionCache.size() == 1) {
                Set<String> keys = sessionCache.keySet();
                refSession = sessionCache.get(keys.iterator().next());
                if (refSession != null) {
                    session = refSession.get();
                    if (session != null) {
                        return session;
                    }
                }
            }
        } else {
            String callId = nativeCall.callId();
            refSession = sessionCache.get(callId);
            if (refSession != null) {
                session = refSession.get();
                if (session != null) {
                    return session;
                }
            }
            Log.d(TAG, "getCall() - create new call session with callId:" + callId);
            session = new M800CallImpl(nativeCall);
            Log.d(TAG, "getCall() - add call delegate for new call session.");
            nativeCall.addCallDelegate(CallEventCenter.getInstance());
            Log.d(TAG, "getCall() - put new call session into cached list.");
            sessionCache.put(callId, new WeakReference<M800CallImpl>(session));
        }
        return session;
    }

    /**
     * After this, getCall for the same id creates a new wrapper. An id that is not cached is
     * ignored.
     */
    protected static void removeCall(String callId) {
        sessionCache.remove(callId);
    }

    @Nonnull
    @Override
    public M800CallState callState() {
        // Any native state not matched below is logged and reported as Idle. Terminating maps to
        // Terminated, and LocalHold and RemoteHold map to LocalHeld and RemoteHeld.
        MSMECallState state = nativeCall.state();
        M800CallState result = M800CallState.Idle;
        if (MSMECallState.Idle.equals(state)) {
            result = M800CallState.Idle;
        } else if (MSMECallState.Outgoing.equals(state)) {
            result = M800CallState.Outgoing;
        } else if (MSMECallState.Incoming.equals(state)){
            result = M800CallState.Incoming;
        } else if (MSMECallState.Answering.equals(state)) {
            result = M800CallState.Answering;
        } else if (MSMECallState.Talking.equals(state)) {
            result = M800CallState.Talking;
        } else if (MSMECallState.LocalHold.equals(state)) {
            result = M800CallState.LocalHeld;
        } else if (MSMECallState.RemoteHold.equals(state)) {
            result = M800CallState.RemoteHeld;
        } else if (MSMECallState.Terminating.equals(state)) {
            result = M800CallState.Terminated;
        } else if (MSMECallState.Reconnecting.equals(state)) {
            result = M800CallState.Reconnecting;
        } else {
            Log.e(TAG, "callState() cannot find map state");
        }
        return result;
    }

    @Nonnull
    @Override
    public M800CallDirection direction() {
        MSMECallDirection callDirection = nativeCall.direction();
        M800CallDirection result = M800CallDirection.Incoming;
        // Swig values are compared rather than enum instances. Any value other than Outgoing
        // yields Incoming.
        if (callDirection.swigValue() == MSMECallDirection.Incoming.swigValue()) {
            result = M800CallDirection.Incoming;
        } else if (callDirection.swigValue() == MSMECallDirection.Outgoing.swigValue()) {
            result = M800CallDirection.Outgoing;
        }
        return result;
    }

    @Nonnull
    @Override
    public M800CallType callType() {
        MSMECallType type = nativeCall.callType();
        M800CallType result = M800CallType.Onnet;
        // Any type other than Offnet yields Onnet.
        if (type.swigValue() == MSMECallType.Onnet.swigValue()) {
            result = M800CallType.Onnet;
        } else if (type.swigValue() == MSMECallType.Offnet.swigValue()) {
            result = M800CallType.Offnet;
        }
        return result;
    }

    @Nonnull
    @Override
    public String callID() {
        return nativeCall.callId();
    }

    @Nullable
    @Override
    public String getPushCallId() {
        return nativeCall.pushCallId();
    }

    @Nonnull
    @Override
    public String myId() {
        return nativeCall.callId();
    }

    @Nonnull
    @Override
    public String remotePhoneNumber() {
        return nativeCall.remoteUsername();
    }

    @Nullable
    @Override
    public String remoteCarrier() {
        return nativeCall.remoteCarrier();
    }

    @Override
    public int statusCode() {
        return nativeCall.statusCode();
    }

    @Nonnull
    @Override
    public Date startTime() {
        int startTime = nativeCall.getStartTimeInSecSince1970();
        // The int seconds are multiplied by 1000L, so the product is computed in long. Example:
        // 3,000,000 s gives 3,000,000,000 ms, which would overflow an int product. A native value
        // of 0 yields the epoch itself.
        return new Date(startTime * 1000L);
    }

    @Nonnull
    @Override
    public Date establishedTime() {
        int startTalkingTime = nativeCall.getStartTalkingTimeInSecSince1970();
        // Same seconds-to-milliseconds conversion as startTime.
        return new Date(startTalkingTime * 1000L);
    }

    @Nonnull
    @Override
    public Date endTime() {
        int endTime = nativeCall.getEndTimeInSecSince1970();
        // Same seconds-to-milliseconds conversion as startTime.
        return new Date(endTime * 1000L);
    }

    @Override
    public boolean isPushCall() {
        return nativeCall.isPushCall();
    }

    @Override
    public void hangup() {
        nativeCall.hangup();
    }

    @Override
    public void hangup(String userId, boolean supportAIMForInvite) {
        nativeCall.hangup(userId, supportAIMForInvite);
    }

    @Override
    public void hold() {
        nativeCall.hold();
    }

    @Override
    public void unhold() {
        nativeCall.unhold();
    }

    @Override
    public void enableICE(boolean enabled) {
        nativeCall.enableICE(enabled);
    }

    @Override
    public boolean isEnableICE() {
        return nativeCall.isEnableICE();
    }

    @Override
    public void sendDTMF(String dtmf) {
        nativeCall.sendDTMF(dtmf);
    }

    @Override
    public void startFilePlayback(String path, boolean mixWithMic, int repeatCount, boolean mute, long nRef) {
        nativeCall.startFilePlayback(path, mixWithMic, repeatCount, mute, nRef);
    }

    @Override
    public void stopFilePlayback(long nRef) {
        nativeCall.stopFilePlayback(nRef);
    }

    @Override
    public void addCallDelegate(M800CallDelegate delegate) {
        Log.d(TAG, "addCallDelegate:"+delegate);
        CallEventCenter.getInstance().addDelegate(this, delegate);
    }

    @Override
    public void removeCallDelegate(M800CallDelegate delegate) {
        Log.d(TAG, "removeCallDelegate:"+delegate);
        CallEventCenter.getInstance().removeDelegate(this, delegate);
    }

    @Override
    public boolean hasOtherActiveCalls() {
        boolean result = false;
        try {
            result = nativeCall.hasOtherActiveCalls();
        } catch (Exception e) {
            Log.e(TAG, "Cannot call native method:hasOtherActiveCalls()", e);
        }
        return result;
    }

    @Override
    public boolean enableMedia(EMsmeMediaType mediaType, boolean isEnabled) {
        try {
            nativeCall.enableMedia(mediaType, isEnabled);
        } catch (Exception e) {
            Log.e(TAG, "Cannot call native method:enableMedia()", e);
        }
        return true;
    }



    /**
     * Position values, z-order and scaling mode are forwarded unchanged. A native exception is
     * logged, not thrown.
     */
    @Override
    public void setVideoRenderSurfaces(SurfaceView renderSurface,
                                       EMsmeVideoRenderSurface renderSurfaceType, long sx,
                                       long sy, long ex, long ey, long zorder,
                                       EVideoScalingMode scalingModel) {
        try {
            nativeCall.setVideoRenderSurface(renderSurface, renderSurfaceType, sx, sy, ex, ey, zorder, scalingModel);
        }catch (Exception e) {
            Log.e(TAG, "Cannot call native method:setVideoRenderSurface()", e);
        }
    }

    @Override
    public void answer() {
        Log.d(TAG, "answer");
        try {
            nativeCall.answer();
        } catch (Exception e) {
            Log.e(TAG, "answer Exit(-1)", e);
        }
        Log.d(TAG, "answer Exit(0)");
    }

    @Override
    public void reject(String text) {
        Log.d(TAG, "reject with reason:"+text);
        try {
            nativeCall.reject(text);
        } catch (Exception e) {
            Log.e(TAG, "reject Exit(-1)", e);
        }
        Log.d(TAG, "reject Exit(0)");
    }

    @Override
    public void dial() {
        Log.d(TAG, "dial");
        try {
            nativeCall.dial();
        } catch (Exception e) {
            Log.e(TAG, "dial Exit(-1)", e);
        }
        Log.d(TAG, "dial Exit(0)");
    }

    @Override
    public void cancel() {
        Log.d(TAG, "cancel");
        try {
            nativeCall.hangup("cancel");
        } catch (Exception e) {
            Log.e(TAG, "Cannot execute c++ method", e);
        }
        Log.d(TAG, "cancel Exit(0)");
    }
}
