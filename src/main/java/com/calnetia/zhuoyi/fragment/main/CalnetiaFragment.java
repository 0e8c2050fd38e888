/*
 * Shows the account's plans in a pull-to-refresh list with a banner header, split by two tabs, and
 * keeps local caches and preferences in step with the server. onActivityCreated binds the views
 * and adapter and fills the list from PlanStore and BannerStore for the liuliang tab. onResume and
 * each pull then POST for account info, which replaces the plans, rewrites the plan cache, stores
 * the balance and per-carrier forwarding codes, and may create a forwarding contact. mCurrentView
 * is the shared state that decides which plan types both loaders drop. Further helpers fetch init
 * data, open a share panel, prompt for updates, and download, verify and install an APK.
 */
package com.calnetia.zhuoyi.fragment.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.calnetia.YiroaminGuoneiActivity;
import com.calnetia.zhuoyi.adapter.calnetia.CalnetiaListAdapter_V3;
import com.calnetia.zhuoyi.db.BannerStore;
import com.calnetia.zhuoyi.db.PlanStore;
import com.calnetia.zhuoyi.model.phone.Contact;
import com.calnetia.zhuoyi.model.calnetia.Banner;
import com.calnetia.zhuoyi.model.calnetia.Plan;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.ContactsManager;
import com.calnetia.zhuoyi.util.ImageUtils;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.NetworkStateUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.RefreshListView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalnetiaFragment extends Fragment {
    /**
     * Used both as the log tag and as the Volley request tag, so onDestroy cancels exactly the
     * requests this class queued.
     */
    private static final String TAG = "CalnetiaFragment";

    /**
     * Final because initInfo also uses it as a lock; it is cleared and refilled in place, never
     * reassigned, so the list object given to the adapter is the one that changes.
     */
    private final List<Banner> mBanners = new ArrayList<>();
    private RefreshListView mMainList;
    private CalnetiaListAdapter_V3 mAdapter;
    private TextView mLiuliangText;
    private View mLiuliangLine;
    private TextView mDianhuaText;
    private View mDianhuaLine;
    private LinearLayout mTabLiuliang;
    private LinearLayout mTabDianhua;
    private LinearLayout hintText;
    /**
     * Created in onActivityCreated and then only cleared and refilled; it holds the selected tab's
     * plans after filtering, not the full account list.
     */
    private List<Plan> plans;
    /**
     * Either mTabLiuliang or mTabDianhua; set before the first load so onResume and
     * pull-to-refresh always have a tab to filter by.
     */
    private View mCurrentView; // 当前点亮的标签（流量或电话）
    /**
     * Copied once in onCreate from the activity's static flag; later changes to that flag don't
     * reach this fragment or its adapter.
     */
    private boolean isAtGuowai = false;
    /**
     * Set on the first testUpdate call, so the update prompt is tried at most once per fragment
     * instance.
     */
    private boolean hasTestUpdate = false;
    /**
     * Set only after a complete set of six forwarding codes arrives, so responses missing a
     * carrier let a later refresh try again.
     */
    private boolean hasAddCallForwardingContact = false;

    public static CalnetiaFragment newInstance() {
        return new CalnetiaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Snapshot of the static flag taken at creation; it then drives the adapter and the extra
        // name filter in both loaders.
        isAtGuowai = YiroaminGuoneiActivity.isAtGuowai;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_calnetia, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLiuliangText = (TextView) getView().findViewById(R.id.text_liuliang);
        mLiuliangLine = getView().findViewById(R.id.line_liuliang);
        mDianhuaText = (TextView) getView().findViewById(R.id.text_dianhua);
        mDianhuaLine = getView().findViewById(R.id.line_dianhua);

        plans = new ArrayList<>();

        hintText = (LinearLayout) getView().findViewById(R.id.hint_text);
        mMainList = (RefreshListView) getView().findViewById(R.id.calnetia_list);
        // The adapter receives the same plans and mBanners list objects that the loaders later
        // clear, refill and follow with notifyDataSetChanged.
        mAdapter = new CalnetiaListAdapter_V3(getActivity(), plans, mBanners, isAtGuowai);
        mMainList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Uses mCurrentView, so a pull reloads from the server but keeps the selected
                // tab's filtering.
                loadAccountInfo(mCurrentView);
            }
        });
        mMainList.setAdapter(mAdapter);

        // 点“流量”变色
        mTabLiuliang = (LinearLayout) getView().findViewById(R.id.tab_liuliang);
        mTabLiuliang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights this tab in the theme color and greys out the other; the dianhua
                // listener below mirrors this.
                mLiuliangText.setTextColor(getResources().getColor(R.color.theme_color));
                mLiuliangLine.setBackgroundColor(getResources().getColor(R.color.theme_color));
                mDianhuaText.setTextColor(Color.parseColor("#afafb1"));
                mDianhuaLine.setBackgroundColor(Color.WHITE);
                // Shows this tab's cached plans at once, with no network call; mCurrentView is
                // updated afterwards so the next refresh or onResume filters for this tab.
                loadDataFromLocal(v);
                mCurrentView = v;
            }
        });

        // 点“电话”变色
        mTabDianhua = (LinearLayout) getView().findViewById(R.id.tab_dianhua);
        mTabDianhua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLiuliangText.setTextColor(Color.parseColor("#afafb1"));
                mLiuliangLine.setBackgroundColor(Color.WHITE);
                mDianhuaText.setTextColor(getResources().getColor(R.color.theme_color));
                mDianhuaLine.setBackgroundColor(getResources().getColor(R.color.theme_color));
                loadDataFromLocal(v);
                mCurrentView = v;
            }
        });

        // Selects the liuliang tab by default; onResume runs after this and uses it for the first
        // server request.
        mCurrentView = mTabLiuliang;
        loadDataFromLocal(mCurrentView);
    }

    @Override
    public void onDestroy() {
        // Cancelling by TAG keeps queued account and init responses from being delivered to a
        // destroyed fragment.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    // 加载本地缓存套餐数据
    private void loadDataFromLocal(View v) {
        // Plans are cached per phone number from the "calnetia" preferences, the same key
        // loadAccountInfo uses when it writes the cache.
        String phone = getActivity().getSharedPreferences("calnetia", 0).getString("phone", "");
        List<Plan> iplans;
        PlanStore planStore = new PlanStore(getActivity());
        iplans = planStore.queryAll(phone);
        // The store is closed straight after the query; the returned list is then edited in place
        // below.
        planStore.close(); // VERY IMPORTANT!!!
        int i;

        // Filtering rule shared with loadAccountInfo: the liuliang tab drops types 200–299 and,
        // when isAtGuowai, names containing "体验"; the dianhua tab drops types 100–199. Other types
        // stay on both tabs, e.g. types [150, 210, 305] give [150, 305] on liuliang and [210, 305]
        // on dianhua.
        if (v.getId() == R.id.tab_liuliang) {
            // 去除电话套餐
            for (i = 0; i < iplans.size(); ) {
                // i only advances when nothing is removed, because remove(i) shifts the next
                // element into slot i. Example: types [150, 210, 220, 120]: 150 kept (i=1), 210
                // removed, 220 now at 1 and removed, 120 at 1 kept, giving [150, 120].
                if ((iplans.get(i).getType() >= 200) && (iplans.get(i).getType() <= 299)) {
                    iplans.remove(i);
                } else {
                    i++;
                }
            }
            // 去除体验套餐
            if (isAtGuowai) {
                for (i = 0; i < iplans.size(); ) {
                    if (iplans.get(i).getName().contains("体验")) {
                        iplans.remove(i);
                    } else {
                        i++;
                    }
                }
            }
        } else if (v.getId() == R.id.tab_dianhua) {
            // 去除流量套餐
            for (i = 0; i < iplans.size(); ) {
                if ((iplans.get(i).getType() >= 100) && (iplans.get(i).getType() <= 199)) {
                    iplans.remove(i);
                } else {
                    i++;
                }
            }
        }

        // Refills the shared list in place so the adapter sees the new contents; the hint shows
        // when the tab has no plans left.
        plans.clear();
        plans.addAll(iplans);
        boolean modified = true;
        if ((plans == null) || plans.isEmpty()) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        // 轮播条本地缓存
        BannerStore bannerStore = new BannerStore(getActivity(), "banners");
        // The banner cache is separate from the plan cache and is not keyed by phone.
        List<Banner> banners = bannerStore.queryAll();
        bannerStore.close(); // VERY IMPORTANT!!!
        // A null or empty cache leaves the current banners untouched, so a blank cache never wipes
        // banners already loaded.
        if ((banners != null) && !banners.isEmpty()) {
            mBanners.clear();
            mBanners.addAll(banners);
            modified = true;
        }

        if (modified) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * POSTs for account info; on success replaces and filters the plans, caches the unfiltered
     * list, saves balance and forwarding codes and may add the forwarding contact. The refresh
     * indicator is stopped on every outcome.
     */
    private void loadAccountInfo(final View v) {
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("calnetia", 0);
        final String phone = sharedPreferences.getString("phone", "");
        CalneTiaJsonObjectRequest jsonObjectRequest = new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.GET_ACCOUNT_INFO,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any errorCode other than 0 skips every update; the session check
                            // below still runs.
                            if (response.getInt("errorCode") == 0) {
                                // "entity" arrives as a string holding JSON, so it is parsed a
                                // second time into an object.
                                final JSONObject entity = new JSONObject(response.getString("entity"));
                                Gson gson = new Gson();
                                List<Plan> plans = gson.fromJson(
                                        entity.getJSONArray("plans").toString(),
                                        new TypeToken<List<Plan>>() {
                                        }.getType());
                                CalnetiaFragment.this.plans.clear();
                                CalnetiaFragment.this.plans.addAll(plans);
                                Log.v(TAG, CalnetiaFragment.this.plans.toString());

                                // The cache gets the local parsed list, which the filtering below
                                // never touches, so the cache keeps every plan and
                                // loadDataFromLocal can filter it for either tab.
                                PlanStore planStore = new PlanStore(getActivity());
                                planStore.updateCache(phone, plans);
                                planStore.close(); // VERY IMPORTANT!!!

                                int i;

                                // Filters by mCurrentView at response time, not by the view passed
                                // in, so a tab switch while the request is pending is honoured;
                                // the rules match loadDataFromLocal.
                                if (mCurrentView.getId() == R.id.tab_liuliang) {
                                    // 去除电话套餐
                                    for (i = 0; i < CalnetiaFragment.this.plans.size(); ) {
                                        if ((CalnetiaFragment.this.plans.get(i).getType() >= 200) && (CalnetiaFragment.this.plans.get(i).getType() <= 299)) {
                                            CalnetiaFragment.this.plans.remove(i);
                                        } else {
                                            i++;
                                        }
                                    }
                                    // 去除体验套餐
                                    if (isAtGuowai) {
                                        for (i = 0; i < CalnetiaFragment.this.plans.size(); ) {
                                            if (CalnetiaFragment.this.plans.get(i).getName().contains("体验")) {
                                                CalnetiaFragment.this.plans.remove(i);
                                            } else {
                                                i++;
                                            }
                                        }
                                    }
                                } else if (mCurrentView.getId() == R.id.tab_dianhua) {
                                    // 去除流量套餐
                                    for (i = 0; i < CalnetiaFragment.this.plans.size(); ) {
                                        if ((CalnetiaFragment.this.plans.get(i).getType() >= 100) && (CalnetiaFragment.this.plans.get(i).getType() <= 199)) {
                                            CalnetiaFragment.this.plans.remove(i);
                                        } else {
                                            i++;
                                        }
                                    }
                                }

                                if (CalnetiaFragment.this.plans.isEmpty()) {
                                    hintText.setVisibility(View.VISIBLE);
                                } else {
                                    hintText.setVisibility(View.GONE);
                                }
                                mAdapter.notifyDataSetChanged();
                                // Balance and codes share one editor applied once after the loop;
                                // a JSONException inside the loop leaves it unapplied, so none of
                                // these values are saved.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("balance", entity.getString("balance"));

                                // Pairs per carrier: slots 0/1 hold enable/disable for "cmcc", 2/3
                                // for "unicom", 4/5 for "telecom". A carrier absent from the
                                // response leaves its slots null, which makes
                                // addCallForwardingContact return early.
                                String[] callForwardingCodes = new String[]{null, null, null, null, null, null};
                                JSONArray forwarding = entity.getJSONArray("forwarding");
                                for (int j = 0; j < forwarding.length(); j++) {
                                    String carrier = forwarding.getJSONObject(j).getString("carrier");
                                    // Carrier strings matching no case are ignored; a repeated
                                    // carrier overwrites its earlier codes.
                                    switch (carrier) {
                                        case "cmcc":
                                            callForwardingCodes[0] = forwarding.getJSONObject(j).getString("enable_code");
                                            callForwardingCodes[1] = forwarding.getJSONObject(j).getString("disable_code");
                                            editor.putString("callForwardingCMCCEnableCode", callForwardingCodes[0]);
                                            editor.putString("callForwardingCMCCDisableCode", callForwardingCodes[1]);
                                            break;
                                        case "unicom":
                                            callForwardingCodes[2] = forwarding.getJSONObject(j).getString("enable_code");
                                            callForwardingCodes[3] = forwarding.getJSONObject(j).getString("disable_code");
                                            editor.putString("callForwardingUnicomEnableCode", callForwardingCodes[2]);
                                            editor.putString("callForwardingUnicomDisableCode", callForwardingCodes[3]);
                                            break;
                                        case "telecom":
                                            callForwardingCodes[4] = forwarding.getJSONObject(j).getString("enable_code");
                                            callForwardingCodes[5] = forwarding.getJSONObject(j).getString("disable_code");
                                            editor.putString("callForwardingTelecomEnableCode", callForwardingCodes[4]);
                                            editor.putString("callForwardingTelecomDisableCode", callForwardingCodes[5]);
                                            break;
                                    }
                                }
                                editor.apply();

                                // Reached only on the success path, after the preferences are
                                // applied.
                                addCallForwardingContact(callForwardingCodes);
                            }
                            // Runs for every parsed response, error codes included, but is skipped
                            // when a JSONException was thrown first.
                            SessionUtil.checkSessionInvalid(CalnetiaFragment.this.getActivity(), response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Outside the try so the pull-to-refresh spinner stops even after a JSON
                        // error.
                        mMainList.refreshComplete();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors only stop the spinner and log; the plans already shown
                // stay on screen.
                mMainList.refreshComplete();
                LogUtils.e(error.getMessage());
            }
        });
        VolleyHelper.addToRequestQueue(jsonObjectRequest, TAG);
    }

    /**
     * POSTs the init request; on success replaces the banners, starts a worker that fetches each
     * banner image's last-modified time, caches the banners, and saves the gsfUrl, gmsUrl,
     * vendingUrl and voip settings. Errors are only logged.
     */
    private void initInfo() {
        CalneTiaJsonObjectRequest jsonObjectRequest = new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.INIT,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errorCode") == 0) {
                                final JSONObject entity = new JSONObject(response.getString("entity"));

                                Gson gson = new Gson();
                                List<Banner> banners = gson.fromJson(entity.getJSONArray("banners").toString(), new TypeToken<List<Banner>>() {
                                }.getType());
                                // Locks mBanners so this replacement cannot interleave with the
                                // worker thread iterating the same list.
                                synchronized (mBanners) {
                                    mBanners.clear();
                                    mBanners.addAll(banners);
                                }
                                // 为每个广告获取图片的最后修改时间
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // The worker holds the lock across all its HTTP calls, so
                                        // another replacement waits until every date is fetched.
                                        synchronized (mBanners) {
                                            for (Banner banner : mBanners) {
                                                banner.setLastModifiedDate(ImageUtils.getHttpLastModifiedDate(banner.getPicUrl()));
                                            }
                                        }
                                    }
                                }.start();

                                // Notified right after the worker starts, so the first redraw may
                                // show banners before their dates are set.
                                mAdapter.notifyDataSetChanged();

                                // 轮播条缓存
                                BannerStore bannerStore = new BannerStore(getActivity(), "banners");
                                // The cache is written from the parsed list; mBanners holds the
                                // same Banner objects.
                                bannerStore.updateCache(banners);
                                bannerStore.close(); // VERY IMPORTANT!!!

                                final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("calnetia", 0);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // getString and getInt throw on a missing key, which skips apply
                                // and saves none of the four values, although the banners above
                                // are already updated and cached.
                                editor.putString("gsfUrl", entity.getString("gsfUrl"));
                                editor.putString("gmsUrl", entity.getString("gmsUrl"));
                                editor.putString("vendingUrl", entity.getString("vendingUrl"));
                                editor.putInt("voip", entity.getInt("voip"));
                                editor.apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
            }
        });
        VolleyHelper.addToRequestQueue(jsonObjectRequest, TAG);
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the first one after onActivityCreated, so the account is
        // fetched again whenever the fragment returns to view.
        loadAccountInfo(mCurrentView);
        super.onResume();
    }

    /**
     * Configures the share service with default text and image, removes five platforms, registers
     * Weixin friend and circle handlers and a Sina SSO handler, then opens the share panel on the
     * activity.
     */
    private void initShare() {
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // 设置分享的默认文字内容
        mController.setShareContent(getString(R.string.weixin_share_content));
        // 这里是设置默认显示的图片
        mController.setShareMedia(new UMImage(getActivity(), R.drawable.weixin_share));

        // 设置你不需要的分享平台
        mController.getConfig().removePlatform(
                SHARE_MEDIA.RENREN,
                SHARE_MEDIA.DOUBAN,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE,
                SHARE_MEDIA.TENCENT);

        // 设置微信好友的分享内容
        String appID = "YOUR_WEIXIN_APP_ID";
        String appSecret = "YOUR_WEIXIN_APP_SECRET";
        // Two handlers with the same ID pair: this one shares to friends, the second is switched
        // to circle with setToCircle(true) and gets its own title.
        UMWXHandler wxHandler = new UMWXHandler(getActivity(), appID, appSecret);
        wxHandler.setTargetUrl(getString(R.string.weixin_target_url));
        wxHandler.setTitle(getString(R.string.weixin_platform_title));
        wxHandler.addToSocialSDK();
        // 添加微信朋友圈平台的支持
        UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appID, appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.setTargetUrl(getString(R.string.weixin_target_url));
        wxCircleHandler.setTitle(getString(R.string.weixin_friends_title));
        wxCircleHandler.addToSocialSDK();

        // 设置新浪微博的分享内容
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        mController.getConfig().setSinaCallbackUrl(getString(R.string.weibo_callback_url));
        SinaShareContent sinaContent = new SinaShareContent(getString(R.string.weibo_share_content));
        sinaContent.setTargetUrl(getString(R.string.weibo_target_url));
        sinaContent.setTitle(getString(R.string.weibo_title));
        sinaContent.setShareImage(new UMImage(getActivity(), R.drawable.weibo_share));
        mController.setShareMedia(sinaContent);

        mController.openShare(getActivity(), false);
    }

    /**
     * Shows an update prompt once per fragment when the installed versionName differs from
     * latestVersion; both buttons labelled update start downLoadApk with url.
     */
    private void testUpdate(String latestVersion, final String url, boolean forceUpdate) {
        if (!hasTestUpdate) {
            // The flag is set before the activity check, so a call made while detached or
            // finishing uses up the one attempt.
            hasTestUpdate = true;
            Activity activity = getActivity();
            if ((null == activity) || activity.isFinishing()) {
                return;
            }

            try {
                PackageManager pm = getActivity().getPackageManager();
                PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
                final String version = info.versionName;
                // Plain string inequality, not a version order: installed "1.2.0" against latest
                // "1.2" prompts, and so would a latestVersion older than the installed one.
                if (!version.equals(latestVersion)) {
                    // Forced prompts are not cancelable and offer only the update button; the
                    // optional prompt adds a later button that just closes it.
                    if (forceUpdate) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.update_remind)
                                .setMessage(String.format(getString(R.string.force_update), latestVersion))
                                .setPositiveButton(R.string.update_immediately, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downLoadApk(url);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.update_remind)
                                .setMessage(String.format(getString(R.string.no_force_update), latestVersion))
                                .setPositiveButton(R.string.update_immediately, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downLoadApk(url);
                                    }
                                })
                                .setNegativeButton(R.string.update_later, null)
                                .show();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the URL and network on the UI thread, then downloads on a worker thread. The file
     * goes to <external storage>/calnetia/ under the URL's last path segment, so "a/b/app.apk" is
     * saved as "app.apk". Toasts are posted back to the UI thread.
     */
    private void downLoadApk(final String urlStr) {
        if ((urlStr == null) || urlStr.isEmpty()) {
            Toast.makeText(getActivity(), R.string.empty_apk_download_url, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetworkStateUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.unable_to_connect_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Not cancelable, so it stays up while the worker updates it; the worker dismisses it on
        // each path.
        final ProgressDialog pd;
        pd = new ProgressDialog(getActivity());
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(getString(R.string.updating));
        pd.setCancelable(false);
        pd.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    // Without mounted external storage nothing is downloaded and only a toast is
                    // shown.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        URL url = new URL(urlStr);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // Only connecting is bounded at 5000 ms; reading uses the connection's
                        // default timeout.
                        connection.setConnectTimeout(5000);
                        // getContentLength returns -1 when the server sends no length, leaving the
                        // bar without a usable maximum.
                        int max = connection.getContentLength();
                        pd.setMax(max);
                        InputStream is = connection.getInputStream();

                        File file = new File(Environment.getExternalStorageDirectory() + "/calnetia", urlStr.substring(urlStr.lastIndexOf("/") + 1, urlStr.length()));
                        // Creates the calnetia folder when needed; a file of the same name is
                        // overwritten by the stream below.
                        file.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        byte[] buffer = new byte[1024];
                        int len;
                        int total = 0;
                        // Copies in 1024-byte chunks and reports the running byte count, e.g. a
                        // 3000-byte file reports 1024, 2048, then 3000.
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            total += len;
                            pd.setProgress(total);
                        }
                        fos.close();
                        bis.close();
                        is.close();
                        // The download is kept only if it is an archive for this same package
                        // signed like the installed app; otherwise it is deleted and reported as
                        // failed.
                        if (!isSignedLikeThisApp(file)) {
                            file.delete();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.downloading_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Dismissed here because the return skips the dismiss at the end of
                            // run.
                            pd.dismiss();
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.downloading_successfully, Toast.LENGTH_SHORT).show();

                            }
                        });
                        // Installation is started from the worker thread after the success toast
                        // is posted.
                        installApk(file);
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.sd_card_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception from URL parsing, the connection or file writing ends with the
                    // same failed toast.
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.downloading_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Reached after success, after missing storage and after exceptions.
                pd.dismiss();
            }
        }.start();
    }

    /**
     * Reads the archive's package name and signatures without installing it and compares them with
     * the running app's.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager pm = getActivity().getPackageManager();
        String ownPackage = getActivity().getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        // An unreadable archive, missing or empty signatures, or a different package name all
        // count as a mismatch.
        if ((archive == null) || (archive.signatures == null) || (archive.signatures.length == 0)
                || !ownPackage.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so both signature arrays need the same
            // length and order.
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // ACTION_VIEW with the package-archive MIME type hands the file URI to the system
        // installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Puts one contact holding all six forwarding codes into the address book, at most once per
     * fragment instance.
     */
    private void addCallForwardingContact(final String[] callForwardingCodes) {
        if (hasAddCallForwardingContact) {
            return;
        }

        // All three carriers are required; any null slot returns without setting the flag, so a
        // later response can try again.
        if ((callForwardingCodes.length != 6)
                || (callForwardingCodes[0] == null)
                || (callForwardingCodes[1] == null)
                || (callForwardingCodes[2] == null)
                || (callForwardingCodes[3] == null)
                || (callForwardingCodes[4] == null)
                || (callForwardingCodes[5] == null)) {
            return;
        }

        // Set before the asynchronous lookup, so another response arriving meanwhile cannot start
        // a second add.
        hasAddCallForwardingContact = true;

        final String contactName = getString(R.string.calnetia_call_forwarding_name);
        // Label order matches the code slots: enable then disable for cmcc, unicom, then telcom.
        final String[] contactLabel = new String[]{
                getString(R.string.cmcc_call_forwarding_enable_label),
                getString(R.string.cmcc_call_forwarding_disable_label),
                getString(R.string.unicom_call_forwarding_enable_label),
                getString(R.string.unicom_call_forwarding_disable_label),
                getString(R.string.telcom_call_forwarding_enable_label),
                getString(R.string.telcom_call_forwarding_disable_label)};

        // The lookup result arrives in this callback and is null when no contact has that name.
        ContactsManager.getInstance().findContactByName(contactName, new ContactsManager.ContactFoundCallBack() {
            @Override
            public void onComplete(Contact callForwardingContact) {
                Contact contact = new Contact();
                contact.setName(contactName);

                List<String> callForwardingList = new ArrayList<>();
                List<Integer> callForwardingTypeList = new ArrayList<>();
                List<String> callForwardingLabelList = new ArrayList<>();

                // Each code becomes a TYPE_CUSTOM number paired with the label at the same index.
                for (int i = 0; i < 6; i++) {
                    callForwardingList.add(callForwardingCodes[i]);
                    callForwardingTypeList.add(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                    callForwardingLabelList.add(contactLabel[i]);
                }

                contact.setPhoneNumbers(callForwardingList);
                contact.setPhoneNumberTypes(callForwardingTypeList);
                contact.setPhoneNumberLabels(callForwardingLabelList);

                // An existing contact equal to the one built here is left alone; a differing one
                // is deleted and replaced by the new contact.
                if (callForwardingContact != null) {
                    boolean bEqual = ContactsManager.compareContact(contact, callForwardingContact);
                    if (bEqual) {
                        return;
                    }
                    ContactsManager.deleteContact(callForwardingContact);
                }

                ContactsManager.addContact(contact);
                // Refreshes the manager's contact data after the add, passing null as its
                // argument.
                ContactsManager.getInstance().refreshContacts(null);
            }
        });
    }
}
