// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// the call client. It loads no library and reaches no SIP server: start() registers at once, and
// calls are kept in memory (see MSMECall). Every event is posted to the main looper, in order, as
// the engine's own thread would deliver it, so delegates added right after an action still hear it.
package com.m800.msme.jni;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MSMEClient {
    private static MSMEClient instance;

    private final Handler engine = new Handler(Looper.getMainLooper());
    private final List<MSMEClientDelegate> delegates = new CopyOnWriteArrayList<>();
    private final Map<String, MSMECall> calls = new ConcurrentHashMap<>();
    private MSMEClientFeature feature;
    private MSMEClientConfiguration configuration;
    private volatile MSMEClientState state = MSMEClientState.Finialized;

    /**
     * One client per process, like the engine's.
     */
    public static synchronized MSMEClient createClient() {
        if (instance == null) {
            instance = new MSMEClient();
        }
        return instance;
    }

    public void addClientDelegate(MSMEClientDelegate delegate) {
        for (MSMEClientDelegate d : delegates) {
            if (d.uniqueKey().equals(delegate.uniqueKey())) {
                return;
            }
        }
        delegates.add(delegate);
    }

    public void setClientFeature(MSMEClientFeature feature) {
        this.feature = feature;
    }

    public MSMEClientState clientState() {
        return state;
    }

    /**
     * Initialized, ready and registered follow one another.
     */
    public void start(MSMEClientConfiguration configuration) {
        this.configuration = configuration;
        state = MSMEClientState.Initializing;
        post(new Runnable() {
            @Override
            public void run() {
                state = MSMEClientState.Initialized;
                for (MSMEClientDelegate d : live()) {
                    d.onClientInitialized(ref(), new StringMap());
                }
                state = MSMEClientState.Ready;
                for (MSMEClientDelegate d : live()) {
                    d.onClientReady(ref(), new StringMap());
                }
                state = MSMEClientState.Registered;
                for (MSMEClientDelegate d : live()) {
                    d.onClientRegistered(ref(), new StringMap());
                }
            }
        });
    }

    /**
     * Calls still up end as the engine goes down.
     */
    public void stop(boolean async) {
        for (MSMECall call : calls.values()) {
            call.end(MSMEStatusCode.MSMECallEndedCauseEngineNotReady, null);
        }
        state = MSMEClientState.Finialized;
    }

    /**
     * Registers again with the last configuration, if the client is not registered.
     */
    public void connect() {
        if (configuration != null && state != MSMEClientState.Registered) {
            start(configuration);
        }
    }

    /**
     * The configuration of the last start, or null before the first.
     */
    public MSMEClientConfiguration configuration() {
        return configuration;
    }

    public MSMECall createCall(String to, String displayName, String remoteUri, StringMap headers, String contentType, boolean video) {
        MSMECall call = new MSMECall(this, UUID.randomUUID().toString(), MSMECallDirection.Outgoing, to, false);
        calls.put(call.callId(), call);
        return call;
    }

    public MSMECall getCall(String callId) {
        return calls.get(callId);
    }

    /**
     * A call push ("t" type, "c" call id, "f" caller) becomes a ringing incoming call, announced to
     * the client delegates; the same push again gives the same call. A missed-call push ends the
     * ringing call it names and gives null. While another call is up, and the configuration asks
     * for it, the new call is turned down as busy and null is given.
     */
    public MSMECall catchRemoteNotification(final StringMap push) {
        String callId = push.get("c");
        if (callId == null) {
            return null;
        }
        MSMECall call = calls.get(callId);
        if (isMissedCallPush(push.get("t"))) {
            if (call != null && call.state() == MSMECallState.Incoming) {
                call.end(MSMEStatusCode.MSMECallEndedCauseMissed, null);
            }
            return null;
        }
        if (call != null) {
            return call;
        }
        if (configuration != null && configuration.supportAutoRejectIncomingPushCallSinceBusy() && hasCallActiveExcept(callId)) {
            return null;
        }
        final MSMECall incoming = new MSMECall(this, callId, MSMECallDirection.Incoming, push.get("f"), true);
        calls.put(callId, incoming);
        post(new Runnable() {
            @Override
            public void run() {
                for (MSMEClientDelegate d : live()) {
                    d.onIncomingCall(ref(), new MSMECallRef(incoming), push);
                }
            }
        });
        return incoming;
    }

    /**
     * The caller is told this side is busy; a call already ringing under that id ends as busy.
     */
    public void rejectCallSinceBusyWithRemoteNotification(StringMap push) {
        MSMECall call = calls.get(String.valueOf(push.get("c")));
        if (call != null && call.state() == MSMECallState.Incoming) {
            call.end(MSMEStatusCode.MSMECallEndedCauseBusy, null);
        }
    }

    public String getMediaEngineName() {
        return "stand-in";
    }

    /**
     * No network session is held, so there is nothing to move.
     */
    public void notifyNetworkChange() {
    }

    public int getNumOfCalls() {
        return calls.size();
    }

    public boolean hasCallActiveExcept(String callId) {
        for (MSMECall call : calls.values()) {
            if (!call.callId().equals(callId) && call.state() != MSMECallState.Terminating) {
                return true;
            }
        }
        return false;
    }

    /**
     * Audio only: there is no camera to select.
     */
    public void selectVideoCamera(MSMEVideoCameraSelection selection) {
    }

    /**
     * No server takes out-of-dialog messages, so nothing is sent: -1.
     */
    public long SendOod(String message, long length) {
        return -1;
    }

    private static boolean isMissedCallPush(String type) {
        return "c.m.n.m.c".equals(type) || "com.elvavo.notification.missed.call".equals(type);
    }

    private List<MSMEClientDelegate> live() {
        List<MSMEClientDelegate> result = new ArrayList<>();
        for (MSMEClientDelegate d : delegates) {
            if (d.isNeedToRemove()) {
                delegates.remove(d);
            } else {
                result.add(d);
            }
        }
        return result;
    }

    private MSMEClientRef ref() {
        return new MSMEClientRef(this);
    }

    /**
     * 0 from the client feature means no network.
     */
    boolean hasNetwork() {
        return feature == null || feature.getNetworkState() != 0;
    }

    void post(Runnable event) {
        engine.post(event);
    }

    void postDelayed(Runnable event, long delayMs) {
        engine.postDelayed(event, delayMs);
    }

    void remove(MSMECall call) {
        calls.remove(call.callId());
    }
}
