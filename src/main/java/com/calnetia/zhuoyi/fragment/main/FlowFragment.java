/*
 * Hosts three child fragments (MarketFragment, SIMFragment and CalnetiaFragment) in one container
 * and switches between them from a row of tabs. onActivityCreated binds each tab to onTabClick and
 * picks the first tab from the static YiroaminGuoneiActivity.isAtGuowai flag. onTabClick restyles
 * the old and new tab and passes the tab's view id to switchFragment. switchFragment hides the
 * shown child and adds or shows the chosen one in a single transaction. mCurrentTab and
 * mCurrentFragment hold the selection, and the tag constants let children restored by the child
 * fragment manager be found again.
 */
package com.calnetia.zhuoyi.fragment.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.calnetia.YiroaminGuoneiActivity;

public class FlowFragment extends Fragment  {
    /**
     * Child last shown by switchFragment. It is null until the first switch, and switchFragment
     * uses that to decide whether to look up restored children.
     */
    private Fragment mCurrentFragment;
    /**
     * Tab now highlighted. onTabClick compares against it by identity, so a second click on the
     * same tab does nothing.
     */
    private ViewGroup mCurrentTab;

    private LinearLayout mTabByFlow;
    private LinearLayout mTabBySIM;
    private LinearLayout mTabYigouTaocan;

    private Fragment mMarketFragment;
    private Fragment mSIMFragment;
    private Fragment mYigoutaocanFragment;

    /**
     * Each tag is used both to add a child and to find it again after recreation, so the add and
     * lookup strings must match.
     */
    private static final String TAG_MARKET = "flow_market";
    private static final String TAG_SIM = "flow_sim";
    private static final String TAG_YIGOUTAOCAN = "flow_yigoutaocan";

    private View mDevider;
    private LinearLayout mTabLiner;

    private View mTran_line;
    private View line;

    public static FlowFragment newInstance() {
        return new FlowFragment();
    }

    public FlowFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flow, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTabByFlow = (LinearLayout) getView().findViewById(R.id.tab_by_flow);
        mTabByFlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(getView().findViewById(R.id.tab_by_flow));
            }
        });
        mTabBySIM = (LinearLayout) getView().findViewById(R.id.tab_by_sim);
        mTabBySIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(getView().findViewById(R.id.tab_by_sim));
            }
        });

        mTabYigouTaocan = (LinearLayout) getView().findViewById(R.id.tab_yigoutaocan);
        mTabYigouTaocan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(getView().findViewById(R.id.tab_yigoutaocan));
            }
        });
        mDevider = getView().findViewById(R.id.devider);
        mTabLiner = (LinearLayout) getView().findViewById(R.id.tab_linler);
        //在国外时隐藏SIM卡标签，并把已购套餐标签放在最前
        if (YiroaminGuoneiActivity.isAtGuowai) {
            mTabBySIM.setVisibility(View.GONE);
            // After clearing, the row holds only these three views in this order, so the SIM tab
            // is out of the row as well as GONE.
            mTabLiner.removeAllViews();
            mTabLiner.addView(mTabYigouTaocan, 0);
            mTabLiner.addView(mDevider, 1);
            mTabLiner.addView(mTabByFlow, 2);

        }
        // The first selection runs with mCurrentTab null, so it always passes the identity check
        // and builds the first child: the purchased-package tab when abroad, otherwise the flow
        // tab.
        if (YiroaminGuoneiActivity.isAtGuowai) {
            onTabClick(getView().findViewById(R.id.tab_yigoutaocan));
        } else {
            onTabClick(getView().findViewById(R.id.tab_by_flow));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Expects each tab to be a ViewGroup whose child 0 is a LinearLayout holding an ImageView then
     * a TextView, and whose child 1 is an underline view. Any other layout fails at the casts
     * below.
     */
    public void onTabClick(View view) {
        if(view!=mCurrentTab) {
            // Null only on the first call, when no tab has been highlighted yet.
            if(mCurrentTab!=null) {
                mCurrentTab.getChildAt(0).setSelected(false);
                LinearLayout layout = (LinearLayout) mCurrentTab.getChildAt(0);
                ImageView iv = (ImageView) layout.getChildAt(0);
                // The old tab's icon and text go back to the light theme colour, and its underline
                // goes to the theme colour.
                iv.setColorFilter(getResources().getColor(R.color.theme_color_qianse));
                TextView tv = (TextView) layout.getChildAt(1);
                tv.setTextColor(getResources().getColor(R.color.theme_color_qianse));
                View v=mCurrentTab.getChildAt(1);
                v.setBackgroundColor(getResources().getColor(R.color.theme_color));

            }
            mCurrentTab = (ViewGroup) view;
            // The new tab's inner row gets the selected state, and its icon, text and underline
            // turn white.
            mCurrentTab.getChildAt(0).setSelected(true);
            LinearLayout layout = (LinearLayout) mCurrentTab.getChildAt(0);
            ImageView iv = (ImageView) layout.getChildAt(0);
            iv.setColorFilter(getResources().getColor(R.color.white));
            TextView tv = (TextView) layout.getChildAt(1);
            tv.setTextColor(getResources().getColor(R.color.white));
            View v=mCurrentTab.getChildAt(1);
            v.setBackgroundColor(getResources().getColor(R.color.white));

            switchFragment(view.getId());
        }
    }

    /**
     * 切换Fragment
     */
    private void switchFragment(int tabId) {
        // Uses the child fragment manager, so the children belong to this fragment, whose layout
        // holds their container, and are restored with it.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();

        // After the first switch, hiding only the previous child is enough, because every other
        // child was hidden when it stopped being current.
        if (mCurrentFragment != null)
            ftx.hide(mCurrentFragment);
        else {
            // Reuse children restored by the manager, hidden until their tab is selected.
            mMarketFragment = fm.findFragmentByTag(TAG_MARKET);
            mSIMFragment = fm.findFragmentByTag(TAG_SIM);
            mYigoutaocanFragment = fm.findFragmentByTag(TAG_YIGOUTAOCAN);
            if (mMarketFragment != null) ftx.hide(mMarketFragment);
            if (mSIMFragment != null) ftx.hide(mSIMFragment);
            if (mYigoutaocanFragment != null) ftx.hide(mYigoutaocanFragment);
        }

        switch (tabId) {
        case R.id.tab_by_flow:
            if (mMarketFragment == null) {
                mMarketFragment = MarketFragment.newInstance();
            }
            // isAdded stops a later visit from adding the same instance twice. For example, flow
            // then SIM then flow hides SIM and only shows the existing MarketFragment.
            if (!mMarketFragment.isAdded()) {
                ftx.add(R.id.fragment_container_flow, mMarketFragment, TAG_MARKET);
            }
            mCurrentFragment = mMarketFragment;
            break;
        case R.id.tab_by_sim:
            if (mSIMFragment == null) {
                mSIMFragment = SIMFragment.newInstance();
            }
            if (!mSIMFragment.isAdded()) {
                ftx.add(R.id.fragment_container_flow, mSIMFragment, TAG_SIM);
            }
            mCurrentFragment = mSIMFragment;

            break;
        case R.id.tab_yigoutaocan:
            if (mYigoutaocanFragment == null) {
                mYigoutaocanFragment = CalnetiaFragment.newInstance();
                // Arguments are attached only when the instance is created here, before it is
                // added, and they always carry isatguowai false.
                Bundle bundle = new Bundle();
                bundle.putBoolean("isatguowai", false);
                mYigoutaocanFragment.setArguments(bundle);
            }
            if (!mYigoutaocanFragment.isAdded())
                ftx.add(R.id.fragment_container_flow, mYigoutaocanFragment, TAG_YIGOUTAOCAN);

            mCurrentFragment = mYigoutaocanFragment;

            break;
        default:
            break;
        }

        // Shows the chosen child in the same transaction that hid the previous one. commit
        // schedules the transaction rather than running it at once.
        ftx.show(mCurrentFragment);
        ftx.commit();
    }
}
