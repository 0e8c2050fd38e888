/*
 * Shows the device contacts in an indexed list with a letter side bar and a text filter, and
 * returns a chosen phone number to its caller. Contacts arrive from ContactsManager through
 * callbacks that copy them into mContacts on the UI thread, and the refresh button asks for a
 * fresh read. Tapping a contact opens PhoneCallContactsDetailActivity with the contact as JSON and
 * the caller's action value. When that screen returns a number, this one puts it on its own Intent
 * as phoneNumber and finishes with RESULT_OK.
 */
package com.calnetia.zhuoyi.activity.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.phone.ContactsAdapter;
import com.calnetia.zhuoyi.model.phone.Contact;
import com.calnetia.zhuoyi.util.CharacterParser;
import com.calnetia.zhuoyi.util.ContactsManager;
import com.calnetia.zhuoyi.view.ClearEditText;
import com.calnetia.zhuoyi.view.ProgressHUD;
import com.calnetia.zhuoyi.view.SideBar;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhoneCallContactsActivity extends BaseActivity {

    private SideBar mSideBar;
    private ListView mContactList;
    private TextView mDialog;
    private ContactsAdapter mAdapter;
    /**
     * Passed to the adapter's constructor; callbacks clear and refill this same list in place and
     * then notify the adapter.
     */
    private List<Contact> mContacts;
    private ClearEditText clearEditText;
    private AwesomeTextView refreshContacts;

    /**
     * Request code for the detail screen, and also the default action when the caller sends none.
     */
    public static final int GET_PHONE_NUMBER = 0;
    public static final int MAKE_PHONE_CALL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call_contacts);
        mContacts = new ArrayList<Contact>();
        initViews();
        // The callback is wrapped in runOnUiThread because it may arrive off the main thread, and
        // the list and adapter must only change on the UI thread.
        ContactsManager.getInstance().getContacts(new ContactsManager.ContactsReadyCallBack() {
            @Override
            public void onComplete(final List<Contact> contacts) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContacts.clear();
                        mContacts.addAll(contacts);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void initViews() {
        mContactList = (ListView) findViewById(R.id.list_view_contact);
        mAdapter = new ContactsAdapter(this, mContacts);
        mContactList.setAdapter(mAdapter);

        mSideBar = (SideBar) findViewById(R.id.side_bar);
        mDialog = (TextView) findViewById(R.id.dialog);
        mSideBar.setTextView(mDialog);
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Looks up the adapter's row for the touched letter by its first character; -1
                // means no such section, and the list stays where it is.
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if ( position != -1 ) {
                    mContactList.setSelection(position);
                }
            }
        });

        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PhoneCallContactsActivity.this, PhoneCallContactsDetailActivity.class);
                Gson gson = new Gson();
                // Reads the item from the adapter rather than mContacts, because after filtering
                // the clicked position refers to the adapter's current list.
                String contactString =gson.toJson(mAdapter.getItem(position));
                intent.putExtra("contact", contactString);
                // Forwards the action this screen was started with, defaulting to
                // GET_PHONE_NUMBER, so the detail screen's adapter gets the same mode.
                intent.putExtra("action", getIntent().getIntExtra("action", GET_PHONE_NUMBER));
                startActivityForResult(intent, GET_PHONE_NUMBER);
            }
        });

        clearEditText = (ClearEditText) findViewById(R.id.filter_edit);
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filterData(s.toString());
            }
        });

        refreshContacts = (AwesomeTextView)findViewById(R.id.refresh_contacts);
        refreshContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed inside the UI-thread update, after the refreshed list
                // has been handed to the adapter.
                final ProgressHUD progressHUD = ProgressHUD.show(
                        PhoneCallContactsActivity.this,
                        getString(R.string.syncing_contacts),
                        true, null);
                ContactsManager.getInstance().refreshContacts(new ContactsManager.ContactsReadyCallBack() {
                    @Override
                    public void onComplete(final List<Contact> contacts) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mContacts.clear();
                                mContacts.addAll(contacts);
                                mAdapter.notifyDataSetChanged();
                                progressHUD.dismiss();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_UP:
                int[] leftTop = { 0, 0 };

                clearEditText.getLocationInWindow(leftTop);

                int left = leftTop[0];
                int right = left + clearEditText.getWidth();
                int top = leftTop[1];
                int bottom = top + clearEditText.getHeight();

                if (ev.getX() < left || ev.getX() > right || ev.getY() < top
                        || ev.getY() > bottom) {
                    clearEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(clearEditText.getWindowToken(), 0);
                }

                break;
        }
        return super.dispatchTouchEvent(ev);
    }


    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * Empty text reuses mContacts itself, so the sort below reorders mContacts in place. Otherwise
     * it keeps contacts whose name contains the text or whose getSelling form of the name starts
     * with it. The result is sorted with ContactsComparator and handed to the adapter.
     */
    private void filterData(String filterStr) {
        List<Contact> filterDateList = new ArrayList<Contact>();
        if ( TextUtils.isEmpty(filterStr) ) {
            filterDateList = mContacts;
        } else {
            filterDateList.clear();
            for ( Contact contact : mContacts ) {
                String name = contact.getName();
                // For example, the filter zh keeps a contact whose getSelling result starts with
                // zh even if the name itself lacks those letters.
                if ( name.contains(filterStr) || CharacterParser.getInstance().getSelling(name).startsWith(filterStr) ) {
                    filterDateList.add(contact);
                }
            }
        }
        Collections.sort(filterDateList, new ContactsManager.ContactsComparator());
        mAdapter.updateListView(filterDateList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch ( requestCode ) {
            case GET_PHONE_NUMBER :
                // Relays the detail screen's phoneNumber back through this activity's own
                // launching Intent, so the original caller receives it under the same key; a
                // cancel or null data leaves this screen open.
                if ( resultCode == RESULT_OK &&  data != null ) {
                    getIntent().putExtra("phoneNumber", data.getStringExtra("phoneNumber"));
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                break;
            default:

        }
    }
}
