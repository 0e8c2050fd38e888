/*
 * Builds a home screen that links its image tiles, avatar and balance text to other activities,
 * sizes the avatar box from the screen width, fills a rotating banner slider from locally stored
 * banners, and on API 23 and later asks for location, storage, contacts and calling permissions.
 * Each onResume sends two POST requests tagged with TAG. One refreshes plans, balance and
 * per-carrier call-forwarding codes into preferences and the plan store, then may write a device
 * contact holding those codes. The other replaces the banners, rebuilds the slider, caches them,
 * saves service URLs and may offer an app update that downloads and opens an APK. onDestroy
 * cancels both by their shared tag, and two flags keep the update prompt and the contact write to
 * one run per fragment instance.
 */
package com.calnetia.zhuoyi.fragment.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.personal.BalanceActivity;
import com.calnetia.zhuoyi.activity.personal.ProfileActivity;
import com.calnetia.zhuoyi.activity.calnetia.WebAdActivity;
import com.calnetia.zhuoyi.activity.calnetia.YiroaminGuoneiActivity;
import com.calnetia.zhuoyi.activity.calnetia.CalnetiaGuiGuoHouActivity;
import com.calnetia.zhuoyi.activity.calnetia.CalnetiaVoipActivity;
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
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalnetiaFragment_V3 extends Fragment {
    /**
     * Used both as the log tag and as the Volley request tag, so onDestroy can cancel exactly the
     * requests queued here.
     */
    private final static String TAG = "CalnetiaFragment_V3";
    private LinearLayout mLayout;
    private ImageView mGuiGuo, mCalnetia_Guonei, mCalnetia_Guowai;
    private ImageView mCalnetia_Voip;
    /**
     * Cleared and refilled with the plans from every successful account response; created empty in
     * onActivityCreated.
     */
    private List<Plan> plans;
    private TextView balanceLayout;
    /**
     * Final because it also serves as the lock object shared between the main thread and the
     * worker thread that reads banner modification dates in initInfo.
     */
    private final List<Banner> mBanners = new ArrayList<>();
    private SliderLayout slider;
    private CircleImageView avatar;
    /**
     * After loadDataFromLocal finds stored banners, this points to the same list object as
     * mBanners rather than to a separate list.
     */
    private List<Banner> mBannersLocal = new ArrayList<>();
    /**
     * Set before the activity check in testUpdate, so the version check runs at most once per
     * fragment instance even if the activity was gone on that first call.
     */
    private boolean hasTestUpdate = false;
    /**
     * Set only once all six codes are present, so later account responses never start a second
     * contact write.
     */
    private boolean hasAddCallForwardingContact = false;

    public static CalnetiaFragment_V3 newInstance() {
        return new CalnetiaFragment_V3();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_calnetia_v3, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        mLayout = (LinearLayout) getView().findViewById(R.id.layout);
        mGuiGuo = (ImageView) getView().findViewById(R.id.guiguo);

        plans = new ArrayList<>();

        mCalnetia_Guonei = (ImageView) getView().findViewById(R.id.calnetia_guonei);
        mCalnetia_Guonei.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), YiroaminGuoneiActivity.class);
                startActivity(intent);
            }
        });

        // Opens the same activity as the previous tile, told apart only by the boolean extra
        // "isAtGuoawai" set to true.
        mCalnetia_Guowai = (ImageView) getView().findViewById(R.id.calnetia_guowai);
        mCalnetia_Guowai.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), YiroaminGuoneiActivity.class);
                intent.putExtra("isAtGuoawai", true);
                startActivity(intent);
            }
        });

        mCalnetia_Voip = (ImageView) getView().findViewById(R.id.voipdianhua);
        mCalnetia_Voip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CalnetiaVoipActivity.class);
                startActivity(i);
            }
        });

        // Looks up the same view again, so this listener is set on the view found a few lines
        // earlier.
        mGuiGuo = (ImageView) getView().findViewById(R.id.guiguo);
        mGuiGuo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), CalnetiaGuiGuoHouActivity.class);
                startActivity(i);
            }
        });
        

        avatar = (CircleImageView) getView().findViewById(R.id.avatar);
        avatar.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {                                                                                                                                           
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);
            }
        });

        balanceLayout = (TextView)getView().findViewById(R.id.text_balance);
        balanceLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {                                                                                                                                           
                Intent intent = new Intent(getActivity(), BalanceActivity.class);
                startActivity(intent);
            }
        });

        // Order matters: loadDataFromLocal must fill mBanners before initBanner builds the slides.
        // With an empty banner store the slider stays empty until the INIT response arrives.
        layoutAvadar();
        loadDataFromLocal();
        initBanner();
                
        // If any one of the seven permissions is missing, all seven are requested together under
        // request code 0.
        if(Build.VERSION.SDK_INT>=23){
            if(getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission(Manifest.permission.WRITE_CONTACTS)!=PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION
                        , Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.READ_CONTACTS
                        , Manifest.permission.WRITE_CONTACTS
                        , Manifest.permission.CALL_PHONE
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.READ_EXTERNAL_STORAGE
                    } , 0);
            }
        }
    }

    /**
     * Appends one slide per entry of mBanners to the slider and never clears it, so a caller
     * rebuilding the banners must remove the old slides first, as initInfo does. The duration of
     * 3000 ms sets how long each slide shows before the slider moves on.
     */
    private void initBanner() {
        slider = (SliderLayout) getView().findViewById(R.id.slider);
        slider.setDuration(3000);
        
            for (final Banner banner : mBanners) {
                final DefaultSliderView sliderView = new DefaultSliderView(getActivity());
                sliderView.setPicasso(Picasso.with(getActivity()));
                sliderView.image(banner.getPicUrl()).setScaleType(BaseSliderView.ScaleType.Fit);
                sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                    @Override
                    public void onSliderClick(BaseSliderView baseSliderView) {
                        // A tap opens WebAdActivity and passes the banner's refUrl under the key
                        // "adUrl".
                        Intent intent = new Intent(getActivity(), WebAdActivity.class);
                        intent.putExtra("adUrl", banner.getRefUrl());
                        getActivity().startActivity(intent);
                    }
                });

                // Runs on its own thread because it makes a network request. It invalidates
                // Picasso's cached image only when both the stored and the server's last-modified
                // dates are known and differ. For example, stored 1000 and server 2000 invalidates
                // the entry, while stored 0 (never recorded) keeps the cached image.
                new Thread() {
                    @Override
                    public void run() {
                        long oldDate = banner.getLastModifiedDate();
                        long newDate = ImageUtils.getHttpLastModifiedDate(banner.getPicUrl());
                        if (oldDate != 0 && newDate != 0 && oldDate != newDate) {
                            sliderView.getPicasso().invalidate(banner.getPicUrl());
                        }
                    }
                }.start();

                slider.addSlider(sliderView);
            }
    }

    @Override
    public void onDestroy() {
        // Cancels queued or running requests carrying TAG, so their listeners do not run against a
        // destroyed fragment.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    /**
     * Makes the avatar box square at one eighth of the screen width and indents it by one tenth.
     * For example, a 1080-pixel-wide screen gives 135 by 135 with a 108 left margin. The cast
     * requires the box's parent to be a LinearLayout, or it throws ClassCastException.
     */
    void layoutAvadar() {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        int width = wm.getDefaultDisplay().getWidth();
        int avadarWidth = (int)(width / 8.0);
        int avadarMargin = (int) (width / 10.0);
        LogUtils.d("avadarWidth"+avadarWidth);
        LogUtils.d("avadarMargin"+avadarMargin);
        LinearLayout mLayoutAvadar = (LinearLayout) getView().findViewById(R.id.mylayout);
        LayoutParams layoutParams = (LayoutParams)mLayoutAvadar.getLayoutParams();
        layoutParams.leftMargin = avadarMargin;
        layoutParams.width = avadarWidth;
        layoutParams.height = avadarWidth;
        mLayoutAvadar.setLayoutParams(layoutParams);
    }

    private void loadDataFromLocal() {
        // The "calnetia" preferences file is where the other methods here read the phone number
        // and the avatar URL, and where they store balance, carrier codes and service URLs.
        SharedPreferences preferences = getActivity().getSharedPreferences("calnetia", Activity.MODE_PRIVATE);
        // Defaults to an empty string when no phone number has been saved, and that value is
        // passed on to the store query as is.
        String phone = preferences.getString("phone", "");
        PlanStore planStore = new PlanStore(getActivity());
        planStore.queryAll(phone);
        planStore.close();
        //初始化banner
        BannerStore bannerStore = new BannerStore(getActivity(), "banners");
        List<Banner> bannerList = bannerStore.queryAll();
        bannerStore.close();
        // A null or empty result leaves mBanners untouched, so the slider starts with no slides.
        if (bannerList != null && !bannerList.isEmpty()) {
            mBanners.addAll(bannerList);
            mBannersLocal = mBanners;
        }
    }

    //更新plans local sql
    private void loadAccountInfo() {
        // Final so that the response listener can use the same preferences and phone number when
        // it writes the cache and the editor.
        final SharedPreferences preferences = getActivity().getSharedPreferences("calnetia", Activity.MODE_PRIVATE);
        final String phone = preferences.getString("phone", "");
        CalneTiaJsonObjectRequest request = new CalneTiaJsonObjectRequest(
                Request.Method.POST, ApiUrlHelper.GET_ACCOUNT_INFO,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The entity field arrives as a JSON string, so it is parsed a second
                            // time into an object.
                            if (response.getInt("errorCode") == 0) {
                                JSONObject entity = new JSONObject(response.getString("entity"));
                                Gson gson = new Gson();
                                // The TypeToken keeps the generic element type that erasure would
                                // otherwise lose, so Gson builds Plan objects and not maps.
                                List<Plan> list = gson.fromJson(entity.getJSONArray("plans").toString(), new TypeToken<List<Plan>>(){}.getType());
                                plans.clear();
                                plans.addAll(list);
                                PlanStore planStore = new PlanStore(getActivity());
                                planStore.updateCache(phone, list);
                                planStore.close();

                                // The editor gets the balance and the carrier codes, but none of
                                // it is saved until apply runs after the loop.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("balance", entity.getString("balance"));
                                balanceLayout.setText("余额：" + entity.getString("balance") + "RMB");

                                // The slots hold enable and disable codes in pairs: 0 and 1 for
                                // cmcc, 2 and 3 for unicom, 4 and 5 for telecom. A carrier missing
                                // from the response leaves its pair null, and any other carrier
                                // name is ignored.
                                String[] callForwardingCodes = {null, null, null, null, null, null};
                                JSONArray forwarding = entity.getJSONArray("forwarding");
                                for (int i = 0; i < forwarding.length(); i++) {
                                    String carrier = forwarding.getJSONObject(i).getString("carrier");
                                    switch (carrier) {
                                        case "cmcc":
                                            callForwardingCodes[0] = forwarding.getJSONObject(i).getString("enable_code");
                                            callForwardingCodes[1] = forwarding.getJSONObject(i).getString("disable_code");
                                            editor.putString("callForwardingCMCCEnableCode", callForwardingCodes[0]);
                                            editor.putString("callForwardingCMCCDisableCode", callForwardingCodes[1]);
                                            break;
                                        case "unicom":
                                            callForwardingCodes[2] = forwarding.getJSONObject(i).getString("enable_code");
                                            callForwardingCodes[3] = forwarding.getJSONObject(i).getString("disable_code");
                                            editor.putString("callForwardingUnicomEnableCode", callForwardingCodes[2]);
                                            editor.putString("callForwardingUnicomDisableCode", callForwardingCodes[3]);
                                            break;
                                        case "telecom":
                                            callForwardingCodes[4] = forwarding.getJSONObject(i).getString("enable_code");
                                            callForwardingCodes[5] = forwarding.getJSONObject(i).getString("disable_code");
                                            editor.putString("callForwardingTelecomEnableCode", callForwardingCodes[4]);
                                            editor.putString("callForwardingTelecomDisableCode", callForwardingCodes[5]);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // apply runs only if no JSONException was thrown earlier. A
                                // missing key therefore leaves none of this response's balance or
                                // codes in preferences, although the text view may already show
                                // the new balance.
                                editor.apply();

                                // The array always has six slots, but addCallForwardingContact
                                // returns without writing anything unless every slot is filled.
                                addCallForwardingContact(callForwardingCodes);
                            }

                            // Runs for every response that parses, including ones with a non-zero
                            // errorCode.
                            SessionUtil.checkSessionInvalid(getActivity(), response);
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
                });
        VolleyHelper.addToRequestQueue(request, TAG);
    }

    //更新mBanners local sql
    private void initInfo() {
        // Volley delivers this listener on the main thread, which is why it can touch the slider
        // directly.
        CalneTiaJsonObjectRequest request = new CalneTiaJsonObjectRequest(
                Request.Method.POST, ApiUrlHelper.INIT,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errorCode") == 0) {
                                JSONObject entity = new JSONObject(response.getString("entity"));

                                Gson gson = new Gson();
                                List<Banner> list = gson.fromJson(entity.getJSONArray("banners").toString(), new TypeToken<List<Banner>>(){}.getType());
                                // The list is cleared, refilled and the slider rebuilt under the
                                // mBanners lock, so the worker thread below never copies a
                                // half-filled list. removeAllSliders must come first because
                                // initBanner only appends.
                                synchronized (mBanners) {
                                    mBanners.clear();
                                    mBanners.addAll(list);                            
                                    slider.removeAllSliders();
                                    initBanner();
                                }

                                // Copies the list under the lock and then makes the network calls
                                // outside it, so the main thread is not blocked on the lock during
                                // the requests. The dates are set on the same Banner objects that
                                // mBanners holds.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        List<Banner> banners;
                                        synchronized (mBanners) {
                                            banners = new ArrayList<>(mBanners);
                                        }
                                        for (Banner banner : banners) {
                                            banner.setLastModifiedDate(ImageUtils.getHttpLastModifiedDate(banner.getPicUrl()));
                                        }
                                    }
                                }.start();

                                //更新mBanners数据库
                                BannerStore bannerStore = new BannerStore(getActivity(), "banners");
                                bannerStore.updateCache(list);
                                bannerStore.close();

                                //检查当前apk版本，如果不是最新版进行提示
                                testUpdate(entity.getString("androidVer"),
                                        entity.getString("androidUrl"),
                                        entity.getBoolean("forceUpdate"));

                                SharedPreferences preferences = getActivity().getSharedPreferences("calnetia", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("gsfUrl", entity.getString("gsfUrl"));
                                editor.putString("gmsUrl", entity.getString("gmsUrl"));
                                editor.putString("vendingUrl", entity.getString("vendingUrl"));
                                // getInt throws JSONException when voip is missing or not numeric.
                                // In that case none of these URLs are saved, because apply is
                                // never reached.
                                editor.putInt("voip", entity.getInt("voip"));
                                editor.apply();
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
                });
        VolleyHelper.addToRequestQueue(request, TAG);
    }

    @Override
    public void onResume() {
        // Both requests are sent on every resume. Their results replace the cached values shown
        // just below when they arrive.
        loadAccountInfo();
        initInfo();
        SharedPreferences preferences = getActivity().getSharedPreferences("calnetia", Activity.MODE_PRIVATE);
        String avatarUrl = preferences.getString("avatarUrl", null);
        String balance = preferences.getString("balance", null);
        if(avatarUrl != null) {
            Picasso.with(getActivity())
                    .load(avatarUrl)
                    .into(avatar);
        }
        // Looks up the same view already stored in balanceLayout.
        balanceLayout = (TextView)getView().findViewById(R.id.text_balance);
        // Shows the balance cached by the last account response until the new request returns.
        balanceLayout.setText("余额：" + balance + "RMB");
        super.onResume();
    }

    private void initShare() {
        // Sets up the shared content, drops the platforms that are not used, registers two WeChat
        // handlers (chat and circle, set apart by setToCircle) with the same app id and secret,
        // sets up Sina SSO with its own content, and then opens the share panel.
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // 设置分享内容
        mController.setShareContent(getString(R.string.weixin_share_content));
        // 设置分享图片
        mController.setShareMedia(new UMImage(getActivity(), R.drawable.weixin_share));

        // 移除其他的分享平台
        mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT);

        //设置微信分享
        String appId = "YOUR_WEIXIN_APP_ID";
        String appSecret = "YOUR_WEIXIN_APP_SECRET";
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(getActivity(), appId, appSecret);
        wxHandler.setTargetUrl(getString(R.string.weixin_target_url));
        wxHandler.setTitle(getString(R.string.weixin_platform_title));
        wxHandler.addToSocialSDK();

        // 添加微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appId, appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.setTargetUrl(getString(R.string.weixin_target_url));
        wxCircleHandler.setTitle(getString(R.string.weixin_friends_title));
        wxCircleHandler.addToSocialSDK();

        //设置微博分享
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        mController.getConfig().setSinaCallbackUrl(getString(R.string.weibo_callback_url));
        SinaShareContent sinaShareContent = new SinaShareContent(getString(R.string.weibo_share_content));
        sinaShareContent.setTargetUrl(getString(R.string.weibo_target_url));
        sinaShareContent.setTitle(getString(R.string.weibo_title));
        sinaShareContent.setShareImage(new UMImage(getActivity(), R.drawable.weibo_share));
        mController.setShareMedia(sinaShareContent);

        // Opens the share panel over the current activity, passing false as the second argument.
        mController.openShare(getActivity(), false);
    }

    /**
     * Compares the installed versionName with the server's version by plain string equality, so
     * any difference prompts. Both "1.2.0" against "1.2.1" and "1.3" against "1.2.9" show the
     * dialog.
     */
    private void testUpdate(String latestVersion, final String url, boolean forceUpdate) {
        if (hasTestUpdate) {
            return;
        }
        hasTestUpdate = true;
        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            String version = packageInfo.versionName;
            if (!version.equals(latestVersion)) {
                // A forced update shows a dialog that cannot be cancelled and has only the update
                // button, so the user has to start the download.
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

    /**
     * Checks the URL and the network on the main thread, shows a progress dialog that cannot be
     * cancelled, and then does the download on a worker thread.
     */
    private void downLoadApk(final String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) {
            Toast.makeText(getActivity(), R.string.empty_apk_download_url, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetworkStateUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.unable_to_connect_network, Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog pd = new ProgressDialog(getActivity()); //进度条对话框
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(getString(R.string.updating));
        pd.setCancelable(false);
        pd.show();
        // The activity is captured now so the worker thread never calls getActivity, which can
        // return null once the fragment is detached.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                try {
                    // Downloads only when external storage is mounted. Otherwise it shows a toast
                    // and skips the download.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        URL url = new URL(urlStr);                               
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5000);
                        // getContentLength returns -1 when the server sends no length, and that
                        // value then becomes the progress maximum.
                        pd.setMax(conn.getContentLength());
                        InputStream is = conn.getInputStream();
                        // The file name is the text after the last slash of the URL. For example,
                        // a URL ending in "/app-release.apk" saves to zy/app-release.apk under the
                        // external storage root.
                        File file = new File(Environment.getExternalStorageDirectory() + "/zy", urlStr.substring(urlStr.lastIndexOf("/") + 1, urlStr.length()));
                        // Creates the zy directory if it does not exist, so the FileOutputStream
                        // can open the file.
                        file.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        byte[] buffer = new byte[1024];
                        int len;
                        int total = 0;
                        // Reads in 1024-byte chunks and reports the running byte total as
                        // progress, matching the byte-count maximum set above.
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            total += len;
                            pd.setProgress(total);
                        }
                        fos.close();
                        bis.close();
                        is.close();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.downloading_successfully, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Called on the worker thread right after the success toast is posted to
                        // the UI thread.
                        installApk(file);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.sd_card_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.downloading_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Placed after the try and catch, so the dialog is dismissed whether the download
                // succeeded, failed or storage was missing.
                pd.dismiss();
            }
        }.start();
    }

    /**
     * Opens the downloaded file through a file URI with the APK MIME type, so the system package
     * installer handles it.
     */
    private void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void addCallForwardingContact(final String[] callForwardingCodes) {
        // Returns early once a contact write has started, or when the array does not have exactly
        // six slots.
        if (hasAddCallForwardingContact || callForwardingCodes.length != 6) {
            return;
        }

        if (callForwardingCodes[0] == null || callForwardingCodes[1] == null || callForwardingCodes[2] == null || callForwardingCodes[3] == null || callForwardingCodes[4] == null || callForwardingCodes[5] == null) {
            return;
        }

        // The flag is set before the asynchronous lookup starts, so an account response arriving
        // while the lookup runs cannot start a second one.
        hasAddCallForwardingContact = true;
        final String contactName = getString(R.string.calnetia_call_forwarding_name);
        // The labels follow the same order as the code slots: enable then disable, for cmcc,
        // unicom and telecom in turn.
        final String[] contactLabel = {
                getString(R.string.cmcc_call_forwarding_enable_label)
                , getString(R.string.cmcc_call_forwarding_disable_label)
                , getString(R.string.unicom_call_forwarding_enable_label)
                , getString(R.string.unicom_call_forwarding_disable_label)
                , getString(R.string.telcom_call_forwarding_enable_label)
                , getString(R.string.telcom_call_forwarding_disable_label)
        };

        // The callback builds the wanted contact and compares it with any contact already found
        // under this name. An equal contact is left as it is, and a different one is deleted and
        // replaced. Either way there is never more than one such contact written from here.
        ContactsManager.getInstance().findContactByName(contactName, new ContactsManager.ContactFoundCallBack() {
            @Override
            public void onComplete(Contact contact) {
                Contact newContact = new Contact();
                newContact.setName(contactName);
                List<String> phoneNumbers = new ArrayList<>();
                List<Integer> phoneNumberTypes = new ArrayList<>();
                List<String> phoneNumberLabels = new ArrayList<>();
                // Index i pairs each code with its label in the same slot. Every number gets type
                // 0.
                for (int i = 0; i < 6; i++) {
                    phoneNumbers.add(callForwardingCodes[i]);
                    phoneNumberTypes.add(0);
                    phoneNumberLabels.add(contactLabel[i]);
                }
                newContact.setPhoneNumbers(phoneNumbers);
                newContact.setPhoneNumberTypes(phoneNumberTypes);
                newContact.setPhoneNumberLabels(phoneNumberLabels);

                if (contact != null) {
                    if (ContactsManager.compareContact(newContact, contact)) {
                        return;
                    } else {
                        ContactsManager.deleteContact(contact);
                    }
                }

                ContactsManager.addContact(newContact);
                // Refreshes the contacts kept by ContactsManager so they include the contact just
                // added.
                ContactsManager.getInstance().refreshContacts(null);
            }
        });
    }
}
