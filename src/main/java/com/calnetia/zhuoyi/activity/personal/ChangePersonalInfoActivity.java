/*
 * Loads the user's profile when the screen opens, lets the user edit four name fields and sex,
 * then saves them. initView binds the views and queues a GET_INFO request whose response fills the
 * fields and shows a check mark on one sex row. Clicks on the two sex rows change the sex field
 * and swap the marks, and save, once all four names are non-empty, queues UPDATE_INFO with the
 * phone number stored in preferences. The sex and name fields are shared by the load response, the
 * click handlers and getParams. Both requests use TAG, so onDestroy cancels whichever is still
 * pending.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePersonalInfoActivity extends BaseActivity {

    private static final String TAG = "ChangePersonalInfoActivity";
    
    private AwesomeTextView save;

    private EditText editLastName;
    private EditText editFirstName;
    private EditText editEnglishLastName;
    private EditText editEnglishFirstName;
    private RelativeLayout sexMale;
    private RelativeLayout sexFemale;
    private AwesomeTextView isMale;
    private AwesomeTextView isFemale;
    
    /**
     * 1 means male and 0 female, as the row handlers set it. It starts at 0 with neither mark
     * shown until the load response or a click sets one.
     */
    private int sex;
    private String firstName;
    private String lastName;
    private String englishFirstName;
    private String englishLastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_change_personal_info);
        // Read once at creation and made final so the save listener can pass it on; it is null if
        // no phone was stored.
        final String phone = getSharedPreferences("calnetia", MODE_PRIVATE).getString("phone", null);
        
        // Must run before the listeners below are set, because it assigns sexMale and sexFemale.
        initView();
        save = (AwesomeTextView) findViewById(R.id.save_change_personal_info);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank value in any one of the four name fields blocks the save.
                if (editLastName.getText().toString().isEmpty() || editFirstName.getText().toString().isEmpty() || editEnglishLastName.getText().toString().isEmpty() || editEnglishFirstName.getText().toString().isEmpty()) {
                    Toast.makeText(ChangePersonalInfoActivity.this, R.string.fill_incompletely, Toast.LENGTH_SHORT).show();
                } else {
                    updateInfo(phone);
                }
            }
        });

        sexMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the view updates when male is already selected; the female handler below
                // does the same for 0.
                if (sex != 1) {
                    sex = 1;
                    isMale.setVisibility(View.VISIBLE);
                    isFemale.setVisibility(View.INVISIBLE);
                }
            }
        });
        
        sexFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sex != 0) {
                    sex = 0;
                    isMale.setVisibility(View.INVISIBLE);
                    isFemale.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }
    
    private void initView() {
        editLastName = (EditText) findViewById(R.id.last_name);
        editFirstName = (EditText) findViewById(R.id.first_name);
        editEnglishLastName = (EditText) findViewById(R.id.english_last_name);
        editEnglishFirstName = (EditText) findViewById(R.id.english_first_name);
        sexMale = (RelativeLayout) findViewById(R.id.sex_male_main);
        sexFemale = (RelativeLayout) findViewById(R.id.sex_female_main);
        isMale = (AwesomeTextView) findViewById(R.id.sex_male);
        isFemale = (AwesomeTextView) findViewById(R.id.sex_female);
        
        // Queued from initView, so the profile is requested each time the activity is created.
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.GET_INFO, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("errorCode") == 0) {
                        // The entity arrives as a string that holds JSON, so it is parsed a second
                        // time.
                        JSONObject entity = new JSONObject(response.getString("entity"));
                        // A missing key throws JSONException, which is caught below, so later
                        // fields stay unfilled.
                        sex = entity.getInt("sex");
                        firstName = entity.getString("firstName");
                        lastName = entity.getString("lastName");
                        englishFirstName = entity.getString("englishFirstName");
                        englishLastName = entity.getString("englishLastName");
                        // Any value other than 1 shows the female mark; for example 2 shows female
                        // even though the field keeps 2.
                        if (sex == 1) {
                            isMale.setVisibility(View.VISIBLE);
                            isFemale.setVisibility(View.INVISIBLE);
                        } else {
                            isFemale.setVisibility(View.VISIBLE);
                            isMale.setVisibility(View.INVISIBLE);
                        }
                        // Unset fields come back as the string "null"
                        if (!lastName.equals("null")) {
                            editLastName.setText(lastName);
                        }
                        if (!firstName.equals("null")) {
                            editFirstName.setText(firstName);
                        }
                        if (!englishLastName.equals("null")) {
                            editEnglishLastName.setText(englishLastName);
                        }
                        if (!englishFirstName.equals("null")) {
                            editEnglishFirstName.setText(englishFirstName);
                        }
                    } else {
                        // A nonzero errorCode leaves the fields empty and only shows this message.
                        Toast.makeText(ChangePersonalInfoActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                    }
                    SessionUtil.checkSessionInvalid(ChangePersonalInfoActivity.this, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged; the form stays empty and gives the user no
                // message.
                LogUtils.e(error.getMessage());
            }
        }), TAG);
    }
    
    private void updateInfo(final String phone) {
        // The edits are copied into the fields before queuing because getParams reads those
        // fields, not the views, when it builds the body.
        lastName = editLastName.getText().toString();
        firstName = editFirstName.getText().toString();
        englishLastName = editEnglishLastName.getText().toString();
        englishFirstName = editEnglishFirstName.getText().toString();
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.UPDATE_INFO, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("errorCode") == 0) {
                        Toast.makeText(ChangePersonalInfoActivity.this, R.string.updating_successfully, Toast.LENGTH_SHORT).show();
                        
                        // On success, CLEAR_TOP brings an existing ProfileActivity to the top of
                        // the task, and finish() closes this screen.
                        Intent intent = new Intent(ChangePersonalInfoActivity.this, ProfileActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(ChangePersonalInfoActivity.this, R.string.updating_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Runs after either branch, so a session-expiry code is handled even when the
                    // update failed.
                    SessionUtil.checkSessionInvalid(ChangePersonalInfoActivity.this, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed save is only logged; the activity stays open with the user's edits.
                LogUtils.e(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                // Sends the last value set by the load response or a row click, as the string "0"
                // or "1" (or whatever number the server returned).
                params.put("sex", String.valueOf(sex));
                params.put("firstName", firstName);
                params.put("lastName", lastName);
                params.put("englishFirstName", englishFirstName);
                params.put("englishLastName", englishLastName);
                return params;
            }
        }, TAG);
    }
}
