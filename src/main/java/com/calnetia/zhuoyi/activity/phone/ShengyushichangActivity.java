/*
 * Lists the account's plans whose type lies between 200 and 299 inclusive, with a progress HUD
 * shown until the account-info request ends. onCreate binds the adapter to the plans list, shows
 * the HUD and starts a thread that only builds the POST request and adds it to VolleyHelper's
 * queue. Responses are handled in the Volley listeners. On errorCode 0, the entity is parsed, its
 * plans array is turned into Plan objects with Gson, the list is filtered in place and the adapter
 * is notified.
 */
package com.calnetia.zhuoyi.activity.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.phone.ShengyushichangAdapter;
import com.calnetia.zhuoyi.model.calnetia.Plan;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShengyushichangActivity extends BaseActivity {

    private ListView mShengyushichangList;
    private ShengyushichangAdapter mAdapter;
    private ProgressHUD mProgressHUD;
    /**
     * Shared with the adapter as the same object; a response clears and refills it rather than
     * replacing it.
     */
    private List<Plan> plans = new ArrayList<>();

    /**
     * Tag under which the account-info request is queued.
     */
    private String TAG = "23333";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shengyushichang);
        mShengyushichangList = (ListView) findViewById(R.id.shengyushichanglist);
        mAdapter = new ShengyushichangAdapter(this, plans);
        mShengyushichangList.setAdapter(mAdapter);
        // The HUD is dismissed on any server response, on a JSON error and on a network
        // error.
        mProgressHUD = ProgressHUD.show(this, getString(R.string.loading), true, null);
        // The thread does no network work itself; it only enqueues the request, and the result
        // comes back through the listeners below.
        new Thread() {
            @Override
            public void run() {
                loadAccountInfo();
            }
        }.start();

    }

    public void onBackButtonClicked(View v) {
        finish();
    }

    private void loadAccountInfo() {
        CalneTiaJsonObjectRequest jsonObjectRequest = new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.GET_ACCOUNT_INFO,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int errorCode = response.getInt("errorCode");
                            if (errorCode == 0) {
                                // Reading entity with getString and parsing it again accepts
                                // either a nested JSON object or a string holding JSON.
                                JSONObject entityObject = new JSONObject(response.getString("entity"));
                                Gson gson = new Gson();
                                List<Plan> plans1 = gson.fromJson(entityObject.getJSONArray("plans").toString(), new TypeToken<List<Plan>>() {
                                }.getType());
                                plans.clear();
                                for (Plan p : plans1) {
                                    // Both bounds are included: types 200 and 299 are kept, while
                                    // 199 and 300 are dropped.
                                    if (p.getType() >= 200 && p.getType() <= 299) {
                                        plans.add(p);
                                    }
                                }
                                // Notifying before dismissing the HUD means the filtered plans are
                                // already in the list when it becomes visible.
                                mAdapter.notifyDataSetChanged();
                                mProgressHUD.dismiss();
                            } else {
                                mProgressHUD.dismiss();
                            }
                        } catch (JSONException e) {
                            // A missing key or a malformed entity leaves the list as it was but
                            // still dismisses the HUD, so the screen is not left blocked.
                            e.printStackTrace();
                            mProgressHUD.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
                mProgressHUD.dismiss();
            }
        });

        VolleyHelper.addToRequestQueue(jsonObjectRequest, TAG);
    }

}
