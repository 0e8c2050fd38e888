/*
 * onCreate binds the adapter to invoicedBills and starts loadBills, which posts one GET_BUY_RECORD
 * request for the current page. Each non-empty page adds its invoiced bills to the shared list,
 * refreshes the adapter, advances page and calls loadBills again from inside the response
 * listener. Pages are therefore fetched one after another, never in parallel. The chain ends on
 * the first empty page, a non-zero errorCode, a JSON error or a network error, and only the
 * empty-page ending updates the empty view.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.personal.BillHistoryAdapter;
import com.calnetia.zhuoyi.model.personal.Bill;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases already invoiced. The server keeps no invoice list of its own, so the screen reads
 * the purchase records (GET_BUY_RECORD, page by page from 0 until a page comes back empty) and
 * shows those marked invoiced.
 */
public class ReceiptHistoryActivity extends BaseActivity {

    private static final String TAG = "ReceiptHistoryActivity";
    /**
     * Passed to the adapter at creation and only appended to afterwards. notifyDataSetChanged is
     * called after each page so the list shows the new rows.
     */
    private final List<Bill> invoicedBills = new ArrayList<>();
    private BillHistoryAdapter mAdapter;
    private View mEmpty;
    /**
     * The next page to request, starting at 0. getParams reads it when the body is built, so it
     * must be incremented before the next loadBills call, as the listener does.
     */
    private int page = 0;
    /**
     * The page size sent with every request.
     */
    private final int size = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_receipt_history);

        mEmpty = findViewById(R.id.receipt_history_empty);
        ListView list = (ListView) findViewById(R.id.list_view_receipt_history);
        mAdapter = new BillHistoryAdapter(this, invoicedBills);
        list.setAdapter(mAdapter);
        loadBills();
    }

    @Override
    protected void onDestroy() {
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    private void loadBills() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.GET_BUY_RECORD,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errorCode") == 0) {
                                List<Bill> list = new Gson().fromJson(response.getJSONArray("entities").toString(),
                                        new TypeToken<List<Bill>>() {
                                        }.getType());
                                if (list != null && list.size() > 0) {
                                    for (Bill bill : list) {
                                        // Only bills with getInvoiced() == 1 are kept. A page of
                                        // 10 bills with none invoiced still counts as non-empty,
                                        // so the next page is loaded anyway.
                                        if (bill.getInvoiced() == 1) {
                                            invoicedBills.add(bill);
                                        }
                                    }
                                    mAdapter.notifyDataSetChanged();
                                    ++page;
                                    loadBills();
                                } else {
                                    // The empty view appears only when the whole run found no
                                    // invoiced bill. For example, pages 0 and 1 full of uninvoiced
                                    // bills followed by an empty page 2 shows it.
                                    mEmpty.setVisibility(invoicedBills.isEmpty() ? View.VISIBLE : View.GONE);
                                }
                            } else {
                                // A failure code stops the chain. Bills already loaded stay
                                // listed, and the empty view is left as it was.
                                Toast.makeText(ReceiptHistoryActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                            }
                            SessionUtil.checkSessionInvalid(ReceiptHistoryActivity.this, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error is only logged. The chain stops and nothing is shown to
                        // the user.
                        LogUtils.e(error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                params.put("size", String.valueOf(size));
                return params;
            }
        }, TAG);
    }
}
