/*
 * Hosts one fragment, chosen by an intent extra: SIMFragment when "isfromcardchoice" is true
 * (which also reveals a card panel), otherwise FlowFragment. It also passes every touch event to
 * the listeners that registered a MyTouchListener, before normal dispatch runs.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.fragment.main.FlowFragment;
import com.calnetia.zhuoyi.fragment.main.SIMFragment;

import java.util.ArrayList;

public class YiroaminGuoneiActivity extends BaseActivity {

    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();


    private Fragment mGuoneiCalnetiaFragment;
    /**
     * Static, so these flags are overwritten from the launching intent on each onCreate. They keep
     * the values of the most recent launch, even after this screen closes.
     */
    public static boolean isFromCardChoice = false;
    public static boolean isAtGuowai=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_guonei);

        isFromCardChoice = getIntent().getBooleanExtra("isfromcardchoice", false);
        isAtGuowai=getIntent().getBooleanExtra("isAtGuoawai", false);

        // Called with the saved state and the container id before a new fragment is added to that
        // container.
        removeRestoredFragments(savedInstanceState, R.id.calnetia_guonei_fragment_container);
        if (isFromCardChoice) {
            // The card panel is made visible only on this path; otherwise it keeps the visibility
            // set in the layout.
            LinearLayout kapian = (LinearLayout) findViewById(R.id.linler_kapian);
            kapian.setVisibility(View.VISIBLE);
            FragmentTransaction ftx = getSupportFragmentManager()
                    .beginTransaction();
            mGuoneiCalnetiaFragment = SIMFragment.newInstance();
            if (!mGuoneiCalnetiaFragment.isAdded()) {
                ftx.add(R.id.calnetia_guonei_fragment_container,
                        mGuoneiCalnetiaFragment);
            }
            ftx.show(mGuoneiCalnetiaFragment);
            ftx.commit();
        } else {
            FragmentTransaction ftx = getSupportFragmentManager()
                    .beginTransaction();
            mGuoneiCalnetiaFragment = FlowFragment.newInstance();
            if (!mGuoneiCalnetiaFragment.isAdded()) {
                ftx.add(R.id.calnetia_guonei_fragment_container,
                        mGuoneiCalnetiaFragment);
            }
            ftx.show(mGuoneiCalnetiaFragment);
            ftx.commit();
        }
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent event);
    }

    /**
     * 提供给Fragment通过getActivity（）方法来注册自己的触摸事件的方法
     *
     * @param listener
     */
    public void registerMyTouchListener(MyTouchListener listener) {
        // ArrayList accepts duplicates, so a listener registered twice gets each event twice. A
        // fragment that does not unregister stays referenced by this list.
        myTouchListeners.add(listener);
    }

    /**
     * 提供给Fragment通过getActivity（）方法来注销自己的触摸事件的方法
     *
     * @param listener
     */
    public void unRegisterMyTouchListener(MyTouchListener listener) {
        // remove drops one matching entry per call. Removing a listener that was never registered
        // changes nothing.
        myTouchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every listener sees each event first but cannot consume it, because the return value
        // comes only from normal dispatch. The list is iterated directly, so it must not be
        // changed from inside onTouchEvent.
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
