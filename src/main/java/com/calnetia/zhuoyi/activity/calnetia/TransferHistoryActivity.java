/*
 * Fetches the user's transfer records with one POST request and shows them in a list. onCreate
 * binds an adapter to a list this class owns and then starts the request. The success callback
 * replaces that list's contents in place. onDestroy cancels whatever is still queued under this
 * screen's tag.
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
import com.calnetia.zhuoyi.adapter.calnetia.TransferHistoryAdapter;
import com.calnetia.zhuoyi.model.calnetia.Transfer;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferHistoryActivity extends BaseActivity
{

    private static final String TAG = "TransferHistoryActivity";

    /**
     * Shared with the adapter. It is created once and only cleared and refilled, never replaced,
     * so the adapter always reads the current rows.
     */
    private List<Transfer> transfer;
    private TransferHistoryAdapter transferHistoryAdapter;
    private ListView transferHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_transfer_history);

        transfer = new ArrayList<>();

        transferHistory = (ListView) findViewById(R.id.list_view_transfer_history);
        transferHistoryAdapter = new TransferHistoryAdapter(this, transfer);
        transferHistory.setAdapter(transferHistoryAdapter);

        loadTransferHistory();
    }

    @Override
    protected void onDestroy()
    {
        // Uses the same TAG the request was queued with in loadTransferHistory; the two must match
        // for the cancel to reach it.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    private void loadTransferHistory()
    {
        VolleyHelper.addToRequestQueue(
                new CalneTiaJsonObjectRequest(
                        Request.Method.POST,
                        ApiUrlHelper.GET_TRANSFER_RECORD,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                try
                                {
                                    // getInt throws JSONException when errorCode is missing. That
                                    // skips both the list update and the session check below.
                                    int errorCode = response.getInt("errorCode");
                                    if (errorCode == 0)
                                    {
                                        Gson gson = new Gson();
                                        // The "entities" array is turned back into text and parsed
                                        // by Gson into Transfer objects. The anonymous TypeToken
                                        // subclass keeps the List<Transfer> element type that
                                        // erasure would otherwise drop. An empty array yields an
                                        // empty list and clears the screen.
                                        List<Transfer> list = gson.fromJson(
                                                response.getJSONArray("entities").toString(),
                                                new TypeToken<List<Transfer>>()
                                                {
                                                }.getType());
                                        transfer.clear();
                                        transfer.addAll(list);
                                        transferHistoryAdapter.notifyDataSetChanged();
                                    }
                                    else
                                    {
                                        Toast.makeText(TransferHistoryActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    // Runs for zero and nonzero error codes alike, after the list
                                    // update or the failure toast.
                                    SessionUtil.checkSessionInvalid(TransferHistoryActivity.this, response);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // Network and HTTP errors are only logged. The list stays as it
                                // was and the user sees no message.
                                LogUtils.e(error.getMessage());
                            }
                        }),
                TAG);
    }

}
