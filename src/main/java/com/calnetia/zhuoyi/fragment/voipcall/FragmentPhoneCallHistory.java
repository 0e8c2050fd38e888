/*
 * Shows the saved call records for the phone number stored in the "calnetia" preferences,
 * reloading them from CallRecordStore on every resume. A tap on a record calls its other party
 * through M800Util.call when the saved balance allows it. A long press deletes one record, and the
 * clear button deletes every record for that phone; both ask for confirmation first. Deletions go
 * to the store first, then change the in-memory list, and then notify the adapter. contactList is
 * the list the adapter was built with, so it is cleared and refilled in place rather than
 * replaced. Each store access opens a new CallRecordStore and closes it after a single operation.
 */
package com.calnetia.zhuoyi.fragment.voipcall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.adapter.phone.CallHistoryAdapter;
import com.calnetia.zhuoyi.db.CallRecordStore;
import com.calnetia.zhuoyi.model.phone.CallRecord;
import com.calnetia.zhuoyi.util.M800Util;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.util.ArrayList;
import java.util.List;

public class FragmentPhoneCallHistory extends Fragment {

    public static FragmentPhoneCallHistory newInstance() {
        return new FragmentPhoneCallHistory();
    }

    private ListView callHistory;
    /**
     * The same list instance is handed to the adapter, so it must be changed in place followed by
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private List<CallRecord> contactList;
    private CallHistoryAdapter callHistoryAdapter;
    private AwesomeTextView cleanCallHistory;

    /**
     * caller is the saved phone with "86" in front and is passed along as the calling number;
     * balance is the raw saved string, parsed again on each tap.
     */
    private String caller, balance;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_phone_call_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Balance and phone are read here rather than in onResume, so a value saved later is only
        // seen after the view is created again.
        SharedPreferences setting = getActivity().getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        balance = setting.getString("balance", null);
        // For example, a saved phone of "13800000000" gives a caller of "8613800000000".
        caller = "86" + setting.getString("phone", null);

        // The list starts empty and is first filled by onResume, which runs after this method.
        contactList = new ArrayList<>();

        callHistory = (ListView) getView().findViewById(R.id.list_view_contact_history);

        callHistoryAdapter = new CallHistoryAdapter(getActivity(), contactList);
        callHistory.setAdapter(callHistoryAdapter);
        callHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete_call_history)
                        .setMessage(R.string.delete_call_history_confirmation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position is the row captured at the long press; the dialog uses
                                // it when the user confirms.
                                CallRecord item = contactList.get(position);
                                if (item != null) {
                                    // The record is deleted from the store by its id before the
                                    // row is removed, so the next reload in onResume agrees with
                                    // the list on screen.
                                    deleteOneRecord(item.get_id());
                                    contactList.remove(position);
                                    callHistoryAdapter.notifyDataSetChanged();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                return true;
            }
        });
        callHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CallRecord item = contactList.get(position);
                if (item != null) {
                    // A call is placed only when the saved balance parses above zero. Zero or a
                    // negative balance, or none saved, shows a toast instead.
                    if (balance == null || Double.valueOf(balance) <= 0) {
                        Toast.makeText(getActivity(), R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
                    } else {
                        // The other party of an incoming call is its caller.
                        M800Util.call(getActivity(), "1".equals(item.getIsCallIn()) ? item.getCaller() : item.getCallee(), caller);
                    }
                }
            }
        });
        cleanCallHistory = (AwesomeTextView) getView().findViewById(R.id.btn_delete_call_history);
        cleanCallHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.clear_call_history)
                        .setMessage(R.string.clear_call_history_confirmation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the records for the saved phone are deleted; the local list
                                // is then emptied to match.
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
    public void onResume() {
        super.onResume();
        // The whole list is replaced on every resume, so records added or removed while the
        // fragment was hidden appear.
        List<CallRecord> list = readDB();
        contactList.clear();
        contactList.addAll(list);
        callHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * Queries by the saved phone, or by an empty string if none is saved, and closes the store
     * before returning the list.
     */
    public List<CallRecord> readDB() {
        SharedPreferences setting = getActivity().getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        String phone = setting.getString("phone", "");
        CallRecordStore store = new CallRecordStore(getActivity());
        List<CallRecord> list = store.queryAll(phone);
        store.close();
        return list;
    }

    private void cleanCallRecords() {
        SharedPreferences setting = getActivity().getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        String phone = setting.getString("phone", "");
        CallRecordStore store = new CallRecordStore(getActivity());
        store.deleteAll(phone);
        store.close();
    }

    /**
     * Deletes by record id alone, without checking the saved phone.
     */
    private void deleteOneRecord(int id) {
        CallRecordStore store = new CallRecordStore(getActivity());
        store.delete(id);
        store.close();
    }
}
