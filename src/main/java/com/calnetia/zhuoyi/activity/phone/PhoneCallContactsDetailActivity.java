/*
 * Lists the phone numbers of one contact, decoded by Gson from the contact extra, and returns the
 * tapped number to the caller. The adapter gets the action extra, defaulting to GET_PHONE_NUMBER.
 * Its click callback lands in onClick, which sets phoneNumber on the launching Intent and finishes
 * with RESULT_OK.
 */
package com.calnetia.zhuoyi.activity.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.phone.ContactsDetailAdapter;
import com.calnetia.zhuoyi.model.phone.Contact;

import java.util.ArrayList;
import java.util.List;

public class PhoneCallContactsDetailActivity extends BaseActivity
        implements ContactsDetailAdapter.OnContactClickListener{

    private TextView contactName;
    private ListView contactPhoneNumberList;
    private List<String> phoneNumbers;
    private ContactsDetailAdapter contactsDetailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call_contacts_detail);
        initView();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    private void initView() {
        phoneNumbers = new ArrayList<String>();
        contactName = (TextView) findViewById(R.id.contact_name);
        contactPhoneNumberList = (ListView) findViewById(R.id.list_view_contact_phone_numbers);
        contactsDetailAdapter = new ContactsDetailAdapter(this, phoneNumbers, getIntent().getIntExtra("action", PhoneCallContactsActivity.GET_PHONE_NUMBER));
        contactsDetailAdapter.setOnContactClickListener(this);
        contactPhoneNumberList.setAdapter(contactsDetailAdapter);

        Gson gson = new Gson();
        // With no contact extra Gson returns null, so the name and the list stay empty.
        Contact contact = gson.fromJson(getIntent().getStringExtra("contact"), Contact.class);
        if ( contact != null ) {
            contactName.setText(contact.getName());
            // Copies the numbers into phoneNumbers, the list the adapter was built with, then
            // notifies the adapter once after the loop.
            for ( String number : contact.getPhoneNumbers() ) {
                phoneNumbers.add(number);
            }
            contactsDetailAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(String phoneNumber) {
        getIntent().putExtra("phoneNumber", phoneNumber);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
