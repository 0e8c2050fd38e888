/*
 * Writes two finished calls straight into the call store before the app starts, then logs in with
 * the saved balance removed. The first call-back attempt is refused; after the home screen saves
 * the balance again, the test lists the calls and calls back the incoming one once the SDK is
 * signed up. It then deletes that call back through the confirmation dialog, deletes all calls,
 * and reopens the history to check that the store itself is empty.
 */
package com.calnetia.zhuoyi.activity.phone;

import static com.calnetia.zhuoyi.JobSteps.tap;
import static com.calnetia.zhuoyi.JobSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.db.CallRecordStore;
import com.calnetia.zhuoyi.model.phone.CallRecord;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The calls the phone holds are listed with their durations; a call back goes to the other
 * party of the call, and is refused while no balance is saved; one is deleted once confirmed, then
 * all.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryJobTest {

    /**
     * Adds a call as a finished one would be stored; per the calls below, isCallIn "0" means the
     * account called out and "1" that it was called, with caller and callee set to match.
     */
    private static void stored(String caller, String callee, String isCallIn, String callTime) {
        CallRecord record = new CallRecord();
        record.setCaller(caller);
        record.setCallee(callee);
        record.setIsCallIn(isCallIn);
        record.setCallTime(callTime);
        record.setStartTime("2026-01-02 03:04:05");
        CallRecordStore store = new CallRecordStore(RuntimeEnvironment.getApplication());
        store.add(record);
        store.close();
    }

    private static void longPress(AppRunner r, ListView list, int position, int button) throws Exception {
        // Invokes the long-click listener directly, passing the row's position as both position
        // and id, then presses the chosen button of the dialog it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Settling lets the dialog's action finish before the list is counted.
        AppRunner.settle();
    }

    @Test
    public void callsAreListedCalledBackAndDeleted() throws Exception {
        // A stored duration of 0:01:05 is listed as 1分5秒.
        stored("13900139000", "13963330001", "0", "0:01:05");
        stored("13963330002", "13900139000", "1", "0:00:00");
        AppRunner r = new AppRunner();
        r.login("13900139000", "654321");
        // As before the home screen's first account reply: no balance saved, so no call back.
        r.top().getSharedPreferences("calnetia", 0).edit().remove("balance").commit();
        r.click(R.id.voipdianhua);
        r.click(R.id.zuijingtonghua);
        tap(r, "13963330002");
        assertEquals("余额不足", toast());
        r.back(); // the home screen comes back and its account reply saves the balance
        r.click(R.id.tab_phone);
        r.click(R.id.history);
        ListView list = (ListView) r.view(R.id.list_view_contact_history);
        List<String> texts = r.texts();
        // The whole text list is the failure message.
        assertTrue(texts.toString(), texts.contains("13963330001") && texts.contains("1分5秒") && texts.contains("13963330002"));
        // Called back: the other party of the incoming call, not the account's own number.
        CallScreens.signedUp(r);
        // Both stored calls share one start time, so no row order is relied on; the incoming
        // call's row is found by its number.
        int incoming = 0;
        while (!AppRunner.texts(list.getChildAt(incoming)).contains("13963330002")) {
            incoming++;
        }
        list.performItemClick(list.getChildAt(incoming), incoming, incoming);
        CallScreens.waitFor(r, "the call screen", () -> r.top() instanceof PhoneCallActivity);
        // The screen shows the dialled number with a +86 prefix.
        assertTrue(r.texts().toString(), r.texts().contains("+8613963330002"));
        r.click(R.id.hangup);
        assertTrue(r.top() instanceof PhoneCallHistoryActivity);
        // As the newest call, the call back sits at row 0, which both long presses below target.
        assertTrue(r.texts().contains("+8613963330002")); // the call back, newest first
        int count = list.getCount();

        // The negative button leaves the count unchanged, and the positive one removes row 0, the
        // call back.
        longPress(r, list, 0, DialogInterface.BUTTON_NEGATIVE); // not confirmed: kept
        assertEquals(count, list.getCount());
        longPress(r, list, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(count - 1, list.getCount());
        assertFalse(r.texts().contains("+8613963330002"));
        r.click(R.id.btn_delete_call_history);
        // Delete all also waits for confirmation, which the positive button gives.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertEquals(0, list.getCount());
        r.back();
        // Reopening the screen reloads the list, so a count of zero shows that the store was
        // emptied and not only the adapter.
        r.click(R.id.history);
        assertEquals(0, ((ListView) r.view(R.id.list_view_contact_history)).getCount());
    }
}
