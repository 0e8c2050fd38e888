/*
 * Gives every screen a FragmentActivity base plus one helper. Subclasses call it from onCreate,
 * before adding their own fragments, to clear the fragments the system restored into a container
 * after re-creation.
 */
package com.calnetia.zhuoyi.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Base of every screen of the app. A FragmentActivity, so screens host support fragments
 * (getSupportFragmentManager, startActivityFromFragment) and ask for runtime permissions.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * After a re-creation (savedInstanceState not null), drops the fragments restored into the
     * container, so that onCreate builds the screen from scratch instead of adding copies on top.
     */
    protected void removeRestoredFragments(Bundle savedInstanceState, int containerId) {
        if (savedInstanceState != null) {
            // One transaction collects all the removals so they are committed together. On a first
            // launch the bundle is null and nothing is touched.
            FragmentTransaction restoredTx = getSupportFragmentManager().beginTransaction();
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                // getFragments() can hold null slots, hence the null check. Only fragments whose
                // container id matches are removed, so fragments in other containers survive.
                if (f != null && f.getId() == containerId) {
                    restoredTx.remove(f);
                }
            }
            restoredTx.commit();
        }
    }
}
