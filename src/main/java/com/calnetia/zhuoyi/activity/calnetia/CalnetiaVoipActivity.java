/*
 * Hosts a tabbed screen: a row of tab views switches among fragments kept in one container, and
 * every touch event is passed to registered listeners before normal dispatch. onCreate hands the
 * saved state and container id to removeRestoredFragments, then selects the bohaopan tab through
 * onTabClick. onTabClick restyles the old and new tab and calls switchFragment. In one
 * transaction, switchFragment hides the current fragment, creates the target on first use, adds it
 * to the container once, shows it and records it in mCurrentFragment. Hidden fragments stay added,
 * so each keeps its instance across tab switches.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.fragment.voipcall.FragmentJieTingSheZhi;
import com.calnetia.zhuoyi.fragment.voipcall.FragmentPhoneCall;
import com.calnetia.zhuoyi.fragment.voipcall.FragmentPhoneCallContacts;
import com.calnetia.zhuoyi.fragment.voipcall.FragmentPhoneCallHistory;

import java.util.ArrayList;

public class CalnetiaVoipActivity extends BaseActivity {
    /**
     * Callback for pages that need the activity's raw touch events; dispatchTouchEvent calls each
     * registered one.
     */
    public  interface  MyTouchListener{
        public void onTouchEvent(MotionEvent event);
    }
    /**
     * Listeners are kept in registration order. A listener added twice is called twice per event,
     * and unRegisterMyTouchListener removes only its first occurrence.
     */
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<>();

    /**     * 将传入的OnTouchListener对象传到集合   * @param listener     */
    public void registerMyTouchListener(MyTouchListener listener) {        myTouchListeners.add(listener);
    }
    /**     * 将传入的OnTouchListener对象从集合移除     * @param listener     */
    public void unRegisterMyTouchListener(MyTouchListener listener) {        myTouchListeners.remove(listener);
    }
    /**     * 重写事件分发，在集合存在的情况下分发事件        * @param ev     * @return     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners see each event before any view does. They return void, so they cannot consume
        // or stop it, and the result always comes from the normal dispatch below.
        for (MyTouchListener listener : myTouchListeners) { // 需要吧所有页面的拦截分发给接受的页面处理
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Each tab's fragment is created the first time its tab is selected and then kept here, so
     * later switches reuse the same instance.
     */
    private Fragment mBohaopanFragment;
    /**
     * Fragment now showing in the container; it is hidden at the start of the next switch. Null
     * until the first switch.
     */
    private Fragment mCurrentFragment;
    private Fragment mTongxinluFragment;
    private Fragment mZuijintonghuaFragment;
    private Fragment mJietingshezhiFragment;
    private Fragment mPhoneCallFragment;
    private LinearLayout tabs;
    private ImageView redPoint;
    private ViewGroup mCurrentTab;
    private Fragment mPersonalCenterFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_voip);
        tabs = (LinearLayout) findViewById(R.id.main_tab);
        // The cached fragment fields start null on every creation, so this call with the saved
        // state comes before switchFragment adds new instances to the same container.
        removeRestoredFragments(savedInstanceState, R.id.fragment_container);
        // Selecting the bohaopan tab here also sets mCurrentTab, so a later tap on that same tab
        // does nothing.
        onTabClick(findViewById(R.id.bohaopan));

    }

    /**
     * Each tab view must be a ViewGroup whose child 0 takes the selected state and whose child 1
     * is a TextView. The view's id picks the fragment in switchFragment.
     */
    public void onTabClick(View v) {
        /**
         * 判断若两次点击的是同一个页面则不做任何事
         */
        if (v == mCurrentTab) return;
        /**
         * 将之前点击的tab设置为未选中状态
         */
        if (mCurrentTab != null) {
            // Resets the previous tab's icon and label colour before the new tab is highlighted.
            mCurrentTab.getChildAt(0).setSelected(false);
            ((TextView) mCurrentTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.tab_font_color));
        }
        /**
         * 将当前点击的tab设置为选中状态
         */
        mCurrentTab = (ViewGroup) v;
        mCurrentTab.getChildAt(0).setSelected(true);
        ((TextView) mCurrentTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.theme_color));
        /**
         * 切换页面
         */
        switchFragment(v.getId());
    }

    private void switchFragment(int tabId) {
        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            ftx.hide(mCurrentFragment);
        }
        // An id with no case here leaves the old fragment hidden and mCurrentFragment unchanged,
        // so the container shows no fragment.
        switch (tabId) {
            case R.id.bohaopan:
                if (mBohaopanFragment == null) {
                    mBohaopanFragment = FragmentPhoneCall.newInstance();
                }
                // The isAdded check keeps the same instance from being added twice, which the
                // fragment manager refuses with an exception.
                if (!mBohaopanFragment.isAdded()) {
                    ftx.add(R.id.fragment_container, mBohaopanFragment);
                }
                ftx.show(mBohaopanFragment);
                mCurrentFragment = mBohaopanFragment;

                break;
            case R.id.tongxinlu:
                if (mTongxinluFragment == null) {
                    mTongxinluFragment = FragmentPhoneCallContacts.newInstance();
                }
                if (!mTongxinluFragment.isAdded()) {
                    ftx.add(R.id.fragment_container, mTongxinluFragment);
                }
                ftx.show(mTongxinluFragment);
                mCurrentFragment = mTongxinluFragment;
                break;
            case R.id.zuijingtonghua:
                if (mZuijintonghuaFragment == null) {
                    mZuijintonghuaFragment = FragmentPhoneCallHistory.newInstance();
                }
                if (!mZuijintonghuaFragment.isAdded()) {
                    ftx.add(R.id.fragment_container, mZuijintonghuaFragment);
                }
                ftx.show(mZuijintonghuaFragment);
                mCurrentFragment = mZuijintonghuaFragment;
                break;
            case R.id.jietingshezhi:
                if (mJietingshezhiFragment == null) {
                    mJietingshezhiFragment = FragmentJieTingSheZhi.newInstance();
                }
                if (!mJietingshezhiFragment.isAdded()) {
                    ftx.add(R.id.fragment_container, mJietingshezhiFragment);
                }
                ftx.show(mJietingshezhiFragment);
                mCurrentFragment = mJietingshezhiFragment;
                break;

        }
        // commit schedules the hide, add and show to run together later on the main thread, not at
        // once.
        ftx.commit();
    }
    /**
     * Takes a View so it can serve as a click handler; it just closes the activity.
     */
    public void onBackButtonClicked(View view) {
        finish();
    }
}
