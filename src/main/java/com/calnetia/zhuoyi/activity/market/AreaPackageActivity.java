/*
 * Shows the products of one area as a list. The header title comes from the "name" extra and the
 * background image from the "background" extra. One POST with the "area_code" extra fills the
 * list. mProducts is the single list shared with the adapter: the response handler refills it in
 * place and then notifies the adapter. Requests carry TAG, so onDestroy can cancel any that are
 * still pending.
 */
package com.calnetia.zhuoyi.activity.market;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.market.MarketAreaPackageAdapter;
import com.calnetia.zhuoyi.model.market.Product;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaPackageActivity extends BaseActivity {

    /**
     * Also serves as the Volley request tag, tying queued requests to this screen for
     * cancellation.
     */
    private static final String TAG = "AreaPackageActivity";

    /**
     * The adapter holds this same instance, so it must be changed in place, never reassigned, or
     * the list view keeps showing the old object.
     */
    private List<Product> mProducts;
    private TextView mHeaderTitle;
    private MarketAreaPackageAdapter mAdapter;
    private ListView mAreaPackage;
    private ImageView mBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_area_package);
        // Created before the adapter below so the adapter receives a non-null list that is empty
        // until the response arrives.
        mProducts=new ArrayList<>();

        mHeaderTitle=(TextView)findViewById(R.id.header_title);
        mHeaderTitle.setText(getIntent().getStringExtra("name"));

        mBackground=(ImageView)findViewById(R.id.background);
        Picasso.with(this).load(getIntent().getStringExtra("background")).into(mBackground);

        mAreaPackage=(ListView)findViewById(R.id.list_view_market_area_package);
        mAdapter=new MarketAreaPackageAdapter(this,mProducts);
        mAreaPackage.setAdapter(mAdapter);

        // Runs once per onCreate; until it answers, the list shows no rows.
        loadAreaPackageInfo();
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag before teardown keeps late listeners from updating a destroyed screen.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    private void loadAreaPackageInfo() {
        CalneTiaJsonObjectRequest request = new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.GET_PRODUCT_LIST, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Every successful response passes through the session check before errorCode
                    // is read.
                    SessionUtil.checkSessionInvalid(AreaPackageActivity.this, response);
                    // A missing "errorCode" or "entities" throws JSONException, which is only
                    // printed below, leaving the list as it was.
                    if (response.getInt("errorCode") == 0) {
                        Gson gson = new Gson();
                        // The TypeToken keeps the List<Product> element type that Java generics
                        // otherwise erase at runtime.
                        List<Product> products = gson.fromJson(response.getJSONArray("entities").toString(), new TypeToken<List<Product>>() {
                        }.getType());
                        // Clearing before adding replaces the rows, so repeated loads never
                        // duplicate entries.
                        mProducts.clear();
                        mProducts.addAll(products);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(AreaPackageActivity.this,R.string.loading_failed,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; unlike a nonzero errorCode, they show no toast.
                LogUtils.e(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("code",getIntent().getStringExtra("area_code"));
                return params;
            }
        };
        VolleyHelper.addToRequestQueue(request, AreaPackageActivity.TAG);
    }
}
