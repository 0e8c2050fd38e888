/*
 * Lists the account's recharge records. onCreate binds an adapter to an empty list and posts a
 * request to the recharge-record endpoint. On success the list contents are replaced with the
 * parsed "entities" array and the adapter is refreshed. The request carries TAG and is cancelled
 * in onDestroy.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.calnetia.AccountRechargeHistoryAdapter;
import com.calnetia.zhuoyi.model.calnetia.AccountRecharge;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRechargeHistoryActivity extends BaseActivity {
    private static final String TAG = "AccountRechargeHistoryActivity";
    private ListView rechargeHistory;
    private AccountRechargeHistoryAdapter rechargeHistoryAdapter;
    /**
     * Backing list shared with the adapter; it is only changed in place, so the adapter always
     * sees the current records.
     */
    private List<AccountRecharge> recharge;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_account_recharge_history);
        recharge = new ArrayList<>();
        rechargeHistory = (ListView) findViewById(R.id.list_view_account_recharge_history);
        rechargeHistoryAdapter = new AccountRechargeHistoryAdapter(this, recharge);
        rechargeHistory.setAdapter(rechargeHistoryAdapter);

        loadAccountRechargeHistory();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a late response from updating the list of a destroyed screen.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }


    private void loadAccountRechargeHistory() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                        Request.Method.POST,
                        ApiUrlHelper.GET_ACCOUNT_RECHARGE_RECORD,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A non-zero errorCode shows loading_failed and leaves the
                                    // list unchanged.
                                    if (response.getInt("errorCode") == 0) {
                                        Gson gson = new Gson();
                                        // The TypeToken keeps the element type, so Gson builds
                                        // AccountRecharge objects rather than generic maps.
                                        List<AccountRecharge> entities = gson.fromJson(
                                                response.getJSONArray("entities").toString(),
                                                new TypeToken<List<AccountRecharge>>() {
                                                }.getType()
                                        );
                                        // Clear followed by addAll replaces earlier contents; an
                                        // empty array leaves the list empty.
                                        recharge.clear();
                                        recharge.addAll(entities);
                                        rechargeHistoryAdapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(AccountRechargeHistoryActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    // The session check runs for both success and error codes.
                                    SessionUtil.checkSessionInvalid(AccountRechargeHistoryActivity.this, response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors are only logged; the list keeps what it had, which is
                                // nothing on the first load.
                                LogUtils.e(error.getMessage());
                            }
                        }
                ), TAG
        );
    }
}
