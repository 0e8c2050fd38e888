/*
 * Shows the user's balance history as one list built from consumption, recharge and transfer
 * records, fetched from three POST endpoints. onCreate shows a progress HUD and starts a thread
 * that queues the three requests. Each successful response replaces its category cache and appends
 * mapped RecordAll rows to the list the adapter was built with. Only the bill request dismisses
 * the HUD, through a handler message. A top popup filters the view: each option clears the shared
 * list and refills it from the cached category lists without new requests, and onDestroy cancels
 * every request tagged with TAG.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.personal.BalanceAdapter;
import com.calnetia.zhuoyi.model.personal.RecordAll;
import com.calnetia.zhuoyi.model.personal.RecordBill;
import com.calnetia.zhuoyi.model.calnetia.AccountRecharge;
import com.calnetia.zhuoyi.model.calnetia.Transfer;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.ProgressHUD;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds three per-category caches and one combined display list. The caches are filled in network
 * callbacks, and the display list is appended to there and rebuilt in the popup click listeners.
 */
public class BalanceActivity extends BaseActivity {
    /**
     * Every request is queued with this tag so that onDestroy can cancel all pending ones in one
     * call.
     */
    private static final String TAG = "BalanceActivity";
    /**
     * Static nested class holding only a weak reference, so a queued message does not keep a
     * finished activity reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<BalanceActivity> mActivity;

        public MyHandler(BalanceActivity activity) {
            mActivity = new WeakReference<BalanceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity has been collected, and the message is then
            // ignored. msg.what is never checked, so any message dismisses the HUD.
            BalanceActivity activity = mActivity.get();
            if (activity != null) {
                activity.mProgressHUD.dismiss();
            }
        }
    }

    /**
     * Built in a field initializer, so the handler binds to the looper of the thread that
     * constructs the activity.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * The same list object is handed to BalanceAdapter. Network callbacks append to it without
     * clearing it, whatever filter is selected, and the popup filters clear and refill it.
     */
    private List<RecordAll> allRecords;
    private List<RecordBill> billRecords;// 全部消费记录
    private List<AccountRecharge> rechargeRecords;// 全部充值记录
    private List<Transfer> transferRecords;// 全部转赠记录
    private ListView balance;
    private BalanceAdapter balanceAdapter;
    private AwesomeTextView showHistory;
    private ProgressHUD mProgressHUD;
    private PopupWindow mPopupWindow;
    private View popupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_balance);

        // All four lists exist before the adapter is built and before any request is queued, so
        // callbacks never see a null list.
        allRecords = new ArrayList<RecordAll>();
        billRecords = new ArrayList<RecordBill>();
        rechargeRecords = new ArrayList<AccountRecharge>();
        transferRecords = new ArrayList<Transfer>();

        balance = (ListView) findViewById(R.id.list_view_balance);
        balanceAdapter = new BalanceAdapter(this, allRecords);
        balance.setAdapter(balanceAdapter);
        // 显示历史记录
        showHistory = (AwesomeTextView) findViewById(R.id.btn_balance);
        showHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopwindow(v);
            }
        });
        // Shown before the requests start. Only the bill request, on response or on error, sends
        // the message that dismisses it.
        mProgressHUD = ProgressHUD.show(this, getString(R.string.loading), true, null);
        // loadAllRecord only queues three requests, so this thread ends once they are queued, and
        // the results arrive later through the listeners.
        new Thread() {
            @Override
            public void run() {
                loadAllRecord();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancels the requests tagged with TAG before teardown, so that their listeners do not run
        // against a destroyed activity.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    /* 获得消费记录 */
    private void loadBillRecord() {

        // Fetches consumption records. This is the only request whose listeners, on both success
        // and error, dismiss the progress HUD.
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST,
                ApiUrlHelper.GET_BILL_RECORD, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    SessionUtil.checkSessionInvalid(BalanceActivity.this, response);
                    // Only errorCode 0 changes any list. Other codes leave the lists as they are.
                    // A missing errorCode or entities key throws JSONException, which is caught
                    // below.
                    if (response.getInt("errorCode") == 0) {
                        Gson gson = new Gson();
                        // 将JSONArray数组转成字符串,然后在进行Gson解析
                        List<RecordBill> list = gson.fromJson(response.getJSONArray("entities")
                                .toString(), new TypeToken<List<RecordBill>>() {
                        }.getType());
                        // Replaces the cached bill list rather than appending to it, so later
                        // popup filters rebuild from the latest response alone.
                        billRecords.clear();
                        billRecords.addAll(list);
                        // Appends rows and does not replace them. If two recharge rows arrived
                        // first, three bills make allRecords five rows.
                        for (RecordBill record : billRecords) {
                            RecordAll recordAll = new RecordAll();
                            recordAll.setOperation("消费操作");
                            // For bills the amount shown comes from getTotal, while recharges and
                            // transfers use getAmount.
                            recordAll.setMoney(record.getTotal());
                            recordAll.setTime(record.getTime());
                            recordAll.setName(record.getName());
                            allRecords.add(recordAll);
                        }
                        balanceAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so the HUD is dismissed on success, on a nonzero
                // errorCode and on a JSONException alike.
                mHandler.sendEmptyMessage(0);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                LogUtils.e(error.getMessage());
                // The error path also dismisses the HUD, so a failed bill request does not leave
                // the spinner up.
                mHandler.sendEmptyMessage(0);
            }
        }), TAG);
    }

    /* 获得充值记录 */
    private void loadRechargeRecord() {

        // Fetches recharge records. Its listeners never message the handler, so this request has
        // no effect on the HUD.
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST,
                ApiUrlHelper.GET_ACCOUNT_RECHARGE_RECORD, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    SessionUtil.checkSessionInvalid(BalanceActivity.this, response);
                    if (response.getInt("errorCode") == 0) {
                        Gson gson = new Gson();
                        // 将JSONArray数组转成字符串,然后在进行Gson解析
                        List<AccountRecharge> list = gson.fromJson(response.getJSONArray("entities")
                                .toString(), new TypeToken<List<AccountRecharge>>() {
                        }.getType());
                        // Replaces the recharge cache that the "all" and recharge filters read
                        // from.
                        rechargeRecords.clear();
                        rechargeRecords.addAll(list);
                        for (AccountRecharge record : rechargeRecords) {
                            RecordAll recordAll = new RecordAll();
                            recordAll.setOperation("充值操作");
                            recordAll.setMoney(record.getAmount());
                            recordAll.setTime(record.getTime());
                            // For recharges the row name is the recharge type name rather than a
                            // record name.
                            recordAll.setName(record.getTypeName());
                            allRecords.add(recordAll);
                        }
                        balanceAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Only logs the error. The recharge cache and the displayed rows stay as they
                // were.
                LogUtils.e(error.getMessage());
            }
        }), TAG);
    }

    /* 获得转赠记录 type:0为转入 1为转出 */
    private void loadTransferRecord() {

        // Fetches transfer records. As with recharges, its result does not affect the HUD.
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST,
                ApiUrlHelper.GET_TRANSFER_RECORD, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    SessionUtil.checkSessionInvalid(BalanceActivity.this, response);
                    if (response.getInt("errorCode") == 0) {
                        Gson gson = new Gson();
                        // 将JSONArray数组转成字符串,然后在进行Gson解析
                        List<Transfer> list = gson.fromJson(response.getJSONArray("entities")
                                .toString(), new TypeToken<List<Transfer>>() {
                        }.getType());
                        // Replaces the transfer cache that the "all" and transfer filters read
                        // from.
                        transferRecords.clear();
                        transferRecords.addAll(list);
                        for (Transfer record : transferRecords) {
                            RecordAll recordAll = new RecordAll();
                            // Type "0" is labelled incoming and "1" outgoing, and the name is set
                            // to the same label. Any other type value leaves operation and name
                            // unset by this loop.
                            if (record.getType().equals("0")) {
                                recordAll.setOperation("转赠操作转入");
                                recordAll.setName("转赠操作转入");
                            }
                            if (record.getType().equals("1")) {
                                recordAll.setOperation("转赠操作转出");
                                recordAll.setName("转赠操作转出");
                            }
                            recordAll.setMoney(record.getAmount());
                            recordAll.setTime(record.getTime());
                            allRecords.add(recordAll);
                        }
                        balanceAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Only logs the error. The transfer cache and the displayed rows stay as they
                // were.
                LogUtils.e(error.getMessage());
            }
        }), TAG);
    }

    /**
     * Queues the requests in the order bill, recharge, transfer. Rows are appended to allRecords
     * in whatever order the responses complete, not in this order.
     */
    private void loadAllRecord() {

        loadBillRecord();
        loadRechargeRecord();
        loadTransferRecord();
    }
    /* 点击历史记录按钮后 */
    private void showPopwindow(View v) {
        // The popup and its view are built once, on the first tap, and reused on every later tap.
        if (mPopupWindow == null) {
            popupView = LayoutInflater.from(this).inflate(R.layout.popup_top_balance_option, null);
            // Fills the screen in both dimensions. The final true makes the popup focusable so
            // that it receives key events.
            mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            mPopupWindow.setAnimationStyle(R.style.popup_top);
            // A non-null background drawable lets an outside touch or the back key dismiss the
            // popup on older platform versions.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        mPopupWindow.showAsDropDown(v, 0, 0);
        // The rows are looked up again on every show. setOnClickListener replaces the previous
        // listener, so listeners do not pile up across shows.
        final RelativeLayout allRecord = (RelativeLayout) popupView.findViewById(R.id.all);
        final RelativeLayout rechargeRecord = (RelativeLayout) popupView.findViewById(R.id.recharge_record);
        final RelativeLayout buyRecord = (RelativeLayout) popupView.findViewById(R.id.buy_record);
        final RelativeLayout transferRecord = (RelativeLayout) popupView.findViewById(R.id.transfer_record);
        // 点击全部后
        allRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Child 1 of each option row is treated as its selection marker. Each listener
                // makes its own row's marker visible and hides the other three.
                rechargeRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 充值记录
                buyRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 消费记录
                transferRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 转赠记录
                allRecord.getChildAt(1).setVisibility(View.VISIBLE);
                // Rebuilds the list from the caches in the fixed order recharge, bill, transfer.
                // With 2 recharges, 3 bills and 1 transfer the result is 6 rows in that order,
                // whatever order the responses originally arrived in.
                allRecords.clear();
                for (AccountRecharge record : rechargeRecords) {
                    RecordAll recordAll = new RecordAll();
                    recordAll.setOperation("充值操作");
                    recordAll.setMoney(record.getAmount());
                    recordAll.setTime(record.getTime());
                    recordAll.setName(record.getTypeName());
                    allRecords.add(recordAll);
                }
                for (RecordBill record : billRecords) {
                    RecordAll recordAll = new RecordAll();
                    recordAll.setOperation("消费操作");
                    recordAll.setMoney(record.getTotal());
                    recordAll.setTime(record.getTime());
                    recordAll.setName(record.getName());
                    allRecords.add(recordAll);
                }
                for (Transfer record : transferRecords) {
                    RecordAll recordAll = new RecordAll();
                    // Unlike the load callback, this uses else, so any type other than "0" is
                    // labelled as outgoing here.
                    if (record.getType().equals("0")) {// 转赠转入
                        recordAll.setOperation("转赠操作转入");
                        recordAll.setName("转赠操作转入");
                    } else {// 转赠转出
                        recordAll.setOperation("转赠操作转出");
                        recordAll.setName("转赠操作转出");
                    }
                    recordAll.setMoney(record.getAmount());
                    recordAll.setTime(record.getTime());
                    allRecords.add(recordAll);
                }
                // The adapter holds this same list object, so notifying it after the list is
                // refilled redraws the rows.
                balanceAdapter.notifyDataSetChanged();
                // The popup is dismissed only after the list has been refreshed, so the choice
                // takes effect at once.
                mPopupWindow.dismiss();
            }
        });
        // 点击充值记录后
        rechargeRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rechargeRecord.getChildAt(1).setVisibility(View.VISIBLE);// 充值记录
                buyRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 消费记录
                transferRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 转赠记录
                allRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 除充值外均隐藏
                // Shows only the cached recharge rows. With 2 recharges the list becomes exactly 2
                // rows until another filter is chosen or a response appends more.
                allRecords.clear();
                for (AccountRecharge record : rechargeRecords) {
                    RecordAll recordAll = new RecordAll();
                    recordAll.setOperation("充值操作");
                    recordAll.setMoney(record.getAmount());
                    recordAll.setTime(record.getTime());
                    recordAll.setName(record.getTypeName());
                    allRecords.add(recordAll);
                }
                balanceAdapter.notifyDataSetChanged();
                mPopupWindow.dismiss();
            }
        });
        // 点击购买记录后
        buyRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rechargeRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 充值记录
                buyRecord.getChildAt(1).setVisibility(View.VISIBLE);// 消费记录
                transferRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 转赠记录
                allRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 除购买外均隐藏
                // Shows only the cached bill rows. Their amounts come from getTotal, as in the
                // load callback.
                allRecords.clear();
                for (RecordBill record : billRecords) {
                    RecordAll recordAll = new RecordAll();
                    recordAll.setOperation("消费操作");
                    recordAll.setMoney(record.getTotal());
                    recordAll.setTime(record.getTime());
                    recordAll.setName(record.getName());
                    allRecords.add(recordAll);
                }
                balanceAdapter.notifyDataSetChanged();
                mPopupWindow.dismiss();
            }
        });
        // 点击转赠记录后
        transferRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rechargeRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 充值记录
                buyRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 消费记录
                transferRecord.getChildAt(1).setVisibility(View.VISIBLE);// 转赠记录
                allRecord.getChildAt(1).setVisibility(View.INVISIBLE);// 除转赠外均隐藏
                // Shows only the cached transfer rows, using the same labels as the "all" filter.
                allRecords.clear();
                for (Transfer record : transferRecords) {
                    RecordAll recordAll = new RecordAll();
                    // A type of "0" is labelled incoming, and every other value is labelled
                    // outgoing.
                    if (record.getType().equals("0")) {// 转赠转入
                        recordAll.setOperation("转赠操作转入");
                        recordAll.setName("转赠操作转入");
                    } else {// 转赠转出
                        recordAll.setOperation("转赠操作转出");
                        recordAll.setName("转赠操作转出");
                    }
                    recordAll.setMoney(record.getAmount());
                    recordAll.setTime(record.getTime());
                    allRecords.add(recordAll);
                }
                balanceAdapter.notifyDataSetChanged();
                mPopupWindow.dismiss();
            }
        });
    }
}
