/*
 * Lets the user request an invoice for an amount of money, capped by an available balance fetched
 * from the server. Once the view exists, onActivityCreated binds the widgets, starts loadReceipts
 * to fill in the balance, and attaches text watchers that enable the apply button only while all
 * five input fields are non-empty. A click checks the amount against zero and the balance, may ask
 * for confirmation, then shows a progress HUD and sends the apply request through doApplyReceipt.
 * Both outcomes of that request post an empty message to MyHandler, which dismisses the HUD. All
 * requests share TAG so that onDestroy can cancel them together.
 */
package com.calnetia.zhuoyi.fragment.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.ProgressHUD;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptFragmentByMoney extends Fragment {
    /**
     * Tag attached to every Volley request queued by this class; onDestroy uses it to cancel
     * whichever are still pending.
     */
    private static final String TAG = "ReceiptFragmentByMoney";
    /**
     * Created along with the fragment, so the handler binds to the looper of the thread that
     * builds the fragment; the apply request's listeners post to it to dismiss the progress HUD.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Assigned each time a submission starts, and dismissed by MyHandler once the apply request
     * ends, whether it succeeds or fails.
     */
    private ProgressHUD mProgressHUD;

    /**
     * Shows the available balance from the server. Its text is parsed with Double.valueOf when the
     * requested amount is compared against it.
     */
    private TextView money_all;
    private TextView receiptMoney;
    /**
     * Mirrors the typed amount, or holds "0.0" when that field is empty. Its text is what gets
     * sent as the amount and what the 500 threshold is checked against.
     */
    private TextView receiptMoneyUsed;
    private EditText receiptTitle;
    private EditText receiver;
    private EditText receiverPhone;
    private EditText receiverAddress;
    /**
     * Disabled until every input field holds text; a watcher on each field keeps that state in
     * step.
     */
    private Button applyReceipt;

    /**
     * Static factory that takes no arguments and sets no bundle, so it is the same as calling the
     * empty constructor.
     */
    public static ReceiptFragmentByMoney newInstance() {
        return new ReceiptFragmentByMoney();
    }
    public ReceiptFragmentByMoney() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_personal_receipt_by_money, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the inflated layout here because onActivityCreated runs after
        // onCreateView has returned it.
        money_all = (TextView)getView().findViewById(R.id.money_all);
        receiptMoney = (TextView)getView().findViewById(R.id.receipt_money);
        receiptTitle = (EditText)getView().findViewById(R.id.receipt_title);
        receiver = (EditText)getView().findViewById(R.id.receiver);
        receiverPhone = (EditText)getView().findViewById(R.id.receiver_phone);
        receiverAddress = (EditText)getView().findViewById(R.id.receiver_address);
        receiptMoneyUsed = (TextView)getView().findViewById(R.id.money_used);

        applyReceipt = (Button)getView().findViewById(R.id.apply_receipt);
        // Fires the balance request right away. money_all only gets its value later, when the
        // reply arrives.
        loadReceipts();
        // Starts disabled because every field is empty at this point; the watchers below turn it
        // on.
        applyReceipt.setEnabled(false);
        applyReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the emptiness check the watchers already enforce, so a click on an
                // incomplete form just shows a toast.
                if(receiptMoney.getText().toString().isEmpty() || receiptTitle.getText().toString().isEmpty()
                        || receiver.getText().toString().isEmpty() || receiverPhone.getText().toString().isEmpty()
                        || receiverAddress.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(),R.string.fill_incompletely, Toast.LENGTH_SHORT).show();
                } else {
                    // Parses once only to catch text that is not a number, such as "." or "-". It
                    // shows the same message as a non-positive amount and returns early.
                    try {
                        Double.valueOf(receiptMoney.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), "开票金额必须大于0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Worked example with a balance of 1200.0: typing 0 or -5 fails here, 1500
                    // fails the next check, and 300 or 800 go on to the threshold check.
                    if (Double.valueOf(receiptMoney.getText().toString()) <= 0) {
                        Toast.makeText(getActivity(), "开票金额必须大于0", Toast.LENGTH_SHORT).show();
                    } else if (Double.valueOf(receiptMoney.getText().toString()) > Double.valueOf(money_all.getText().toString())) {
                        Toast.makeText(getActivity(), "不能大于可开金额", Toast.LENGTH_SHORT).show();
                    } else {
                        // Amounts under 500 need the user to confirm a dialog before anything is
                        // sent. With 300 the dialog shows; with 800 the request goes straight out.
                        // Choosing no sends nothing.
                        if (Double.valueOf(receiptMoneyUsed.getText().toString()) < 500) {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.applying_confirmation).setMessage(R.string.insufficient_bill).
                                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The HUD is shown on the UI thread before the worker
                                            // thread starts, so it is visible while the request is
                                            // queued. setCancelable lets the user dismiss it
                                            // early.
                                            mProgressHUD = ProgressHUD.show(getActivity(),"处理中...",false,null);
                                            mProgressHUD.setCancelable(true);
                                            // The thread only calls doApplyReceipt, which adds the
                                            // request to the queue and returns.
                                            new Thread(){
                                                @Override
                                                public void run(){
                                                    doApplyReceipt();
                                                }
                                            }.start();

                                        }
                                    }).setNegativeButton(R.string.no, null).show();
                        } else {
                            // Same submission path as the confirmed case, taken when the amount is
                            // 500 or more.
                            mProgressHUD = ProgressHUD.show(getActivity(),"处理中...",false,null);
                            mProgressHUD.setCancelable(true);
                            new Thread(){
                                @Override
                                public void run(){
                                    doApplyReceipt();
                                }
                            }.start();
                        }
                    }
                }
            }
        });

        // Only this amount watcher also updates the mirror field; the other four watchers run just
        // the enable check.
        receiptMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty input shows "0.0", so the mirror field never goes blank.
                if(receiptMoney.getText().toString().isEmpty()) {
                    receiptMoneyUsed.setText("0.0");
                } else {
                    receiptMoneyUsed.setText(receiptMoney.getText().toString());
                }

                // The check is split by current state. An enabled button is turned off as soon as
                // any field empties, and a disabled one is turned on only when all five have text.
                // For example, deleting the last character of the title disables it, and typing
                // into the last empty field enables it.
                if(applyReceipt.isEnabled()) {
                    if(receiptMoney.getText().toString().isEmpty() || receiptTitle.getText().toString().isEmpty()
                            || receiver.getText().toString().isEmpty() || receiverPhone.getText().toString().isEmpty()
                            || receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(false);
                    }
                } else {
                    if(!receiptMoney.getText().toString().isEmpty() && !receiptTitle.getText().toString().isEmpty()
                            && !receiver.getText().toString().isEmpty() && !receiverPhone.getText().toString().isEmpty()
                            && !receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(true);
                    }
                }
            }
        });
        // Same enable rule as the amount watcher, run on each edit of the title.
        receiptTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(applyReceipt.isEnabled()) {
                    if(receiptMoney.getText().toString().isEmpty() || receiptTitle.getText().toString().isEmpty()
                            || receiver.getText().toString().isEmpty() || receiverPhone.getText().toString().isEmpty()
                            || receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(false);
                    }
                } else {
                    if(!receiptMoney.getText().toString().isEmpty() && !receiptTitle.getText().toString().isEmpty()
                            && !receiver.getText().toString().isEmpty() && !receiverPhone.getText().toString().isEmpty()
                            && !receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(true);
                    }
                }
            }
        });
        // Same enable rule, run on each edit of the receiver name.
        receiver.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(applyReceipt.isEnabled()) {
                    if(receiptMoney.getText().toString().isEmpty() || receiptTitle.getText().toString().isEmpty()
                            || receiver.getText().toString().isEmpty() || receiverPhone.getText().toString().isEmpty()
                            || receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(false);
                    }
                } else {
                    if(!receiptMoney.getText().toString().isEmpty() && !receiptTitle.getText().toString().isEmpty()
                            && !receiver.getText().toString().isEmpty() && !receiverPhone.getText().toString().isEmpty()
                            && !receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(true);
                    }
                }
            }
        });
        // Same enable rule for the phone field; only emptiness is checked, not the number's
        // format.
        receiverPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(applyReceipt.isEnabled()) {
                    if(receiptMoney.getText().toString().isEmpty() || receiptTitle.getText().toString().isEmpty()
                            || receiver.getText().toString().isEmpty() || receiverPhone.getText().toString().isEmpty()
                            || receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(false);
                    }
                } else {
                    if(!receiptMoney.getText().toString().isEmpty() && !receiptTitle.getText().toString().isEmpty()
                            && !receiver.getText().toString().isEmpty() && !receiverPhone.getText().toString().isEmpty()
                            && !receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(true);
                    }
                }
            }
        });
        // Same enable rule for the address field.
        receiverAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(applyReceipt.isEnabled()) {
                    if(receiptMoney.getText().toString().isEmpty() || receiptTitle.getText().toString().isEmpty()
                            || receiver.getText().toString().isEmpty() || receiverPhone.getText().toString().isEmpty()
                            || receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(false);
                    }
                } else {
                    if(!receiptMoney.getText().toString().isEmpty() && !receiptTitle.getText().toString().isEmpty()
                            && !receiver.getText().toString().isEmpty() && !receiverPhone.getText().toString().isEmpty()
                            && !receiverAddress.getText().toString().isEmpty()) {
                        applyReceipt.setEnabled(true);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels every request queued under TAG before the fragment is torn down, covering both
        // the balance request and the apply request.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    /**
     * Posts to the invoice-info endpoint with no body parameters and fills money_all from the
     * reply.
     */
    private void loadReceipts() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.GET_INVOICE_INFO, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("errorCode") == 0) {
                        // The entity field holds a JSON object encoded as a string, so it is read
                        // with getString and then parsed a second time.
                        JSONObject entity = new JSONObject(response.getString("entity"));

                        // String.valueOf on a double always keeps a decimal point, so 1200 shows
                        // as "1200.0", which Double.valueOf later parses back.
                        money_all.setText(String.valueOf(entity.getDouble("rest")));
                    } else {
                        Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    // Runs after the toast of either branch, so every reply that parses is also
                    // passed to the session check.
                    SessionUtil.checkSessionInvalid(getActivity(), response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors are only logged, and the balance field stays as it was.
                LogUtils.e(error.getMessage());
            }

        }), TAG);
    }

    /**
     * Queues the apply request. Its form parameters are read from the widgets when Volley calls
     * getParams to build the body, not when this method runs.
     */
    private void doApplyReceipt() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.APPLY_INVOICE, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("errorCode") == 0) {
                        Toast.makeText(getActivity(), "开票成功，我们会尽快给您邮寄发票", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    SessionUtil.checkSessionInvalid(getActivity(), response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent after both the success and the failure handling, and also from the error
                // listener, so the HUD is dismissed whatever the outcome, including a JSON parse
                // failure.
                mHandler.sendEmptyMessage(0);
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
                mHandler.sendEmptyMessage(0);
            }

        }) {

            // Builds the form body of the POST from the current widget text.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Uses the mirror field, which holds the same text as the amount input whenever
                // that input is non-empty.
                params.put("amount", receiptMoneyUsed.getText().toString());
                params.put("title", receiptTitle.getText().toString());
                params.put("receiver", receiver.getText().toString());
                params.put("phone", receiverPhone.getText().toString());
                params.put("address", receiverAddress.getText().toString());
                // type and buy_ids are constants, the same on every request sent from this screen.
                params.put("type", "0");
                params.put("buy_ids", "");

                return params;
            }
        }, TAG);
    }

    /**
     * Declared static so it holds no implicit reference to the fragment. The weak reference lets
     * the fragment be collected while a message is still queued.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ReceiptFragmentByMoney> mFragment;

        public MyHandler(ReceiptFragmentByMoney fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ReceiptFragmentByMoney fragment = mFragment.get();
            // If the fragment has been collected, there is no HUD left to dismiss, so the message
            // is dropped.
            if (fragment != null) {
                fragment.mProgressHUD.dismiss();
            }
        }
    }
}
