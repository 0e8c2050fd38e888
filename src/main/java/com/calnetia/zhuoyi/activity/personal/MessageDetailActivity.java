/*
 * Shows one message passed from another screen as a JSON string in the "message" extra, decoded
 * with Gson. The message type goes into the header title and the body into a text view that is
 * made visible only when decoding gives an object. A missing extra decodes to null and leaves the
 * layout as inflated.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.model.personal.Message;

public class MessageDetailActivity extends BaseActivity {

    private WebView messageWebView;
    private RelativeLayout messageLayout;
    private TextView messageTitle;
    private TextView messageContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_message_detail);

        messageWebView = (WebView)findViewById(R.id.web_message_webview);
        messageLayout = (RelativeLayout)findViewById(R.id.message_layout);
        // The title view is looked up inside messageLayout, not in the whole activity view, so a
        // different view with the id R.id.title elsewhere in the layout is not picked up.
        messageTitle = (TextView) messageLayout.findViewById(R.id.title);
        messageContent = (TextView)findViewById(R.id.message_content);

        Gson gson = new Gson();
        Message message = gson.fromJson(getIntent().getStringExtra("message"), Message.class);

        if(message != null){
            messageContent.setVisibility(View.VISIBLE);
            messageTitle.setText(message.getType());
            messageContent.setText(message.getContent());
        }
    }

    public void onBackButtonClicked(View view) {
        finish();
    }
}
