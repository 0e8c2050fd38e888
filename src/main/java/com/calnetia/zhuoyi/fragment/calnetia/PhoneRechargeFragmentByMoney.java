/*
 * Shows up to six credit-package tiles for the number in the host's phone TextView, and buys the
 * chosen one. When a number is present, onActivityCreated binds the tiles and calls
 * fetchMoneyList, whose response fills the tiles. A tap calls select, which sets selectId. The
 * host calls rechargeByMoney, which confirms, checks the stored balance and calls buyDH. Every
 * response or error path sends a message to MyHandler, which dismisses the current overlay.
 */
package com.calnetia.zhuoyi.fragment.calnetia;

import android.app.AlertDialog;
import android.content.Context;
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
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.calnetia.PhoneRecharge;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.view.ProgressHUD;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tops up a phone number with call credit: the credit packages of the number (GET_PACKAGE_LIST
 * type 0, up to six tiles) and their purchase from the balance (BUY_DH type 0), the counterpart of
 * PhoneRechargeFragmentByFlow. The number is the one typed on the host screen; the host makes a
 * new instance when it changes.
 */
public class PhoneRechargeFragmentByMoney extends Fragment {
    private static final String TAG = "PhoneRechargeFragmentByMoney";
    /**
     * Each id array in onActivityCreated must hold this many ids, and packages after the sixth are
     * never shown.
     */
    private static final int TILES = 6;
    /**
     * Packages from the last successful fetch, in server order. Tile i shows element i, so
     * selectId indexes this list.
     */
    private final List<PhoneRecharge> recharge = new ArrayList<>();
    /**
     * Parallel lists: index i in views, names and prices is the same tile.
     */
    private final List<LinearLayout> views = new ArrayList<>();
    private final List<TextView> names = new ArrayList<>();
    private final List<TextView> prices = new ArrayList<>();
    /** -1 until a tile is chosen. */
    private int selectId = -1;
    private String mPhone;
    /**
     * Only the most recently shown overlay is kept, so MyHandler dismisses whichever one is held
     * at that moment.
     */
    private ProgressHUD mProgressHUD;
    private final MyHandler mHandler = new MyHandler(this);

    public PhoneRechargeFragmentByMoney() {
    }

    public static PhoneRechargeFragmentByMoney newInstance() {
        return new PhoneRechargeFragmentByMoney();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calnetia_phone_recharge_by_money, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must already contain a TextView with id phone; the number is read once here.
        mPhone = ((TextView) getActivity().findViewById(R.id.phone)).getText().toString();

        int[] tileIds = {R.id.money_0, R.id.money_1, R.id.money_2, R.id.money_3, R.id.money_4, R.id.money_5};
        int[] nameIds = {R.id.money_name_0, R.id.money_name_1, R.id.money_name_2, R.id.money_name_3, R.id.money_name_4, R.id.money_name_5};
        int[] priceIds = {R.id.money_price_0, R.id.money_price_1, R.id.money_price_2, R.id.money_price_3, R.id.money_price_4, R.id.money_price_5};
        for (int i = 0; i < TILES; i++) {
            // The final copy gives each listener its own tile index.
            final int index = i;
            views.add((LinearLayout) getView().findViewById(tileIds[i]));
            names.add((TextView) getView().findViewById(nameIds[i]));
            prices.add((TextView) getView().findViewById(priceIds[i]));
            views.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
        }

        // With no number the tiles are never filled.
        if (!mPhone.isEmpty()) {
            mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading), false, null);
            mProgressHUD.setCancelable(true);
            fetchMoneyList();
        }
    }

    @Override
    public void onDestroy() {
        // Both fetchMoneyList and buyDH queue under TAG, so neither response arrives after this
        // fragment is destroyed.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    /** Marks the chosen tile and unmarks the others. */
    private void select(int index) {
        selectId = index;
        for (int i = 0; i < TILES; i++) {
            boolean chosen = i == index;
            views.get(i).setBackgroundResource(chosen ? R.drawable.text_view_border_click : R.drawable.text_view_border);
            // select(2) gives tile 2 the clicked border and white text, and every other tile the
            // plain border and theme colour.
            int color = getResources().getColor(chosen ? R.color.white : R.color.theme_color);
            names.get(i).setTextColor(color);
            prices.get(i).setTextColor(color);
        }
    }

    /**
     * Entry point of the host's recharge button: asks for confirmation, checks the balance, then
     * buys the chosen package.
     */
    public void rechargeByMoney() {
        // Still -1 when no tile has been tapped since the fragment was created.
        if (selectId == -1) {
            Toast.makeText(getActivity(), R.string.select_amount, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_phone_recharge)
                .setMessage(R.string.recharge_confirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The balance is a string in the "calnetia" preferences under "balance".
                        // When nothing is stored it defaults to "0", so any package with a
                        // positive price is refused.
                        String balance = getActivity().getSharedPreferences("calnetia", Context.MODE_PRIVATE).getString("balance", "0");
                        // Balance "20.5" against price "30" is refused. "30" against "30" goes
                        // ahead, because only a smaller balance is refused.
                        if (Double.parseDouble(balance) < Double.parseDouble(recharge.get(selectId).getPrice())) {
                            Toast.makeText(getActivity(), R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
                        } else {
                            mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.recharging), false, null);
                            mProgressHUD.setCancelable(true);
                            buyDH();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void fetchMoneyList() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                ApiUrlHelper.GET_PACKAGE_LIST + "?type=0&phone=" + Uri.encode(mPhone),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any other code only shows a toast and leaves the tiles from the
                            // previous fetch as they were.
                            if (response.getInt("errorCode") == 0) {
                                List<PhoneRecharge> list = new Gson().fromJson(
                                        response.getJSONArray("entities").toString(),
                                        new TypeToken<List<PhoneRecharge>>() {
                                        }.getType());
                                // Clearing first means a repeated fetch replaces the packages
                                // rather than appending duplicates.
                                recharge.clear();
                                recharge.addAll(list);
                                // With three packages, only tiles 0 to 2 are filled and made
                                // visible.
                                for (int i = 0; i < recharge.size() && i < TILES; i++) {
                                    names.get(i).setText(recharge.get(i).getName());
                                    prices.get(i).setText(getString(R.string.price) + "￥" + recharge.get(i).getPrice());
                                    views.get(i).setVisibility(View.VISIBLE);
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
                            }
                            // Runs for every parsed response, whatever the errorCode.
                            SessionUtil.checkSessionInvalid(getActivity(), response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Outside the try, so the overlay is dismissed even when parsing throws.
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
        ), TAG);
    }

    /**
     * getParams reads recharge and selectId when Volley builds the request body, so both must
     * still hold the confirmed choice at that point.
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
                                Toast.makeText(getActivity(), R.string.recharging_successfully, Toast.LENGTH_SHORT).show();
                                // On success the host activity is finished as well.
                                getActivity().finish();
                            } else {
                                Toast.makeText(getActivity(), R.string.recharging_failed, Toast.LENGTH_SHORT).show();
                            }
                            SessionUtil.checkSessionInvalid(getActivity(), response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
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
                params.put("type", "0");
                params.put("productId", recharge.get(selectId).getId());
                params.put("phone", mPhone);
                // The carrier comes from the package the server sent, not from the phone number.
                params.put("carrier", recharge.get(selectId).getCarrier());
                return params;
            }
        }, TAG);
    }

    /**
     * Static with a weak reference, so a pending message does not keep the fragment alive. Every
     * message, whatever its content, dismisses the overlay.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<PhoneRechargeFragmentByMoney> mFragment;

        public MyHandler(PhoneRechargeFragmentByMoney fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PhoneRechargeFragmentByMoney fragment = mFragment.get();
            // Skips when the fragment is gone or no overlay was ever shown, for example when the
            // number was empty.
            if (fragment != null && fragment.mProgressHUD != null) {
                fragment.mProgressHUD.dismiss();
            }
        }
    }
}
