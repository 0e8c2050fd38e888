/*
 * A contact picker that keeps one list, mContacts, shared with ContactsAdapter, and refills it
 * from ContactsManager at start and when the refresh button is tapped. Typing in the search box
 * replaces the adapter's data with a sorted, filtered view, and an empty query restores mContacts.
 * The side bar scrolls to the first row for a touched letter. Tapping a row sends the contact as
 * JSON, together with the host's action extra, to the detail screen. A touch listener registered
 * with the host hides the keyboard when a tap ends outside the search box.
 */
package com.calnetia.zhuoyi.fragment.voipcall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.phone.PhoneCallContactsDetailActivity;
import com.calnetia.zhuoyi.activity.calnetia.CalnetiaVoipActivity;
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

/**
 * Contact picker with a search box, a letter side bar and a manual refresh. The host must be a
 * CalnetiaVoipActivity, because onActivityCreated casts to it.
 */
public class FragmentPhoneCallContacts extends Fragment {

    public static final int GET_PHONE_NUMBER = 0;
    /**
     * Default for the "action" extra when the host activity's intent carries none.
     */
    public static final int MAKE_PHONE_CALL = 1;

    private ListView mContactList;
    /**
     * The same instance handed to the adapter. Callbacks refill it with clear and addAll instead
     * of reassigning it, so the adapter sees the change after notifyDataSetChanged.
     */
    private List<Contact> mContacts;
    private ContactsAdapter mAdapter;
    private SideBar mSideBar;
    private TextView mDialog;
    private ClearEditText clearEditText;
    private AwesomeTextView refreshContacts;


    /**
     * Acts only on ACTION_UP. It compares the touch point with the search box's window-coordinate
     * bounds, and an end point outside those bounds clears focus and hides the soft keyboard.
     */
    private CalnetiaVoipActivity.MyTouchListener mTouchListener = new CalnetiaVoipActivity.MyTouchListener() {

        @Override
        public void onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    //获取搜索框view的位置，下面的方法会得到view在窗口中的坐标
                    int[] location = new int[2];
                    clearEditText.getLocationInWindow(location);
                    int left = location[0];
                    int right = left + clearEditText.getWidth();
                    int top = location[1];
                    int bottom = top + clearEditText.getHeight();
                    //如果当前手指在搜索框的区域之外，清除焦点，并隐藏软键盘。
                    if ((event.getX() < left || event.getX() > right || event.getY() < top || event.getY() > bottom)) {
                        clearEditText.clearFocus();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(clearEditText.getWindowToken(), 0);
                    }
                    break;
            }
        }
    };

    public static FragmentPhoneCallContacts newInstance() {
        return new FragmentPhoneCallContacts();
    }

    public FragmentPhoneCallContacts() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_phone_call_contacts, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((CalnetiaVoipActivity)getActivity()).registerMyTouchListener(mTouchListener);
        // Must exist before initViews, because the adapter is built around this list.
        mContacts = new ArrayList<>();
        initViews();
        // Initial load of contacts. The list stays empty until onComplete runs.
        ContactsManager.getInstance().getContacts(new ContactsManager.ContactsReadyCallBack() {
            @Override
            public void onComplete(final List<Contact> contacts) {
                // The list update and notifyDataSetChanged are posted to the UI thread because the
                // callback may arrive on another thread.
                getActivity().runOnUiThread(new Runnable() {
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
        mContactList = (ListView) getView().findViewById(R.id.list_view_contact);
        mAdapter = new ContactsAdapter(getActivity(), mContacts);
        mContactList.setAdapter(mAdapter);
        mSideBar = (SideBar) getView().findViewById(R.id.side_bar);
        mDialog = (TextView) getView().findViewById(R.id.dialog);
        mSideBar.setTextView(mDialog);
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = mAdapter.getPositionForSection(s.charAt(0));
                // -1 means no row starts with that letter, so the list does not move.
                if (position != -1) {
                    mContactList.setSelection(position);
                }
            }
        });

        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PhoneCallContactsDetailActivity.class);
                Gson gson = new Gson();
                // The item comes from the adapter, which after filtering holds the filtered list,
                // so the position maps to what is on screen. The contact is passed as a Gson JSON
                // string.
                final String contactString = gson.toJson(mAdapter.getItem(position));
                intent.putExtra("contact", contactString);
                // Forwards the host's action, defaulting to MAKE_PHONE_CALL, so the detail screen
                // knows whether to call or return a number.
                intent.putExtra("action", getActivity().getIntent().getIntExtra("action",
                        MAKE_PHONE_CALL));
                startActivity(intent);
            }
        });

        clearEditText = (ClearEditText) getView().findViewById(R.id.filter_edit);
        // 根据输入框值更改数据并更新ListView
        clearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Filters again on every edit, including clearing the box, which restores the full
            // list.
            @Override
            public void afterTextChanged(Editable s) {
                // 根据值更改数据
                filterData(s.toString());
            }
        });
        refreshContacts = (AwesomeTextView) getView().findViewById(R.id.refresh_contacts);
        refreshContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The HUD stays up until the refresh callback dismisses it on the UI thread.
                final ProgressHUD progressHUD = ProgressHUD.show(getActivity(),
                        getString(R.string.syncing_contacts), true, null);
                ContactsManager.getInstance().refreshContacts(new ContactsManager.ContactsReadyCallBack() {
                    @Override
                    public void onComplete(final List<Contact> contacts) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same refill as the initial load, followed by dismissing the HUD
                                // once the list is updated.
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


    /**
     * 根据输入框值更改数据并更新ListView
     */
    private void filterData(String filterStr) {
        // Contacts match if the name contains the query, case-sensitively, or if its getSelling
        // spelling starts with the query. For example, typing "zh" keeps any name whose spelling
        // begins with "zh".
        List<Contact> filterDateList = new ArrayList<Contact>();

        if (TextUtils.isEmpty(filterStr)) {
            // An empty query uses mContacts itself, so the sort below reorders the shared list in
            // place.
            filterDateList = mContacts;
        } else {
            filterDateList.clear();
            for (Contact contact : mContacts) {
                String name = contact.getName();
                if (name.contains(filterStr) || CharacterParser.getInstance().getSelling(name).startsWith(filterStr)) {
                    filterDateList.add(contact);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterDateList, new ContactsManager.ContactsComparator());
        // The adapter receives either the filtered copy or mContacts itself, depending on the
        // query.
        mAdapter.updateListView(filterDateList);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
