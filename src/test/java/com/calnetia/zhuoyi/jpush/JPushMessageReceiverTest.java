/*
 * Feeds a hand-built custom-message intent straight into JPushMessageReceiver and reads back what
 * it stored. The phone is put into the calnetia preferences first, because the stored message is
 * looked up under that number. The JSON extra carries a type, a business id and a caller number.
 * The one stored message must keep the business id, carry the missed-call type string and end with
 * the caller's digits.
 */
package com.calnetia.zhuoyi.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.calnetia.zhuoyi.AppController;
import com.calnetia.zhuoyi.TestAppController;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.db.MessageStore;
import com.calnetia.zhuoyi.model.personal.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestAppController.class)
public class JPushMessageReceiverTest {

    @Test
    public void aMissedCallPushIsSavedAsAMessage() throws Exception {
        AppController app = AppController.getInstance();
        // apply writes asynchronously, but the in-memory preferences show the phone to the
        // receiver at once.
        app.getSharedPreferences("calnetia", Context.MODE_PRIVATE).edit().putString("phone", "13800000009").apply();
        JSONObject push = new JSONObject();
        push.put("t", "c.m.n.m.c");
        push.put("c", "call-1");
        push.put("f", "+05551234");
        push.put("message", "missed call");
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_EXTRA, push.toString());
        new JPushMessageReceiver().onReceive(app, intent);

        List<Message> messages = new MessageStore(app).queryAll("13800000009");
        assertEquals(1, messages.size());
        assertEquals("call-1", messages.get(0).getBiz_id());
        assertEquals(app.getString(R.string.missed_calls), messages.get(0).getType());
        // Only the trailing digits are checked, so the stored content may reformat the number's
        // prefix.
        assertTrue(messages.get(0).getContent().endsWith("5551234"));
    }
}
