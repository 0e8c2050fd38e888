/*
 * Dialog subclass with a static factory that builds, fills and shows a progress box in one call.
 * Callers keep the returned dialog to dismiss it.
 */
package com.calnetia.zhuoyi.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;

/**
 * A small progress box with a message, shown over the current screen while a request runs.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Shows a new box with the given message (none when empty). indeterminate is accepted for the
     * callers' sake: the spinner always turns. The box is not cancelable until the caller says so.
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The style gives the box its look. The layout must contain progress_hud_message, or
        // messageView is null and the calls below throw.
        ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
        dialog.setContentView(R.layout.view_progress_hud);
        TextView messageView = (TextView) dialog.findViewById(R.id.progress_hud_message);
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        // Back presses and outside taps do nothing until the caller calls setCancelable(true). The
        // listener runs only after that, or on an explicit cancel().
        dialog.setCancelable(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
