/*
 * Runs the incoming-call screen for a VoIP call: it rings and vibrates, wakes and unlocks the
 * device, shows the caller (replaced by a contact name when one is found), and offers answer,
 * reject or hang up, mute, hold, speaker and a DTMF keypad. The activity registers itself for the
 * SDK's call and audio events, and those callbacks drive the rest. Talking inserts a time record,
 * and a one-second timer then shows elapsed time and refreshes the stored row. Termination
 * rewrites the user's time records and posts them all to the server, deleting them locally on
 * success. Call destruction saves the record to the history store and finishes the screen.
 */
package com.calnetia.zhuoyi.activity.phone;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800AudioDelegate;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.sdk.M800SDK;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.db.CallRecordStore;
import com.calnetia.zhuoyi.db.CallTimeInfoStore;
import com.calnetia.zhuoyi.m800.AutoAnswerCallUtil;
import com.calnetia.zhuoyi.m800.NativePhoneManager;
import com.calnetia.zhuoyi.model.phone.CallRecord;
import com.calnetia.zhuoyi.model.phone.Contact;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.ContactsManager;
import com.calnetia.zhuoyi.util.DesityUtil;
import com.calnetia.zhuoyi.util.HomeListener;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the click listener for every button and as the delegate for call and audio
 * events, so UI actions and call-state changes all share the fields below.
 */
public class PhoneAnswerActivity extends BaseActivity implements View.OnClickListener, M800CallDelegate,
        M800AudioDelegate{

    private static final String TAG = "PhoneAnswerActivity";

    /**
     * Set in onCreate to the most recently created instance; getInstance returns it unchanged and
     * returns null before any onCreate has run.
     */
    private static PhoneAnswerActivity mInstance;

    /**
     * Turns true once Answer is pressed, and nothing in this class resets it; until then the
     * hangup button rejects the call instead of hanging it up.
     */
    private boolean isfirstclick = false;

    private TextView mPhoneNumber;
    private TextView mTime;
    private RelativeLayout mMute;
    private RelativeLayout mHold;
    private RelativeLayout mHandfree;
    private RelativeLayout mKeyboard;
    private RelativeLayout mHangup;
    private RelativeLayout mAnswer;
    private TextView mPhoneCallNumber;
    /**
     * Looked up from the SDK by the call ID extra; when the lookup gives null, onCreate finishes
     * before any delegate is registered.
     */
    private M800IncomingCall mCall;
    /**
     * Armed by callAnswering for 30 s and cancelled by callBeginTalking or callTerminated; if it
     * fires, the screen shows a timeout toast and finishes.
     */
    private Timer mOperationTimeoutTimer;
    private RelativeLayout mOne;
    private RelativeLayout mTwo;
    private RelativeLayout mThree;
    private RelativeLayout mFour;
    private RelativeLayout mFive;
    private RelativeLayout mSix;
    private RelativeLayout mSeven;
    private RelativeLayout mEight;
    private RelativeLayout mNine;
    private RelativeLayout mZero;
    private RelativeLayout mStar;
    private RelativeLayout mHash;
    private RelativeLayout mHide;
    private RelativeLayout mEndCall;
    private LinearLayout mKeyboardLayout;
    private RelativeLayout mFuncPane1;
    private RelativeLayout mFuncPane2;
    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;
    /**
     * Guards stopRingAndVibrator so the player is stopped and released at most once, since a
     * released MediaPlayer must not be stopped again.
     */
    private boolean mIsRinging;
    private HomeListener mHomeListener;

    private UIUpdateTimer mUIUpdateTimer;
    /**
     * Holds the text lengths at which the keypad display font was shrunk, so zoomPhoneCallNumber
     * can grow the font back in reverse order.
     */
    private Stack<Integer> mEllipsizeStack;
    /**
     * Current keypad display font size in dp, changed in steps of 2.
     */
    private int mFontSize;

    /**
     * The single record for this call: filled in onCreate, updated by the call callbacks and the
     * per-second timer, then written to both the time store and the history store.
     */
    private CallRecord mCallRecord;
    /**
     * When true, the per-second timer stops writing to the time store; hangup and callTerminated
     * set it, and callBeginTalking clears it.
     */
    private boolean isTerminated;

    /**
     * Scratch list shared by saveCallTimeToDB and uploadCall; the upload request's getParams reads
     * this field when the body is built, so it serialises whatever the field holds at that moment.
     */
    private List<CallRecord> mCallList = new ArrayList<CallRecord>();

    /**
     * Created once by createWakeLocks, acquired by wakeDevice, and released in onDestroy only if
     * still held.
     */
    private PowerManager.WakeLock mFullWakeLock;

    /**
     * Keyguard disabled in wakeDevice and re-enabled in onDestroy.
     */
    private KeyguardManager.KeyguardLock mKeyLock;

    /**
     * Extra key of M800IncomingCall ID for incoming VoIP call.
     */
    public final static String EXTRA_KEY_CALL_ID = "callID";

    NativePhoneManager mNativePhoneManager;

    public static PhoneAnswerActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_answer);

        mInstance = this;
        mHomeListener = null;

        mNativePhoneManager = new NativePhoneManager(this);

        mUIUpdateTimer = new UIUpdateTimer();

        mHomeListener = null;
        mIsRinging = false;

        mPhoneNumber = (TextView) findViewById(R.id.number);
        mTime = (TextView) findViewById(R.id.time);
        mMute = (RelativeLayout)findViewById(R.id.mute);
        mHold = (RelativeLayout)findViewById(R.id.hold);
        mHandfree = (RelativeLayout)findViewById(R.id.handfree);
        mKeyboard = (RelativeLayout)findViewById(R.id.keyboard);
        mHangup = (RelativeLayout)findViewById(R.id.hangup);
        mAnswer = (RelativeLayout)findViewById(R.id.answer);

        mFuncPane1 = (RelativeLayout)findViewById(R.id.func_1);
        mFuncPane2 = (RelativeLayout)findViewById(R.id.func_2);

        mMute.setOnClickListener(this);
        mHold.setOnClickListener(this);
        mHandfree.setOnClickListener(this);
        mKeyboard.setOnClickListener(this);
        mHangup.setOnClickListener(this);
        mAnswer.setOnClickListener(this);

        // The record must exist before the contact lookup starts, because the lookup callback
        // writes the contact name into it.
        mCallRecord = new CallRecord();

        initKeyboard();
        initHomeListen();

        // createWakeLocks has to run first, since wakeDevice acquires mFullWakeLock without a null
        // check.
        createWakeLocks();
        wakeDevice();

        // Ringing starts before the call is looked up; if the ID is unknown and the activity
        // finishes right away, onStop then stops the ring and vibration.
        startRingAndVibrator();

        String callID = getIntent().getStringExtra(EXTRA_KEY_CALL_ID);

        // The cast assumes the ID names an incoming call; a missing call yields null and ends the
        // activity below.
        mCall = (M800IncomingCall) M800SDK.getInstance().getRealtimeClient().getCall(callID);
        if (mCall == null)
        {
            LogUtils.e("Call Not Exists for callID " + callID);
            PhoneAnswerActivity.this.finish();
            return;
        }
        // Registers this activity for call events and audio events; onDestroy removes both only
        // when mCall is non-null, which matches this point after the early return.
        mCall.addCallDelegate(this);
        M800SDK.getInstance().getRealtimeClient().getAudioManager().addAudioDelegate(this);
        String caller = mCall.remotePhoneNumber();
        // Strips a leading "+0": for example "+0123456" becomes "123456". The length check leaves
        // a plain "+0" unchanged.
        if (caller != null && caller.length() > 2 && caller.startsWith("+0")) {
            caller = caller.substring(2);
        }
        // Mode 0 is MODE_PRIVATE; the stored phone number becomes the callee and may be null if
        // none is saved.
        final SharedPreferences sharedPreferences = getSharedPreferences("calnetia", 0);
        String callee = sharedPreferences.getString("phone", null);

        mPhoneNumber.setText(caller);
        // The time view shows the caller until the timer overwrites it with H:MM:SS;
        // callTerminated uses the missing colon to detect an uncounted call.
        mTime.setText(caller);

        // The name is written into the record from the callback directly, while the label change
        // is posted to the UI thread.
        ContactsManager.getInstance().findContactByNumber(caller, new ContactsManager.ContactFoundCallBack() {
            @Override
            public void onComplete(final Contact contact) {
                if (contact != null && contact.getName() != null) {

                    mCallRecord.setName(contact.getName());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPhoneNumber.setText(contact.getName());
                        }
                    });
                }
            }
        });

        mCallRecord.setCallee(callee);
        mCallRecord.setCaller(caller);
        // Initial status code from the call before any talking; callBeginTalking, callTerminated
        // and the timer overwrite it.
        mCallRecord.setCode(String.valueOf(mCall.statusCode()));
        mCallRecord.setIsCallIn("1");
        mCallRecord.setLineType("0");

        // Session id is a fixed prefix, the callee, a dash and the current time as 14 digits
        // (yyyyMMddHHmmss); a null callee is concatenated as the text "null".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String sessionTime = formatter.format(curDate);
        String sessionId = "yr-"+callee+"-"+sessionTime;
        mCallRecord.setSessionId(sessionId);

        // Provisional start time taken when the screen opens; callBeginTalking replaces it with
        // the moment talking starts.
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate1 = new Date(System.currentTimeMillis());
        String startTime = formatter1.format(curDate1);
        mCallRecord.setStartTime(startTime);

        // A true "counter" extra starts counting elapsed time now rather than at callBeginTalking;
        // resume ignores the later second start.
        boolean isStartCounter = getIntent().getBooleanExtra("counter", false);
        if (isStartCounter) {
            mUIUpdateTimer.resume();
        }

        // Puts audio in the unmuted, earpiece state at the start, which is the same state
        // callTerminated leaves it in.
        M800Audio am = M800SDK.getInstance().getRealtimeClient().getAudioManager();
        if (am != null)
        {
            am.unmute();
            am.setSpeaker(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mute:
                // Toggles mute from the SDK's current mute state; the solid background marks the
                // active state.
                M800Audio am = M800SDK.getInstance().getRealtimeClient().getAudioManager();
                if (am.isMute()) {
                    am.unmute();
                    mMute.setBackgroundResource(R.drawable.btn_phone_call_border_white);
                } else {
                    am.mute();
                    mMute.setBackgroundResource(R.drawable.btn_phone_call_border_white_solid);
                }
                break;
            case R.id.hold:
                // Hold toggles only from LocalHeld or Talking, and other states are ignored; the
                // button's look is updated later by the hold callbacks through updateHoldState,
                // not here.
                if (mCall.callState() == M800Call.M800CallState.LocalHeld) {
                    mCall.unhold();
                }
                else if (mCall.callState() == M800Call.M800CallState.Talking) {
                    mCall.hold();
                }
                break;
            case R.id.handfree:
                M800Audio m800Audio = M800SDK.getInstance().getRealtimeClient().getAudioManager();
                M800AudioRoutes route = m800Audio.getRoute();
                // Any route other than SPEAKER switches to the speaker, and only SPEAKER switches
                // back to the earpiece.
                if (route != M800AudioRoutes.SPEAKER)
                {
                    m800Audio.setSpeaker(true);
                    mHandfree.setBackgroundResource(R.drawable.btn_phone_call_border_white_solid);
                }
                else
                {
                    m800Audio.setSpeaker(false);
                    mHandfree.setBackgroundResource(R.drawable.btn_phone_call_border_white);
                }
                break;
            case R.id.keyboard:
                showKeyboard();
                break;
            case R.id.answer:
                isfirstclick = true;
                answer();
                break;
            case R.id.hangup:
                // Before Answer is pressed, the call is rejected with the reason "by user"; after
                // it, the call is hung up.
                if(!isfirstclick){
                    mCall.reject("by user");
                    Log.d(TAG, "REJECTED");
                }else{
                    hangup();
                    Log.d(TAG, "hangup");
                }
                break;
            case R.id.keyboard_one:
                // Each key appends its symbol to the display, re-fits the font, then sends the
                // tone; long-press on zero does the same with "+".
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "1");
                zoomPhoneCallNumber();
                pressDTMF("1");
                break;
            case R.id.keyboard_two:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "2");
                zoomPhoneCallNumber();
                pressDTMF("2");
                break;
            case R.id.keyboard_three:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "3");
                zoomPhoneCallNumber();
                pressDTMF("3");
                break;
            case R.id.keyboard_four:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "4");
                zoomPhoneCallNumber();
                pressDTMF("4");
                break;
            case R.id.keyboard_five:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "5");
                zoomPhoneCallNumber();
                pressDTMF("5");
                break;
            case R.id.keyboard_six:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "6");
                zoomPhoneCallNumber();
                pressDTMF("6");
                break;
            case R.id.keyboard_seven:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "7");
                zoomPhoneCallNumber();
                pressDTMF("7");
                break;
            case R.id.keyboard_eight:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "8");
                zoomPhoneCallNumber();
                pressDTMF("8");
                break;
            case R.id.keyboard_nine:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "9");
                zoomPhoneCallNumber();
                pressDTMF("9");
                break;
            case R.id.keyboard_star:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "*");
                zoomPhoneCallNumber();
                pressDTMF("*");
                break;
            case R.id.keyboard_zero:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "0");
                zoomPhoneCallNumber();
                pressDTMF("0");
                break;
            case R.id.keyboard_hash:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "#");
                zoomPhoneCallNumber();
                pressDTMF("#");
                break;
            // The keypad's own end button always hangs up, because it is only reachable after the
            // keypad is opened.
            case R.id.keyboard_hangup:
                hangup();
                break;
            case R.id.keyboard_hidden:
                hideKeyboard();
                break;
            default:
                break;
        }
    }

    /**
     * Loops the ringtone until stopRingAndVibrator and sets mIsRinging so that stop knows a player
     * is live.
     */
    private void startRingAndVibrator() {
        // play sound
        mMediaPlayer = MediaPlayer.create(PhoneAnswerActivity.this, R.raw.dt_ic);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
        mIsRinging = true;

        // vibrator
        mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // The pattern is wait 1000 ms, vibrate 1000 ms, pause 1000 ms, and repeat index 1 loops
        // from the second entry, so the device vibrates for 1 s on and 1 s off until it is
        // cancelled.
        mVibrator.vibrate(new long[] { 1000, 1000, 1000 }, 1);
    }

    /**
     * Called from hangup, answer and onStop; clearing mIsRinging first means later calls skip the
     * already released player.
     */
    private void stopRingAndVibrator() {
        if (mMediaPlayer != null && mIsRinging) {
            mIsRinging = false;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mVibrator.cancel();
        }
    }

    /**
     * Built only once; ACQUIRE_CAUSES_WAKEUP makes acquiring this full wake lock turn the screen
     * on.
     */
    protected void createWakeLocks() {
        // Creating a full wake lock
        if (mFullWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mFullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        }
    }

    /**
     * This will wake up the device's screen, so the user can see the incoming
     * call activity
     */
    private void wakeDevice() {

        // Acquire wake locks
        mFullWakeLock.acquire();

        // Let's unlock the device
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Disabling the keyguard lets the call screen show over the lock screen until onDestroy
        // re-enables it.
        mKeyLock = myKM.newKeyguardLock("TAG");
        mKeyLock.disableKeyguard();
    }

    @Override
    public void onDestroy() {
        if (mCall != null)
        {
            mCall.removeCallDelegate(this);
            M800SDK.getInstance().getRealtimeClient().getAudioManager().removeAudioDelegate(this);
        }

        // isHeld avoids releasing a lock that was never acquired, which would throw.
        if (mFullWakeLock != null && mFullWakeLock.isHeld()) {
            mFullWakeLock.release();
        }
        if (mKeyLock != null) {
            mKeyLock.reenableKeyguard();
        }
        if (mUIUpdateTimer != null) {
            // Cancels the Timer most recently created by resume, which stops the per-second
            // display and DB updates.
            mUIUpdateTimer.timer.cancel();
        }

        // Uses the same tag as the upload request in uploadCall, so a pending upload is cancelled
        // with the activity.
        VolleyHelper.cancelPendingRequest("PhoneAnswerActivity");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skipping super.onKeyDown for Back means the key is not tracked, so the back press is not
        // handled and does not close the call screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends one DTMF tone over the current call for each keypad press.
     */
    private void pressDTMF(String key) {
        mCall.sendDTMF(key);
    }

    /**
     * Setting isTerminated here stops the timer's DB writes at once, before the SDK's
     * callTerminated arrives.
     */
    private void hangup() {
        stopRingAndVibrator();

        if (mCall != null) {
            mCall.hangup();
        }
        isTerminated = true;
    }

    /**
     * Stops the ring, answers, then animates the two round buttons together while fading in both
     * function panes over 200 ms.
     */
    private void answer() {
        stopRingAndVibrator();

        if (mCall == null) {
            finish();
        } else {
            mCall.answer();

            long animaDuration = 200;
            mFuncPane1.setVisibility(View.VISIBLE);
            mFuncPane2.setVisibility(View.VISIBLE);

            // Distance is half the hangup width plus half the gap between the two buttons; with
            // width 120 and gap 200 it is 60 + 100 = 160, which moves the hangup centre to the
            // middle of the gap while answer moves by the same amount in the opposite direction.
            float distance = 0;
            distance += (float) mHangup.getWidth() / 2f;
            distance += (float) (mAnswer.getLeft() - mHangup.getRight()) / 2;
            ObjectAnimator hangupTranslationX = ObjectAnimator.ofFloat(mHangup, "translationX", distance);
            ObjectAnimator answerTranslationX = ObjectAnimator.ofFloat(mAnswer, "translationX", -distance);
            ObjectAnimator fun1Animator = ObjectAnimator.ofFloat(mFuncPane1, "alpha", 0.0f, 1.0f);
            ObjectAnimator fun2Animator = ObjectAnimator.ofFloat(mFuncPane2, "alpha", 0.0f, 1.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(animaDuration);
            animatorSet.play(hangupTranslationX).with(answerTranslationX).with(fun1Animator).with(fun2Animator);
            animatorSet.start();

            // Answer is hidden at 190 ms, just before the 200 ms animation ends, leaving only
            // hangup at the centre.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAnswer.setVisibility(View.GONE);
                }
            }, animaDuration-10);
        }
    }

    /**
     * Any earlier timer is cancelled first so only one timeout is pending; after 30000 ms without
     * talking, the auto-answer tracker records a failed end and the screen finishes.
     */
    private void startTimeoutTimer() {
        if (mOperationTimeoutTimer != null)
            mOperationTimeoutTimer.cancel();
        mOperationTimeoutTimer = new Timer();
        mOperationTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the toast and finish are posted to
                // the UI thread.
                PhoneAnswerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AutoAnswerCallUtil.getInstance().isStarted())
                        {
                            AutoAnswerCallUtil.getInstance().trackCallEnded(mCall, true);
                        }

                        Toast.makeText(PhoneAnswerActivity.this, "Calling Timeout", Toast.LENGTH_LONG).show();
                        PhoneAnswerActivity.this.finish();
                    }
                });
            }
        }, 30000);
    }

    /**
     * Nulling the field lets startTimeoutTimer and repeat calls here see that no timeout is
     * pending.
     */
    private void stopTimeoutTimer() {
        if (mOperationTimeoutTimer != null) {
            mOperationTimeoutTimer.cancel();
            mOperationTimeoutTimer = null;
        }
    }

    /**
     * Posted to the UI thread. LocalHeld shows the solid background, Talking the outline,
     * RemoteHeld only disables the button, and any other state leaves it unchanged.
     */
    private void updateHoldState()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCall != null)
                {
                    M800Call.M800CallState state = mCall.callState();
                    if (state == M800Call.M800CallState.LocalHeld)
                    {
                        mHold.setBackgroundResource(R.drawable.btn_phone_call_border_white_solid);
                        mHold.setClickable(true);
                    }
                    else if (state == M800Call.M800CallState.Talking)
                    {
                        mHold.setBackgroundResource(R.drawable.btn_phone_call_border_white);
                        mHold.setClickable(true);
                    }
                    else if (state == M800Call.M800CallState.RemoteHeld)
                    {
                        mHold.setClickable(false); //TODO for remotehold case, how to show status?
                    }
                }
            }
        });
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * All four hold callbacks refresh from the call's current state rather than from which event
     * arrived.
     */
    @Override
    public void callHoldByLocal(M800Call call) {
        updateHoldState();
    }

    @Override
    public void callUnholdByLocal(M800Call call) {
        updateHoldState();
    }

    @Override
    public void callHoldByRemote(M800Call call) {
        updateHoldState();
    }

    @Override
    public void callUnHoldByRemote(M800Call call) {
        updateHoldState();
    }

    @Override
    public void callStartPlayingFilePlayback(M800Call call) {

    }

    @Override
    public void callRestartPlayingFilePlayback(M800Call call) {

    }

    @Override
    public void callFailedToPlayFilePlayback(M800Call call) {

    }

    @Override
    public void callDial(M800Call call) {
        LogUtils.i("callDial...");
    }

    /**
     * Marks the call as talking, inserts the record into the time store, starts the elapsed-time
     * timer and cancels the answer timeout.
     */
    @Override
    public void callBeginTalking(M800Call call) {

        if (AutoAnswerCallUtil.getInstance().isStarted())
        {
            AutoAnswerCallUtil.getInstance().trackCallAnswered(call);
        }

        LogUtils.i("callBeginTalking...");

        // Status "15" and the current code are written before the insert, so the new row carries
        // them.
        mCallRecord.setStatus("15");
        mCallRecord.setCode(String.valueOf(mCall.statusCode()));

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String startTime = formatter.format(curDate);

        // This start time is the key saveCallTimeToDB later uses to find and replace this call's
        // row.
        mCallRecord.setStartTime(startTime);
        // Clearing the flag enables the timer's per-second row updates that follow.
        isTerminated = false;

        CallTimeInfoStore callTimeInfoStore = new CallTimeInfoStore(PhoneAnswerActivity.this);
        callTimeInfoStore.add(mCallRecord);
        callTimeInfoStore.close();

        mUIUpdateTimer.resume();

        updateHoldState();
        stopTimeoutTimer();
    }

    @Override
    public void callTerminated(M800Call call, int statusCode
            , Map<String, String> mapData) {
        isTerminated = true;

        if (AutoAnswerCallUtil.getInstance().isStarted())
        {
            AutoAnswerCallUtil.getInstance().trackCallEnded(call, false);
        }

        LogUtils.i("callTerminated...");
        // The reason logged is the map's text form, replaced by "hangup" when that text is empty.
        String reason = mapData.toString();
        if (Strings.isNullOrEmpty(reason))
            reason = "hangup";
        LogUtils.i("callTerminated with reason:" + reason);
        LogUtils.i("callTerminated with status code:" + statusCode);
        stopTimeoutTimer();

        // Plays the disconnect tone and resets audio to earpiece and unmuted for the next call.
        M800Audio am = M800SDK.getInstance().getRealtimeClient().getAudioManager();
        if (am != null)
        {
            am.playDisconnect();
            am.setSpeaker(false);
            am.unmute();
        }

        // Final status "19", the last code and the end time are set before the record is saved and
        // uploaded.
        mCallRecord.setStatus("19");
        mCallRecord.setCode(String.valueOf(mCall.statusCode()));

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String endTime = formatter.format(curDate);

        mCallRecord.setEndTime(endTime);
        // The time view holds either the caller number from onCreate or H:MM:SS from the timer;
        // for example, 65 s shows "0:01:05", with its first colon at index 1.
        mCallRecord.setCallTime(mTime.getText().toString());

        // The time view still shows the number if the call was never counted
        if (mCallRecord.getCallTime().indexOf(":") <= 0) {
            mCallRecord.setCallTime("0:00:00");
        } else {
            mCallRecord.setCallTime(mTime.getText().toString());
        }

        // The final values replace the call's row, then every stored time record for this user
        // goes up, not only the current call.
        saveCallTimeToDB(mCallRecord);
        // The upload reads the time store after saveCallTimeToDB has rewritten it, so the final
        // values of this call are included.
        uploadCall();
    }

    @Override
    public void callProgress(M800Call call, int statusCode, Map<String, String> mapData) {

        LogUtils.i("callProgress...");

    }

    @Override
    public void callAnswering(M800Call call) {
        LogUtils.i("callAnswering...");

        // The 30 s timeout runs from the moment the SDK reports answering until talking begins or
        // the call ends.
        startTimeoutTimer();
    }

    @Override
    public void callEstablishing(M800Call call) {

        LogUtils.i("callEstablishing...");
    }

    @Override
    public void callWillStartMedia(M800Call call) {

        LogUtils.i("callWillStartMedia...");
    }

    /**
     * Every call reaching this callback, answered or not, gets its record saved to the history
     * store before the screen closes.
     */
    @Override
    public void callWillDestroy(M800Call call) {

        LogUtils.i("callWillDestroy...");
        saveToDB(mCallRecord);
        finish();
    }

    @Override
    public void networkQualityReport(M800Call m800Call, long l) {

    }

    @Override
    public void callNewMediaOffer(M800Call m800Call, EMsmeMediaType eMsmeMediaType, boolean b) {

    }

    @Override
    public void callEvLocalSurfaceViewCreated(M800Call m800Call, SurfaceView surfaceView) {

    }

    @Override
    public void callEvRemoteSurfaceViewCreated(M800Call m800Call, SurfaceView surfaceView) {

    }

    @Override
    public void callMediaRouteChanged(M800Call m800Call, EMsmeMediaType eMsmeMediaType) {

    }

    @Override
    public void callReconnecting(M800Call m800Call, int i, boolean b) {

    }

    @Override
    public void callFailedToReconnect(M800Call m800Call, int i) {

    }

    /**
     * Posts every time record stored for the user, not only this call's. Rows stay in the store
     * until a later upload returns errorCode 0.
     */
    private void uploadCall() {
        CallTimeInfoStore mDataStore = new CallTimeInfoStore(this);
        final SharedPreferences sharedPreferences = getSharedPreferences("calnetia", 0);
        String username = sharedPreferences.getString("phone", "");
        mCallList.clear();
        // Clearing first empties the old list; queryAll then replaces the field, and the request
        // body serialises the replacement.
        mCallList = mDataStore.queryAll(username);
        Log.d(TAG, String.valueOf(mCallList));

        CalneTiaJsonObjectRequest jsonObjectRequest = new CalneTiaJsonObjectRequest(Request.Method.POST,
                ApiUrlHelper.POST_CALL,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Only errorCode 0 deletes the user's rows; any other code leaves them
                            // for the next upload and is logged.
                            if (response.getInt("errorCode") == 0) {
                                //clear DB
                                CallTimeInfoStore mDataStore = new CallTimeInfoStore(PhoneAnswerActivity.this);
                                String username = sharedPreferences.getString("phone", "");
                                mDataStore.deleteAll(username);
                                mDataStore.close();
                                Log.d(TAG, "DB cleared");
                            }
                            if (response.getInt("errorCode") != 0)
                                LogUtils.e(String.format("uploadCall failed：errorCode %d", response.getInt("errorCode")));
                            // The session check runs on every parsed response, whatever its
                            // errorCode; a response without errorCode throws JSONException and
                            // skips it.
                            SessionUtil.checkSessionInvalid(PhoneAnswerActivity.this, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> mPostParam = new HashMap<String, String>();
                mPostParam.put("jsonData", new Gson().toJson(mCallList));
                return mPostParam;
            }
        };
        VolleyHelper.addToRequestQueue(jsonObjectRequest, "PhoneAnswerActivity");
    }

    /**
     * Adds the record to the history store, separate from the time store that is uploaded and
     * cleared.
     */
    private void saveToDB(CallRecord mCallRecord){
        //save record to database.
        CallRecordStore callRecordStore = new CallRecordStore(this);
        callRecordStore.add(mCallRecord);
        callRecordStore.close();
    }

    /**
     * Rewrites the user's time records: it loads them all, drops any row whose start time equals
     * mCallRecord's, appends mCallRecord, deletes every row and re-inserts the list. For example,
     * stored start times A and B with the current call at A leave B plus the current record.
     */
    private void saveCallTimeToDB(CallRecord callRecord){
        //save record to database.
        CallTimeInfoStore callTimeInfoStore = new CallTimeInfoStore(this);
        final SharedPreferences sharedPreferences = getSharedPreferences("calnetia", 0);
        String username = sharedPreferences.getString("phone", "");
        mCallList.clear();
        // CopyOnWriteArrayList iterates over a snapshot, so removing inside the for-each below
        // cannot throw ConcurrentModificationException.
        mCallList = new CopyOnWriteArrayList<>(callTimeInfoStore.queryAll(username));

        if(mCallList.size()!=0){
            for(CallRecord c : mCallList){
                // Matching and appending use the mCallRecord field; the only call site passes that
                // same field as callRecord.
                if(c.getStartTime().equals(mCallRecord.getStartTime())){
                    mCallList.remove(c);
                }
            }
        }
        mCallList.add(mCallRecord);

        callTimeInfoStore.deleteAll(username);
        callTimeInfoStore.addAll(mCallList);
        mCallList.clear();
        callTimeInfoStore.close();
    }

    private void initKeyboard() {
        mKeyboardLayout = (LinearLayout) findViewById(R.id.keyboard_layout);
        mPhoneCallNumber = (TextView)findViewById(R.id.number_text);
        // Starting font size is the display's pixel text size converted to dp, which is the
        // baseline zoomPhoneCallNumber shrinks from.
        mFontSize = (int)DesityUtil.px2dp(mPhoneCallNumber.getTextSize());
        mEllipsizeStack = new Stack<Integer>();

        mOne = (RelativeLayout)findViewById(R.id.keyboard_one);
        mTwo = (RelativeLayout)findViewById(R.id.keyboard_two);
        mThree = (RelativeLayout)findViewById(R.id.keyboard_three);
        mFour = (RelativeLayout)findViewById(R.id.keyboard_four);
        mFive = (RelativeLayout)findViewById(R.id.keyboard_five);
        mSix = (RelativeLayout)findViewById(R.id.keyboard_six);
        mSeven = (RelativeLayout)findViewById(R.id.keyboard_seven);
        mEight = (RelativeLayout)findViewById(R.id.keyboard_eight);
        mNine = (RelativeLayout)findViewById(R.id.keyboard_nine);
        mZero = (RelativeLayout)findViewById(R.id.keyboard_zero);
        mStar = (RelativeLayout)findViewById(R.id.keyboard_star);
        mHash = (RelativeLayout)findViewById(R.id.keyboard_hash);
        mHide = (RelativeLayout)findViewById(R.id.keyboard_hidden);
        mEndCall = (RelativeLayout)findViewById(R.id.keyboard_hangup);

        mKeyboardLayout.setOnClickListener(this);
        mPhoneCallNumber.setOnClickListener(this);
        mOne.setOnClickListener(this);
        mTwo.setOnClickListener(this);
        mThree.setOnClickListener(this);
        mFour.setOnClickListener(this);
        mFive.setOnClickListener(this);
        mSix.setOnClickListener(this);
        mSeven.setOnClickListener(this);
        mEight.setOnClickListener(this);
        mNine.setOnClickListener(this);
        mZero.setOnClickListener(this);
        mStar.setOnClickListener(this);
        mHash.setOnClickListener(this);
        mHide.setOnClickListener(this);
        mEndCall.setOnClickListener(this);

        // Long-press on zero enters "+"; returning true consumes the event so the normal click
        // does not also append "0".
        mZero.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "+");
                zoomPhoneCallNumber();
                pressDTMF("+");
                return true;
            }
        });
    }

    private void showKeyboard() {
        mKeyboardLayout.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        mKeyboardLayout.setVisibility(View.GONE);
    }


    /**
     * Shown when Home is pressed; tapping it relaunches this activity class with a MAIN/LAUNCHER
     * intent, and FLAG_UPDATE_CURRENT refreshes any earlier PendingIntent for it.
     */
    private void showNotification() {

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence title = getText(R.string.app_name);
        CharSequence text = getText(R.string.click_to_view);

        // The PendingIntent to launch our activity if the user selects this notification
        Intent it = new Intent(this, getClass());
        it.setAction(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;
        // API 16 and above use build(); older levels use getNotification with literal placeholder
        // title and text instead of the string resources.
        if(Build.VERSION.SDK_INT >= 16)
        {
            notification =  new Notification.Builder(this)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher_yiroming)
                    .setTicker(getText(R.string.calnetia_is_on_talking))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

        }
        else
        {
            String atitle = "title";
            String atext = "describe";
            Notification.Builder builder = new Notification.Builder(this)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher_yiroming)
                    .setTicker(getText(R.string.calnetia_is_on_talking))
                    .setContentTitle(atitle)
                    .setContentText(atext)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            notification = builder.getNotification();
        }

        // Send the notification.
        // We use a string id because it is a unique number.  We use it later to cancel.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults = Notification.DEFAULT_LIGHTS;

        // R.string.on_talking is the notification id, and cancelNotification cancels by that same
        // value.
        nm.notify(R.string.on_talking, notification);
    }


    /**
     * Called from onResume, so returning to the screen removes the notification posted on Home.
     */
    public void cancelNotification() {
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.string.on_talking);
    }

    /**
     * A Home press posts the notification and a long press does nothing; the listener only reacts
     * between onResume's start and onPause's stop.
     */
    private void initHomeListen() {
        mHomeListener = new HomeListener(this);
        mHomeListener.setOnHomeBtnPressListener(new HomeListener.OnHomeBtnPressListener() {
            @Override
            public void onHomeBtnPress() {
                showNotification();
            }

            @Override
            public void onHomeBtnLongPress() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        cancelNotification();
        mHomeListener.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHomeListener.stop();
    }

    /**
     * Any time the screen stops being visible, for example after Home, ringing and vibration stop
     * even if the call is still unanswered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopRingAndVibrator();
    }

    /**
     * The layout's text differs from the full text when the display is ellipsised. Then, while
     * above 15 dp, the font shrinks by 2 dp and the current length is pushed. The font grows back
     * by 2 dp once the text is one character shorter than the last pushed length. Starting at 30
     * dp, repeated shrinking stops at 14 dp.
     */
    private void zoomPhoneCallNumber() {
        if (mFontSize > 15 && !(mPhoneCallNumber.getText().toString()
                .equals(mPhoneCallNumber.getLayout().getText().toString()))) {
            mFontSize -= 2;
            mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
            mEllipsizeStack.push(mPhoneCallNumber.getText().length());
        } else if (!mEllipsizeStack.isEmpty()
                && mPhoneCallNumber.getText().length() == mEllipsizeStack.peek() - 1) {
            mFontSize += 2;
            mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
            mEllipsizeStack.pop();
        }
    }

    /**
     * Counts whole seconds from the first resume, shows them as H:MM:SS and, while the call is not
     * terminated, refreshes the stored row every second.
     */
    private class UIUpdateTimer {

        private AtomicBoolean isActive;
        private AtomicInteger timeDuration;
        private Timer timer;

        public UIUpdateTimer() {
            isActive = new AtomicBoolean(false);
            timeDuration = new AtomicInteger(0);
            timer = new Timer();
        }

        public void resume() {
            // getAndSet makes resume run once: the first call flips false to true and schedules
            // the task, and later calls see true and return. The class has no pause, so counting
            // continues until onDestroy cancels the timer.
            if (!isActive.getAndSet(true)) {
                timer = new Timer();
                // Zero delay with a 1000 ms period, and the count is incremented before display,
                // so the first tick shows 0:00:01 at once; 3725 s shows as 1:02:05.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        timeDuration.incrementAndGet();
                        PhoneAnswerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTime.setText(String.format("%d:%02d:%02d", timeDuration.get() / 3600, timeDuration.get() % 3600 / 60, timeDuration.get() % 60));
                            }
                        });
                        // Update the DB record while the call is running.
                        // Once the call has terminated it is no longer updated.
                        if (!isTerminated) {
                            mCallRecord.setStatus("19");
                            mCallRecord.setCode(String.valueOf(mCall.statusCode()));

                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date curDate = new Date(System.currentTimeMillis());
                            String endTime = formatter.format(curDate);

                            mCallRecord.setEndTime(endTime);
                            CallTimeInfoStore callTimeInfoStore = new CallTimeInfoStore(PhoneAnswerActivity.this);
                            callTimeInfoStore.updateCallTime(mCallRecord);
                            callTimeInfoStore.close();
                            Log.d(TAG, "UpDate DB");
                        }
                    }
                }, 0, 1000);
            }
        }
    }
}
