/*
 * Shows the user's purchase records page by page and filters them on the device by status. Each
 * load request from the RefreshListView posts the current page and size, adds the returned bills
 * to allBills, advances the page and re-runs the filter. The filter rebuilds showedBills, the list
 * the adapter draws from, out of allBills according to list_status. The dropdown popup only
 * changes list_status and re-runs the filter. Every request is tagged with TAG so that onDestroy
 * can cancel whatever is still pending.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.personal.BillHistoryAdapter;
import com.calnetia.zhuoyi.model.personal.Bill;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.RefreshListView;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillHistoryActivity extends BaseActivity {
    private static final String TAG = "BillHistoryActivity";
    /**
     * Zero-based page index sent with every request. It only advances after a non-empty page
     * arrives, so after an empty reply the next load asks for the same page again.
     */
    private int page = 0;
    private int size = 10;
    /**
     * Filter used by showBillByStatus: 10 keeps every bill, and any other value keeps only bills
     * whose getStatus() equals it. It starts at 10, so the first page is shown unfiltered.
     */
    private int list_status = 10;
    private BillHistoryAdapter billHistoryAdapter;
    private RefreshListView billsView;
    /**
     * Every bill received so far, across all pages; the filter always reads from this list.
     */
    private List<Bill> allBills;
    /**
     * This is the same list instance the adapter receives, so it is refilled in place and never
     * replaced; a new list would not reach the adapter.
     */
    private List<Bill> showedBills;

    private PopupWindow mPopupWindow;
    private View popupView;
    private AwesomeTextView showHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_bill_history);

        allBills = new ArrayList<>();
        showedBills = new ArrayList<>();
        billsView = (RefreshListView) findViewById(R.id.list_view_bills);
        billHistoryAdapter = new BillHistoryAdapter(this, showedBills);
        billsView.setAdapter(billHistoryAdapter);
        billsView.setOnLoadListener(new RefreshListView.OnLoadListener() {
            @Override
            public void onLoad() {
                loadBills();
            }
        });

        showHistory = (AwesomeTextView) findViewById(R.id.btn_bill_history);
        showHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopwindow(v);
            }
        });

        // Called last, once the adapter and the load listener are both in place.
        billsView.loadStart();
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tagged TAG so that no response toasts or touches the list after the
        // activity is finished.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * 加载消费记录
     */
    private void loadBills() {
        // One request per load: it posts page and size and appends the returned entities; the
        // list's loading state is ended on every outcome.
        VolleyHelper.addToRequestQueue(
                new CalneTiaJsonObjectRequest(Request.Method.POST,
                        ApiUrlHelper.GET_BUY_RECORD,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // errorCode 0 is the only success case; any other code shows
                                    // loading_failed and changes nothing.
                                    if (response.getInt("errorCode") == 0) {
                                        Gson gson = new Gson();
                                        List<Bill> list = gson.fromJson(
                                                response.getJSONArray("entities").toString(),
                                                new TypeToken<List<Bill>>() {
                                                }.getType());
                                        // Example: with page 0 and size 10, a reply with 10 bills
                                        // makes allBills hold 10 and sets page to 1; a later empty
                                        // reply only shows no_more_bill.
                                        if (list != null && list.size() > 0) {
                                            for (Bill bill : list) {
                                                allBills.add(bill);
                                            }
                                            // Re-filters all loaded bills, so new rows appear only
                                            // if they match the current list_status.
                                            showBillByStatus();
                                            ++page;
                                        } else {
                                            Toast.makeText(BillHistoryActivity.this,
                                                    R.string.no_more_bill,
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        Toast.makeText(BillHistoryActivity.this,
                                                R.string.loading_failed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    // Runs for both success and error codes, as long as errorCode
                                    // could be read.
                                    SessionUtil.checkSessionInvalid(BillHistoryActivity.this, response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Sits outside the try, so loading also ends when a missing field
                                // throws JSONException.
                                billsView.loadComplete();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(error.getMessage());
                        Toast.makeText(BillHistoryActivity.this,
                                R.string.loading_failed,
                                Toast.LENGTH_SHORT).show();
                        billsView.loadComplete();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // getParams reads the field when the request body is built, so it sends
                        // the current value; after two non-empty pages that is page=2, size=10.
                        params.put("page", String.valueOf(page));
                        params.put("size", String.valueOf(size));
                        return params;
                    }
                }, TAG);
    }

    private void showPopwindow(View anchor){
        // The popup is inflated once and reused on later clicks; the true argument makes it
        // focusable.
        if (mPopupWindow == null) {
            popupView = LayoutInflater.from(this).inflate(R.layout.popup_top_bill_option,null);
            mPopupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT, true);
            mPopupWindow.setAnimationStyle(R.style.popup_top);//设置动画效果
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        mPopupWindow.showAsDropDown(anchor,0,0);

        final RelativeLayout showApplyBills = (RelativeLayout)popupView.findViewById(R.id.bill_apply);
        final RelativeLayout showApplySuccessBills = (RelativeLayout)popupView.findViewById(R.id.bill_apply_success);
        final RelativeLayout showApplyFailBills = (RelativeLayout)popupView.findViewById(R.id.bill_apply_fail);
        final RelativeLayout showAllBills = (RelativeLayout)popupView.findViewById(R.id.bill_all);
        final RelativeLayout showCancel = (RelativeLayout)popupView.findViewById(R.id.bill_cancel);

        // These listeners are set again on every show, and each new listener replaces the previous
        // one on the same row.
        showAllBills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second child of each row acts as a selection marker: it is made visible on
                // the tapped row and invisible on the other four.
                showApplyBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showApplySuccessBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showApplyFailBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showAllBills.getChildAt(1).setVisibility(View.VISIBLE);
                showCancel.getChildAt(1).setVisibility(View.INVISIBLE);
                // Nothing is fetched here; the filter runs over rows already loaded.
                list_status = 10;
                showBillByStatus();
                mPopupWindow.dismiss();
            }
        });

        showApplyBills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApplyBills.getChildAt(1).setVisibility(View.VISIBLE);
                showApplySuccessBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showApplyFailBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showAllBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showCancel.getChildAt(1).setVisibility(View.INVISIBLE);
                // Each of the remaining rows stores its own value here, and that value is compared
                // directly with Bill.getStatus().
                list_status = 0;
                showBillByStatus();
                mPopupWindow.dismiss();
            }
        });

        showApplySuccessBills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApplyBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showApplySuccessBills.getChildAt(1).setVisibility(View.VISIBLE);
                showApplyFailBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showAllBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showCancel.getChildAt(1).setVisibility(View.INVISIBLE);
                list_status = 1;
                showBillByStatus();
                mPopupWindow.dismiss();
            }
        });

        showApplyFailBills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApplyBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showApplySuccessBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showApplyFailBills.getChildAt(1).setVisibility(View.VISIBLE);
                showAllBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showCancel.getChildAt(1).setVisibility(View.INVISIBLE);
                list_status = -1;
                showBillByStatus();
                mPopupWindow.dismiss();
            }
        });

        showCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApplyBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showApplySuccessBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showApplyFailBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showAllBills.getChildAt(1).setVisibility(View.INVISIBLE);
                showCancel.getChildAt(1).setVisibility(View.VISIBLE);
                list_status = 11;
                showBillByStatus();
                mPopupWindow.dismiss();
            }
        });
    }

    private void showBillByStatus() {
        // Clearing first keeps repeated calls, one after every page and every filter change, from
        // duplicating rows.
        showedBills.clear();
        if (list_status == 10) {
            showedBills.addAll(allBills);
            billHistoryAdapter.notifyDataSetChanged();
        } else {
            for (Bill bill : allBills) {
                // Example: loaded statuses [0, 1, -1, 0] with list_status 0 give two rows; with
                // list_status 11, only bills whose status is 11 are kept.
                if (list_status == bill.getStatus()) {
                    showedBills.add(bill);
                }
            }
            billHistoryAdapter.notifyDataSetChanged();
        }

    }

}
