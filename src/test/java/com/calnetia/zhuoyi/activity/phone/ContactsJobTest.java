/*
 * Registers PhoneContactsProvider under the contacts authority and fills it through batched
 * inserts, as a contacts app would. The test then logs in and opens the contact picker twice. From
 * the phone top-up it checks the side index and the filter, and picks 李四's second number. From the
 * dial pad, once the SDK is signed up, it dials his first number. Both times the contacts helper
 * refreshes the list and waits for every contact plus the one that the home screen adds.
 */
package com.calnetia.zhuoyi.activity.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.ListView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.calnetia.PhoneRechargeActivity;
import com.calnetia.zhuoyi.view.SideBar;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The phone's contacts listed under their letters, the side index and the filter, a
 * contact's number picked for the phone top-up, another called from the dial pad.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    /**
     * Each name has a different pinyin initial and none starts with L or X, so 李四 is the only L
     * contact and X has nobody.
     */
    private static final String[] NAMES = {"安琪", "白雪", "陈静", "邓超", "范冰", "高峰", "何炅", "江涛", "孔明",
            "马云", "宁静", "彭于", "钱多", "王五", "张三"};

    /** As a contacts app writes one: a raw contact, its name, its numbers. */
    private static void addContact(String name, String... numbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact is operation 0; the data rows below take its id through back reference
        // 0.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        // One mobile phone row for each number, in the order given.
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        // Applied as one batch, so the back references resolve within it.
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** The contacts screen lists what the phone holds (refreshed as its button does). */
    private static ListView contacts(AppRunner r) throws Exception {
        // The list fills asynchronously after the refresh, so it is polled until 17 rows appear:
        // the 15 names, 李四 and the contact that the home screen adds.
        r.click(R.id.refresh_contacts);
        ListView list = (ListView) r.view(R.id.list_view_contact);
        // Besides them, the call-forwarding contact that the home screen adds.
        CallScreens.waitFor(r, "the contacts", () -> list.getCount() == NAMES.length + 2);
        // Settling lets the rows be laid out before their texts or positions are read.
        AppRunner.settle();
        return list;
    }

    @Test
    public void contactsAreIndexedFilteredPickedAndCalled() throws Exception {
        // The app's contact queries and the inserts below reach this provider.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        for (String name : NAMES) {
            // 139 followed by eight digits: masking the hash to 24 bits keeps it non-negative and
            // at most 16777215, which %08d pads to eight digits.
            addContact(name, "139" + String.format("%08d", name.hashCode() & 0xffffff));
        }
        // Two numbers, so the detail screen lists both: the second is picked for the top-up and
        // the first is dialled.
        addContact("李四", "13912340001", "85290001234");
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");

        // Picked for the phone top-up.
        r.click(R.id.tab_personal);
        r.click(R.id.guoneishoujichongzhi);
        r.click(R.id.contact);
        ListView list = contacts(r);
        assertTrue(r.texts().containsAll(Arrays.asList("A", "安琪", "B", "白雪")));
        SideBar bar = (SideBar) r.view(R.id.side_bar);
        CallScreens.touchLetter(bar, "Z");
        assertTrue(r.texts().contains("张三"));
        assertFalse(r.texts().contains("安琪"));
        // The position after the jump to Z, for comparison with the next touch.
        int shown = list.getFirstVisiblePosition();
        CallScreens.touchLetter(bar, "X"); // nobody under X: the list stays
        assertEquals(shown, list.getFirstVisiblePosition());
        // The pinyin li leaves 李四 alone.
        r.type(R.id.filter_edit, "li");
        AppRunner.settle();
        assertEquals(1, list.getCount());
        // A fresh row from the adapter serves as the clicked view for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The click starts the detail screen, and following makes it the top one.
        r.follow(r.top());
        assertTrue(r.texts().containsAll(Arrays.asList("李四", "13912340001", "85290001234")));
        ((ListView) r.view(R.id.list_view_contact_phone_numbers)).getAdapter().getView(1, null, null).performClick();
        assertTrue(r.follow(r.top()) instanceof PhoneRechargeActivity);
        assertTrue(r.texts().contains("[85290001234]"));
        r.back();

        // Called from the dial pad's contacts.
        CallScreens.signedUp(r);
        r.click(R.id.tab_phone);
        r.click(R.id.contact);
        list = contacts(r);
        r.type(R.id.filter_edit, "李");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        r.follow(r.top());
        ((ListView) r.view(R.id.list_view_contact_phone_numbers)).getAdapter().getView(0, null, null).performClick();
        CallScreens.waitFor(r, "the call screen", () -> r.top() instanceof PhoneCallActivity);
        assertTrue(r.texts().contains("李四")); // the contact of the number called
        r.click(R.id.hangup);
        // Hanging up returns to the detail screen that the call was made from.
        assertTrue(r.top() instanceof PhoneCallContactsDetailActivity);
    }
}
