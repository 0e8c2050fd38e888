/*
 * Shows one product, received as JSON in the intent, and lets the user pick a start date. Unless
 * the product type is 101, the user also picks a day or quantity count, and the screen keeps a
 * running total of count times unit price. onCreate wires every view and listener. The fields
 * days, price and total are shared by the plus and minus buttons, the text watcher and
 * dispatchTouchEvent, and they are read again by the confirmation dialog and by doBuy. Confirming
 * checks the stored balance against total, then shows a progress HUD and calls doBuy, whose
 * response dismisses the HUD through MyHandler and, on success, returns to MainActivity.
 */
package com.calnetia.zhuoyi.activity.market;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.activity.calnetia.AccountRechargeActivity;
import com.calnetia.zhuoyi.model.market.Product;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.ProgressHUD;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 区域流量包支付界面
 */
public class AreaPackagePayActivity extends BaseActivity {
    /**
     * Tag attached to every queued buy request, so onDestroy can cancel the ones still pending.
     */
    private static final String TAG = "AreaPackagePayActivity";
    private TextView balanceText;
    private Product product;
    private CircleImageView flag;
    private TextView title;
    private TextView date;
    private EditText daysText;
    private TextView priceText;
    private TextView totalText;
    private TextView name;
    private RelativeLayout chooseDate;
    private Button confirm;
    /**
     * Receives the date chosen in the picker; only year, month and day are overwritten, so the
     * time of day stays the one from when the calendar was created.
     */
    private Calendar myCalendar;
    /**
     * Current count, first parsed from the layout's initial text in daysText; the minus button
     * never takes it below 1.
     */
    private int days;
    private double price;
    /**
     * Either days times price, or the product price itself for type 101; it is displayed with two
     * decimals and compared with the balance before buying.
     */
    private double total;
    private TextView buyDays;
    private AwesomeTextView plus;
    private AwesomeTextView minus;
    private RelativeLayout mChanpingdanjia;
    private RelativeLayout mGoumaitainshu;
    private View line;
    private View line1;
    /**
     * Stays null until a confirmation passes the balance check; it is dismissed from MyHandler
     * when a response arrives.
     */
    private ProgressHUD mProgressHUD;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_area_package_pay);
        // Balance comes from the "calnetia" preferences; a missing key yields null, which displays
        // as empty text.
        SharedPreferences preferences = getSharedPreferences("calnetia", MODE_PRIVATE);
        String balance = preferences.getString("balance", null);
        balanceText = (TextView) findViewById(R.id.balance);
        balanceText.setText(balance);

        Gson gson = new Gson();
        // Everything below dereferences product, so the "product" extra must be present and
        // parseable.
        product = gson.fromJson(getIntent().getStringExtra("product"), Product.class);
        flag = (CircleImageView) findViewById(R.id.flag);
        Picasso.with(this).load(product.getIconUrl()).into(flag);
        title = (TextView) findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("item_name"));
        name = (TextView) findViewById(R.id.name);
        name.setText(product.getName());

        mChanpingdanjia = (RelativeLayout) findViewById(R.id.layout_chanpingdanjia);
        mGoumaitainshu = (RelativeLayout) findViewById(R.id.layout_goumaitianshu);
        line = findViewById(R.id.line);
        line1 = findViewById(R.id.line1);
        totalText = (TextView) findViewById(R.id.total);
        // For type 101 the price and count rows and their dividers are hidden, and the product
        // price is the total; the count views are never looked up in that branch, so daysText,
        // buyDays and the buttons stay null, which is why later code checks the type first.
        if (product.getType() == 101) {
            mChanpingdanjia.setVisibility(View.GONE);
            mGoumaitainshu.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            total = Double.valueOf(product.getPrice());
            totalText.setText(String.format("%.2f", total));
        } else {
            buyDays = (TextView) findViewById(R.id.buy_days);
            // A quantity above 1 swaps the count label to the buy_quantities string.
            if (product.getQuantity()>1){
                buyDays.setText(R.string.buy_quantities);
            }
            plus = (AwesomeTextView) findViewById(R.id.plus);
            minus = (AwesomeTextView) findViewById(R.id.minus);
            daysText = (EditText) findViewById(R.id.days);
            priceText = (TextView) findViewById(R.id.price);
            priceText.setText(product.getPrice());
            // Price is parsed back from the text just set, and days from daysText's initial text;
            // for example, "1" and "3.50" give a total of 3.50.
            days = Integer.valueOf(daysText.getText().toString());
            price = Double.valueOf(priceText.getText().toString());
            total = days * price;
            totalText.setText(String.format("%.2f", total));
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is no upper limit: 3 days at 2.5 becomes 4 days and a total of 10.00.
                    days++;
                    total = days * price;
                    // Setting the text also fires the watcher below, which reparses the same
                    // value.
                    daysText.setText(String.valueOf(days));
                    totalText.setText(String.format("%.2f", total));
                }
            });
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is clamped at 1, but the text and total are rewritten even when
                    // nothing changed.
                    if (days > 1) {
                        days--;
                    }
                    total = days * price;
                    daysText.setText(String.valueOf(days));
                    totalText.setText(String.format("%.2f", total));
                }
            });
            daysText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is skipped, so days and total keep their last values while the
                    // field is cleared; a typed 0 is accepted here and only raised to 1 when the
                    // user touches outside the field.
                    if (!daysText.getText().toString().isEmpty()) {
                        days = Integer.valueOf(daysText.getText().toString());
                        total = days * price;
                        totalText.setText(String.format("%.2f", total));
                    }
                }
            });
        }
        chooseDate = (RelativeLayout) findViewById(R.id.choose_date);
        date = (TextView) findViewById(R.id.date);
        // Defaults to today's date in the same yyyy-MM-dd form that the picker writes, so
        // startTime has one shape either way.
        date.setText(getToday());

        myCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                date.setText(sdf.format(myCalendar.getTime()));
            }
        };
        chooseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //起始日期
                Calendar calendar = Calendar.getInstance();
                int initialYear = calendar.get(Calendar.YEAR);
                int initialMonth = calendar.get(Calendar.MONTH);
                int initialDay = calendar.get(Calendar.DAY_OF_MONTH);//当前日期
                //设置最小时间
                int minYear = calendar.get(Calendar.YEAR);
                int minMonth = calendar.get(Calendar.MONTH);
                int minDay = calendar.get(Calendar.DAY_OF_MONTH);//最小日期
                //设置最大时间
                int maxYear = calendar.get(Calendar.YEAR) + 1;
                int maxMonth = calendar.get(Calendar.MONTH);
                int maxDay = calendar.get(Calendar.DAY_OF_MONTH);//最大日期

                // CustomDatePickerDialog keeps the choice inside these bounds by snapping the
                // picker back in onDateChanged.
                CustomDatePickerDialog dialog = new CustomDatePickerDialog(AreaPackagePayActivity.this, datePicker, initialYear,
                        initialMonth, initialDay, minYear, minMonth, minDay, maxYear, maxMonth, maxDay);
                dialog.show();
            }
        });

        confirm = (Button) findViewById(R.id.goto_buy);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 101 the message shows only date and total; other types also show the
                // count label, count and unit price, using raw double values rather than the
                // two-decimal text.
                String buyMessage;
                if (product.getType() == 101) {
                    buyMessage = getString(R.string.effective_date) + date.getText().toString() + "\n"
                            + getString(R.string.total_price) + total;
                } else {
                    buyMessage = getString(R.string.effective_date) + date.getText().toString() + "\n"
                            + buyDays.getText().toString() + days + "\n"
                            + getString(R.string.unit_price) + price + "\n"
                            + getString(R.string.total_price) + total;
                }
                new AlertDialog.Builder(AreaPackagePayActivity.this)
                        .setTitle(R.string.buy_confirmation)
                        .setMessage(buyMessage)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences preferences = getSharedPreferences("calnetia", MODE_PRIVATE);
                                String balance = preferences.getString("balance", null);
                                // The count is reread from the field's text here, not taken from
                                // days.
                                if (product.getType() != 101 && Integer.valueOf(daysText.getText().toString()) <= 0) {
                                    Toast.makeText(AreaPackagePayActivity.this, R.string.buy_days_illegal, Toast.LENGTH_SHORT).show();
                                } else if (Double.parseDouble(balance) < total) {
                                    new AlertDialog.Builder(AreaPackagePayActivity.this)
                                            .setTitle(R.string.pop_window_title)
                                            .setPositiveButton(R.string.pop_window_mashangchongzhi, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent i = new Intent(AreaPackagePayActivity.this, AccountRechargeActivity.class);
                                                    startActivity(i);
                                                }
                                            })
                                            .setNegativeButton(R.string.pop_window_zaiguangguang, null)
                                            .show();
                                } else {
                                    // The HUD is dismissed only by a handler message from a parsed
                                    // response; the error listener only logs, so after a network
                                    // error the HUD stays until the user cancels it, which
                                    // setCancelable allows.
                                    mProgressHUD = ProgressHUD.show(AreaPackagePayActivity.this,getString(R.string.buying), false, null);
                                    mProgressHUD.setCancelable(true);
                                    // doBuy only builds and enqueues the request, so this thread
                                    // ends right away, and the response callbacks arrive through
                                    // Volley.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            doBuy();
                                        }
                                    }.start();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag stops delivery of responses for requests still in flight once the
        // activity is gone.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only types with a count field take part, because daysText is null for type 101.
        if (product.getType() != 101) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Releasing a touch outside daysText's rectangle in window coordinates counts
                    // as leaving the field.
                    int[] leftTop = {0, 0};
                    daysText.getLocationInWindow(leftTop);
                    int left = leftTop[0];
                    int right = left + daysText.getWidth();
                    int top = leftTop[1];
                    int bottom = top + daysText.getHeight();
                    if (ev.getX() < left || ev.getX() > right || ev.getY() < top || ev.getY() > bottom) {
                        // 点击其他地方
                        if (days == 0) {
                            days = 1;
                            total = days * price;
                            totalText.setText(String.format("%.2f", total));
                        }
                        // Rewriting the text also restores the last valid count if the field was
                        // left empty.
                        daysText.setText(String.valueOf(days));

                        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(daysText.getWindowToken(), 0); //强制隐藏键盘
                    }
                    break;
                default:
                    break;
            }
        }
        // The event is still dispatched normally, so the tapped view gets it.
        return super.dispatchTouchEvent(ev);
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * Posts id, code, startTime and quantity to ApiUrlHelper.BUY and queues the request under TAG;
     * either errorCode branch sends the handler message that closes the HUD.
     */
    private void doBuy() {
        CalneTiaJsonObjectRequest request = new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.BUY,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // errorCode 0 shows a centred custom toast, then opens MainActivity
                            // with CLEAR_TOP so the activities above it are removed, and finishes
                            // this screen.
                            if (response.getInt("errorCode") == 0) {
                                mHandler.sendEmptyMessage(0);
                                LayoutInflater inflater = (LayoutInflater) AreaPackagePayActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                                View layout = inflater.inflate(R.layout.toast_confirm_buy, null);
                                Toast toast = new Toast(getApplicationContext());
                                toast.setView(layout);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                                Intent intent = new Intent(AreaPackagePayActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                AreaPackagePayActivity.this.finish();
                            } else {
                                mHandler.sendEmptyMessage(0);
                                // Any other code shows the server's msg text.
                                Toast.makeText(AreaPackagePayActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A JSON error skips the handler message, leaving the HUD showing.
                            e.printStackTrace();
                        }
                        // The session check runs on every response that arrives here, after either
                        // branch.
                        SessionUtil.checkSessionInvalid(AreaPackagePayActivity.this, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the body, so date and daysText are read at
                // that moment; type 101 always sends a quantity of 1.
                Map<String, String> params = new HashMap<>();
                params.put("id", product.getId());
                params.put("code", product.getCode());
                params.put("startTime", date.getText().toString());
                if (product.getType() == 101) {
                    params.put("quantity", "1");
                } else {
                    params.put("quantity", daysText.getText().toString());
                }
                return params;
            }
        };
        VolleyHelper.addToRequestQueue(request, TAG);
    }

    /**
     * 获取当前日期
     */
    private String getToday() {
        // Uses the same yyyy-MM-dd format as the picker callback.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        return sdf1.format(date.getTime());
    }

    /**
     * A DatePickerDialog that keeps the selection between a minimum and a maximum date by snapping
     * the picker back whenever a change leaves that range.
     */
    public class CustomDatePickerDialog extends DatePickerDialog {
        private int minYear;
        private int minMonth;
        private int minDay;
        private int maxYear;
        private int maxMonth;
        private int maxDay;
        /**
         * Set just before updateDate, so the onDateChanged call it triggers returns at once
         * instead of clamping again.
         */
        private boolean mIgnoreEvent = false;

        //如果想给自定义对话框添加属性和方法(这里给通知标记为最大最小日期)
        public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int orginYear, int orginMonth, int orginDay,
                                      int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay) {
            super(context, callBack, orginYear, orginMonth, orginDay);

            this.minYear = minYear;
            this.minMonth = minMonth;
            this.minDay = minDay;

            this.maxYear = maxYear;
            this.maxMonth = maxMonth;
            this.maxDay = maxDay;
        }

        //重写onDateChanged方法，进行日期控制
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
            super.onDateChanged(view, year, month, day);
            //如果已经通知过，直接return,不然会陷入死循环
            if (mIgnoreEvent) {
                mIgnoreEvent = false;
                return;
            }
            // Any year up to minYear is forced to minYear, months before minMonth become minMonth,
            // and in that month days before minDay become minDay; for example, with a minimum of
            // 10 March, scrolling to 5 March snaps to 10 March.
            if (year <= minYear) {      //如果滑动时的年份小于等于自定义的最小年份   不能滑动到前一年
                month = month <= minMonth ? minMonth : month;        //如果月份小于最小月份  则使用最小月份
                day = month == minMonth && day < minDay ? minDay : day;      //当月份等于最小月份  日期比最小日期小  则使用最小日期
                //如果需要修改，通知执行修改并标记为true  不然会通知进入死循环
                mIgnoreEvent = true;
                //通知执行修改
                view.updateDate(minYear, month, day);
            } else if (year >= maxYear) {
                //此时不能滑动到后一年
                month = month >= maxMonth ? maxMonth : month;        //如果月份大于最大月份  则使用最大月份
                // Mirror of the minimum case: any year from maxYear on becomes maxYear, the month
                // is capped at maxMonth, and in that month the day is capped at maxDay.
                day = month == maxMonth && day > maxDay ? maxDay : day;      //当月份等于最大月份  日期比最大日期大  则使用最大日期
                //如果需要修改，通知执行修改并标记为true  不然会通知进入死循环
                mIgnoreEvent = true;
                //通知执行修改
                view.updateDate(maxYear, month, day);
            }
            mIgnoreEvent = false;
        }
    }

    /**
     * Dismisses the progress HUD on any message; the weak reference lets the activity be collected
     * while messages are pending, and a collected activity is skipped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<AreaPackagePayActivity> mActivity;

        public MyHandler(AreaPackagePayActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AreaPackagePayActivity activity = mActivity.get();
            if (activity != null) {
                // Relies on mProgressHUD being set, which holds because messages come only from
                // doBuy responses, and doBuy runs after the HUD is shown.
                activity.mProgressHUD.dismiss();
            }
        }
    }
}
