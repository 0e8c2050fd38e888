/*
 * Lists call prices passed in through the Intent extra "callPrices", with a side letter bar and a
 * filter box. Touching a letter on the bar jumps the list to the adapter's first position for that
 * letter. Each text change filters the full list: a name matches if it contains the typed text, or
 * if CharacterParser's getSelling of the name starts with it. The matches are sorted with
 * CallPricesComparator and passed to the adapter. A touch released outside the filter box clears
 * its focus and hides the soft keyboard.
 */
package com.calnetia.zhuoyi.activity.phone;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.phone.CallPricesAdapter;
import com.calnetia.zhuoyi.model.phone.CallPrice;
import com.calnetia.zhuoyi.util.CharacterParser;
import com.calnetia.zhuoyi.view.ClearEditText;
import com.calnetia.zhuoyi.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneCallPriceActivity extends BaseActivity {

    private CallPricesAdapter mAdapter;
    private List<CallPrice> mCallPrices;
    private SideBar mSideBar;
    private ListView mCallPriceList;
    private ClearEditText clearEditText;
    private TextView mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call_price);
        // This full, unfiltered list is kept as the source that every filter pass reads from.
        mCallPrices = (List<CallPrice>) getIntent().getSerializableExtra("callPrices");
        initViews();
    }

    private void initViews() {
        mCallPriceList = (ListView) findViewById(R.id.list_view_call_price);
        mAdapter = new CallPricesAdapter(this, mCallPrices);
        mCallPriceList.setAdapter(mAdapter);

        mSideBar = (SideBar) findViewById(R.id.side_bar);
        mDialog = (TextView) findViewById(R.id.dialog);
        mSideBar.setTextView(mDialog);

        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is looked up; -1 means no entry
                // has that letter, and the list stays where it is.
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mCallPriceList.setSelection(position);
                }
            }
        });

        clearEditText = (ClearEditText) findViewById(R.id.filter_edit);
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change, so deleting back to an empty box restores the full
                // list.
                filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 点击输入框以外的区域时隐藏软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // The box's window position plus its width and height give its bounds. With left
                // 20 and width 300, x from 20 to 320 counts as inside (edges included), while x
                // 400 hides the keyboard.
                int[] location = new int[] {0, 0};
                clearEditText.getLocationInWindow(location);
                int left = location[0], right = left + clearEditText.getWidth();
                int top = location[1], bottom = top + clearEditText.getHeight();

                float current_x = ev.getX();
                float current_y = ev.getY();

                if (current_x < left || current_x > right || current_y < top || current_y > bottom) {
                    clearEditText.clearFocus();
                    // 让InputMethodManager隐藏软键盘
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(clearEditText.getWindowToken(), 0);
                }
                break;
        }
        // The event is always passed on, so the tap still reaches whatever view it landed on.
        return super.dispatchTouchEvent(ev);
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    private void filterData(String filterStr) {
        List<CallPrice> filterDateList = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            // An empty filter uses mCallPrices itself, not a copy, so the sort below reorders the
            // original list in place.
            filterDateList = mCallPrices;
        } else {
            filterDateList.clear();
            for (CallPrice callPrice : mCallPrices) {
                String name = callPrice.getName();
                // contains is case-sensitive; the getSelling text is matched only as a prefix.
                if (name.contains(filterStr) || CharacterParser.getInstance().getSelling(name).startsWith(filterStr)) {
                    filterDateList.add(callPrice);
                }
            }
        }

        Collections.sort(filterDateList, new CallPricesComparator());
        mAdapter.updateListView(filterDateList);
    }

    /**
     * Puts "@" before every other letter and "#" after every other letter, and orders the rest
     * with String.compareTo. For example "#", "B", "@", "A" sorts to "@", "A", "B", "#". Equal
     * letters return 0, so Collections.sort, being stable, keeps their existing order.
     */
    public static class CallPricesComparator implements Comparator<CallPrice> {

        @Override
        public int compare(CallPrice lhs, CallPrice rhs) {
            if (lhs.getSortLetter().equals(rhs.getSortLetter())) {
                return 0;
            }
            // The test order covers the mixed pair too: lhs "#" against rhs "@" fails this check
            // and returns 1 from the next one.
            if (lhs.getSortLetter().equals("@") || rhs.getSortLetter().equals("#")) {
                return -1;
            } else if (lhs.getSortLetter().equals("#") || rhs.getSortLetter().equals("@")) {
                return 1;
            } else {
                return lhs.getSortLetter().compareTo(rhs.getSortLetter());
            }
        }
    }
}
