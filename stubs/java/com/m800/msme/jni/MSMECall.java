// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// one call. It keeps its state and drives its delegates as the engine does, each event posted to
// the main looper (see MSMEClient):
//   dial():   Outgoing; callDial, callProgress(180) and the ringback tone; the far end answers
//             REMOTE_ANSWER_DELAY_MS later: Talking, callWillStartMedia, callBeginTalking.
//   answer(): Answering, callAnswering; then Talking, callWillStartMedia, callBeginTalking.
//   hold()/unhold(): LocalHold/Talking, callHoldByLocal/callUnholdByLocal.
//   hangup()/reject()/cancel: Terminating, callTerminated(end cause), callWillDestroy; then the
//             client forgets the call.
// No media flows: DTMF, video and ICE settings are kept or ignored.
package com.m800.msme.jni;

import android.view.SurfaceView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MSMECall {
    /**
     * How long the far end rings before it answers an outgoing call.
     */
    public static final long REMOTE_ANSWER_DELAY_MS = 2000L;

    private interface Event {
        void send(MSMECallDelegate delegate, MSMECallRef ref);
    }

    private final MSMEClient client;
    private final String callId;
    private final MSMECallDirection direction;
    private final String remoteUsername;
    private final boolean pushCall;
    private final List<MSMECallDelegate> delegates = new CopyOnWriteArrayList<>();
    private volatile MSMECallState state;
    private int statusCode = MSMEStatusCode.MSMEOK.swigValue();
    private int startTime;
    private int talkingTime;
    private int endTime;
    private boolean iceEnabled;

    MSMECall(MSMEClient client, String callId, MSMECallDirection direction, String remoteUsername, boolean pushCall) {
        this.client = client;
        this.callId = callId;
        this.direction = direction;
        this.remoteUsername = remoteUsername;
        this.pushCall = pushCall;
        if (direction == MSMECallDirection.Incoming) {
            state = MSMECallState.Incoming;
            startTime = now();
        } else {
            state = MSMECallState.Idle;
        }
    }

    public String callId() {
        return callId;
    }

    public String pushCallId() {
        return pushCall ? callId : null;
    }

    public String remoteUsername() {
        return remoteUsername;
    }

    /**
     * The far end's carrier is learnt from the SIP server, which the stand-in has not.
     */
    public String remoteCarrier() {
        return null;
    }

    public int statusCode() {
        return statusCode;
    }

    public MSMECallState state() {
        return state;
    }

    public MSMECallDirection direction() {
        return direction;
    }

    /**
     * Off-net when the far end is a phone number.
     */
    public MSMECallType callType() {
        return remoteUsername != null && remoteUsername.matches("\\+?[0-9]+") ? MSMECallType.Offnet : MSMECallType.Onnet;
    }

    public int getStartTimeInSecSince1970() {
        return startTime;
    }

    public int getStartTalkingTimeInSecSince1970() {
        return talkingTime;
    }

    public int getEndTimeInSecSince1970() {
        return endTime;
    }

    public boolean isPushCall() {
        return pushCall;
    }

    public void addCallDelegate(MSMECallDelegate delegate) {
        for (MSMECallDelegate d : delegates) {
            if (d.uniqueKey().equals(delegate.uniqueKey())) {
                return;
            }
        }
        delegates.add(delegate);
    }

    public boolean hasOtherActiveCalls() {
        return client.hasCallActiveExcept(callId);
    }

    /**
     * A call is dialled once. Without a started client or a network it ends at once.
     */
    public void dial() {
        if (direction != MSMECallDirection.Outgoing || state != MSMECallState.Idle) {
            return;
        }
        startTime = now();
        if (client.clientState() == MSMEClientState.Finialized) {
            end(MSMEStatusCode.MSMECallEndedCauseEngineNotInitialized, null);
            return;
        }
        if (!client.hasNetwork()) {
            end(MSMEStatusCode.MSMECallEndedCauseNoNetwork, null);
            return;
        }
        state = MSMECallState.Outgoing;
        send(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callDial(ref, 0);
            }
        });
        send(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callProgress(ref, 180, new StringMap());
            }
        });
        client.post(new Runnable() {
            @Override
            public void run() {
                MSMEAndroidAudioDirector director = MSMEAudio.getAudioRef().director();
                if (state == MSMECallState.Outgoing && director != null) {
                    director.playRingback();
                }
            }
        });
        client.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == MSMECallState.Outgoing) {
                    beginTalking();
                }
            }
        }, REMOTE_ANSWER_DELAY_MS);
    }

    public void answer() {
        if (state != MSMECallState.Incoming) {
            return;
        }
        state = MSMECallState.Answering;
        send(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callAnswering(ref, 0);
            }
        });
        client.post(new Runnable() {
            @Override
            public void run() {
                if (state == MSMECallState.Answering) {
                    beginTalking();
                }
            }
        });
    }

    public void hold() {
        if (state != MSMECallState.Talking) {
            return;
        }
        state = MSMECallState.LocalHold;
        send(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callHoldByLocal(ref, 0);
            }
        });
    }

    public void unhold() {
        if (state != MSMECallState.LocalHold) {
            return;
        }
        state = MSMECallState.Talking;
        send(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callUnholdByLocal(ref, 0);
            }
        });
    }

    public void hangup() {
        hangup(null);
    }

    public void hangup(String reason, boolean supportAIMForInvite) {
        hangup(reason);
    }

    /**
     * Ending an outgoing call before it is answered cancels it; ending a ringing incoming call
     * turns it down.
     */
    public void hangup(String reason) {
        if (state == MSMECallState.Idle || state == MSMECallState.Outgoing) {
            end(MSMEStatusCode.MSMECallEndedCauseCancelled, reason);
        } else if (state == MSMECallState.Incoming) {
            end(MSMEStatusCode.MSMECallEndedCauseDenied, reason);
        } else {
            end(MSMEStatusCode.MSMECallEndedCauseHungup, reason);
        }
    }

    public void reject(String reason) {
        if (state == MSMECallState.Incoming) {
            end(MSMEStatusCode.MSMECallEndedCauseDenied, reason);
        }
    }

    public void enableICE(boolean enabled) {
        iceEnabled = enabled;
    }

    public boolean isEnableICE() {
        return iceEnabled;
    }

    public void sendDTMF(String dtmf) {
    }

    public void enableMedia(EMsmeMediaType mediaType, boolean enabled) {
    }

    public void setVideoRenderSurface(SurfaceView surface, EMsmeVideoRenderSurface surfaceType, long sx, long sy, long ex, long ey, long zorder, EVideoScalingMode scalingMode) {
    }

    /**
     * Nothing is played, there being no media; a missing file fails.
     */
    public void startFilePlayback(String path, boolean mixWithMic, int repeatCount, boolean mute, final long reqId) {
        final boolean found = path != null && new File(path).isFile();
        send(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                if (found) {
                    d.callStartPlayingFilePlayback(ref, reqId);
                } else {
                    d.callFailedToPlayFilePlayback(ref, reqId);
                }
            }
        });
    }

    public void stopFilePlayback(final long reqId) {
        send(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callFinishedFilePlayback(ref, reqId);
            }
        });
    }

    /**
     * Runs on the main looper.
     */
    private void beginTalking() {
        state = MSMECallState.Talking;
        talkingTime = now();
        MSMEAndroidAudioDirector director = MSMEAudio.getAudioRef().director();
        if (director != null) {
            director.stop();
        }
        deliver(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callWillStartMedia(ref, 0);
            }
        });
        deliver(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callBeginTalking(ref, 0);
            }
        });
    }

    /**
     * Ends the call once with the given cause; the reason text goes with callTerminated.
     */
    void end(MSMEStatusCode cause, String reason) {
        if (state == MSMECallState.Terminating) {
            return;
        }
        state = MSMECallState.Terminating;
        statusCode = cause.swigValue();
        endTime = now();
        final StringMap info = new StringMap();
        if (reason != null) {
            info.set("reason", reason);
        }
        client.post(new Runnable() {
            @Override
            public void run() {
                MSMEAndroidAudioDirector director = MSMEAudio.getAudioRef().director();
                if (director != null) {
                    director.stop();
                }
            }
        });
        send(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callTerminated(ref, statusCode, info);
            }
        });
        send(new Event() {
            @Override
            public void send(MSMECallDelegate d, MSMECallRef ref) {
                d.callWillDestroy(ref, 0);
            }
        });
        client.post(new Runnable() {
            @Override
            public void run() {
                client.remove(MSMECall.this);
            }
        });
    }

    private void send(final Event event) {
        client.post(new Runnable() {
            @Override
            public void run() {
                deliver(event);
            }
        });
    }

    private void deliver(Event event) {
        MSMECallRef ref = new MSMECallRef(this);
        for (MSMECallDelegate d : delegates) {
            if (d.isNeedToRemove()) {
                delegates.remove(d);
            } else {
                event.send(d, ref);
            }
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
