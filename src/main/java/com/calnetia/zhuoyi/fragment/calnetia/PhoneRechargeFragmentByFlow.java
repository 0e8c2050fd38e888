/*
 * Lets the user pick a mobile data package for a phone number and buy it from the account balance.
 * On activity creation it reads the phone and balance arguments, shows a progress overlay, queues
 * a GET for the package list, and binds eleven fixed tiles whose click handlers record the chosen
 * index in selectId. The list response fills the tiles from the shared recharge list.
 * rechargeByFlow later asks the user to confirm, compares the balance with the chosen price and
 * posts a purchase. Both requests end by messaging MyHandler, which dismisses whichever overlay
 * mProgressHUD holds at that moment.
 */
package com.calnetia.zhuoyi.fragment.calnetia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.calnetia.PhoneRecharge;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.ProgressHUD;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRechargeFragmentByFlow extends Fragment {
    /**
     * Given to both requests when they are queued, and passed to the cancel call in onDestroy.
     */
    private static final String TAG = "PhoneRechargeFragmentByFlow";
    /**
     * Packages parsed from the list response, in the order the server returned them. An index here
     * matches a tile index, so selectId picks both the highlighted tile and the package that is
     * priced and bought. The list is replaced as a whole, by clear then addAll, on each successful
     * response.
     */
    private List<PhoneRecharge> recharge;
    /**
     * Eleven tile containers at indexes 0 to 10. flows, originalPrices and prices hold the text
     * views of the same tiles at the same indexes, so all four lists must keep the same length and
     * order.
     */
    private List<LinearLayout> views;
    private List<TextView> flows;
    private List<TextView> originalPrices;
    private List<TextView> prices;
    /**
     * Index of the selected tile, or -1 when none is chosen. rechargeByFlow stops at the prompt on
     * -1, and any other value is used as an index into recharge.
     */
    private int selectId = -1;
    private String mPhone;
    /**
     * Account balance as passed in the arguments. It is kept as text and parsed with
     * Double.parseDouble only when a purchase is confirmed.
     */
    private String mBalance;
    /**
     * Holds the most recently shown overlay. Showing a new one replaces the reference, so a later
     * dismiss message only closes the latest overlay.
     */
    private ProgressHUD mProgressHUD;
    /**
     * Created in the field initializer, so the handler is bound to the looper of the thread that
     * constructs the fragment. Its messages close the progress overlay after each request
     * finishes.
     */
    private final MyHandler mHandler = new MyHandler(this);

    public PhoneRechargeFragmentByFlow() {
    }

    /**
     * Takes no arguments. Callers must set a Bundle with "phone" and "balance" strings before the
     * fragment reaches onActivityCreated, because that method reads them without a fallback.
     */
    public static PhoneRechargeFragmentByFlow newInstance() {
        return new PhoneRechargeFragmentByFlow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. All view lookup happens in onActivityCreated, where getView()
        // already returns this layout.
        return inflater.inflate(R.layout.fragment_calnetia_phone_recharge_by_flow, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both values are required here: getArguments() and the "phone" string must be non-null
        // for the isEmpty check below.
        mPhone = getArguments().getString("phone");
        mBalance = getArguments().getString("balance");

        // An empty phone skips everything below. No request is sent, no overlay is shown and no
        // tile gets a click listener, so selectId stays -1 and rechargeByFlow only shows the
        // select prompt.
        if (!mPhone.isEmpty()) {
            recharge = new ArrayList<>();

            // Shown before the request is queued so that the handler's dismiss message finds an
            // overlay to close. It is cancelable so the user can back out of a slow load.
            mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading), false, null);
            mProgressHUD.setCancelable(true);

            // The thread only queues the request and then ends. The network work and the listener
            // callbacks run wherever the request queue dispatches them, not on this thread.
            new Thread() {
                @Override
                public void run() {
                    fetchFlowList();
                }
            }.start();

            // Tiles are looked up by fixed ids 0 to 10, so the layout must define all eleven
            // containers and their text views. The list response fills at most eleven tiles for
            // the same reason.
            views = new ArrayList<>();
            views.add((LinearLayout) getView().findViewById(R.id.recharge_0));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_1));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_2));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_3));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_4));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_5));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_6));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_7));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_8));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_9));
            views.add((LinearLayout) getView().findViewById(R.id.recharge_10));

            flows = new ArrayList<>();
            flows.add((TextView) getView().findViewById(R.id.flow_0));
            flows.add((TextView) getView().findViewById(R.id.flow_1));
            flows.add((TextView) getView().findViewById(R.id.flow_2));
            flows.add((TextView) getView().findViewById(R.id.flow_3));
            flows.add((TextView) getView().findViewById(R.id.flow_4));
            flows.add((TextView) getView().findViewById(R.id.flow_5));
            flows.add((TextView) getView().findViewById(R.id.flow_6));
            flows.add((TextView) getView().findViewById(R.id.flow_7));
            flows.add((TextView) getView().findViewById(R.id.flow_8));
            flows.add((TextView) getView().findViewById(R.id.flow_9));
            flows.add((TextView) getView().findViewById(R.id.flow_10));

            originalPrices = new ArrayList<>();
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_0));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_1));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_2));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_3));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_4));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_5));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_6));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_7));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_8));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_9));
            originalPrices.add((TextView) getView().findViewById(R.id.original_price_10));

            prices = new ArrayList<>();
            prices.add((TextView) getView().findViewById(R.id.price_0));
            prices.add((TextView) getView().findViewById(R.id.price_1));
            prices.add((TextView) getView().findViewById(R.id.price_2));
            prices.add((TextView) getView().findViewById(R.id.price_3));
            prices.add((TextView) getView().findViewById(R.id.price_4));
            prices.add((TextView) getView().findViewById(R.id.price_5));
            prices.add((TextView) getView().findViewById(R.id.price_6));
            prices.add((TextView) getView().findViewById(R.id.price_7));
            prices.add((TextView) getView().findViewById(R.id.price_8));
            prices.add((TextView) getView().findViewById(R.id.price_9));
            prices.add((TextView) getView().findViewById(R.id.price_10));

            // Each of the eleven listeners below does the same thing with its own index. It stores
            // the index in selectId, draws that tile with the clicked border and white text, and
            // resets every other tile to the plain border and theme colour. Example: tapping tile
            // 3 after tile 5 sets selectId to 3, whitens tile 3, and restores tile 5 along with
            // the rest.
            views.get(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 0;
                    views.get(0).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(0).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(0).setTextColor(getResources().getColor(R.color.white));
                    prices.get(0).setTextColor(getResources().getColor(R.color.white));
                    // Resets all the other tiles rather than only the previous one, so no record
                    // of the old selection is needed.
                    for (int i=0; i<views.size(); i++) {
                        if (i != 0) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            views.get(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 1;
                    views.get(1).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(1).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(1).setTextColor(getResources().getColor(R.color.white));
                    prices.get(1).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 1) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            views.get(2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 2;
                    views.get(2).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(2).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(2).setTextColor(getResources().getColor(R.color.white));
                    prices.get(2).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 2) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            views.get(3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 3;
                    views.get(3).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(3).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(3).setTextColor(getResources().getColor(R.color.white));
                    prices.get(3).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 3) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            views.get(4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 4;
                    views.get(4).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(4).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(4).setTextColor(getResources().getColor(R.color.white));
                    prices.get(4).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 4) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            views.get(5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 5;
                    views.get(5).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(5).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(5).setTextColor(getResources().getColor(R.color.white));
                    prices.get(5).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 5) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            views.get(6).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 6;
                    views.get(6).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(6).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(6).setTextColor(getResources().getColor(R.color.white));
                    prices.get(6).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 6) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            views.get(7).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 7;
                    views.get(7).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(7).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(7).setTextColor(getResources().getColor(R.color.white));
                    prices.get(7).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 7) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            views.get(8).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 8;
                    views.get(8).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(8).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(8).setTextColor(getResources().getColor(R.color.white));
                    prices.get(8).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 8) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            views.get(9).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 9;
                    views.get(9).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(9).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(9).setTextColor(getResources().getColor(R.color.white));
                    prices.get(9).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 9) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });

            // This is the last tile. Index 10 is also the highest index the fetch loop fills, so
            // it is the upper bound of selectId.
            views.get(10).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectId = 10;
                    views.get(10).setBackgroundResource(R.drawable.text_view_border_click);
                    flows.get(10).setTextColor(getResources().getColor(R.color.white));
                    originalPrices.get(10).setTextColor(getResources().getColor(R.color.white));
                    prices.get(10).setTextColor(getResources().getColor(R.color.white));
                    for (int i=0; i<views.size(); i++) {
                        if (i != 10) {
                            views.get(i).setBackgroundResource(R.drawable.text_view_border);
                            flows.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            originalPrices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                            prices.get(i).setTextColor(getResources().getColor(R.color.theme_color));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Passes TAG, the tag given to both the list request and the purchase request, so one call
        // covers whichever of them is still pending.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    /**
     * Public purchase step. With no tile chosen it only shows a prompt. Otherwise it asks for
     * confirmation and leaves the balance check until the user agrees.
     */
    public void rechargeByFlow() {
        if (selectId == -1) {
            Toast.makeText(getActivity(), R.string.select_flow, Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.menu_phone_recharge)
                    .setMessage(R.string.recharge_confirmation)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The check is strict less-than, so a balance equal to the price goes
                            // ahead. Example: balance "20" and price "28.5" give 20 < 28.5, which
                            // shows the insufficient-balance toast, while balance "28.5" passes.
                            // Either string failing to parse as a number makes parseDouble throw
                            // NumberFormatException. recharge.get(selectId) also requires selectId
                            // to be below recharge.size().
                            if (Double.parseDouble(mBalance) < Double.parseDouble(recharge.get(selectId).getPrice())) {
                                Toast.makeText(getActivity(), R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
                            } else {
                                // A new overlay replaces the reference in mProgressHUD. The
                                // listeners in buyDH send the message that dismisses it.
                                mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.recharging), false, null);
                                mProgressHUD.setCancelable(true);
                                // As with the list fetch, the thread only queues the POST and then
                                // returns.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        buyDH();
                                    }
                                }.start();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * Sends a GET for type 1 packages for mPhone and, on success, fills up to eleven tiles from
     * the parsed list. Every outcome sends the message that closes the loading overlay, including
     * a non-zero errorCode, a JSON parse failure and a network error.
     */
    private void fetchFlowList() {
        // The phone is percent-encoded with Uri.encode so that characters such as '+' or spaces
        // survive in the query string.
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                ApiUrlHelper.GET_PACKAGE_LIST + "?type=1&phone=" + Uri.encode(mPhone),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // errorCode 0 is the success case. Any other value shows the
                            // loading-failed toast and leaves the tiles as they were.
                            if (response.getInt("errorCode") == 0) {
                                Gson gson = new Gson();
                                // Gson maps each object in the "entities" array to a PhoneRecharge
                                // through a TypeToken, because a plain List class would lose the
                                // element type. A missing "entities" key throws JSONException,
                                // which skips the tile update.
                                List<PhoneRecharge> list = gson.fromJson(
                                        response.getJSONArray("entities").toString(),
                                        new TypeToken<List<PhoneRecharge>>() {
                                        }.getType()
                                );

                                // Clearing before adding keeps the list indexes in line with the
                                // tiles if the list is loaded again.
                                recharge.clear();
                                recharge.addAll(list);

                                // Bounded by both the list size and the eleven tiles. Example: 14
                                // packages fill tiles 0 to 10, and the last three stay in recharge
                                // but cannot be selected. 3 packages fill tiles 0 to 2, and the
                                // other tiles keep whatever visibility the layout gives them.
                                for (int i=0; i<recharge.size() && i<11; i++) {
                                    flows.get(i).setText(recharge.get(i).getName());
                                    String originalPriceStr = recharge.get(i).getOriginalPrice();
                                    String priceStr = recharge.get(i).getPrice();
                                    // Prices are compared as strings, so "30" and "30.00" count as
                                    // different and both labels are shown. When the strings are
                                    // equal, only the bare price is shown and the original-price
                                    // view is removed from layout with GONE. Example: original
                                    // "30" and price "28.5" show the price label with ￥28.5 and
                                    // the original label with ￥30.
                                    if (originalPriceStr.equals(priceStr)) {
                                        prices.get(i).setText("￥" + priceStr);
                                        originalPrices.get(i).setVisibility(View.GONE);
                                    } else {
                                        prices.get(i).setText(getString(R.string.price) + "￥" + priceStr);
                                        originalPrices.get(i).setText(getString(R.string.original_price) + "￥" + originalPriceStr);
                                        originalPrices.get(i).setVisibility(View.VISIBLE);
                                    }
                                    // A tile is made visible only once its text and price labels
                                    // are set.
                                    views.get(i).setVisibility(View.VISIBLE);
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
                            }
                            // Called for every response whose errorCode was read, whatever its
                            // value, and after the toast.
                            SessionUtil.checkSessionInvalid(getActivity(), response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed outside the try so the overlay closes even when JSON parsing
                        // fails.
                        mHandler.sendEmptyMessage(0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are only logged. The user sees no toast, just
                        // the overlay closing.
                        LogUtils.e(error.getMessage());
                        mHandler.sendEmptyMessage(0);
                    }
                }
        ), TAG);
    }

    /**
     * Posts the purchase of the package at selectId for mPhone as form parameters. On errorCode 0
     * it shows a success toast and finishes the host activity. Any other code shows the failure
     * toast and leaves the screen open.
     */
    private void buyDH() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.BUY_DH,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errorCode") == 0) {
                                // finish() closes the whole activity, not just this fragment. The
                                // session check and dismiss message that follow still run in this
                                // call.
                                Toast.makeText(getActivity(), R.string.recharging_successfully, Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            } else {
                                Toast.makeText(getActivity(), R.string.recharging_failed, Toast.LENGTH_SHORT).show();
                            }
                            SessionUtil.checkSessionInvalid(getActivity(), response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed outside the try so a malformed response still closes the
                        // recharging overlay.
                        mHandler.sendEmptyMessage(0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(error.getMessage());
                        mHandler.sendEmptyMessage(0);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The value "1" matches the type=1 query used when the package list was fetched.
                params.put("type", "1");
                // productId and carrier both come from the same selected package, so they describe
                // one product.
                params.put("productId", recharge.get(selectId).getId());
                params.put("phone", mPhone);
                params.put("carrier", recharge.get(selectId).getCarrier());
                return params;
            }
        }, TAG);
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the fragment reachable once it
     * is gone. Message contents are ignored: every message from either request just dismisses the
     * current overlay.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<PhoneRechargeFragmentByFlow> mFragment;

        public MyHandler(PhoneRechargeFragmentByFlow fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PhoneRechargeFragmentByFlow fragment = mFragment.get();
            if (fragment != null) {
                // Closes the overlay held when the message is handled, which is the latest one
                // shown.
                fragment.mProgressHUD.dismiss();
            }
        }
    }
}
