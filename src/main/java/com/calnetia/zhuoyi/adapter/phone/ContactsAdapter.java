/*
 * Binds contacts to name rows. A letter header is shown only on the first contact of each sort
 * letter. Both the header check and the SideBar lookup scan the list from the start with
 * getPositionForSection. The list must therefore be sorted by sort letter before it is passed in
 * or swapped in with updateListView.
 */
package com.calnetia.zhuoyi.adapter.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.phone.Contact;

import java.util.List;

/**
 * The phone's contacts sorted by their sort letter. The first contact of each letter shows the
 * letter above it, and getPositionForSection finds that contact for the SideBar.
 */
public class ContactsAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Replaced by updateListView; a null list makes getCount return 0.
     */
    private List<Contact> mContacts;

    public ContactsAdapter(Context context, List<Contact> contacts) {
        mInflater = LayoutInflater.from(context);
        mContacts = contacts;
    }

    /** Shows another list, e.g. the contacts that match a filter. */
    public void updateListView(List<Contact> contacts) {
        mContacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContacts == null ? 0 : mContacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The position of the first contact under the letter, or -1 when there is none. */
    public int getPositionForSection(char section) {
        for (int i = 0; i < getCount(); i++) {
            String letter = mContacts.get(i).getSortLetter();
            // Contacts with a null or empty sort letter never match a section. The comparison uses
            // the upper-cased first character, so 'b' is found under section 'B'.
            if (letter != null && !letter.isEmpty() && letter.toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_phone_call_contacts, parent, false);
        Contact contact = mContacts.get(position);
        TextView catalog = (TextView) view.findViewById(R.id.contact_catalog);
        TextView name = (TextView) view.findViewById(R.id.contact_name);
        String letter = contact.getSortLetter();
        // Recycled rows may still show a header from an earlier contact, so both branches set the
        // visibility explicitly. With letters [B, B, C], rows 0 and 2 show headers.
        if (letter != null && !letter.isEmpty() && position == getPositionForSection(letter.toUpperCase().charAt(0))) {
            catalog.setVisibility(View.VISIBLE);
            catalog.setText(letter);
        } else {
            catalog.setVisibility(View.GONE);
        }
        name.setText(contact.getName());
        return view;
    }
}
