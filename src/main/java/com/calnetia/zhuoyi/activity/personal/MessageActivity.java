/*
 * Keeps an on-screen list in step with MessageStore rows for the current phone. Opening the screen
 * clears the "isMessageUnread" flag. Each onResume reloads the rows into the same list instance
 * the adapter holds. Each delete removes the rows from the store first, then updates that list and
 * notifies the adapter, so the screen matches the store without a reload. Every store access opens
 * a new MessageStore and closes it right after.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.personal.MessageAdapter;
import com.calnetia.zhuoyi.db.MessageStore;
import com.calnetia.zhuoyi.model.personal.Message;
import com.calnetia.zhuoyi.view.RefreshListView;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored messages for the phone saved under "phone" in the "calnetia" preferences. A
 * long press deletes one message and the button deletes all of them.
 */
public class MessageActivity extends BaseActivity {

    private RefreshListView messageListView;
    /**
     * The adapter keeps this exact list, so it is refilled in place and never replaced.
     */
    private List<Message> messageList;
    private MessageAdapter messageAdapter;

    private AwesomeTextView deleteMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_message);

        // 重置消息提醒标志
        SharedPreferences preferences = getSharedPreferences("calnetia", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isMessageUnread", false);
        editor.apply();

        messageList = new ArrayList<>();
        messageListView = (RefreshListView)findViewById(R.id.list_view_calnetia_message);
        messageAdapter = new MessageAdapter(this, messageList);
        messageListView.setAdapter(messageAdapter);

        messageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(MessageActivity.this)
                        .setTitle(R.string.delete_message)
                        .setMessage(R.string.delete_message_confirmation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position was captured when the long press happened and is used
                                // as a direct index into messageList. The store row is deleted
                                // before the in-memory entry, so both change together.
                                Message message = messageList.get(position);
                                if(message != null){
                                    // The stored id is a string. A value that is not an integer
                                    // throws NumberFormatException here, before anything is
                                    // deleted.
                                    deleteOneMessage(Integer.parseInt(message.getId()));
                                    messageList.remove(position);
                                    messageAdapter.notifyDataSetChanged();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                // Returning false leaves the long press unconsumed, so other handling of it still
                // runs after the dialog opens.
                return false;
            }
        });

        deleteMessages = (AwesomeTextView)findViewById(R.id.delete_all_messages);
        deleteMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MessageActivity.this)
                        .setTitle(R.string.clear_message)
                        .setMessage(R.string.clear_message_confirmation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cleanMessages();
                                messageList.clear();
                                messageAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reloading on every resume shows rows added or removed while the screen was hidden.
        // Clearing and refilling the list keeps the adapter's reference valid.
        List<Message> list = readMessages();
        messageList.clear();
        messageList.addAll(list);
        messageAdapter.notifyDataSetChanged();
    }

    private List<Message> readMessages(){
        SharedPreferences prefs = getSharedPreferences("calnetia", MODE_PRIVATE);
        // With no saved phone the key defaults to an empty string, and that value is passed to the
        // store query as is.
        String currentPhone  = prefs.getString("phone", "");
        MessageStore store = new MessageStore(this);
        List<Message> messages = store.queryAll(currentPhone);
        store.close();
        return messages;
    }

    private void cleanMessages(){
        SharedPreferences prefs = getSharedPreferences("calnetia", MODE_PRIVATE);
        // Uses the same phone key as readMessages, so only the rows this screen showed are
        // removed.
        String currentPhone  = prefs.getString("phone", "");
        MessageStore store = new MessageStore(this);
        store.deleteAll(currentPhone);
        store.close();
    }

    /**
     * Deletes by row id alone, without the phone filter used by the other two store calls.
     */
    private void deleteOneMessage(int messageId){
        MessageStore store = new MessageStore(this);
        store.delete(messageId);
        store.close();
    }
}
