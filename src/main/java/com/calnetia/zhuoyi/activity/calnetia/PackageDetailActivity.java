/*
 * Shows the details of a Plan passed as JSON in the "plan" extra, with the price text from the
 * "price" extra and a boolean "isAtGuowai" extra. The plan type decides which actions appear.
 * Types 100 to 199 get an activate button that writes the plan key through SmsHelper once SMS
 * permissions are held, plus an APN or call button. Types 200 to 299 may get a call-forwarding
 * link. When permissions must be requested, onRequestPermissionsResult resumes activation. A
 * failed write copies an encoded key and opens ManuallyWriteKeyGuideActivity.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.activity.phone.JietingshezhiActivity;
import com.calnetia.zhuoyi.model.calnetia.Plan;
import com.calnetia.zhuoyi.util.ClipboardUtils;
import com.calnetia.zhuoyi.util.SmsHelper;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.calnetia.zhuoyi.view.round.CircleImageView;

public class PackageDetailActivity extends BaseActivity {
    private Plan mPlan;

    private TextView mActivate;
    private TextView mGotoAPN;
    private TextView mDescription;
    private TextView mTitle;
    private CircleImageView mFlag;
    private TextView mStatus;
    private TextView mPrice;
    private TextView mDate;
    private WebView mDesc;
    private LinearLayout mFlowPanel;
    private TextView mGotoCallForwarding;

    private boolean isAtGuowai = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_package_detail);
        isAtGuowai = getIntent().getBooleanExtra("isAtGuowai", false);
        Gson gson = new Gson();
        // The extra must hold Plan JSON, since every line below dereferences mPlan.
        mPlan = gson.fromJson(getIntent().getStringExtra("plan"), Plan.class);

        mFlag = (CircleImageView) findViewById(R.id.flag);
        Picasso.with(this).load(mPlan.getIconUrl()).into(mFlag);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(mPlan.getCarrier());
        mDescription = (TextView) findViewById(R.id.description);
        mDescription.setText(mPlan.getName());
        mStatus = (TextView) findViewById(R.id.status);
        mStatus.setText(mPlan.getStatusStr());
        mPrice = (TextView) findViewById(R.id.price);
        mPrice.setText(getIntent().getStringExtra("price"));
        mDate = (TextView) findViewById(R.id.date);
        mDate.setText(getString(R.string.period_of_validity)+mPlan.getStartEnd());
        mDesc = (WebView) findViewById(R.id.desc);
        // The plan description is rendered as HTML with no base URL.
        mDesc.loadDataWithBaseURL(null, mPlan.getDesc(), "text/html", "UTF-8", null);

        /* 流量面板 */
        mFlowPanel = (LinearLayout) findViewById(R.id.flow_panel);

        mGotoCallForwarding = (TextView) findViewById(R.id.goto_callforwarding);

        mGotoAPN = (TextView) findViewById(R.id.goto_apn);
        mActivate = (TextView) findViewById(R.id.write_number);

        // For types 100 to 199 inclusive, both buttons start disabled and the branches below
        // re-enable them. The flow panel is shown and call forwarding is hidden.
        if (mPlan.getType() >= 100 && mPlan.getType() <= 199) {
            mGotoAPN.setEnabled(false);
            mActivate.setEnabled(false);

            mFlowPanel.setVisibility(View.VISIBLE);
            mGotoCallForwarding.setVisibility(View.GONE);

            // When the plan name contains this literal, both buttons are enabled. The APN button
            // is relabelled to place an ACTION_CALL to a fixed number, and a SecurityException
            // from the call is only logged, with no feedback to the user.
            if (mPlan.getType() >= 100 && mPlan.getType() <= 199 && mPlan.getName().contains("体验")) {
                mGotoAPN.setEnabled(true);
                mActivate.setEnabled(true);
                mGotoAPN.setText(R.string.qiehuanyuansimka);
                mGotoAPN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phoneString ="007";
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:"+phoneString));
                        try {
                            startActivity(intent);
                        }catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Only status 1 enables the buttons, and the APN button stays disabled when the
                // APN is null or empty. For example, status 1 with apn "" leaves activate enabled
                // and APN disabled; any other status leaves both disabled.
                if (mPlan.getStatus() == 1) {
                    mActivate.setEnabled(true);
                    mGotoAPN.setEnabled(true);
                    if (mPlan.getApn() == null || mPlan.getApn().isEmpty()) {
                        mActivate.setEnabled(true);
                        mGotoAPN.setEnabled(false);
                    }
                }

                // The APN is copied to the clipboard before opening the APN setup guide, so the
                // user can paste it there.
                mGotoAPN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardUtils.copy(mPlan.getApn(), PackageDetailActivity.this);
                        startActivity(new Intent(PackageDetailActivity.this, ApnSettingGuideActivity.class));
                    }
                });
                // Outside the isAtGuowai case, the flow panel shown above is hidden again.
                if (!isAtGuowai) {
                    mFlowPanel.setVisibility(View.GONE);
                    mGotoCallForwarding.setVisibility(View.GONE);
                }
            }

            mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On API 23 and up, if any of the three SMS permissions is missing, all three
                    // are requested with code 0 and activation continues in
                    // onRequestPermissionsResult. Older versions activate directly.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                                checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                                checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS}, 0);
                        } else {
                            activatePackage(mPlan.getKey());
                        }
                    } else {
                        activatePackage(mPlan.getKey());
                    }
                }
            });
        } else if (mPlan.getType() >= 200 && mPlan.getType() <= 299) {
            // Type 201 hides both panels, while other 200-range types show the call-forwarding
            // link. Types outside both ranges get no changes here.
            if (mPlan.getType() == 201) {
                mFlowPanel.setVisibility(View.GONE);
                mGotoCallForwarding.setVisibility(View.GONE);
            } else {
                mFlowPanel.setVisibility(View.GONE);
                mGotoCallForwarding.setVisibility(View.VISIBLE);
                mGotoCallForwarding.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PackageDetailActivity.this, JietingshezhiActivity.class));
                    }
                });
            }
        }
    }

    /**
     * The public signature taking a View is the form the layout onClick attribute requires.
     */
    public void onBackButtonClicked(View view) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // Only the first result is checked, which is READ_SMS given the request order, so
                // activation proceeds even if the other two permissions were denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activatePackage(mPlan.getKey());
                }
                break;
        }
    }

    /**
     * A null key does nothing, not even the dialog. If writeCMDSmall returns false, the hex key is
     * converted to bytes and Base64-encoded without line breaks for manual entry (bytes 0x0A 0x0B
     * give "Cgs="). That text is copied and the manual guide is opened.
     */
    private void activatePackage(String key) {
        if (key != null) {
            boolean result = SmsHelper.getInstance().writeCMDSmall(key);
            if (result) {
                Toast.makeText(this, R.string.activating_package_successfully, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.activating_package_failed, Toast.LENGTH_SHORT).show();
                String encodedKey = Base64.encodeToString(ElvavoSimpleCrypto.hexToBytes(key), Base64.NO_WRAP);
                ClipboardUtils.copy(encodedKey, PackageDetailActivity.this);
                startActivity(new Intent(this, ManuallyWriteKeyGuideActivity.class));
            }
            // The dialog is shown after either outcome, so on failure it is raised on this
            // activity while the guide starts.
            new AlertDialog.Builder(this).setTitle(R.string.apn_setting).setMessage(R.string.apn_setting_msg).setPositiveButton(R.string.i_know, null).show();
        }
    }
}
