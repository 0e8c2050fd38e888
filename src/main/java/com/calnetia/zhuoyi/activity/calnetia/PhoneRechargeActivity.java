/*
 * Shows a phone-recharge screen with two tabs, each backed by its own fragment, and one shared
 * button that tells the selected tab's fragment to recharge. The phone field starts with the own
 * number and balance stored in private preferences. Whenever the field reaches 11 characters, the
 * activity does three things: it starts a background carrier lookup, resolves a display name (own
 * number or contact), and rebuilds the current fragment so it gets the new number. The lookup
 * thread posts the raw response body to MyHandler, which parses it on the main thread and fills
 * the carrier label. A contact picker started with request code 0 can also supply the number.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.activity.phone.PhoneCallContactsActivity;
import com.calnetia.zhuoyi.fragment.calnetia.PhoneRechargeFragmentByFlow;
import com.calnetia.zhuoyi.fragment.calnetia.PhoneRechargeFragmentByMoney;
import com.calnetia.zhuoyi.model.phone.Contact;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.ContactsManager;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.NetworkStateUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电话费充值界面
 */
public class PhoneRechargeActivity extends BaseActivity {

    /**
     * Shows the stored balance; its current text is passed to the flow fragment as the "balance"
     * argument whenever that fragment is created.
     */
    private TextView mMoneyBalance;
    private EditText mPhone;
    private TextView mName;
    private TextView mCarrier;

    private ImageView mContact;

    private Button mRecharge;
    /**
     * Tab container currently highlighted: child 0 is its label TextView and child 1 its underline
     * view. It is null until the first onTabClick in onCreate, and both the recharge button and
     * refreshFragment read its id, so they rely on that first call.
     */
    private ViewGroup mCurrentTab;

    /**
     * Fragments are created lazily and kept, so switching tabs only hides and shows them;
     * refreshFragment replaces or nulls them when the number changes.
     */
    private Fragment mCurrentFragment;
    private Fragment mRechargeByMoney, mRechargeByFlow;

    /**
     * Created with the activity so the lookup thread can hand results to the main thread; the weak
     * reference lets the activity be collected while a lookup is still running.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private static class MyHandler extends Handler {
        private final WeakReference<PhoneRechargeActivity> mActivity;
        public MyHandler(PhoneRechargeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A result is dropped if the activity is gone. msg.obj is the response body. errNum 0
            // means success, and retData holds the carrier name, shown wrapped in full-width
            // parentheses. Any other errNum is put into the failure string's format placeholder.
            // Malformed JSON is only printed.
            final PhoneRechargeActivity activity = mActivity.get();
            if (activity != null) {
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    int err = jsonObject.getInt("errNum");
                    if (err == 0) {
                        JSONObject retData = new JSONObject(jsonObject.getString("retData"));
                        // An empty carrier leaves the label as it was, which is blank after
                        // afterTextChanged cleared it before the request.
                        if (!retData.getString("carrier").isEmpty()) {
                            activity.mCarrier.setText("（" + retData.getString("carrier") + "）");
                        }
                    } else {
                        Toast.makeText(activity, String.format(activity.getString(R.string.phone_querying_failed), err), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calnetia_phone_recharge);

        // Balance and own phone come from the same private preferences file. Either may be null if
        // never stored; the views then show nothing and getCarrier only shows the empty-number
        // toast.
        SharedPreferences preferences = getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        String balance = preferences.getString("balance", null);
        mMoneyBalance = (TextView) findViewById(R.id.money_all);
        mMoneyBalance.setText(balance);

        String ownPhone = preferences.getString("phone", null);
        mPhone = (EditText) findViewById(R.id.phone);
        mPhone.setText(ownPhone);
        mPhone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field clears it so a new number is typed from scratch; returning
                // false lets the EditText still handle the touch for focus and cursor.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    mPhone.setText("");
                return false;
            }
        });
        // The watcher is attached after the initial setText, so the prefilled own number does not
        // trigger it; the explicit getCarrier call further down covers that number.
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only at exactly 11 characters, e.g. when the 11th digit is typed. At 10 or
                // 12 characters nothing happens, so the previous carrier, name and fragment stay
                // on screen.
                if (mPhone.length() == 11) {
                    mCarrier.setText("");
                    getCarrier(mPhone.getText().toString());

                    SharedPreferences preferences = getSharedPreferences("calnetia", Context.MODE_PRIVATE);
                    String ownPhone = preferences.getString("phone", null);
                    String phoneNumber = mPhone.getText().toString();
                    // The bound own number gets a fixed label instead of a contact search. Other
                    // numbers are resolved through a callback, falling back to the not-in-contacts
                    // label when no contact or no name is found.
                    if (phoneNumber.equals(ownPhone)) {
                        mName.setText(R.string.binding_phone_number);
                    } else {
                        ContactsManager.getInstance().findContactByNumber(phoneNumber, new ContactsManager.ContactFoundCallBack() {
                            @Override
                            public void onComplete(Contact contact) {
                                if (contact == null || contact.getName() == null) {
                                    mName.setText(R.string.not_in_contact);
                                } else {
                                    mName.setText(contact.getName());
                                }
                            }
                        });
                    }

                    // Rebuilds the visible fragment so it is created with the new number.
                    refreshFragment();
                }
            }
        });

        mName = (TextView) findViewById(R.id.name);
        // Starts with the own-number label because the field was prefilled with the stored own
        // phone.
        mName.setText(R.string.binding_phone_number);

        mCarrier = (TextView) findViewById(R.id.carrier);
        getCarrier(ownPhone);

        mContact = (ImageView) findViewById(R.id.contact);
        mContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhoneRechargeActivity.this, PhoneCallContactsActivity.class);
                intent.putExtra("action", PhoneCallContactsActivity.GET_PHONE_NUMBER);
                // Request code 0 is the one onActivityResult handles.
                startActivityForResult(intent, 0);
            }
        });

        mRecharge = (Button) findViewById(R.id.recharge);
        mRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast relies on mCurrentFragment holding the fragment type that matches the
                // selected tab, which switchFragment and refreshFragment set together with the
                // tab.
                if (mCurrentTab.getId() == R.id.tab_by_money) {
                    ((PhoneRechargeFragmentByMoney) mCurrentFragment).rechargeByMoney();
                } else if (mCurrentTab.getId() == R.id.tab_by_flow) {
                    ((PhoneRechargeFragmentByFlow) mCurrentFragment).rechargeByFlow();
                }
            }
        });

        // Runs with the saved state and the container id before the initial tab is chosen; the
        // flow tab is the default, and selecting it creates and shows the first fragment.
        removeRestoredFragments(savedInstanceState, R.id.fragment_container_phone_recharge);
        onTabClick(findViewById(R.id.tab_by_flow));
    }

    /**
     * 点击 back 按钮返回
     */
    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * A click on the already selected tab is ignored. Otherwise the old tab's label and underline
     * get their normal colours back, the new tab's label and underline are painted in the theme
     * colour, and the matching fragment is shown.
     */
    public void onTabClick(View view) {
        if (view != mCurrentTab) {
            // unSelect the current tab
            if (mCurrentTab != null) {
                mCurrentTab.getChildAt(0).setSelected(false);
                ((TextView) mCurrentTab.getChildAt(0)).setTextColor(getResources().getColor(R.color.tab_font_color));
                mCurrentTab.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.wheat));
            }
            // color the selected tab as theme color
            mCurrentTab = (ViewGroup) view;
            mCurrentTab.getChildAt(0).setSelected(true);
            ((TextView) mCurrentTab.getChildAt(0)).setTextColor(getResources().getColor(R.color.theme_color));
            mCurrentTab.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.theme_color));
            switchFragment(view.getId());
        }
    }

    /**
     * Hides the current fragment, then adds the target fragment only if it is not yet added, so
     * repeated switches reuse the same instances and keep their state. The flow fragment captures
     * phone and balance only when first created; later number changes reach it through
     * refreshFragment. An id other than the two tabs leaves mCurrentFragment as it was, and it is
     * shown again.
     */
    private void switchFragment(int tabId) {
        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            ftx.hide(mCurrentFragment);
        }
        switch (tabId) {
            case R.id.tab_by_money:
                if (mRechargeByMoney == null) {
                    mRechargeByMoney = PhoneRechargeFragmentByMoney.newInstance();
                }
                if (!mRechargeByMoney.isAdded()) {
                    ftx.add(R.id.fragment_container_phone_recharge, mRechargeByMoney);
                }
                mCurrentFragment = mRechargeByMoney;
                break;
            case R.id.tab_by_flow:
                if (mRechargeByFlow == null) {
                    mRechargeByFlow = PhoneRechargeFragmentByFlow.newInstance();
                    Bundle args = new Bundle();
                    args.putString("phone", mPhone.getText().toString());
                    args.putString("balance", mMoneyBalance.getText().toString());
                    mRechargeByFlow.setArguments(args);
                }
                if (!mRechargeByFlow.isAdded()) {
                    ftx.add(R.id.fragment_container_phone_recharge, mRechargeByFlow);
                }
                mCurrentFragment = mRechargeByFlow;
                break;
        }
        ftx.show(mCurrentFragment);
        ftx.commit();
    }

    /**
     * 手机号码变更后，重新实例化当前 fragment
     */
    private void refreshFragment() {
        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
        // Only the selected tab's fragment is recreated, and only if it is already added. The
        // other tab's fragment is removed and nulled, so switchFragment builds it fresh with the
        // new number on the next tab switch.
        switch (mCurrentTab.getId()) {
            case R.id.tab_by_money:
                if (mRechargeByMoney != null && mRechargeByMoney.isAdded()) {
                    ftx.remove(mRechargeByMoney);
                    mRechargeByMoney = PhoneRechargeFragmentByMoney.newInstance();
                    ftx.add(R.id.fragment_container_phone_recharge, mRechargeByMoney);
                }
                mCurrentFragment = mRechargeByMoney;
                if (mRechargeByFlow != null && mRechargeByFlow.isAdded()) {
                    ftx.remove(mRechargeByFlow);
                    mRechargeByFlow = null;
                }
                break;
            case R.id.tab_by_flow:
                if (mRechargeByFlow != null && mRechargeByFlow.isAdded()) {
                    ftx.remove(mRechargeByFlow);
                    mRechargeByFlow = PhoneRechargeFragmentByFlow.newInstance();
                    Bundle args = new Bundle();
                    args.putString("phone", mPhone.getText().toString());
                    args.putString("balance", mMoneyBalance.getText().toString());
                    mRechargeByFlow.setArguments(args);
                    ftx.add(R.id.fragment_container_phone_recharge, mRechargeByFlow);
                }
                mCurrentFragment = mRechargeByFlow;
                if (mRechargeByMoney != null && mRechargeByMoney.isAdded()) {
                    ftx.remove(mRechargeByMoney);
                    mRechargeByMoney = null;
                }
                break;
        }
        ftx.show(mCurrentFragment);
        // commitAllowingStateLoss lets the commit go through even after the activity's state was
        // saved, where commit would throw.
        ftx.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    // Keeps only digits, parentheses and '+'. For example, "138 0000 0000" becomes
                    // "13800000000". A number with a "+86" prefix stays longer than 11 characters
                    // and is rejected below.
                    String phoneNumber = data.getStringExtra("phoneNumber").replaceAll("[^(0-9)+]", "");

                    if (phoneNumber.length() != 11) {
                        Toast.makeText(this, R.string.phone_number_illegal_2, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // Setting the text fires the watcher, which at 11 characters already runs the
                    // carrier lookup, the name lookup and the fragment refresh; the name lookup
                    // below runs that step once more.
                    mPhone.setText(phoneNumber);
                    SharedPreferences preferences = getSharedPreferences("calnetia", Context.MODE_PRIVATE);
                    String ownPhone = preferences.getString("phone", null);

                    if (phoneNumber.equals(ownPhone)) {
                        mName.setText(R.string.binding_phone_number);
                    } else {
                        ContactsManager.getInstance().findContactByNumber(phoneNumber, new ContactsManager.ContactFoundCallBack() {
                            @Override
                            public void onComplete(Contact contact) {
                                if (contact == null || contact.getName() == null) {
                                    mName.setText(R.string.not_in_contact);
                                } else {
                                    mName.setText(contact.getName());
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the number and connectivity on the calling thread, showing a toast and returning on
     * failure. It then fetches the base lookup URL with the number appended, on a new thread. The
     * body is read line by line with CRLF appended, logged, and sent to mHandler as msg.obj. Any
     * exception, including an HTTP error status surfacing from getInputStream, is only printed and
     * no message is sent, so the carrier label stays blank.
     */
    private void getCarrier(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast toast = Toast.makeText(this, R.string.empty_phone_number, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (!NetworkStateUtils.isNetworkConnected(this)) {
            Toast toast = Toast.makeText(this, R.string.unable_to_connect_network, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        final String requestUrl = ApiUrlHelper.CARRIER_LOOKUP + phoneNumber;
        new Thread() {
            @Override
            public void run() {
                BufferedReader reader;
                StringBuilder sb = new StringBuilder();
                try {
                    URL url = new URL(requestUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // The API key is sent in the apikey request header.
                    connection.setRequestProperty("apikey", "YOUR_API_KEY");
                    connection.connect();
                    InputStream is = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String strRead;
                    while ((strRead = reader.readLine()) != null) {
                        sb.append(strRead);
                        sb.append("\r\n");
                    }
                    reader.close();
                    LogUtils.i(sb.toString());
                    Message msg = new Message();
                    msg.obj = sb.toString();
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
