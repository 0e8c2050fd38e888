/*
 * Sends missed-call pushes to the logged-in first seed account through two channels. One is a
 * JPush broadcast to the application; the other is a direct onMessageReceived call on a GCM
 * listener service built by Robolectric. A payload that is not JSON must be dropped, and the two
 * good ones must raise the unread badge on MainActivity and post one notification. Opening that
 * notification must land on MessageActivity with both calls listed. The list is then emptied by a
 * long-press delete and the delete-all button. Back on the home screen, the badge must be hidden
 * again.
 */
package com.calnetia.zhuoyi.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.m800.CalnetiaGcmListenerService;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Missed-call pushes (JPush and GCM) reach the inbox of the logged-in user, notify and set the
 * unread badge; the inbox lists, opens and deletes them and clears the badge.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {

    @Test
    public void pushesReachTheInboxWhichListsOpensAndDeletesThem() throws Exception {
        AppRunner r = new AppRunner();
        MainActivity main = r.login("13800138000", "123456");
        Application app = RuntimeEnvironment.getApplication();
        // Before any push the badge is INVISIBLE, not GONE, and the last check expects the same
        // value.
        assertEquals(View.INVISIBLE, r.view(R.id.main_unread).getVisibility());

        // A push that is no JSON is dropped; a JPush and a GCM missed call are kept.
        Intent broken = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        broken.putExtra(JPushInterface.EXTRA_EXTRA, "{t: c.m.n.m.c,");
        // A payload that is not JSON must be ignored without adding a message.
        app.sendBroadcast(broken);
        Intent jpush = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        jpush.putExtra(JPushInterface.EXTRA_EXTRA, "{\"t\":\"c.m.n.m.c\",\"c\":\"call-7\",\"f\":\"+085251234567\",\"message\":\"未接来电\"}");
        app.sendBroadcast(jpush);
        // settle runs the work that the receiver posted before the GCM push is sent.
        AppRunner.settle();
        Bundle gcm = new Bundle();
        gcm.putString("type", "com.elvavo.notification.missed.call");
        gcm.putString("c", "call-8");
        gcm.putString("f", "+013912345678");
        gcm.putString("message", "未接来电");
        // The service is built and created by Robolectric, and the bundle is handed to
        // onMessageReceived as if it had been delivered.
        Robolectric.buildService(CalnetiaGcmListenerService.class).create().get().onMessageReceived("sender", gcm);
        AppRunner.settle();
        assertEquals(View.VISIBLE, r.view(R.id.main_unread).getVisibility());

        // The notification opens the inbox, which lists both calls and clears the badge.
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two pushes leave exactly one notification.
        assertEquals(1, notifications.size());
        // The intent saved in the notification's PendingIntent is opened, as tapping the
        // notification would open it.
        r.open(shadowOf(notifications.get(0).contentIntent).getSavedIntent());
        assertEquals(MessageActivity.class, r.follow(r.top()).getClass());
        List<String> texts = r.texts();
        // The caller numbers are shown without their leading plus and zero.
        assertTrue(texts.toString(), texts.contains("未接来电 85251234567") && texts.contains("未接来电 13912345678"));
        // The adapter holds one row more than there are messages, so two calls give a count of 3,
        // and 3 - 1 = 2.
        assertEquals(2, list(r).getAdapter().getCount() - 1);

        // A tap opens the message; a long press deletes it, the button deletes the rest.
        ListView list = list(r);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(MessageDetailActivity.class, r.follow(r.top()).getClass());
        // The detail screen must contain the text found two places after the first missed_calls
        // label in the inbox, which belongs to the tapped first row.
        assertTrue(r.texts().contains(texts.get(texts.indexOf(app.getString(R.string.missed_calls)) + 2)));
        r.back();
        list = list(r);
        // The long press goes through the list's own listener, and yes then confirms the deletion
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        yes();
        assertEquals(1, list.getAdapter().getCount() - 1);
        r.click(R.id.delete_all_messages);
        yes();
        // The badge lives on MainActivity, so the test goes back to it before checking the emptied
        // list and the hidden badge.
        r.back();
        assertEquals(0, list.getAdapter().getCount() - 1);
        assertEquals(View.INVISIBLE, r.view(R.id.main_unread).getVisibility());
    }

    private static ListView list(AppRunner r) {
        return (ListView) r.view(R.id.list_view_calnetia_message);
    }

    private static void yes() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs what the confirm click posted before the caller asserts on the list.
        AppRunner.settle();
    }
}
