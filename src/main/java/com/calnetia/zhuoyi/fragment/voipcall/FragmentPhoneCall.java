/*
 * A dial pad fragment that builds a number string, prices calls by country and starts calls. Key
 * presses append characters to mPhoneCallNumber, and delete removes the last one. After each edit,
 * zoomPhoneCallNumber shrinks or grows the font in 2-unit steps, and mEllipsizeStack records each
 * shrink. At start a background thread queues a POST for the price list. Its response replaces
 * mCallPrices, fills the country and price row, and sorts the list for the price screen. The call
 * key checks the stored balance, then passes the typed number and the stored phone to
 * M800Util.call.
 */
package com.calnetia.zhuoyi.fragment.voipcall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.phone.PhoneCallContactsActivity;
import com.calnetia.zhuoyi.activity.phone.PhoneCallHistoryActivity;
import com.calnetia.zhuoyi.activity.phone.PhoneCallPriceActivity;
import com.calnetia.zhuoyi.activity.phone.ShengyushichangActivity;
import com.calnetia.zhuoyi.model.phone.CallPrice;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.CharacterParser;
import com.calnetia.zhuoyi.util.DesityUtil;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.M800Util;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.util.CalneTiaLocationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPhoneCall extends Fragment implements View.OnClickListener {

    /**
     * Tags the price-list request when it is queued and cancels it in onDestroy, so both uses must
     * keep the same value.
     */
    private static final String TAG = "FragmentPhoneCall";

    private TextView mPhoneCallNumber;
    private RelativeLayout mDelete;
    private LinearLayout mCountryLayout;
    private TextView mCountry;
    private TextView mOutgoingCallPrice;
    private LinearLayout mOne;
    private LinearLayout mTwo;
    private LinearLayout mThree;
    private LinearLayout mFour;
    private LinearLayout mFive;
    private LinearLayout mSix;
    private LinearLayout mSeven;
    private LinearLayout mEight;
    private LinearLayout mNine;
    private LinearLayout mZero;
    private LinearLayout mStar;
    private LinearLayout mHash;
    private ImageView mCall;

    /**
     * Current display size of the number. It changes only in steps of 2 and only shrinks while it
     * is above 15.
     */
    private int mFontSize;

    /**
     * Each entry is the text length at which one 2-unit shrink happened, so size() * 2 is the
     * total shrink still in effect.
     */
    private Stack<Integer> mEllipsizeStack;
    private LinearLayout mShengushichang;
    /**
     * Starts as an empty ArrayList and is replaced when the price response arrives. The country
     * row reads the field at click time, so it sends whichever list is current.
     */
    private List<CallPrice> mCallPrices;

    public static FragmentPhoneCall newInstance() {
        return new FragmentPhoneCall();
    }

    public FragmentPhoneCall() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.voipcall, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPhoneCallNumber = (TextView) getView().findViewById(R.id.number);

        // 记录当前字号，号码显示不下时自动减小字号
        mFontSize = (int) DesityUtil.px2dp(mPhoneCallNumber.getTextSize());
        mEllipsizeStack = new Stack<>();

        mDelete = (RelativeLayout) getView().findViewById(R.id.delete_number);
        mCountryLayout = (LinearLayout) getView().findViewById(R.id.country_layout);
        mCountry = (TextView) getView().findViewById(R.id.country);
        mOutgoingCallPrice = (TextView) getView().findViewById(R.id.outgoing_call_price);
        mOne = (LinearLayout) getView().findViewById(R.id.one);
        mTwo = (LinearLayout) getView().findViewById(R.id.two);
        mThree = (LinearLayout) getView().findViewById(R.id.three);
        mFour = (LinearLayout) getView().findViewById(R.id.four);
        mFive = (LinearLayout) getView().findViewById(R.id.five);
        mSix = (LinearLayout) getView().findViewById(R.id.six);
        mSeven = (LinearLayout) getView().findViewById(R.id.seven);
        mEight = (LinearLayout) getView().findViewById(R.id.eight);
        mNine = (LinearLayout) getView().findViewById(R.id.nine);
        mZero = (LinearLayout) getView().findViewById(R.id.zero);
        mStar = (LinearLayout) getView().findViewById(R.id.star);
        mHash = (LinearLayout) getView().findViewById(R.id.hash);
        mCall = (ImageView) getView().findViewById(R.id.call);

        // The delete, digit, star, hash and call views all go to this fragment's onClick, which
        // picks the action by view id.
        mDelete.setOnClickListener(this);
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
        mCall.setOnClickListener(this);

        mShengushichang = (LinearLayout) getView().findViewById(R.id.shengyushichang);
        // The remaining-time row opens ShengyushichangActivity and passes no extras.
        mShengushichang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(getActivity(), ShengyushichangActivity.class);
                startActivity(i);
            }
        });
        // A long press on delete wipes the whole number in one step, so it must undo every
        // recorded shrink at once instead of through zoomPhoneCallNumber.
        mDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPhoneCallNumber.setText("");
                mDelete.setVisibility(View.INVISIBLE);
                // 退格清空，节字号恢复默认字号
                mFontSize = mFontSize + mEllipsizeStack.size() * 2;
                mEllipsizeStack.clear();
                mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
                return true;
            }
        });

        mZero.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the normal click that would append
                // "0" does not also fire.
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "+");
                mDelete.setVisibility(View.VISIBLE);
                // 数字改变，节字号
                zoomPhoneCallNumber();
                return true;
            }
        });

        mCountryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhoneCallPriceActivity.class);
                // The cast needs the runtime list to be Serializable. If the row is tapped before
                // the response arrives, the empty initial list is sent.
                intent.putExtra("callPrices", (Serializable) mCallPrices);
                startActivity(intent);
            }
        });

        mCallPrices = new ArrayList<>();
        // The thread only calls getVoiceAreaList, which adds the request to the Volley queue under
        // TAG.
        new Thread () {
            @Override
            public void run () {
                getVoiceAreaList();
            }
        }.start();

        // On API 23 and above, RECORD_AUDIO is requested with request code 0 if it is not already
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Cancels any request still queued under TAG, so a late price response is not delivered to
        // a destroyed fragment.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact:
                final Intent intent = new Intent(getActivity(), PhoneCallContactsActivity.class);
                intent.putExtra("action", PhoneCallContactsActivity.MAKE_PHONE_CALL);
                startActivity(intent);
                break;
            case R.id.delete_number:
                String s = mPhoneCallNumber.getText().toString();
                // Needs a non-empty number, because substring on an empty string throws. The
                // button is made INVISIBLE whenever the text becomes empty, and invisible views
                // get no clicks.
                s = s.substring(0, s.length() - 1);
                mPhoneCallNumber.setText(s);
                if (s.length() < 1) {
                    mDelete.setVisibility(View.INVISIBLE);
                }
                // 删除数字，需要放大节字号
                zoomPhoneCallNumber();
                break;
            case R.id.one:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "1");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.two:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "2");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.three:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "3");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.four:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "4");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.five:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "5");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.six:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "6");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.seven:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "7");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.eight:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "8");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.nine:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "9");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.star:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "*");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.zero:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "0");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.hash:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "#");
                mDelete.setVisibility(View.VISIBLE);
                // 节字号
                zoomPhoneCallNumber();
                break;
            case R.id.call:
                // Phone and balance come from the "calnetia" preferences. Phone may be null and is
                // passed on unchanged.
                final SharedPreferences preferences = getActivity().getSharedPreferences("calnetia", Context.MODE_PRIVATE);
                String phone = preferences.getString("phone", null);
                String balance = preferences.getString("balance", null);
                // Balance is stored as a string preference. A zero or negative balance stops the
                // call before dialing, and so does no saved balance.
                if (balance == null || Double.valueOf(balance) <= 0) {
                    // The return leaves onClick before M800Util.call, so no dialing starts.
                    Toast.makeText(getActivity(), R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The typed text goes out as shown, including any "+", "*" or "#" characters.
                M800Util.call(getActivity(), mPhoneCallNumber.getText().toString(), phone);
                break;
            case R.id.history:
                startActivity(new Intent(getActivity(), PhoneCallHistoryActivity.class));
                break;
        }
    }

    /**
     * Adjusts the font one step per call. Worked example: at size 24 the number overflows at
     * length 12, so the size becomes 22 and 12 is pushed. Deleting to length 11 matches 12 - 1, so
     * the size returns to 24 and 12 is popped.
     */
    private void zoomPhoneCallNumber() {
        // Overflow is detected when the laid-out text differs from the text that was set.
        // Shrinking stops once mFontSize is 15 or below.
        if (mFontSize > 15 && !mPhoneCallNumber.getText().toString().equals(mPhoneCallNumber.getLayout().getText().toString())) {
            mFontSize = mFontSize - 2;
            mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
            // The pushed length is the length at which the text stopped fitting. The grow branch
            // compares against it.
            mEllipsizeStack.push(mPhoneCallNumber.getText().length());
        } else if (!mEllipsizeStack.isEmpty() && mPhoneCallNumber.getText().length() ==
                mEllipsizeStack.peek() - 1){
            mFontSize = mFontSize + 2;
            mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
            mEllipsizeStack.pop();
        }
    }

    /**
     * 获取国际话务费
     */
    private void getVoiceAreaList() {
        // POSTs to GET_VOICE_AREA_LIST, with a success listener and an error listener, under TAG.
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST,
                ApiUrlHelper.GET_VOICE_AREA_LIST, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    int errorCode = response.getInt("errorCode");
                    // Only errorCode 0 parses the entities. Any other code leaves mCallPrices and
                    // the country row unchanged.
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        // Gson builds a new list from the "entities" array, replacing the field.
                        mCallPrices = gson.fromJson(response.getJSONArray("entities").toString(),
                                new TypeToken<List<CallPrice>>() {}.getType());

                        final SharedPreferences preferences = getActivity().getSharedPreferences
                                ("calnetia", Context.MODE_PRIVATE);
                        // The "voip" preference defaults to 0. Together with the location it
                        // decides whether country and price text is written.
                        int voip = preferences.getInt("voip", 0);
                        CallPrice defaultCallPrice = null;
                        boolean b = false;

                        // 获取到国际话务费表更新界面
                        for (CallPrice callPrice : mCallPrices) {

                            CalneTiaLocationManager calneTiaLocationManager = CalneTiaLocationManager.getInstance();
                            // Matches the located country code against each entry's code, ignoring
                            // case. The row is made visible on a match, but its text is set only
                            // when voip is 1 or the location is not "CN". For example, "us" with
                            // voip 0 sets the text, while "CN" with voip 0 leaves the layout's
                            // text.
                            if (calneTiaLocationManager.countryCode != null &&
                                    calneTiaLocationManager.countryCode.equalsIgnoreCase(callPrice.getCode())) {
                                if (voip == 1 || !calneTiaLocationManager.countryCode.equalsIgnoreCase("CN")) {
                                    mCountry.setText(callPrice.getName());
                                    mOutgoingCallPrice.setText(callPrice.getCallPrice() + "元/分钟");
                                }
                                mCountryLayout.setVisibility(View.VISIBLE);
                                mOutgoingCallPrice.setVisibility(View.VISIBLE);
                                // Marks that a located match was found, so the default "CN"
                                // handling after the loop is skipped.
                                b = true;
                            }

                            // 获取到默认国家
                            if (callPrice.getCode() != null && callPrice.getCode().equalsIgnoreCase("CN")) {
                                // If several entries have code "CN", the last one seen is kept.
                                defaultCallPrice = callPrice;
                            }

                            // 获取拼音首字母
                            String pinyin = CharacterParser.getInstance().getSelling(callPrice.getName()).substring(0, 1).toUpperCase();
                            // The sort letter is the uppercased first letter of the spelled-out
                            // name, or "#" when that letter is outside A-Z.
                            if (pinyin.matches("[A-Z]")) {
                                callPrice.setSortLetter(pinyin.toUpperCase());
                            } else {
                                callPrice.setSortLetter("#");
                            }

                        }

                        // Without a located match, the "CN" entry is shown, but its text is set
                        // only when voip is 1. If there is no "CN" entry, the row is shown only
                        // when voip is 0.
                        if (!b) {
                            // 获取不到定位信息默认中国
                            if (defaultCallPrice != null) {
                                if (voip == 1) {
                                    mCountry.setText(defaultCallPrice.getName());
                                    mOutgoingCallPrice.setText(defaultCallPrice.getCallPrice() + "元/分钟");
                                }
                                mCountryLayout.setVisibility(View.VISIBLE);
                                mOutgoingCallPrice.setVisibility(View.VISIBLE);
                            } else {
                                if (voip == 0) {
                                    mCountryLayout.setVisibility(View.VISIBLE);
                                    mOutgoingCallPrice.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // 根据a-z进行排序源数据
                        Collections.sort(mCallPrices, new PhoneCallPriceActivity.CallPricesComparator());
                    }
                    // Runs for every parsed errorCode, not only 0. It is skipped if a
                    // JSONException is thrown before it.
                    SessionUtil.checkSessionInvalid(getActivity(), response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, and the previous mCallPrices stays in place.
                LogUtils.e(error.getMessage());
            }
        }), TAG);
    }
}
