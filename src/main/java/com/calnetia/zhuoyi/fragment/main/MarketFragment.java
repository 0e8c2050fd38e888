/*
 * Shows a pull-to-refresh list of banners and areas, taken first from local stores and then from
 * two server calls. onActivityCreated builds the adapter, fills it from BannerStore and AreaStore,
 * then queues the area-list request and the init request. Each successful reply replaces the
 * adapter's data and rewrites the matching store, so the next start opens on the last server data.
 * Both requests carry TAG, which onDestroy uses to cancel any still pending. mBanners is used by
 * the main thread and by a worker thread that stamps dates on the banners, and both lock on it for
 * those steps.
 */
package com.calnetia.zhuoyi.fragment.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.adapter.market.MarketListAdapter;
import com.calnetia.zhuoyi.db.AreaStore;
import com.calnetia.zhuoyi.db.BannerStore;
import com.calnetia.zhuoyi.model.market.Area;
import com.calnetia.zhuoyi.model.calnetia.Banner;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.ImageUtils;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketFragment extends Fragment {

    private static final String TAG = "MarketFragment";

    /**
     * Final and handed to the adapter at construction, so it is refilled in place and then
     * followed by notifyDataSetChanged instead of being replaced.
     */
    private final List<Banner> mBanners = new ArrayList<>();

    private RefreshListView mAreaList;
    private MarketListAdapter mAdapter;
    private GridView mRemenCridView;
    private List<Area> mCountryList;

    public static MarketFragment newInstance() {
        return new MarketFragment();
    }

    public MarketFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAreaList = (RefreshListView) getView().findViewById(R.id.market_list);
        mAdapter = new MarketListAdapter(getActivity(), mBanners);
        // A pull to refresh re-requests only the area list; banners are fetched only by initInfo.
        mAreaList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAreaInfo();
            }
        });
        mAreaList.setAdapter(mAdapter);
        // Runs after setAdapter because loadDataFromLocal notifies and refreshes mAdapter. Cached
        // data shows first, and the two requests replace it when they answer.
        loadDataFromLocal();
        loadAreaInfo();
        initInfo();
    }


    @Override
    public void onDestroy() {
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    private void loadDataFromLocal() {

        //banner
        BannerStore bannerStore = new BannerStore(getActivity(), "sub_banners");
        List<Banner> bannerList = bannerStore.queryAll();
        bannerStore.close();
        // An empty or null banner cache leaves mBanners as it is. The area list, by contrast, is
        // passed to refresh whatever the store returned.
        if (bannerList != null && !bannerList.isEmpty()) {
            mBanners.clear();
            mBanners.addAll(bannerList);
            mAdapter.notifyDataSetChanged();
        }
        //地区
        AreaStore areaStore = new AreaStore(getActivity());
        List<Area> areas = areaStore.queryAll();
        areaStore.close();
        mCountryList = areas;
        mAdapter.refresh(areas);
    }


    private void loadAreaInfo() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.GET_AREA_LIST,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int errorCode = response.getInt("errorCode");
                            // Any non-zero errorCode leaves both the list and the cache untouched.
                            if (errorCode == 0) {

                                Gson gson = new Gson();
                                List<Area> list = gson.fromJson(response.getJSONArray("entities").toString(), new TypeToken<List<Area>>(){}.getType());

                                mCountryList = list;
                                mAdapter.refresh(list);
                                AreaStore areaStore = new AreaStore(getActivity());
                                areaStore.updateCache(list);
                                areaStore.close();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after success, a non-zero errorCode or a JSONException alike, and
                        // the error listener does the same, so every area request ends the refresh
                        // indicator.
                        mAreaList.refreshComplete();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(error.getMessage());
                        mAreaList.refreshComplete();
                    }
                }), TAG);
    }

    private void initInfo() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.INIT,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int errorCode = response.getInt("errorCode");
                            if (errorCode == 0) {

                                // The entity field is read as a string and parsed again into an
                                // object before its sub_banners array is read.
                                JSONObject entity = new JSONObject(response.getString("entity"));
                                Gson gson = new Gson();
                                List<Banner> list = gson.fromJson(entity.getJSONArray("sub_banners").toString(), new TypeToken<List<Banner>>(){}.getType());

                                synchronized (mBanners) {
                                    mBanners.clear();
                                    mBanners.addAll(list);
                                }

                                // Runs on its own thread, so the listener does not wait for one
                                // date lookup per banner picture URL. addAll copies references, so
                                // the dates land on the same Banner objects that list holds.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        synchronized (mBanners) {
                                            for (Banner banner : mBanners) {
                                                banner.setLastModifiedDate(ImageUtils.getHttpLastModifiedDate(banner.getPicUrl()));
                                            }
                                        }
                                    }
                                }.start();

                                // Notified at once with the new banners. Dates the thread sets
                                // later bring no further notify here.
                                mAdapter.notifyDataSetChanged();
                                // The cache is written from list with whatever dates the thread
                                // has set on those shared objects by then.
                                BannerStore bannerStore = new BannerStore(getActivity(), "sub_banners");
                                bannerStore.updateCache(list);
                                bannerStore.close();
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
                }), TAG);
    }
}
