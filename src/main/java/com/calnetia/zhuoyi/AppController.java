/*
 * Sets up app-wide services when the process starts: it applies the API host and carrier lookup
 * settings, starts crash reporting, push and a large-cache Picasso instance, and requests GCM
 * registration when Play Services are available. It then starts the M800 SDK on a background task.
 * That task first needs a certificate file: it reuses the path saved in default preferences if the
 * file still exists, or else copies the bundled asset into internal storage and saves the new
 * path. The class also exposes the static instance set in onCreate and a shared Volley queue that
 * is created on first use.
 */
package com.calnetia.zhuoyi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.m800.msme.api.M800CallNotification;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;
import com.calnetia.zhuoyi.m800.RegistrationIntentService;
import com.calnetia.zhuoyi.service.GcmIntentService;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.GCMManager;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.M800PreferenceUtil;
import com.calnetia.zhuoyi.util.M800Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppController extends MultiDexApplication {

    /**
     * Default-preferences key holding the absolute path of the copied certificate, so later starts
     * can skip copying the asset again.
     */
    private static final String PREF_M800_CERT = "com.demo.m800.cert";
    public static final String TAG = "CalneTiaApplication";
    private RequestQueue mRequestQueue;
    private static AppController mInstance;
    /**
     * Set only on the background SDK task; it stays null if no stored file exists and the asset
     * copy fails.
     */
    private File mCertFile;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // The API host is a setting ("api_host"), by default the one in resources.
        ApiUrlHelper.updateAPIUrlHelper(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("api_host", getString(R.string.api_host)));
        // Same pattern as the API host: the saved preference wins, and the resource value is the
        // fallback.
        ApiUrlHelper.CARRIER_LOOKUP = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("carrier_lookup", getString(R.string.carrier_lookup));
        CrashReport.initCrashReport(getApplicationContext());
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        // Set up Picasso with a larger cache size
        Picasso.Builder builder = new Picasso.Builder(this);
        // The second argument is the downloader's maximum disk cache size in bytes, here
        // Integer.MAX_VALUE, which is about 2 GB.
        builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));
        Picasso built = builder.build();
        // Picasso accepts a singleton only once and only before its default instance is first
        // used, so this must stay early in onCreate.
        Picasso.setSingletonInstance(built);

        if (GCMManager.checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // The certificate lookup, the file copy and SDK startup all run off the main thread inside
        // this task.
        new InitM800SDKTask().execute();
    }

    public static synchronized AppController getInstance() {
        // Java assertions are normally disabled at runtime, so a call made before onCreate returns
        // null instead of failing here.
        assert mInstance != null;
        return mInstance;
    }

    /**
     * The path is saved only when the copy succeeds, so a failed copy is tried again on the next
     * start.
     */
    private File copyCertificateFromAsset() {
        String assetFileName = "cacert.crt";
        File certFile = copyFileFromAsset(assetFileName);
        if (certFile != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PREF_M800_CERT, certFile.getAbsolutePath());
            editor.apply();
        }
        return certFile;
    }

    /**
     * Writes the asset under the app's internal files directory with the same name and replaces
     * any existing file, copying in 1024-byte chunks. Any IOException makes it return null.
     */
    private File copyFileFromAsset(String filename) {
        AssetManager am = getAssets();
        InputStream in;
        File outFile;
        try {
            in = am.open(filename);

            String cacheDir = getFilesDir().getAbsolutePath();
            outFile = new File(cacheDir, filename);
            OutputStream out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            outFile = null;
        }
        return outFile;
    }

    /**
     * Everything must be set on the configuration before setConfiguration and initialize are
     * called, and getInstance is used only after initialize.
     */
    private void initM800SDK() {
        M800SDKConfiguration configuration = M800SDK.newConfiguration();
        // Fill in the configuration based on user preferences.
        M800PreferenceUtil.fillInConfigurationWithPreference(configuration, this);
        // Add the certificate file for calling.
        configuration.setCertificateFileForCall(mCertFile);
        // Be sure to call these 2 methods after you have everything set up.
        M800SDK.setConfiguration(configuration);
        M800SDK.initialize();
        M800SDK.getInstance().setLogLevel(Log.VERBOSE);
        M800SDK.getInstance().getManagement().addConnectionListener(new M800Util());
        // Call pushes that come over the SDK's own connection are broadcast in the app; they are
        // handled as a GCM call push is.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                GcmIntentService.onHandleCallNotification(context, intent);
            }
        }, M800CallNotification.getIntentFilterForM800CallNotifications(this));
        M800Util.register();
        LogUtils.d("AC-REGIEST");
    }

    /**
     * Sets mCertFile only when a non-empty path is stored and that file still exists; otherwise
     * mCertFile stays null and the caller copies the asset.
     */
    private void loadM800SDKConfigFiles() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String certFileName = sp.getString(PREF_M800_CERT, null);
        if (!TextUtils.isEmpty(certFileName)) {
            File file = new File(certFileName);
            if (file.exists()) {
                mCertFile = new File(certFileName);
            }
        }
    }

    private class InitM800SDKTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadM800SDKConfigFiles();
            if (mCertFile == null) {
                mCertFile = copyCertificateFromAsset();
            }
            initM800SDK();
            return null;
        }
    }

    /**
     * The queue is built from the application context so it is not tied to an activity, and later
     * calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

}
