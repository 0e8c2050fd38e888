/*
 * Runs an order form for a SIM card, with a banner of three description images, receiver fields, a
 * quantity stepper, a price breakdown and a buy button. onActivityCreated wires every view and
 * then queues two POST requests: one fills in the receiver name and phone, the other loads two
 * price rows and shows the first row's fee, postage, reduction and computed total. After any
 * change to eight of the fields, the same check runs and enables the buy button only when all
 * eight are non-empty. The plus and minus buttons and a tap outside the quantity field recompute
 * the total as (fee − reduction) × quantity + postage. Confirming the dialog opens the payment
 * screen, picking a region comes back through onActivityResult with request code 0, and onDestroy
 * cancels the pending requests.
 */
package com.calnetia.zhuoyi.fragment.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.market.RegionActivity;
import com.calnetia.zhuoyi.activity.market.SIMPaymentActivity;
import com.calnetia.zhuoyi.activity.calnetia.YiroaminGuoneiActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIMFragment extends Fragment {

    /**
     * Also used as the Volley request tag for both requests, so onDestroy can cancel them together
     * by this value.
     */
    private static final String TAG = "SIMFragment";

    private SliderLayout mSlider;
    private EditText mReceiverAddress;
    private TextView mSIMFeeText;
    private TextView mPostageText;
    private TextView mReductionText;
    private TextView mTotalText;
    private Button mGotoBuy;

    /**
     * Holds the fee from each of the two price rows that initInfo parses from simPrice entries 0
     * and 1; only index 0 is copied into mSIMFee. Both entries stay 0 until a successful response
     * arrives.
     */
    private double[] mSIMFees = {0, 0};
    /**
     * Fee per card used in every total calculation; it stays 0 until initInfo succeeds.
     */
    private double mSIMFee;

    /**
     * Holds postage for the two price rows; postage is added once per order, not once per card.
     */
    private double[] mPostages = {0, 0};
    private double mPostage;

    /**
     * The reduction is subtracted from each card's fee, not from the total. For example, fee 50,
     * reduction 10, quantity 2 and postage 8 give (50 − 10) × 2 + 8 = 88.0.
     */
    private double[] mReductions = {0, 0};
    private double mReduction;

    /**
     * Holds the last computed total, which is shown in mTotalText, written into the confirmation
     * message and passed to the payment screen as a double extra. It stays 0 if the prices never
     * load.
     */
    private double mTotal;

    private EditText mReceiver;
    private EditText mReceiverPhone;

    private EditText mQuantityText;
    private AwesomeTextView mPlus;
    private AwesomeTextView mMinus;
    /**
     * Starts from the layout's initial text in the quantity field. The minus button never takes it
     * below 1, and a tap outside the field turns a typed 0 into 1.
     */
    private int mQuantity;

    private TextView mCity;
    private RelativeLayout mRegionLayout;
    private TextView mRegion;

    /**
     * Returns a new fragment with no arguments; the fragment reads all of its state from views and
     * network responses.
     */
    public static SIMFragment newInstance() {
        return new SIMFragment();
    }

    public SIMFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sim, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Every lookup below goes through getView(), so this setup relies on onCreateView having
        // already returned the inflated layout.
        super.onActivityCreated(savedInstanceState);

        // Fills the image banner before any of the form wiring.
        initADBanner();

        mRegionLayout = (RelativeLayout) getView().findViewById(R.id.region_layout);
        // Starts the region picker with request code 0 through the host activity, so the result
        // comes back to this fragment's onActivityResult, which writes the chosen province into
        // mRegion.
        mRegionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityFromFragment(SIMFragment.this,
                        new Intent(getActivity(), RegionActivity.class), 0);
            }
        });
        mRegion = (TextView) getView().findViewById(R.id.region);
        // The same eight-field check is attached to region, address, receiver, phone, fee,
        // postage, reduction and total, so a change to any of them re-evaluates the buy button.
        // The city field is not among them.
        mRegion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While the button is enabled, the check only looks for a reason to disable it:
                // any one of the eight fields being empty.
                if (mGotoBuy.isEnabled()) {
                    if ((mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(false);
                    }
                } else {
                    // While the button is disabled, it becomes enabled only when none of the eight
                    // fields is empty.
                    if (!(mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(true);
                    }
                }
            }
        });
        // The city field has no watcher, so it never affects whether the button is enabled. Its
        // text is still placed between region and address in the confirmation message and in the
        // "address" extra.
        mCity = (EditText) getView().findViewById(R.id.city);
        mReceiverAddress = (EditText) getView().findViewById(R.id.receiver_address);
        // Typing in or clearing the street address re-runs the eight-field check.
        mReceiverAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mGotoBuy.isEnabled()) {
                    if ((mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(false);
                    }
                } else {
                    if (!(mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(true);
                    }
                }
            }
        });
        mReceiver = (EditText) getView().findViewById(R.id.receiver);
        // The receiver name is filled by getInfo's response and can also be edited. Either way
        // this watcher re-runs the check.
        mReceiver.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mGotoBuy.isEnabled()) {
                    if ((mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(false);
                    }
                } else {
                    if (!(mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(true);
                    }
                }
            }
        });
        mReceiverPhone = (EditText) getView().findViewById(R.id.receiver_phone);
        // The phone is filled by getInfo's response or typed by the user; an empty phone disables
        // the buy button.
        mReceiverPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mGotoBuy.isEnabled()) {
                    if ((mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(false);
                    }
                } else {
                    if (!(mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(true);
                    }
                }
            }
        });
        // initInfo sets fee, postage, reduction and total in that order, and each setText fires
        // its own check. Only the last one, on total, can find all four price fields filled.
        mSIMFeeText = (TextView) getView().findViewById(R.id.sim_fee);
        mSIMFeeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mGotoBuy.isEnabled()) {
                    if ((mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(false);
                    }
                } else {
                    if (!(mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(true);
                    }
                }
            }
        });
        mPostageText = (TextView) getView().findViewById(R.id.postage);
        // The postage text is set only by initInfo, so this watcher fires once for each successful
        // price response.
        mPostageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mGotoBuy.isEnabled()) {
                    if ((mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(false);
                    }
                } else {
                    if (!(mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(true);
                    }
                }
            }
        });
        mReductionText = (TextView) getView().findViewById(R.id.reduction);
        // The reduction text is set only by initInfo. An empty reduction also blocks the total
        // recalculation in the quantity handlers.
        mReductionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mGotoBuy.isEnabled()) {
                    if ((mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(false);
                    }
                } else {
                    if (!(mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(true);
                    }
                }
            }
        });
        mTotalText = (TextView) getView().findViewById(R.id.total);
        // The total text is rewritten by initInfo and by every quantity change, so this watcher
        // runs again after each recalculation.
        mTotalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mGotoBuy.isEnabled()) {
                    if ((mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(false);
                    }
                } else {
                    if (!(mRegion.getText().toString().isEmpty() ||
                            mReceiverAddress.getText().toString().isEmpty() ||
                            mReceiver.getText().toString().isEmpty() ||
                            mReceiverPhone.getText().toString().isEmpty() ||
                            mSIMFeeText.getText().toString().isEmpty() ||
                            mPostageText.getText().toString().isEmpty() ||
                            mReductionText.getText().toString().isEmpty() ||
                            mTotalText.getText().toString().isEmpty())) {
                        mGotoBuy.setEnabled(true);
                    }
                }
            }
        });
        // The plus and minus controls are icon text views used as buttons. They change mQuantity
        // directly rather than parsing the field.
        mPlus = (AwesomeTextView) getView().findViewById(R.id.plus);
        mMinus = (AwesomeTextView) getView().findViewById(R.id.minus);
        mQuantityText = (EditText) getView().findViewById(R.id.quantity);
        // Integer.valueOf throws NumberFormatException if the layout's initial quantity text is
        // empty or not an integer.
        mQuantity = Integer.valueOf(mQuantityText.getText().toString());
        // Raises the quantity with no upper limit and writes it back to the field, which lets the
        // quantity watcher parse the same value again. The total is recomputed only when fee,
        // postage and reduction are all shown. For example, fee 50, reduction 10, postage 8 and a
        // new quantity of 3 give 128.0.
        mPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuantity++;
                mQuantityText.setText(String.valueOf(mQuantity));
                if (!(mSIMFeeText.getText().toString().isEmpty() ||
                        mPostageText.getText().toString().isEmpty() ||
                        mReductionText.getText().toString().isEmpty())) {
                    mTotal = (mSIMFee - mReduction) * mQuantity + mPostage;
                    mTotalText.setText(String.valueOf(mTotal));
                }
            }
        });
        mMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the quantity at 1 or more. At 1, pressing minus leaves 1 but still
                // rewrites the field and the total.
                if (mQuantity > 1) {
                    mQuantity--;
                }
                mQuantityText.setText(String.valueOf(mQuantity));
                if (!(mSIMFeeText.getText().toString().isEmpty() ||
                        mPostageText.getText().toString().isEmpty() ||
                        mReductionText.getText().toString().isEmpty())) {
                    mTotal = (mSIMFee - mReduction) * mQuantity + mPostage;
                    mTotalText.setText(String.valueOf(mTotal));
                }
            }
        });
        // Typed digits update mQuantity but not the total; the total follows only on a tap outside
        // the field, through mTouchListener. An empty field keeps the previous mQuantity, so
        // clearing the field and tapping outside restores the last value.
        mQuantityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mQuantityText.getText().toString().isEmpty()) {
                    mQuantity = Integer.valueOf(mQuantityText.getText().toString());
                }
            }
        });
        ((YiroaminGuoneiActivity) getActivity()).registerMyTouchListener(mTouchListener);
        mGotoBuy = (Button) getView().findViewById(R.id.goto_buy);
        // Starts disabled; the watchers enable it once all eight watched fields have text.
        mGotoBuy.setEnabled(false);
        mGotoBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the summary from mQuantity and mTotal as they were last computed, with a
                // fixed card-type literal. Region, city and street address are joined with no
                // separator between them.
                String buyMessage = getString(R.string.sim_type) + "：" + "捷游宝卡" + "\n"
                        + getString(R.string.quantity) + "：" + mQuantity + "\n"
                        + getString(R.string.total) + "：" + mTotal + "\n"
                        + getString(R.string.receiver) + "：" + mReceiver.getText().toString() + "\n"
                        + getString(R.string.receiver_phone) + "：" + mReceiverPhone.getText().toString() + "\n"
                        + getString(R.string.receiver_address_2) + "：" + mRegion.getText().toString()
                        + mCity.getText().toString() + mReceiverAddress.getText().toString();
                // A "no" answer passes a null listener, so the dialog just closes and nothing is
                // bought.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.buy_confirmation)
                        .setMessage(buyMessage)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs doBuy on a new plain thread. doBuy builds the intent and
                                // calls startActivity from that thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        doBuy();
                                    }
                                }.start();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
        // Both requests are queued under TAG and answer independently, so the receiver fields and
        // the prices can be filled in either order.
        getInfo();
        initInfo();
    }

    @Override
    public void onDestroy() {
        // Cancels before the fragment finishes tearing down, so Volley delivers no late response
        // that would set text on this fragment's views.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the region picker, is handled. A cancelled pick or missing data
        // leaves the region unchanged.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Setting the province fires the region watcher, which may enable the buy
                    // button.
                    mRegion.setText(data.getStringExtra("province"));
                }
                break;
        }
    }

    private void initADBanner() {
        // Builds three slides from local drawables. Each is scaled to fit and loaded through
        // Picasso, then added to the slider in order.
        mSlider = (SliderLayout) getView().findViewById(R.id.slider);
        mSlider.setDuration(1000000000L);
        DefaultSliderView sliderView1 = new DefaultSliderView(getActivity());
        sliderView1.setPicasso(Picasso.with(getActivity()));
        sliderView1
                .image(R.drawable.sim_description_1)
                .setScaleType(BaseSliderView.ScaleType.Fit);
        DefaultSliderView sliderView2 = new DefaultSliderView(getActivity());
        sliderView2.setPicasso(Picasso.with(getActivity()));
        sliderView2
                .image(R.drawable.sim_description_2)
                .setScaleType(BaseSliderView.ScaleType.Fit);
        DefaultSliderView sliderView3 = new DefaultSliderView(getActivity());
        sliderView3.setPicasso(Picasso.with(getActivity()));
        sliderView3
                .image(R.drawable.sim_description_3)
                .setScaleType(BaseSliderView.ScaleType.Fit);
        mSlider.addSlider(sliderView1);
        mSlider.addSlider(sliderView2);
        mSlider.addSlider(sliderView3);
    }

    // A tap outside the quantity field commits its value, updates the total and hides the keyboard.
    private YiroaminGuoneiActivity.MyTouchListener mTouchListener = new YiroaminGuoneiActivity.MyTouchListener() {
        // Acts only on ACTION_UP and compares the event's x and y with the quantity field's bounds
        // from getLocationInWindow. Because the comparisons are strict, a touch exactly on an edge
        // counts as inside. With the field at left 100 and width 80, x = 180 is inside and x = 181
        // is outside.
        @Override
        public void onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    int[] location = {0, 0};
                    mQuantityText.getLocationInWindow(location);
                    final int left = location[0];
                    final int right = left + mQuantityText.getWidth();
                    final int top = location[1];
                    final int bottom = top + mQuantityText.getHeight();
                    if (event.getX() < left || event.getX() > right ||
                            event.getY() < top || event.getY() > bottom) {
                        // A typed 0 becomes 1. Rewriting the field even when the value is
                        // unchanged also turns text such as "007" into "7".
                        if (mQuantity == 0) {
                            mQuantity = 1;
                        }
                        mQuantityText.setText(String.valueOf(mQuantity));
                        if (!(mSIMFeeText.getText().toString().isEmpty() ||
                                mPostageText.getText().toString().isEmpty() ||
                                mReductionText.getText().toString().isEmpty())) {
                            // Uses the same formula as the plus and minus buttons, so a typed
                            // quantity reaches the total only at this point.
                            mTotal = (mSIMFee - mReduction) * mQuantity + mPostage;
                            mTotalText.setText(String.valueOf(mTotal));
                        }
                        // Clears focus and hides the soft keyboard through the quantity field's
                        // window token, which ends editing after the value is applied.
                        mQuantityText.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mQuantityText.getWindowToken(), 0);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts to the info endpoint. When errorCode is 0, parses the "entity" string as JSON and
     * fills the phone and receiver fields; each setText fires that field's watcher. The name is
     * lastName followed directly by firstName, with no space.
     */
    private void getInfo() {
        VolleyHelper.addToRequestQueue(
                new CalneTiaJsonObjectRequest(
                        Request.Method.POST,
                        ApiUrlHelper.GET_INFO,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getInt("errorCode") == 0) {
                                        JSONObject data = new JSONObject(response.getString("entity"));
                                        mReceiverPhone.setText(data.getString("phone"));
                                        mReceiver.setText(data.getString("lastName") + data.getString("firstName"));
                                    }
                                    // Runs for every response that parsed errorCode, whatever its
                                    // value. A JSONException thrown earlier skips it and only
                                    // prints the stack trace.
                                    SessionUtil.checkSessionInvalid(getActivity(), response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network or server errors are only logged; the receiver fields
                                // stay as they were for the user to fill in.
                                LogUtils.e(error.getMessage());
                            }
                        }
                ),
                TAG
        );
    }

    /**
     * Posts to the init endpoint and reads the "simPrice" array from the parsed "entity". Only
     * JSONException is caught. Any other error from the string parsing below leaves the price
     * fields unchanged.
     */
    private void initInfo() {
        VolleyHelper.addToRequestQueue(
                new CalneTiaJsonObjectRequest(
                        Request.Method.POST,
                        ApiUrlHelper.INIT,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getInt("errorCode") == 0) {
                                        JSONObject data = new JSONObject(response.getString("entity"));
                                        JSONArray simPrice = data.getJSONArray("simPrice");
                                        // Each of the first two simPrice entries is a
                                        // comma-separated string whose fields 1, 2 and 3 are fee,
                                        // postage and reduction; field 0 is not read. For example,
                                        // "x,50,8,10" gives fee 50, postage 8 and reduction 10.
                                        mSIMFees[0] = Double.valueOf(simPrice.getString(0).split(",")[1]);
                                        mPostages[0] = Double.valueOf(simPrice.getString(0).split(",")[2]);
                                        mReductions[0] = Double.valueOf(simPrice.getString(0).split(",")[3]);
                                        mSIMFees[1] = Double.valueOf(simPrice.getString(1).split(",")[1]);
                                        mPostages[1] = Double.valueOf(simPrice.getString(1).split(",")[2]);
                                        mReductions[1] = Double.valueOf(simPrice.getString(1).split(",")[3]);
                                        // Only the first row is used for pricing; the second row
                                        // is stored in the arrays but never copied into the active
                                        // values.
                                        mSIMFee = mSIMFees[0];
                                        mPostage = mPostages[0];
                                        mReduction = mReductions[0];
                                        // Uses whatever mQuantity holds when the response arrives,
                                        // so changes made before prices load are included.
                                        mTotal = (mSIMFee - mReduction) * mQuantity + mPostage;
                                        // The total is set last, so its watcher is the first to
                                        // see all four price texts filled.
                                        mSIMFeeText.setText(String.valueOf(mSIMFee));
                                        mPostageText.setText(String.valueOf(mPostage));
                                        mReductionText.setText(String.valueOf(mReduction));
                                        mTotalText.setText(String.valueOf(mTotal));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtils.e(error.getMessage());
                            }
                        }
                ),
                TAG
        );
    }

    /**
     * Reads every value from the views when called, except the total, which comes from mTotal.
     * Quantity is sent as the field's text string and the total as a double.
     */
    private void doBuy() {
        Intent intent = new Intent(getActivity(), SIMPaymentActivity.class);
        intent.putExtra("type", "捷游宝卡");
        intent.putExtra("name", mReceiver.getText().toString());
        intent.putExtra("phone", mReceiverPhone.getText().toString());
        intent.putExtra("quantity", mQuantityText.getText().toString());
        intent.putExtra("province", mRegion.getText().toString());
        // The province is sent in its own extra, and "address" carries city and street address
        // joined with no separator.
        intent.putExtra("address", mCity.getText().toString() + mReceiverAddress.getText().toString());
        intent.putExtra("total", mTotal);
        startActivity(intent);
    }

}
