/*
 * Lists the province strings from R.array.province. Tapping a row puts that string in the
 * "province" extra and returns it with RESULT_OK, so a caller that started this screen for a
 * result reads the choice from that extra.
 */
package com.calnetia.zhuoyi.activity.market;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.market.RegionAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * 选择省份
 */
public class RegionActivity extends BaseActivity {
    private RegionAdapter mAdapter;
    private ListView mRegionList;
    private List<String> mRegions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);
        String[] provinces = getResources().getStringArray(R.array.province);
        mRegions = Arrays.asList(provinces);
        mAdapter = new RegionAdapter(this,mRegions);
        mRegionList = (ListView) findViewById(R.id.list_view_region);
        mRegionList.setAdapter(mAdapter);
        mRegionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String province =(String) mAdapter.getItem(position);
                // The intent that started this screen is reused as the result, so any extras the
                // caller sent come back alongside the province.
                getIntent().putExtra("province",province);
                setResult(RESULT_OK,getIntent());
                finish();
            }
        });
    }

    public void onBackButtonClicked(View view) {
        finish();
    }


}
