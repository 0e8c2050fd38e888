/*
 * Binds Message objects to inbox rows and also acts as the list's item-click listener. The first
 * getView call installs the adapter as that listener, but only if the list has none yet.
 * onItemClick then turns the tapped message into JSON with Gson and starts MessageDetailActivity
 * with it.
 */
package com.calnetia.zhuoyi.adapter.personal;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.personal.MessageDetailActivity;
import com.calnetia.zhuoyi.model.personal.Message;
import com.google.gson.Gson;

import java.util.List;

/**
 * The inbox rows: type, time and the start of the text. A tap on a row opens the message in
 * MessageDetailActivity (extra "message", the message as JSON); the list's own long press stays
 * with the screen.
 */
public class MessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Held by reference. onItemClick indexes this same list, so it must match what the list shows.
     */
    private final List<Message> mMessages;

    public MessageAdapter(Context context, List<Message> messages) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMessages = messages;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Message getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list showing these rows sends its taps here.
        if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemClickListener() == null) {
            ((AdapterView<?>) parent).setOnItemClickListener(this);
        }
        // Every field is set on each call, so a recycled row never keeps text from an earlier
        // message.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_personal_message, parent, false);
        Message message = mMessages.get(position);
        ((TextView) view.findViewById(R.id.message_type)).setText(message.getType());
        ((TextView) view.findViewById(R.id.message_time)).setText(message.getTime());
        ((TextView) view.findViewById(R.id.message_content)).setText(message.getContent());
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores any position that does not index the list, so a tap never indexes past either
        // end.
        if (position < 0 || position >= mMessages.size()) {
            return;
        }
        Intent intent = new Intent(mContext, MessageDetailActivity.class);
        // The extra is a JSON snapshot, so later changes to the Message object do not reach the
        // detail screen.
        intent.putExtra("message", new Gson().toJson(mMessages.get(position)));
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context given to the constructor must be an
        // Activity.
        mContext.startActivity(intent);
    }
}
