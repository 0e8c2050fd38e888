/*
 * A singleton subclass of MSMECallDelegate that receives native call events and republishes them
 * to app delegates registered for a single call. Delegates sit in a two-level map, keyed first by
 * the call's callID and then by the string form of the delegate's hashCode. Most handlers turn the
 * native ref into the call wrapper with getCall, look up that call's delegates and invoke the
 * matching method on each. Media start and termination also switch the audio communication mode,
 * and callWillDestroy drops the call wrapper after delegates are told.
 */
package com.m800.msme.impl;

import android.view.SurfaceView;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.msme.jni.MSMECallDelegate;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.StringMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallEventCenter extends MSMECallDelegate {
    static private String tag = "M800CallEventCenter";
    private static CallEventCenter instance;

    static {
        instance = new CallEventCenter();
    }
    /**
     * CallEventCenter is in charge of delivering call events to those delegates (objects which implements M800CallDelegate)
     * that added.
     */
    public static CallEventCenter getInstance() {
        return instance;
    }

    /**
     * Outer key is callID and inner key is String.valueOf(delegate.hashCode()). Delegates are held
     * by strong references, so each stays reachable until removeDelegate is called for it.
     */
    private Map<String, Map<String, M800CallDelegate>> delegates;
    private CallEventCenter() {
        delegates = new ConcurrentHashMap<String, Map<String, M800CallDelegate>>();
    }

    /**
     * Adds a delegate which consumes the call events.
     * @param call              the target call
     * @param delegate          a delegate
     */
    public void addDelegate(M800Call call, M800CallDelegate delegate) {
        // The delegate is logged before validation, so calls with null arguments still show up in
        // the debug log.
        Log.d(tag, "addCallDelegate:" + delegate);
        if (call == null) {
            Log.e(tag, "Error: invalid parameter - call session is null.");
            return;
        }
        
        if (delegate == null) {
            Log.e(tag, "Error: cannot add null delegate.");
            return;
        }

        // Registration is scoped to this callID, so events for any other call never reach this
        // delegate.
        String cKey = call.callID();
        Log.d(tag, "addCallDelegate for call:" + cKey);
        Map<String, M800CallDelegate> callDelegates = delegates.get(cKey);
        // The first delegate for a call creates its inner map. Inner maps are concurrent, so a
        // delegate can remove itself inside a callback without breaking the loop that is
        // delivering to it.
        if (callDelegates == null) {
            callDelegates = new ConcurrentHashMap<String, M800CallDelegate>();
            delegates.put(cKey, callDelegates);
        }

        // With hash-code keys, a distinct delegate whose hashCode equals one already registered is
        // only warned about and never added.
        String dKey = String.valueOf(delegate.hashCode());
        if (callDelegates.containsKey(dKey)) {
            Log.w(tag, "Warning: already had this delegate:" + delegate);
        } else {
            callDelegates.put(dKey, delegate);
            Log.d(tag, "addCallDelegate()-Exit");
        }
    }

    /**
     * Removes a delegate which consumes the call events.
     * @param call              the target call
     * @param delegate          a delegate
     */
    public void removeDelegate(M800Call call, M800CallDelegate delegate) {
        Log.d(tag, "removeCallDelegate:" + delegate);
        // A null call or delegate is logged and ignored, so removal never throws for them.
        if (call == null) {
            Log.e(tag, "Error: invalid parameter - call session is null.");
            return;
        }

        if (delegate == null) {
            Log.w(tag, "Warning: cannot remove null delegate");
            return;
        }

        String cKey = call.callID();
        Log.d(tag, "removeCallDelegate for call:" + cKey);
        Map<String, M800CallDelegate> callDelegates = delegates.get(cKey);
        // A call with no inner map makes this a no-op. An inner map that ends up empty stays in
        // the outer map.
        if (callDelegates == null) {
            Log.d(tag, "Not contains this delegate.");
        } else {
            String dKey = String.valueOf(delegate.hashCode());
            // This removes whatever delegate holds this hash key, which may be a different object
            // with an equal hash code.
            callDelegates.remove(dKey);

            Log.d(tag, "removeCallDelegate()-Exit");
        }
    }

    /**
     * Returns null for a null call. For a call with no registrations it returns a fresh empty
     * HashMap that is not stored, so handlers loop zero times and no outer entry is created.
     */
    private Map<String, M800CallDelegate> getDelegates(M800Call call) {
        Map<String, M800CallDelegate> callDelegates = null;
        if (call == null) {
            Log.e(tag, "Error: invalid parameter - call is null.");
        } else {
            String cKey = call.callID();
            callDelegates = delegates.get(cKey);
            if (callDelegates == null) {
                callDelegates = new HashMap<String, M800CallDelegate>();
            }
        }
        return callDelegates;
    }

    @Override
    public boolean isNeedToRemove() {
        // A constant false answer to the base class query.
        return false;
    }

    @Override
    public String uniqueKey() {
        // The key this object reports to the base class is its own toString.
        return this.toString();
    }

    /**
     * Every handler wraps the native ref with getCall and calls the matching delegate method. An
     * exception from one delegate is logged and does not stop delivery to the rest.
     */
    @Override
    public void callHoldByLocal(MSMECallRef callRef, long extra) {
        Log.d(tag, "callHoldByLocal");
        // callRef.lock() yields the native handle that getCall turns into the wrapper handed to
        // every delegate for this event.
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {

                    // Local and remote hold and unhold map one-to-one onto delegate methods of the
                    // same name. Only the call is passed and extra is dropped.
                    delegate.callHoldByLocal(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callUnholdByLocal(MSMECallRef callRef, long extra) {
        Log.d(tag, "callUnholdByLocal");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    delegate.callUnholdByLocal(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callHoldByRemote(MSMECallRef callRef, long extra) {
        Log.d(tag, "callHoldByRemote");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    delegate.callHoldByRemote(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callUnHoldByRemote(MSMECallRef callRef, long extra) {
        Log.d(tag, "callUnHoldByRemote");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    delegate.callUnHoldByRemote(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callMuted(MSMECallRef callRef, long extra) {
        Log.d(tag, "callMuted");
        M800Call callWrapper =
                M800CallImpl.getCall(callRef.lock());
        // The wrapper and delegate lookup still run for this event, so the native ref is locked
        // and wrapped even though no delegate method is called.
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
            // This event is not forwarded to delegates.
        }
    }

    @Override
    public void callUnmuted(MSMECallRef callRef, long extra) {
        Log.d(tag, "callUnmuted");
        M800Call callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
            // This event is not forwarded to delegates.
        }
    }

    @Override
    public void callStartPlayingFilePlayback(MSMECallRef callRef, long extra) {
        Log.d(tag, "callStartPlayingFilePlayback");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // The file playback start, restart and failure events pass only the call. The
                    // native extra value does not reach delegates.
                    delegate.callStartPlayingFilePlayback(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }

    }

    @Override
    public void callRestartPlayingFilePlayback(MSMECallRef callRef, long extra) {
        Log.d(tag, "callRestartPlayingFilePlayback");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    delegate.callRestartPlayingFilePlayback(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callFailedToPlayFilePlayback(MSMECallRef callRef, long extra) {
        Log.d(tag, "callFailedToPlayFilePlayback");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    delegate.callFailedToPlayFilePlayback(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callBeginTalking(MSMECallRef callRef, long extra) {
        Log.d(tag, "callBeginTalking");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // callBeginTalking follows the same pattern and passes no extra data.
                    delegate.callBeginTalking(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callTerminated(MSMECallRef callRef, long extra, StringMap headerList) {
        Log.d(tag, "callTerminated with code:" + extra);
        M800Call callWrapper =
                M800CallImpl.getCall(callRef.lock());
        // Communication mode is switched off, with deactivateAudio false, before any delegate
        // runs. Delegates therefore see the termination after the audio side has already left
        // communication mode for this call ID.
        Log.d(tag, "callTerminated - setCommuicationMode to false for call " + callWrapper.callID());
        M800ClientFactory.getAudio().setCommunicationMode(false, false, callWrapper.callID());
        // The headers are converted once, and the same map is given to every delegate.
        Map<String, String> headers = MSMEConversions.toMap(headerList);
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // extra is narrowed to int, so values outside the int range keep only their
                    // low 32 bits. For example, 4294967297L becomes 1.
                    delegate.callTerminated(callWrapper, (int)(extra), headers);
                } catch (Exception ex) {
                    Log.d(tag, "callTerminated", ex);
                }
            }
        }
    }

    @Override
    public void callDial(MSMECallRef callRef, long extra) {
        Log.d(tag, "callDial");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    delegate.callDial(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callWillStartMedia(MSMECallRef callRef, long extra) {
        Log.d(tag, "callWillStartMedia");
        M800Call callWrapper = M800CallImpl.getCall(callRef.lock());
        Log.d(tag, "callWillStartMedia - setCommuicationMode to true for call " + callWrapper.callID());
        // Communication mode is switched on before delegates hear of the media start. This pairs
        // with the switch-off in callTerminated for the same call ID.
        M800ClientFactory.getAudio().setCommunicationMode(true, false, callWrapper.callID());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    delegate.callWillStartMedia(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callEstablishing(MSMECallRef callRef, long extra) {
        Log.d(tag, "callEstablishing");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    delegate.callEstablishing(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callAnswering(MSMECallRef callRef, long extra) {
        Log.d(tag, "callAnswering");
        // Answering and answered are consumed here like mute and unmute. getCall still runs, but
        // no delegate method is invoked.
        M800Call callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
            // This event is not forwarded to delegates.
        }
    }

    @Override
    public void callAnswered(MSMECallRef callRef, long extra) {

        Log.d(tag, "callAnswered");
        M800Call callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
            // This event is not forwarded to delegates.
        }
    }

    @Override
    public void callProgress(MSMECallRef callRef, long extra, StringMap headerList) {
        Log.d(tag, "callProgress");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, String> headers = MSMEConversions.toMap(headerList);
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // extra gets the same int narrowing as in callTerminated, and the headers are
                    // converted fresh for each progress event.
                    delegate.callProgress(callWrapper, (int)(extra), headers);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callWillDestroy(MSMECallRef callRef, long extra) {
        Log.d(tag, "callWillDestroy");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    delegate.callWillDestroy(callWrapper);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
        // removeCall runs only after every delegate has returned, so delegates can still reach the
        // call by ID during callWillDestroy. This handler does not clear the per-call delegate
        // map.
        M800CallImpl.removeCall(callWrapper.callID());
    }

    @Override
    public void networkQualityReport(MSMECallRef callRef, long extra) {
        Log.d(tag, "networkQualityReport");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // Unlike callTerminated and callProgress, extra is passed on as a long without
                    // narrowing.
                    delegate.networkQualityReport(callWrapper, extra);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callNewMediaOffer(MSMECallRef callRef, EMsmeMediaType streamMediaType, boolean remote) {
        Log.d(tag, "callNewMediaOffer");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // The native media type enum and the remote flag are passed through unchanged.
                    delegate.callNewMediaOffer(callWrapper, streamMediaType, remote);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callEvLocalSurfaceViewCreated(MSMECallRef callRef, Object surfaceView) {
        Log.d(tag, "callEvLocalSurfaceViewCreated");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // The cast is inside the try. A non-SurfaceView object throws
                    // ClassCastException once per delegate, each one is logged, and no delegate
                    // method runs.
                    delegate.callEvLocalSurfaceViewCreated(callWrapper, (SurfaceView)surfaceView);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
    public void callEvRemoteSurfaceViewCreated(MSMECallRef callRef, Object surfaceView) {
        Log.d(tag, "callEvRemoteSurfaceViewCreated");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // Casting and failure handling work the same way as for the local surface
                    // view.
                    delegate.callEvRemoteSurfaceViewCreated(callWrapper, (SurfaceView)surfaceView);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
    }

    @Override
	public void callReconnecting(MSMECallRef callRef, int failureCount, boolean isIceReconnecting) {
        Log.d(tag, "callReconnecting - attempts: " + failureCount
                + "isPeer: " + isIceReconnecting);
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // failureCount and isIceReconnecting are passed through unchanged. The log
                    // line above labels the latter isPeer.
                    delegate.callReconnecting(callWrapper, failureCount,
                            isIceReconnecting);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
	}

    @Override
	public void callFailedToReconnect(MSMECallRef callRef, int maxRetryCount) {
        Log.d(tag, "callFailedToReconnect");
        M800CallImpl callWrapper =
                M800CallImpl.getCall(callRef.lock());
        Map<String, M800CallDelegate> callDelegates = getDelegates(callWrapper);
        for (M800CallDelegate delegate : callDelegates.values()) {
			if (delegate != null) {
                try {
                    // maxRetryCount is passed on as received from the native layer.
                    delegate.callFailedToReconnect(callWrapper, maxRetryCount);
                } catch (Exception ex) {
                    Log.d(tag, "Executing delegate failed:", ex);
                }
            }
        }
	}
}
