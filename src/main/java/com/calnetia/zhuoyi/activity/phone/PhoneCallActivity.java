/*
 * Runs the screen for one outgoing call held by the M800 SDK: it finds the call by the ID in the
 * launching intent and registers itself as the call's delegate and as an audio delegate. It then
 * drives the mute, hold, speaker, DTMF keypad and hang-up controls. SDK call events move one
 * CallRecord through its life: it is filled at start-up and inserted into CallTimeInfoStore when
 * talking begins. A one-second ticker rewrites that row while isTerminated is false. On
 * termination the record is finalised and all stored rows for the user's phone are uploaded, and
 * on destruction the record is copied into CallRecordStore and the activity finishes. A 30-second
 * guard covers the dialling and answering phases, and a Home press posts a notification that
 * onResume cancels.
 */
package com.calnetia.zhuoyi.activity.phone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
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
import com.m800.msme.api.M800Call.M800CallState;
import com.m800.msme.api.M800CallDelegate;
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

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCallActivity extends BaseActivity implements android.view.View.OnClickListener, M800CallDelegate, M800AudioDelegate {

    /**
     * Used as the log tag and as the Volley request tag, both when queuing the upload and when
     * cancelling pending requests in onDestroy.
     */
    private static final String TAG = "PhoneCallActivity";
    private RelativeLayout mMute;
    private RelativeLayout mHold;
    private RelativeLayout mHandfree;
    private RelativeLayout mKeyboard;
    private RelativeLayout mHangup;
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
    private TextView mPhoneCallNumber;
    private RelativeLayout mEndCall;
    /**
     * The SDK call this screen controls. If the lookup in initCallInfo returns null, the activity
     * finishes at once and onDestroy skips removing the delegates.
     */
    private M800Call mCall;
    private TextView mPhoneNumber;
    private TextView mTime;
    private HomeListener mHomeListener = null;

    /**
     * Scratch list shared by saveCallTimeToDB and uploadCall. The upload body is serialised from
     * whatever this field holds when Volley calls getParams, not when the request is queued.
     */
    private List<CallRecord> mCallList = new CopyOnWriteArrayList<>();

    /**
     * Guard timer started by callDial and callAnswering and stopped when talking begins or the
     * call terminates. It is null whenever no guard is pending.
     */
    private Timer mOperationTimeoutTimer;

    NativePhoneManager mNativePhoneManager;

    private LinearLayout mKeyboardLayout;
    /**
     * Current size of the DTMF digit display, in dp. zoomPhoneCallNumber shrinks it by 2 while it
     * is above 15 and grows it back by 2.
     */
    private int mFontSize;
    /**
     * Holds the text lengths at which the display was shrunk, so zoomPhoneCallNumber can undo a
     * shrink when the text gets one character shorter than the length on top.
     */
    private Stack<Integer> mEllipsizeStack;

    private UIUpdateTimer mUIUpdateTimer;

    // 通话记录
    private CallRecord mCallRecord;

    /**
     * Set true by hangup and callTerminated and reset to false when talking begins. The ticker,
     * which runs on a Timer thread, writes the record to the database only while this is false.
     */
    private boolean isTerminated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call);

        mNativePhoneManager = new NativePhoneManager(this);

        // Created before initCallInfo so that onDestroy, which always calls pause, has a timer
        // object even when the call lookup fails and finish is called.
        mUIUpdateTimer = new UIUpdateTimer();
        mPhoneNumber = (TextView) findViewById(R.id.number);
        mTime = (TextView) findViewById(R.id.time);
        mMute = (RelativeLayout) findViewById(R.id.mute);
        mHold = (RelativeLayout) findViewById(R.id.hold);
        mHandfree = (RelativeLayout) findViewById(R.id.handfree);
        mKeyboard = (RelativeLayout) findViewById(R.id.keyboard);
        mHangup = (RelativeLayout) findViewById(R.id.hangup);
        mMute.setOnClickListener(this);
        mHold.setOnClickListener(this);
        mHandfree.setOnClickListener(this);
        mKeyboard.setOnClickListener(this);
        mHangup.setOnClickListener(this);

        // Must exist before initCallInfo, which fills it, and before the contact lookup callback,
        // which may set the name later.
        mCallRecord = new CallRecord();

        initKeyboard();
        initHomeListen();

        initCallInfo();
    }

    /**
     * 设置呼叫信息
     */
    private void initCallInfo() {
        //设置通话号码
        SharedPreferences sharedPreferences = getSharedPreferences("calnetia", Activity.MODE_PRIVATE);
        // The user's own number from the app's private preferences. If it is absent this is null,
        // and the session ID then contains the text "null".
        String caller = sharedPreferences.getString("phone", null);


        // The call ID comes from the extras of the launching intent.
        String callID = getIntent().getExtras().getString("callID");

        mCall = M800SDK.getInstance().getRealtimeClient().getCall(callID);
        if (mCall == null) {
            LogUtils.e("Call Not Exists for callID " + callID);
            finish();
        } else {
            // These registrations are paired with the removals in onDestroy, which run only when
            // mCall is non-null, the same condition as here.
            mCall.addCallDelegate(this);
            M800SDK.getInstance().getRealtimeClient().getAudioManager().addAudioDelegate(this);
            String callee = mCall.remotePhoneNumber();
            mPhoneNumber.setText(callee);
            // The name is written to the record directly, but the label change goes through
            // runOnUiThread, so it works on whichever thread the lookup completes. Until then the
            // label shows the raw remote number.
            ContactsManager.getInstance().findContactByNumber(
                    callee,
                    new ContactsManager.ContactFoundCallBack() {
                        @Override
                        public void onComplete(final Contact contact) {
                            if (contact != null && contact.getName() != null) {
                                mCallRecord.setName(contact.getName());
                                // 更新ui
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPhoneNumber.setText(contact.getName());
                                    }
                                });
                            }
                        }
                    }
            );
            mCallRecord.setCallee(callee);
            mCallRecord.setCaller(caller);
            mCallRecord.setCode(String.valueOf(mCall.statusCode()));
            mCallRecord.setIsCallIn("0");
            mCallRecord.setLineType("0");

            // The session ID has the form yr-<caller>-<14-digit local timestamp>, taken at the
            // moment the screen opens.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String sessionTime = formatter.format(curDate);

            String sessionId = "yr" + "-" + caller + "-" + sessionTime;
            mCallRecord.setSessionId(sessionId);

            // This dial-time start is overwritten in callBeginTalking. The stored row and
            // saveCallTimeToDB's matching use the later value.
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate1 = new Date(System.currentTimeMillis());//获取当前时间
            String startTime = formatter1.format(curDate1);

            mCallRecord.setStartTime(startTime);

        }
    }

    //点击通话界面的按钮响应
    @Override
    public void onClick(View v) {
        // Every button and keypad key registers this activity as its listener, so all clicks
        // dispatch here by view ID.
        switch (v.getId()) {
            case R.id.mute://静音
                M800Audio am = M800SDK.getInstance().getRealtimeClient().getAudioManager();
                // The toggle reads the SDK's mute state instead of a local flag. The solid
                // background marks muted.
                if (am.isMute()) {
                    am.unmute();
                    mMute.setBackgroundResource(R.drawable.btn_phone_call_border_white);
                } else {
                    am.mute();
                    mMute.setBackgroundResource(R.drawable.btn_phone_call_border_white_solid);
                }
                break;
            case R.id.hold://保持
                // Hold is toggled only from LocalHeld or Talking, and any other state ignores the
                // press. The button's look is changed later by updateHoldState when the SDK
                // reports the hold change, not here.
                if (mCall.callState() == M800Call.M800CallState.LocalHeld) {
                    mCall.unhold();
                } else if (mCall.callState() == M800Call.M800CallState.Talking) {
                    mCall.hold();
                }
                break;
            case R.id.handfree://免提
                M800Audio m800Audio = M800SDK.getInstance().getRealtimeClient().getAudioManager();
                M800AudioRoutes route = m800Audio.getRoute();
                // The toggle is based on the current audio route: any route other than SPEAKER
                // switches to speaker, and SPEAKER switches back.
                if (route != M800AudioRoutes.SPEAKER) {
                    m800Audio.setSpeaker(true);
                    mHandfree.setBackgroundResource(R.drawable.btn_phone_call_border_white_solid);
                } else {
                    m800Audio.setSpeaker(false);
                    mHandfree.setBackgroundResource(R.drawable.btn_phone_call_border_white);
                }
                break;
            case R.id.keyboard://键盘
                showKeyboard();
                break;
            case R.id.hangup:
                hangup();
                break;
            case R.id.keyboard_one:
                // Each key follows the same three steps: append the symbol to the display, re-fit
                // the font, then send it as a DTMF tone on the call.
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
            // The keypad's own hang-up button behaves the same as the main one.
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

    @Override
    public void onStart() {
        super.onStart();

        // When the launching intent carries counter=true, the duration ticker starts here without
        // waiting for callBeginTalking. resume does nothing if the ticker is already active, so
        // repeated onStart calls never stack timers.
        boolean isStartCounter = getIntent().getBooleanExtra("counter", false);
        if (isStartCounter) {
            this.mUIUpdateTimer.resume();
        }

        // Each start resets audio to unmuted and speaker off and resets both buttons to their
        // outline look, so the buttons match the audio state.
        M800Audio am = M800SDK.getInstance().getRealtimeClient().getAudioManager();
        if (am != null) {
            am.unmute();
            am.setSpeaker(false);
            mMute.setBackgroundResource(R.drawable.btn_phone_call_border_white);
            mHandfree.setBackgroundResource(R.drawable.btn_phone_call_border_white);
        }
    }

    @Override
    public void onDestroy() {
        // pause does nothing when the ticker is inactive, so it can run here even if the call
        // never began talking.
        mUIUpdateTimer.pause();
        if (mCall != null) {
            mCall.removeCallDelegate(this);
            M800SDK.getInstance().getRealtimeClient().getAudioManager().removeAudioDelegate(this);
        }
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skipping super keeps Back from being tracked, so releasing the key does not reach
        // onBackPressed and the call screen stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    private void pressDTMF(String key) {
        mCall.sendDTMF(key);
    }

    /**
     * 主动挂断电话
     */
    private void hangup() {
        // The flag is set right after requesting the hang-up, so the ticker stops rewriting the
        // stored row before callTerminated arrives. The final record handling still waits for that
        // callback.
        mCall.hangup();

        isTerminated = true;

    }

    /**
     * Replaces any pending guard. After 30000 ms it switches to the UI thread, reports the call as
     * ended to AutoAnswerCallUtil with true when that utility is started, shows a toast and
     * finishes. Because callDial and callAnswering both restart it, the 30 seconds count from the
     * later of the two.
     */
    private void startTimeoutTimer() {
        if (mOperationTimeoutTimer == null) {
            mOperationTimeoutTimer = new Timer();
        } else {
            mOperationTimeoutTimer.cancel();
            // a cancelled Timer cannot be rescheduled
            mOperationTimeoutTimer = new Timer();
        }
        mOperationTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AutoAnswerCallUtil.getInstance().isStarted()) {
                            AutoAnswerCallUtil.getInstance().trackCallEnded(mCall, true);
                        }
                        Toast.makeText(PhoneCallActivity.this, "Calling Timeout", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        }, 30000);
    }

    private void stopTimeoutTimer() {
        // Does nothing when no guard is pending. Nulling the field makes the next
        // startTimeoutTimer build a fresh Timer.
        if (mOperationTimeoutTimer != null) {
            mOperationTimeoutTimer.cancel();
            mOperationTimeoutTimer = null;
        }
    }

    /**
     * Posted to the UI thread because it touches views. It reads the call state when it runs:
     * LocalHeld shows solid, Talking shows outline, and both re-enable the button. RemoteHeld
     * disables it, and other states leave it unchanged.
     */
    private void updateHoldState() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mCall != null) {
                    M800CallState state = mCall.callState();
                    if (state == M800CallState.LocalHeld) {
                        mHold.setBackgroundResource(R.drawable.btn_phone_call_border_white_solid);
                        mHold.setClickable(true);
                    } else if (state == M800CallState.Talking) {
                        mHold.setBackgroundResource(R.drawable.btn_phone_call_border_white);
                        mHold.setClickable(true);
                    } else if (state == M800CallState.RemoteHeld) {
                        mHold.setClickable(false);
                    }
                }
            }
        });
    }

    @Override
    public void callHoldByLocal(M800Call call) {
        // All four hold callbacks share one handler, which derives the button from the current
        // call state rather than from which event fired.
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
    public void callStartPlayingFilePlayback(M800Call m800Call) {

    }

    @Override
    public void callRestartPlayingFilePlayback(M800Call m800Call) {

    }

    @Override
    public void callFailedToPlayFilePlayback(M800Call m800Call) {
    }

    @Override
    public void callDial(M800Call call) {
        LogUtils.i("callDial...");
        // Starts the 30-second guard that callBeginTalking or callTerminated must stop before it
        // fires.
        startTimeoutTimer();
    }

    @Override
    public void callBeginTalking(M800Call call) {

        if (AutoAnswerCallUtil.getInstance().isStarted()) {
            AutoAnswerCallUtil.getInstance().trackCallAnswered(call);
        }

        LogUtils.i("callBeginTalking...");

        // 改变通话状态
        mCallRecord.setStatus("15");
        // 设置返回码
        mCallRecord.setCode(String.valueOf(mCall.statusCode()));
        // 设置时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String startTime = formatter.format(curDate);
        mCallRecord.setStartTime(startTime);


        // Re-enables the ticker's per-second database writes for this talking phase.
        isTerminated = false;

        // 向数据库中添加初始的通话信息
        CallTimeInfoStore store = new CallTimeInfoStore(this);
        store.add(mCallRecord);
        store.close();

        //start to count call duration
        mUIUpdateTimer.resume();

        updateHoldState();
        stopTimeoutTimer();
    }

    @Override
    public void callTerminated(M800Call call, int statusCode, Map<String, String> map) {

        if (AutoAnswerCallUtil.getInstance().isStarted()) {
            AutoAnswerCallUtil.getInstance().trackCallEnded(call, false);
        }

        LogUtils.i("callTerminated...");
        // The reason is built from the map's text form and is only logged.
        String reason = map.toString();
        if (Strings.isNullOrEmpty(reason)) {
            reason = "hangup";
        }
        LogUtils.i("callTerminated with reason:" + reason);
        LogUtils.i("callTerminated with status code:" + statusCode);

        isTerminated = true;

        // Stops the ticker before the duration label is read below, so the recorded time is the
        // last value shown.
        mUIUpdateTimer.pause();
        stopTimeoutTimer();

        // Plays the disconnect tone and restores unmuted earpiece audio for whatever comes next.
        M800Audio am = M800SDK.getInstance().getRealtimeClient().getAudioManager();
        if (am != null) {
            am.playDisconnect();
            am.setSpeaker(false);
            am.unmute();
        }

        // 设置通话信息
        mCallRecord.setStatus("19");
        mCallRecord.setCode(String.valueOf(mCall.statusCode()));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String endTime = formatter.format(curDate);
        mCallRecord.setEndTime(endTime);
        // If the ticker never ran, the label still shows its initial text beginning 正在呼叫
        // ("calling"), so the duration is recorded as 0:00:00. Otherwise the label's H:MM:SS text
        // is stored as is.
        if (mTime.getText().toString().startsWith("正在呼叫")) {
            mCallRecord.setCallTime("0:00:00");
        } else {
            mCallRecord.setCallTime(mTime.getText().toString());
        }
        // The final values replace the call's row, then every stored record for this phone goes
        // up, including older ones whose earlier upload did not succeed.
        saveCallTimeToDB(mCallRecord);
        uploadCall();
    }

    @Override
    public void callProgress(M800Call call, int statusCode, @Nonnull Map<String, String> map) {
        LogUtils.i("callProgress...");
    }

    @Override
    public void callAnswering(M800Call call) {
        LogUtils.i("callAnswering...");
        // Answering also starts the 30-second guard, replacing any guard started by callDial.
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

    @Override
    public void callWillDestroy(M800Call call) {
        LogUtils.i("callWillDestroy...");

        // Copies mCallRecord as it stands at this point into the separate CallRecordStore, then
        // closes the screen.
        saveToDB(mCallRecord);

        finish();
    }

    @Override
    public void networkQualityReport(M800Call call, long quality) {
    }

    @Override
    public void callNewMediaOffer(M800Call call, EMsmeMediaType type, boolean missed) {
    }

    @Override
    public void callEvLocalSurfaceViewCreated(M800Call call, SurfaceView view) {
    }

    @Override
    public void callEvRemoteSurfaceViewCreated(M800Call call, SurfaceView view) {
    }

    @Override
    public void callMediaRouteChanged(M800Call call, EMsmeMediaType type) {
    }

    @Override
    public void callReconnecting(M800Call call, int statusCode, boolean media) {
    }

    @Override
    public void callFailedToReconnect(M800Call call, int statusCode) {
    }

    /**
     * Reads every stored row for the phone in preferences and drops any row whose start time
     * equals mCallRecord's. It then appends mCallRecord, deletes all rows for that phone and
     * re-inserts the list. For example, rows [A, B], where B shares the current start time, become
     * [A, current]. The parameter is not read; mCallRecord is used throughout.
     */
    private void saveCallTimeToDB(CallRecord callRecord) {
        CallTimeInfoStore store = new CallTimeInfoStore(PhoneCallActivity.this);
        SharedPreferences sharedPreferences = getSharedPreferences("calnetia", Activity.MODE_PRIVATE);
        String phone = sharedPreferences.getString("phone", "");
        mCallList.clear();
        mCallList = new CopyOnWriteArrayList<>(store.queryAll(phone));
        if (mCallList.size() != 0) {
            // Removing while iterating works here because a CopyOnWriteArrayList iterator walks a
            // snapshot taken before the removals.
            for (CallRecord c : mCallList) {
                if (c.getStartTime().equals(mCallRecord.getStartTime())) {
                    mCallList.remove(c);
                }
            }
        }
        mCallList.add(mCallRecord);
        store.deleteAll(phone);
        store.addAll(mCallList);
        mCallList.clear();
        store.close();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Counts call seconds and refreshes the duration label. timeDuration is never reset, so
     * resuming after a pause continues from the previous count.
     */
    private class UIUpdateTimer {
        private Timer timer = new Timer();

        private AtomicBoolean isActive = new AtomicBoolean(false);
        private AtomicInteger timeDuration = new AtomicInteger(0);

        public UIUpdateTimer() {
        }

        public void resume() {
            // getAndSet lets only the first resume after an inactive period schedule work. A new
            // Timer is created each time because a cancelled Timer cannot take new tasks.
            if (!isActive.getAndSet(true)) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // With an initial delay of 0 the first tick runs at once, so the label
                        // shows 0:00:01 immediately. For example, 3725 seconds gives 3725/3600=1,
                        // (3725%3600)/60=2 and 3725%60=5, which displays as 1:02:05.
                        timeDuration.incrementAndGet();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTime.setText(
                                        String.format("%d:%02d:%02d",
                                                timeDuration.get() / 3600,
                                                (timeDuration.get() % 3600) / 60,
                                                (timeDuration.get() % 60)));
                            }
                        });
                        // This runs on the Timer thread. While the call is not terminated, each
                        // tick sets status "19", the current status code and the current time as
                        // end time, then calls updateCallTime. The stored row therefore always has
                        // an end time at most about a second old.
                        if (!isTerminated) {
                            // 改变通话状态
                            mCallRecord.setStatus("19");
                            // 设置返回码
                            mCallRecord.setCode(String.valueOf(mCall.statusCode()));
                            // 设置时间
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                            String endTime = formatter.format(curDate);
                            mCallRecord.setEndTime(endTime);

                            CallTimeInfoStore store = new CallTimeInfoStore(PhoneCallActivity.this);

                            store.updateCallTime(mCallRecord);
                            store.close();

                            Log.d(TAG, "UpDate DB");
                        }

                    }
                }, 0, 1000);
            }
        }

        public void pause() {
            // Cancels only when the ticker was active. purge drops the cancelled task from the
            // timer's queue.
            if (isActive.getAndSet(false)) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
            }
        }

    }

    /**
     * Loads every stored row for the phone and posts them as JSON in the form field jsonData. Only
     * an errorCode of 0 deletes those rows; any other code, or a network error, is just logged and
     * the rows stay for the next upload. The session check runs on every parsed response.
     */
    private void uploadCall() {
        CallTimeInfoStore store = new CallTimeInfoStore(PhoneCallActivity.this);
        SharedPreferences sharedPreferences = getSharedPreferences("calnetia", Activity.MODE_PRIVATE);
        String phone = sharedPreferences.getString("phone", "");
        mCallList.clear();
        mCallList = store.queryAll(phone);
        Log.d(TAG, String.valueOf(mCallList));

        CalneTiaJsonObjectRequest request = new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.POST_CALL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("errorCode") == 0) {
                        CallTimeInfoStore store = new CallTimeInfoStore(PhoneCallActivity.this);
                        SharedPreferences sharedPreferences = getSharedPreferences("calnetia", Activity.MODE_PRIVATE);
                        String phone = sharedPreferences.getString("phone", "");
                        store.deleteAll(phone);
                        store.close();
                        Log.d(TAG, "DB cleared");

                    }
                    if (response.getInt("errorCode") != 0) {
                        LogUtils.e(String.format("uploadCall failed：errorCode %d", response.getInt("errorCode")));
                    }
                    SessionUtil.checkSessionInvalid(PhoneCallActivity.this, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                Gson gson = new Gson();
                params.put("jsonData", gson.toJson(mCallList));
                return params;
            }
        };
        VolleyHelper.addToRequestQueue(request, TAG);
    }

    /**
     * Writes to a different store from CallTimeInfoStore and opens and closes its own connection
     * on each call.
     */
    private void saveToDB(CallRecord callRecord) {
        CallRecordStore store = new CallRecordStore(this);
        store.add(callRecord);
        store.close();

    }

    private void initKeyboard() {
        mKeyboardLayout = (LinearLayout) findViewById(R.id.keyboard_layout);
        mPhoneCallNumber = (TextView) findViewById(R.id.number_text);
        // The starting size is the view's text size converted from pixels to dp, so it matches the
        // unit used by setTextSize in zoomPhoneCallNumber.
        mFontSize = (int) DesityUtil.px2dp(mPhoneCallNumber.getTextSize());
        mEllipsizeStack = new Stack<Integer>();
        mOne = (RelativeLayout) findViewById(R.id.keyboard_one);
        mTwo = (RelativeLayout) findViewById(R.id.keyboard_two);
        mThree = (RelativeLayout) findViewById(R.id.keyboard_three);
        mFour = (RelativeLayout) findViewById(R.id.keyboard_four);
        mFive = (RelativeLayout) findViewById(R.id.keyboard_five);
        mSix = (RelativeLayout) findViewById(R.id.keyboard_six);
        mSeven = (RelativeLayout) findViewById(R.id.keyboard_seven);
        mEight = (RelativeLayout) findViewById(R.id.keyboard_eight);
        mNine = (RelativeLayout) findViewById(R.id.keyboard_nine);
        mZero = (RelativeLayout) findViewById(R.id.keyboard_zero);
        mStar = (RelativeLayout) findViewById(R.id.keyboard_star);
        mHash = (RelativeLayout) findViewById(R.id.keyboard_hash);
        mHide = (RelativeLayout) findViewById(R.id.keyboard_hidden);
        mEndCall = (RelativeLayout) findViewById(R.id.keyboard_hangup);

        // The layout and the digit display have IDs that onClick does not handle, so their clicks
        // fall through to the default branch and do nothing.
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

        // Long-pressing 0 enters "+". Returning true consumes the press, so the click that would
        // add "0" does not also fire.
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
     * 从后台显示已经存在notification
     */
    private void showNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The string resource's integer ID doubles as the notification ID; cancelNotification
        // cancels the same ID.
        int notifyID = R.string.on_talking; //这个id是你需要指定的通知ID
        Notification notification;
        CharSequence contentTitle = getText(R.string.app_name); //通知栏标题
        CharSequence contentText = getText(R.string.click_to_view); //通知栏内容
        // The tap intent targets this activity class with the launcher action and category.
        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent for the same
        // request.
        Intent notificationIntent = new Intent(this, this.getClass()); //点击该通知后要跳转的Activity
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Below API 16 the notification is built with getNotification and literal title and text.
        // From API 16 it uses build with the resource strings.
        if (Build.VERSION.SDK_INT < 16) {
            Notification.Builder builder = new Notification.Builder(PhoneCallActivity.this)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher_yiroming)
                    .setTicker(getText(R.string.calnetia_is_on_talking))
                    .setContentTitle("title")
                    .setContentText("describe")
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            notification = builder.getNotification();
        } else {
            notification = new Notification.Builder(this)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher_yiroming)
                    .setTicker(getText(R.string.calnetia_is_on_talking))
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
        }

        // The ongoing flag keeps the entry from being swiped away while the call screen is hidden.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notification.defaults = Notification.DEFAULT_LIGHTS;

        mNotificationManager.notify(notifyID, notification);

    }

    public void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(R.string.on_talking);
    }

    private void initHomeListen() {
        // Pressing Home while the call screen is showing posts the return-to-call notification.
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
        // Returning to the screen removes the notification. The Home listener runs only between
        // onResume and onPause, so presses are seen only while this screen is in the foreground.
        cancelNotification();
        mHomeListener.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHomeListener.stop();
    }

    private void zoomPhoneCallNumber() {
        // When the laid-out text differs from the full text, the display has overflowed. If the
        // size is above 15 dp it shrinks by 2 and records the current length; starting from 20 dp
        // that gives 18, 16 and then 14, after which no further shrinking happens. Otherwise, when
        // the text is one character shorter than the length on top of the stack, the size grows
        // back by 2 and the entry is popped.
        if (mFontSize > 15 && !mPhoneCallNumber.getText().toString().equals(mPhoneCallNumber.getLayout()
                .getText().toString())) {
            mFontSize -= 2;
            mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
            mEllipsizeStack.push(mPhoneCallNumber.getText().length());
        } else if (!mEllipsizeStack.isEmpty() && mPhoneCallNumber
                .getText().length() == mEllipsizeStack.peek() - 1) {
            mFontSize += 2;
            mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
            mEllipsizeStack.pop();
        }
    }
}
