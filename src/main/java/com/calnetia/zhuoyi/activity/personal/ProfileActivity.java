/*
 * Shows the user's profile and routes each row to an editing screen. Avatar and phone appear at
 * once from the "calnetia" preferences, while name, pinyin name and gender are filled from the
 * GET_INFO response. Every row listener starts its target without extras, so PassportActivity, for
 * one, takes its server-loading path. Pending requests are cancelled by tag in onDestroy.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Tag used to queue the GET_INFO request and to cancel it in onDestroy.
     */
    private static final String TAG = "ProfileActivity";

    private RelativeLayout changeAvatar;
    private RelativeLayout changePassport;
    private RelativeLayout changeHongKong;
    private RelativeLayout changeTaiWan;
    private RelativeLayout changeName;
    private RelativeLayout changePinyinName;
    private RelativeLayout changeGender;

    private CircleImageView avatar;
    private TextView name;
    private TextView pinyinName;
    private TextView gender;
    private TextView phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_profile);
        // loadProfile looks up its own views, so it does not depend on the row lookups below
        // running first.
        loadProfile();

        changeAvatar = (RelativeLayout) findViewById(R.id.profile_avatar_main);
        changeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ChangeAvatarActivity.class);
                startActivity(intent);
            }
        });

        changePassport = (RelativeLayout) findViewById(R.id.profile_passport_main);
        changePassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, PassportActivity.class);
                startActivity(intent);
            }
        });

        changeHongKong = (RelativeLayout) findViewById(R.id.profile_hongkong_main);
        changeHongKong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, HongKongActivity.class);
                startActivity(intent);
            }
        });

        changeTaiWan = (RelativeLayout) findViewById(R.id.profile_taiwan_main);
        changeTaiWan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, TaiWanActivity.class);
                startActivity(intent);
            }
        });

        changeName = (RelativeLayout) findViewById(R.id.profile_name_main);
        changeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name, pinyin and gender rows all open this same editor with no extra telling
                // it which row was tapped.
                Intent intent = new Intent(ProfileActivity.this, ChangePersonalInfoActivity.class);
                startActivity(intent);
            }
        });

        changePinyinName = (RelativeLayout) findViewById(R.id.profile_pinyin_main);
        changePinyinName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ChangePersonalInfoActivity.class);
                startActivity(intent);
            }
        });

        changeGender = (RelativeLayout) findViewById(R.id.profile_gender_main);
        changeGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ChangePersonalInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels a GET_INFO request still running so its listener is not delivered to a destroyed
        // screen.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * Cached avatar and phone from the "calnetia" preferences show at once. Name, pinyin and
     * gender arrive later from the server and overwrite nothing if the request fails.
     */
    private void loadProfile() {
        avatar = (CircleImageView) findViewById(R.id.profile_avatar);
        name = (TextView) findViewById(R.id.profile_name);
        pinyinName = (TextView) findViewById(R.id.profile_pinyin);
        gender = (TextView) findViewById(R.id.profile_gender);
        phoneNumber = (TextView) findViewById(R.id.profile_phone);

        SharedPreferences pref = getSharedPreferences("calnetia", MODE_PRIVATE);
        String avatarUrl = pref.getString("avatarUrl", null);
        String phone = pref.getString("phone", null);

        if (avatarUrl != null) {
            Picasso.with(ProfileActivity.this).load(avatarUrl).into(avatar);
        }
        // A missing phone preference passes null, which leaves the field empty.
        phoneNumber.setText(phone);

        VolleyHelper.addToRequestQueue(
                new CalneTiaJsonObjectRequest(
                        Request.Method.POST,
                        ApiUrlHelper.GET_INFO,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                int errorCode;
                                try {
                                    errorCode = response.getInt("errorCode");
                                    if (errorCode == 0) {
                                        // entity is read as a string and parsed again, which works
                                        // whether the server sends it as a JSON string or as a
                                        // nested object.
                                        JSONObject jsonObject = new JSONObject(response.getString("entity"));
                                        // getString throws JSONException for a missing key, which
                                        // skips every later update and the session check; a JSON
                                        // null comes back as the text "null".
                                        String mGender = jsonObject.getString("sex");
                                        String mName = jsonObject.getString("firstName");
                                        String mNickName = jsonObject.getString("lastName");
                                        String mPinYinName = jsonObject.getString("englishFirstName");
                                        String mPinYinNickName = jsonObject.getString("englishLastName");

                                        // Only "1" counts as male; any other value, including
                                        // "null", shows female.
                                        if (mGender.equals("1")) {
                                            gender.setText(R.string.male);
                                        } else {
                                            gender.setText(R.string.female);
                                        }
                                        // lastName is printed first with no separator, so lastName
                                        // "A" and firstName "B" show "AB"; if either is null the
                                        // previous text stays.
                                        if (!mName.equals("null") && !mNickName.equals("null")) {
                                            name.setText(mNickName + mName);
                                        }
                                        // The empty checks also keep substring(0, 1) in range.
                                        // Each part is recased, so "ZHANG" becomes "Zhang", and
                                        // the result shows englishLastName, a space, then
                                        // englishFirstName.
                                        if (!mPinYinName.isEmpty() && !mPinYinNickName.isEmpty()
                                                && !mPinYinName.equals("null") && !mPinYinNickName.equals("null")) {
                                            mPinYinName = mPinYinName.substring(0, 1).toUpperCase() + mPinYinName.substring(1).toLowerCase();
                                            mPinYinNickName = mPinYinNickName.substring(0, 1).toUpperCase() + mPinYinNickName.substring(1).toLowerCase();
                                            pinyinName.setText(mPinYinNickName + " " + mPinYinName);
                                        }
                                    } else {
                                        Toast.makeText(ProfileActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    // Runs after any parsed errorCode, success or not.
                                    SessionUtil.checkSessionInvalid(ProfileActivity.this, response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network failures are only logged; the cached avatar and phone
                                // stay as set above.
                                LogUtils.e(error.getMessage());
                            }
                        }
                ),
                TAG
        );
    }
}
