/*
 * Builds the home screen in onCreate. It opens the "calnetia" preferences, listens for changes to
 * them, clears restored fragments and then selects the home tab through the same onTabClick path a
 * user tap takes. A tab click moves the highlight and calls switchFragment, which creates each
 * tab's fragment on first use and hides the previous one, all in a single transaction. The unread
 * badge is refreshed on resume and also whenever the "isMessageUnread" key changes while the
 * screen exists. It therefore matches the flag whether that flag changed while the screen was away
 * or while it was showing.
 */
package com.calnetia.zhuoyi.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.fragment.main.CalnetiaFragment_V3;
import com.calnetia.zhuoyi.fragment.main.PersonalCenterFragment;
import com.calnetia.zhuoyi.fragment.main.PhoneCallFragment;

/**
 * The home screen: three tabs (home dashboard, dial pad, personal centre) switching their
 * fragments in fragment_container, and the unread-message badge on the personal tab, kept in step
 * with the "isMessageUnread" preference. Transfer, top-up and purchase come back here.
 */
public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The fragment shown now. It is null only before the first tab is selected, and that is how
     * switchFragment knows there is nothing to hide.
     */
    private Fragment mCurrentFragment;
    private Fragment mHomeFragment;
    private Fragment mPhoneCallFragment;
    private Fragment mPersonalCenterFragment;
    /**
     * The tab view currently highlighted. It is compared by reference, so a second tap on the same
     * tab does nothing.
     */
    private ViewGroup mCurrentTab;
    private ImageView redPoint;
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        redPoint = (ImageView) findViewById(R.id.main_unread);
        mPreferences = getSharedPreferences("calnetia", MODE_PRIVATE);
        // Paired with the unregister call in onDestroy; removing one without the other leaves the
        // listener attached after the screen is gone.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        // Must run before onTabClick. After re-creation the fragment fields start out null again,
        // so without this step a new home fragment would be added over the restored copy.
        removeRestoredFragments(savedInstanceState, R.id.fragment_container);
        onTabClick(findViewById(R.id.tab_home));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUnreadBadge();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that no later preference change calls
        // showUnreadBadge on this destroyed activity's views.
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("isMessageUnread".equals(key)) {
            showUnreadBadge();
        }
    }

    private void showUnreadBadge() {
        redPoint.setVisibility(mPreferences.getBoolean("isMessageUnread", false) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each tab is a ViewGroup whose child 0 is the icon and child 1 its TextView.
     */
    public void onTabClick(View v) {
        // A repeated tap on the current tab returns here, so no transaction is committed and
        // nothing is recoloured.
        if (v == mCurrentTab) return;
        if (mCurrentTab != null) {
            mCurrentTab.getChildAt(0).setSelected(false);
            ((TextView) mCurrentTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.tab_font_color));
        }
        mCurrentTab = (ViewGroup) v;
        mCurrentTab.getChildAt(0).setSelected(true);
        ((TextView) mCurrentTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.theme_color));
        switchFragment(v.getId());
    }

    /**
     * Each tab's fragment is created once and then hidden or shown, so it keeps its state.
     */
    private void switchFragment(int tabId) {
        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            ftx.hide(mCurrentFragment);
        }
        // An id other than the three tabs leaves mCurrentFragment on the previous fragment. That
        // fragment was just hidden above and is shown again below, so the screen stays as it was.
        switch (tabId) {
            case R.id.tab_home:
                if (mHomeFragment == null) {
                    mHomeFragment = CalnetiaFragment_V3.newInstance();
                }
                mCurrentFragment = mHomeFragment;
                break;
            case R.id.tab_phone:
                if (mPhoneCallFragment == null) {
                    mPhoneCallFragment = PhoneCallFragment.newInstance();
                }
                mCurrentFragment = mPhoneCallFragment;
                break;
            case R.id.tab_personal:
                if (mPersonalCenterFragment == null) {
                    mPersonalCenterFragment = PersonalCenterFragment.newInstance();
                }
                mCurrentFragment = mPersonalCenterFragment;
                break;
        }
        // isAdded guards against adding the same instance a second time, which the fragment
        // manager rejects.
        if (!mCurrentFragment.isAdded()) {
            ftx.add(R.id.fragment_container, mCurrentFragment);
        }
        ftx.show(mCurrentFragment);
        ftx.commit();
    }
}
