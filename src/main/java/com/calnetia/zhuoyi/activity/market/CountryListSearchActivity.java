/*
 * Search screen over the list of areas passed in the "area" extra. Each edit of the search box
 * filters that list by name substring, or by the start of the name's getSelling string, and hands
 * the matches to the adapter. initData must run before initView because the adapter is built on
 * mList. Releasing a touch outside the box clears its focus and hides the keyboard.
 */
package com.calnetia.zhuoyi.activity.market;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.market.CountrySearchlistAdapter;
import com.calnetia.zhuoyi.model.market.Area;
import com.calnetia.zhuoyi.util.CharacterParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 国家列表
 */
public class CountryListSearchActivity extends BaseActivity {
    private List<Area> mList = new ArrayList<>();
    private EditText mSearchEditText;
    private TextView mCancle;
    private CountrySearchlistAdapter mAdapter;
    private ListView mCountryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_serch_country_list);
        initData();
        initView();
    }

    private void initData() {
        // Replaces the empty default list; if the extra is absent, mList becomes null.
        mList = (List<Area>) getIntent().getSerializableExtra("area");
    }

    private void initView() {
        mSearchEditText = (EditText) findViewById(R.id.edit_text);
        mCancle = (TextView) findViewById(R.id.cancle);
        mCountryList = (ListView) findViewById(R.id.seach_list);

        mCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new CountrySearchlistAdapter(CountryListSearchActivity.this, mList);
        mCountryList.setAdapter(mAdapter);
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filterData(s.toString());
            }
        });
    }

    private void filterData(String filterStr) {
        List<Area> filterDateList = new ArrayList<>();
        // An empty query shows the full list again by passing the same mList instance, not a copy.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = mList;
        } else {
            filterDateList.clear();
            for (Area contact : mList) {
                String name = contact.getName();
                // A name matches if it contains the query or if its CharacterParser getSelling
                // string starts with it; both tests are case-sensitive.
                if (name.contains(filterStr) || CharacterParser.getInstance().getSelling(name).startsWith(filterStr)) {
                    filterDateList.add(contact);
                }
            }
        }
        mAdapter.updateListView(filterDateList);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                int[] leftTop = {0, 0};
                mSearchEditText.getLocationInWindow(leftTop);
                int left = leftTop[0];
                int right = left + mSearchEditText.getWidth();
                int top = leftTop[1];
                int bottom = top + mSearchEditText.getHeight();
                // The touch counts as outside when released beyond the search box's rectangle in
                // window coordinates.
                if (ev.getX() < left || ev.getX() > right || ev.getY() < top || ev.getY() > bottom) {
                    // 点击其他地方
                    mSearchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0); //强制隐藏键盘
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
