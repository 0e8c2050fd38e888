/*
 * Lists the user's purchase bills that are not yet invoiced, lets the user tick bills up to the
 * remaining invoiceable amount, and passes the ticked bills to the apply screen. onActivityCreated
 * wires the views, adapter and listeners, then sends two independent POST requests: one writes the
 * remaining amount into moneyRest, the other appends a page of bills to the shared bills list. The
 * load-more listener and loadBills share the page counter. The price field, each bill's clicked
 * flag and the moneyApply text together hold the current selection, which the apply button reads.
 */
package com.calnetia.zhuoyi.fragment.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.personal.ReceiptApplyActivity;
import com.calnetia.zhuoyi.adapter.personal.ReceiptByBillAdapter;
import com.calnetia.zhuoyi.model.personal.Bill;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.RefreshListView;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptFragmentByBill extends Fragment {
    /**
     * Tag under which both requests are queued, so onDestroy can cancel whatever is still pending.
     */
    private static final String TAG = "ReceiptFragmentByBill";
    private Button gotoApply;
    // 总金额 剩余多少可开
    private TextView moneyRest;
    // 已申请金额
    private TextView moneyApply;
    // 消费订单
    private RefreshListView receiptBills;

    private List<Bill> bills;

    /**
     * Page index sent with every bill request, starting at 0. It advances only after a non-empty
     * page arrives, so a failed or empty response leaves the next load asking for the same page.
     */
    private int page = 0;
    /**
     * Page size sent to the server; bills filtered out as invoiced still count toward it, so a
     * page can add fewer than five rows.
     */
    private int size = 5;
    /**
     * Running total of the selected bills, rounded to cents at each change. It must stay in step
     * with each bill's clicked flag and the text of moneyApply.
     */
    private double price;

    private ReceiptByBillAdapter receiptByBillAdapter;

    public static ReceiptFragmentByBill newInstance() {
        return new ReceiptFragmentByBill();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_receipt_by_bill, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is created before the adapter, which is given this same object; loadBills later
        // appends to it and then notifies the adapter.
        bills = new ArrayList<>();
        moneyRest = (TextView) getView().findViewById(R.id.money_all);
        moneyApply = (TextView) getView().findViewById(R.id.money_used);
        receiptBills = (RefreshListView) getView().findViewById(R.id.list_view_receipt_by_bill);
        receiptByBillAdapter = new ReceiptByBillAdapter(getActivity(), bills, moneyApply, moneyRest);
        receiptBills.setAdapter(receiptByBillAdapter);
        receiptBills.setOnLoadListener(new RefreshListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Waits one second off the main thread, then goes back to it, because loadBills
                // and loadComplete touch views and the adapter. The activity is taken now, while
                // the fragment is attached, and nothing loads once the fragment has left it.
                final Activity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    loadBills();
                                    receiptBills.loadComplete();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        receiptBills.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bill bill = bills.get(position);
                if (bill != null) {
                    final AwesomeTextView billClick = (AwesomeTextView) view.findViewById(R.id.bill_clicked);
                    // The cap is parsed back from the text that loadReceipts last wrote into
                    // moneyRest.
                    double rest = Double.valueOf(moneyRest.getText().toString());
                    // What the purchase cost: its unit price times its quantity.
                    double cost = Double.valueOf(bill.getPrice()) * Double.valueOf(bill.getQuantity());
                    if (!bill.isClicked()) {
                        // Adds the cost first, then takes it back if the cap is exceeded.
                        // Example: rest 100, price 80, bill costing 30 gives 110, so a toast shows
                        // and price returns to 80.
                        price = Math.round((price + cost) * 100) / 100.0;
                        if (price > rest) {
                            Toast.makeText(getActivity(), "超出可用金额了", Toast.LENGTH_SHORT).show();
                            // Undoes the addition above, rounding again, so the running total and
                            // the displayed amount stay unchanged after a rejected tick.
                            price = Math.round((price - cost) * 100) / 100.0;
                        } else {
                            billClick.setTextColor(getActivity().getResources().getColor(R.color.green));
                            moneyApply.setText(String.valueOf(price));
                            bill.setClicked(true);
                        }
                    } else {
                        billClick.setTextColor(getActivity().getResources().getColor(R.color.lightgray));
                        // Rounding to cents keeps binary error from building up. Example: 0.1 +
                        // 0.2 gives 0.30000000000000004, times 100 rounds to 30, divided by 100.0
                        // gives 0.3.
                        price = Math.round((price - cost) * 100) / 100.0;
                        moneyApply.setText(String.valueOf(price));
                        bill.setClicked(false);
                    }

                }
            }
        });

        gotoApply = (Button) getView().findViewById(R.id.goto_apply);
        gotoApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses the displayed amount rather than the price field. Zero or a
                // negative value blocks the apply screen.
                if (Double.valueOf(moneyApply.getText().toString()) <= 0) {
                    Toast.makeText(getActivity(), "开票金额必须大于0", Toast.LENGTH_SHORT).show();
                } else {
                    // Collects the ids of ticked bills among the pages loaded so far, each
                    // followed by a comma. Example: ids 3 and 7 give "3,7,".
                    String buy_ids = "";
                    for (Bill bill : bills) {
                        if (bill.isClicked()) {
                            buy_ids += bill.getId() + ",";
                        }
                    }
                    Intent intent = new Intent(getActivity(), ReceiptApplyActivity.class);
                    // Both extras are strings: the amount exactly as shown and the comma-separated
                    // id list.
                    intent.putExtra("applyMoney", moneyApply.getText().toString());
                    intent.putExtra("buy_ids", buy_ids);
                    startActivity(intent);
                }
            }
        });
        // The two requests are independent, and their responses can arrive in either order.
        loadReceipts();
        loadBills();
    }

    @Override
    public void onDestroy() {
        // Cancels the requests still queued under TAG before the fragment goes away.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    /**
     * Fetches the invoice summary and shows its rest value as the remaining amount. A server error
     * shows the server's msg. A JSON error only prints a stack trace, and a network error is only
     * logged, so moneyRest keeps its previous text in those cases.
     */
    private void loadReceipts() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST,
                ApiUrlHelper.GET_INVOICE_INFO,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errorCode") == 0) {
                                // The entity field is read as a string and parsed again as its own
                                // JSON object.
                                JSONObject entity = new JSONObject(response.getString("entity"));
                                moneyRest.setText(String.valueOf(entity.getDouble("rest")));
                            } else {
                                Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                            // Runs for both the success and the error code, but is skipped if
                            // reading the fields above threw.
                            SessionUtil.checkSessionInvalid(getActivity(), response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
            }
        }), TAG);
    }

    /**
     * Requests the current page of purchase records, on first creation and on each load-more.
     * Results are appended, so bills already on screen keep their clicked state.
     */
    private void loadBills() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST,
                ApiUrlHelper.GET_BUY_RECORD,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errorCode") == 0) {
                                Gson gson = new Gson();

                                // Gson maps the entities array onto Bill objects through the
                                // generic list type.
                                List<Bill> list = gson.fromJson(response.getJSONArray("entities").toString(), new TypeToken<List<Bill>>() {
                                }.getType());
                                // An empty page is taken as the end of the records: a toast shows
                                // and page stays the same.
                                if (list.size() > 0) {
                                    // drop bills that are already invoiced
                                    for (Iterator<Bill> iterator = list.iterator(); iterator.hasNext(); ) {
                                        // Example: a page of five with two invoiced bills adds
                                        // three rows, yet page still advances, because the server
                                        // returned a non-empty page.
                                        if (iterator.next().getInvoiced() == 1) {
                                            iterator.remove();
                                        }
                                    }

                                    bills.addAll(list);
                                    receiptByBillAdapter.notifyDataSetChanged();
                                    // Advances only after the rows are added, so the next
                                    // getParams asks for the following page.
                                    page++;
                                } else {
                                    Toast.makeText(getActivity(), "没有更多订单信息啦！", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
                            }

                            SessionUtil.checkSessionInvalid(getActivity(), response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The params are built when Volley prepares the request body, so they carry page
                // and size as they stand at that moment.
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                params.put("size", String.valueOf(size));
                return params;
            }
        }, TAG);
    }
}
