/*
 * Keeps a single in-memory list of device contacts that have phone numbers, read from
 * ContactsContract on a background thread and sorted by sort letter. getContacts loads this list
 * once and then serves it from memory. findContactByNumber and findContactByName search it through
 * getContacts. refreshContacts rebuilds it in place. The static addContact and deleteContact write
 * to the contacts provider in one batch each and leave the cached list unchanged. The list is
 * shared with every callback, and every rebuild and every search locks on it. Callbacks run on the
 * loader thread when a load is needed, and on the caller's thread when the list is already loaded.
 */
package com.calnetia.zhuoyi.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.calnetia.zhuoyi.AppController;
import com.calnetia.zhuoyi.model.phone.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsManager {
    /**
     * Created on first use in getInstance, which takes no lock.
     */
    private static ContactsManager mInstance;
    /**
     * The same list object is cleared and refilled on each refresh and passed to callers. Its
     * contents can change under them, so iterate it inside synchronized (mContacts), as the find
     * methods do.
     */
    private final List<Contact> mContacts = new ArrayList<>();
    /**
     * Counts finished load attempts, and any value above 0 means "loaded". It also rises when the
     * query failed, so after a failed first load getContacts keeps returning the empty list until
     * refreshContacts is called again.
     */
    private int mRefreshCount = 0;

    public interface ContactsReadyCallBack {
        void onComplete(List<Contact> contacts);
    }

    public interface ContactFoundCallBack {
        void onComplete(Contact contact);
    }

    private ContactsManager() {
    }

    public static ContactsManager getInstance() {
        if (mInstance == null) {
            mInstance = new ContactsManager();
        }
        return mInstance;
    }


    /**
     * mRefreshCount only rises when a load finishes, so calls made while the first load is still
     * running each start another load.
     */
    public synchronized void getContacts(ContactsReadyCallBack callBack) {
        if (mRefreshCount > 0) {
            if (callBack != null) {
                callBack.onComplete(mContacts);
            }
            return;
        }

        refreshContacts(callBack);
    }

    /**
     * The method lock covers only starting the thread. The query work runs later, and only the
     * list rebuild runs under the mContacts lock.
     */
    public synchronized void refreshContacts(final ContactsReadyCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                ContentResolver cr = AppController.getInstance().getContentResolver();
                Cursor cu = null;

                try {
                    // 取得联系人名字
                    final String[] projection1 = new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    };

                    // A SecurityException, for example when contact-read permission is missing,
                    // leaves cu null. The list then stays as it was, yet the count below still
                    // rises and the callback still runs.
                    cu = cr.query(ContactsContract.Contacts.CONTENT_URI, projection1, null, null, null);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                if (cu != null) {
                    // The whole rebuild runs under this lock, so a search never iterates a
                    // half-filled list.
                    synchronized (mContacts) {
                        mContacts.clear();

                        while (cu.moveToNext()) {
                            String contactId = cu.getString(
                                    cu.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = cu.getString(
                                    cu.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                            int has_phone_number = cu.getInt(
                                    cu.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            // Rows without an id or a name, and contacts the provider marks as
                            // having no phone number, are left out of the list.
                            if (contactId == null || name == null || has_phone_number == 0) {
                                continue;
                            }

                            Contact c = new Contact();
                            c.setContactId(contactId);
                            c.setName(name);

                            String pinyin = CharacterParser.getInstance().getSelling(name);
                            // The sort letter is the first character of the string CharacterParser
                            // returns for the name, upper-cased. A result starting with "l" gives
                            // "L", while an empty result or one starting with a digit falls
                            // through to "#".
                            String sortString = pinyin.isEmpty() ? "" : pinyin.substring(0, 1).toUpperCase();

                            if (sortString.matches("[A-Z]")) {
                                c.setSortLetter(sortString.toUpperCase());
                            } else {
                                c.setSortLetter("#");
                            }

                            Cursor phoneCursor = null;

                            try {
                                // 条件为联系人ID
                                final String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId;
                                phoneCursor = cr.query(

                                        // 电话的Uri
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,

                                        // 查询的字段
                                        new String[]{
                                                ContactsContract.CommonDataKinds.Phone.NUMBER,

                                                ContactsContract.CommonDataKinds.Phone.TYPE,

                                                ContactsContract.CommonDataKinds.Phone.LABEL,
                                        },


                                        selection,

                                        null,

                                        null);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }

                            // A contact is added only when its phone query succeeded, so a
                            // SecurityException here drops that contact from the list.
                            if (phoneCursor != null) {
                                List<String> phoneNumbers = new ArrayList<>();
                                List<Integer> phoneNumberTypes = new ArrayList<>();
                                List<String> phoneNumberLabels = new ArrayList<>();

                                // The three lists grow in the same loop step, which keeps index i
                                // aligned across number, type and label, as addContact and
                                // compareContact expect.
                                while (phoneCursor.moveToNext()) {
                                    phoneNumbers.add(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                    phoneNumberTypes.add(phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                                    phoneNumberLabels.add(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));
                                }

                                phoneCursor.close();

                                c.setPhoneNumbers(phoneNumbers);
                                c.setPhoneNumberTypes(phoneNumberTypes);
                                c.setPhoneNumberLabels(phoneNumberLabels);

                                mContacts.add(c);
                            }
                        }

                        cu.close();

                        // 将联系人进行排序
                        Collections.sort(mContacts, new ContactsComparator());

                    }
                }

                // The callback gets the shared list itself, not a copy.
                mRefreshCount++;
                if (callBack != null) {
                    callBack.onComplete(mContacts);
                }
            }
        }).start();
    }

    public void findContactByNumber(String phoneNumber, final ContactFoundCallBack callBack) {
        if (phoneNumber == null) {
            callBack.onComplete(null);
            return;
        }

        // Removes whitespace, "+" and "-" only; brackets or dots stay in the string. The same
        // stripping is applied to each stored number below.
        phoneNumber = phoneNumber.replaceAll("[\\s+-]", "");

        // compare by the last 11 digits; numbers shorter than 9 digits are not looked up
        if (phoneNumber.length() >= 11) {
            // For example, "+12 345-678-90123" strips to "1234567890123" (13 characters), and the
            // last 11 characters, "34567890123", are kept. Queries of 9 or 10 characters are used
            // whole.
            phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
        } else if (phoneNumber.length() >= 9) {
            // OK
        } else {
            callBack.onComplete(null);
            return;
        }

        final String phoneNo = phoneNumber;

        getContacts(new ContactsReadyCallBack() {
            @Override
            public void onComplete(List<Contact> contacts) {
                synchronized (mContacts) {
                    for (Contact c : contacts) {
                        for (String phone : c.getPhoneNumbers()) {
                            phone = phone.replaceAll("[\\s+-]", "");
                            // Suffix match: a stored number carrying a country prefix still
                            // matches, and a 9-character query matches any stored number ending
                            // with it. The first match in sort order wins.
                            if (phone.endsWith(phoneNo)) {
                                if (callBack != null) {
                                    callBack.onComplete(c);
                                }
                                return;
                            }
                        }
                    }
                }
                callBack.onComplete(null);

            }
        });
    }

    /**
     * Matches the display name exactly and case-sensitively. The first contact in sort order with
     * that name is returned.
     */
    public void findContactByName(final String name, final ContactFoundCallBack callBack) {
        if (name == null) {
            callBack.onComplete(null);
            return;
        }


        getContacts(new ContactsReadyCallBack() {
            @Override
            public void onComplete(List<Contact> contacts) {
                synchronized (mContacts) {
                    for (Contact c : contacts) {
                        if (c.getName().equals(name)) {
                            if (callBack != null) {
                                callBack.onComplete(c);
                            }
                            return;
                        }
                    }
                }
                callBack.onComplete(null);

            }
        });
    }


    /**
     * Writes one new contact in a single batch. The first operation creates a raw contact with no
     * account, and every later operation points back to it. The name and all three phone lists
     * must be set, since each is read without a null check.
     */
    public static synchronized void addContact(Contact contact) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // 执行新建一个raw_contact，得到该contact的rawContactId
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .build());

        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                // 与 RawContacts 建立关联
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName())
                .build());

        // Phone rows are written only up to the shortest of the three lists. For example, 3
        // numbers with 2 types and 2 labels writes 2 phone rows.
        for (int i = 0; i < contact.getPhoneNumbers().size() && i < contact.getPhoneNumberTypes().size() && i < contact.getPhoneNumberLabels().size(); i++) {
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getPhoneNumbers().get(i))
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, contact.getPhoneNumberTypes().get(i))
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, contact.getPhoneNumberLabels().get(i))
                    .build());
        }

        // Failures are printed and not reported to the caller. The cached list is not updated
        // either way, so the new contact appears only after refreshContacts.
        try {
            AppController.getInstance().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException|OperationApplicationException|SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every raw contact under the aggregate contact id, so the contact needs the id set by
     * refreshContacts. The cached list still holds the contact afterwards.
     */
    public static synchronized void deleteContact(Contact contact) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        operations.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                .withSelection(RawContacts.CONTACT_ID + "=?", new String[] {contact.getContactId()})
                .build());

        try {
            AppController.getInstance().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException|OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the names and the three phone lists index by index, so the same numbers in a
     * different order compare as different. Labels use TextUtils.equals, so two null labels count
     * as equal.
     */
    public static boolean compareContact(Contact a, Contact b) {

        if (!a.getName().equals(b.getName()) ||
                a.getPhoneNumbers().size() != b.getPhoneNumbers().size() ||
                a.getPhoneNumberTypes().size() != b.getPhoneNumberTypes().size() ||
                a.getPhoneNumberLabels().size() != b.getPhoneNumberLabels().size()) {
            return false;
        }

        for (int i = 0; i < a.getPhoneNumbers().size(); i++) {
            if (!a.getPhoneNumbers().get(i).equals(b.getPhoneNumbers().get(i)) ||
                    !a.getPhoneNumberTypes().get(i).equals(b.getPhoneNumberTypes().get(i)) ||
                    !TextUtils.equals(a.getPhoneNumberLabels().get(i), b.getPhoneNumberLabels().get(i)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Orders by sort letter, with "@" first, "#" last and other letters by String.compareTo. For
     * example, "B" against "#" returns -1 because the right side is "#". Contacts with equal
     * letters return 0.
     */
    public static class ContactsComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            if (lhs.getSortLetter().equals(rhs.getSortLetter())) {
                return 0;
            }
            if (lhs.getSortLetter().equals("@")
                    || rhs.getSortLetter().equals("#")) {
                return -1;
            } else if (lhs.getSortLetter().equals("#")
                    || rhs.getSortLetter().equals("@")) {
                return 1;
            } else {
                return lhs.getSortLetter().compareTo(rhs.getSortLetter());
            }
        }
    }
}
