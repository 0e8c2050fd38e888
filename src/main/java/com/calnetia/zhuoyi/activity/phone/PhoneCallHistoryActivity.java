/*
 * Shows the call records stored for the signed-in user's phone in a list and reloads them from
 * CallRecordStore on every resume. A long press deletes one record, the clear button deletes all
 * of them, and a tap redials the record's other party. A tap first sends a POST to the
 * call-validity endpoint through Volley. M800Util.call runs only when the response has errorCode 0
 * and entity.valid true; a valid of false shows an insufficient-balance toast instead. contactList
 * is the same list object the adapter renders, so each change to it is followed by
 * notifyDataSetChanged, and each deletion hits the store before the in-memory list.
 */
package com.calnetia.zhuoyi.activity.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.phone.CallHistoryAdapter;
import com.calnetia.zhuoyi.db.CallRecordStore;
import com.calnetia.zhuoyi.model.phone.CallRecord;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.M800Util;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCallHistoryActivity extends BaseActivity {

    /**
     * Tag under which the validity request is added to VolleyHelper's queue.
     */
    private static final String TAG = "PhoneCallHistoryActivity";

    private CallHistoryAdapter callHistoryAdapter;
    /**
     * Passed by reference to the adapter and only cleared and refilled, never reassigned, so the
     * adapter always renders this same list.
     */
    private List<CallRecord> contactList;
    private ListView callHistory;
    private AwesomeTextView cleanCallHistory;

    private String balance;
    private String caller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call_history);
        SharedPreferences sharedPreferences = getSharedPreferences("calnetia", MODE_PRIVATE);
        balance = sharedPreferences.getString("balance", null);
        // The stored phone gets a "86" prefix to form the calling number, e.g. a stored "123"
        // becomes "86123". readDB and cleanCallRecords instead look records up by the unprefixed
        // phone.
        caller = "86" + sharedPreferences.getString("phone", null);

        contactList = new ArrayList<CallRecord>();
        callHistory = (ListView) findViewById(R.id.list_view_contact_history);
        // The adapter receives contactList itself, not a copy, which is why later edits only need
        // a notifyDataSetChanged.
        callHistoryAdapter = new CallHistoryAdapter(this, contactList);
        callHistory.setAdapter(callHistoryAdapter);

        callHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(PhoneCallHistoryActivity.this)
                        .setTitle(R.string.delete_call_history)
                        .setMessage(R.string.delete_call_history_confirmation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position was captured when the dialog opened, so it still has to
                                // point at the same record when Yes is pressed.
                                CallRecord record = contactList.get(position);
                                if (record != null) {
                                    // The row leaves the database by its id first, then the list
                                    // at the same position, and only then is the adapter told, so
                                    // the screen matches the store.
                                    deleteOneRecord(record.get_id());
                                    contactList.remove(position);
                                    callHistoryAdapter.notifyDataSetChanged();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                // Returning true consumes the long press, so the item click (which would start a
                // call) is not also delivered.
                return true;
            }
        });

        callHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               final CallRecord record = contactList.get(position);
                if (record != null) {
                   // The call is placed only after the server allows it; see m800CallOutValid.
                   // The other party of an incoming call is its caller.
                   m800CallOutValid("1".equals(record.getIsCallIn()) ? record.getCaller() : record.getCallee(), caller);
                }
            }
        });

        cleanCallHistory = (AwesomeTextView) findViewById(R.id.btn_delete_call_history);
        cleanCallHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PhoneCallHistoryActivity.this)
                        .setTitle(R.string.clear_call_history)
                        .setMessage(R.string.clear_call_history_confirmation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogId, int which) {
                                // The store is cleared for this phone before the in-memory list,
                                // so the next onResume reload returns nothing.
                                cleanCallRecords();
                                contactList.clear();
                                callHistoryAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading on every resume picks up records written while another screen was in front; the
        // list is refilled in place rather than replaced.
        List<CallRecord> list = readDB();
        contactList.clear();
        contactList.addAll(list);
        callHistoryAdapter.notifyDataSetChanged();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * Opens a store, queries all records for the stored phone (empty string if none is saved) and
     * closes the store before returning the list.
     */
    public List<CallRecord> readDB() {
        String phone = getSharedPreferences("calnetia", Context.MODE_PRIVATE).getString("phone", "");
        CallRecordStore store = new CallRecordStore(this);
        List<CallRecord> records = store.queryAll(phone);
        store.close();
        return records;
    }

    private void cleanCallRecords() {
        // Uses the same unprefixed phone key as readDB, so the rows cleared are exactly the ones
        // that were listed.
        String phone = getSharedPreferences("calnetia", Context.MODE_PRIVATE).getString("phone", "");
        CallRecordStore store = new CallRecordStore(this);
        store.deleteAll(phone);
        store.close();
    }

    /**
     * Deletes by record id alone, with no phone filter.
     */
    private void deleteOneRecord(int id) {
        CallRecordStore store = new CallRecordStore(this);
        store.delete(id);
        store.close();
    }

    /**
     * Returns at once; the outcome arrives later in the Volley callbacks. callee is the number to
     * dial and caller the prefixed own number.
     */
    private void m800CallOutValid(final String callee, final String caller) {
        Request request = new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.M800_CALL_OUT_VALID, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int errorCode = response.getInt("errorCode");
                    // A nonzero errorCode neither places a call nor shows a toast; only the
                    // session check below still runs.
                    if (errorCode == 0) {
                        JSONObject entityObj = response.getJSONObject("entity");
                        boolean valid = entityObj.getBoolean("valid");
                        if (!valid) {
                            Toast.makeText(PhoneCallHistoryActivity.this, R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
                        } else {
                            M800Util.call(PhoneCallHistoryActivity.this, callee, caller);
                        }
                    }

                    // Runs after the call or toast for every response that parsed, whatever its
                    // errorCode.
                    SessionUtil.checkSessionInvalid(PhoneCallHistoryActivity.this, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, with no message shown to the user.
                LogUtils.e(error.getMessage());
            }
        });

        VolleyHelper.addToRequestQueue(request, TAG);
    }
}
