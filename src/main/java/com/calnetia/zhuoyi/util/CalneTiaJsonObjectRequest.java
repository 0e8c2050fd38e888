/*
 * A Volley request that decodes the response body as one JSON object and sends a fixed set of
 * client headers with every call. The network thread runs parseNetworkResponse, and Volley then
 * passes the result to deliverResponse, which forwards it to the listener. The listener is cleared
 * in onFinish. getHeaders reads the auth token and stored phone from the "calnetia" preference
 * file. It reads the current coordinates and country from the shared CalneTiaLocationManager
 * fields, and the app version and network operator from the platform.
 */
package com.calnetia.zhuoyi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.calnetia.zhuoyi.AppController;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CalneTiaJsonObjectRequest extends Request<JSONObject> {

    /**
     * Null after onFinish, so deliverResponse must check it before use.
     */
    private Response.Listener<JSONObject> mListener;

    public CalneTiaJsonObjectRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    public CalneTiaJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // Drops the listener once the request is done, so a late delivery is skipped rather than
        // calling back into a finished caller.
        mListener = null;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // Uses the charset named in the Content-Type header, or UTF-8 when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            LogUtils.d(jsonString);
            // A body that is not one JSON object, such as a top-level array, throws JSONException
            // and becomes a ParseError.
            result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        AppController context = AppController.getInstance();
        SharedPreferences preferences = context.getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        String token = preferences.getString(CalneTiaSharedPreferences.TOKEN, null);
        if (token != null) {
            headers.put("token", token);
        }

        // getInstance also starts a new location attempt on every call, so the values read below
        // come from an earlier fix, not from this one.
        CalneTiaLocationManager locationManager = CalneTiaLocationManager.getInstance();
        String latitude;
        // The -1000 sentinel means no fix yet, and it is sent as an empty field.
        if (locationManager.latitude == CalneTiaLocationManager.INVALID_LATITUDE) {
            latitude = "";
        } else {
            latitude = String.valueOf(locationManager.latitude);
        }

        String longitude;
        if (locationManager.longitude == CalneTiaLocationManager.INVALID_LONGITUDE) {
            longitude = "";
        } else {
            longitude = String.valueOf(locationManager.longitude);
        }

        String countryCode;
        if (locationManager.countryCode == null) {
            countryCode = "";
        } else {
            countryCode = locationManager.countryCode;
        }

        String countryName;
        if (locationManager.countryName == null) {
            countryName = "";
        } else {
            countryName = locationManager.countryName;
        }

        // The format is "lat,lon;code,name;". For example, "31.2,121.5;CN,China;" with a fix, or
        // ",;,;" with no fix and no country.
        headers.put("location", String.format("%s,%s;%s,%s;", latitude, longitude, countryCode, countryName));
        // Same key string as CalneTiaSharedPreferences.PHONE.
        String phone = preferences.getString("phone", null);
        if (phone != null) {
            try {
                byte[] phoneBytes =  phone.getBytes("UTF-8");
                MessageDigest md = MessageDigest.getInstance("MD5");
                // uid is the hex MD5 of the UTF-8 phone string. With no stored phone, the uid
                // header is left out.
                String phoneMD5 = ElvavoSimpleCrypto.bytesToHex(md.digest(phoneBytes));
                headers.put("uid", phoneMD5);
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephonyManager.getNetworkOperator();
            // The operator string is the MCC (three digits) followed by the MNC. This takes only
            // two MNC digits (fewer when the operator is shorter). Both parts are empty when no
            // operator is reported.
            String  mcc = operator.isEmpty() ? "" : operator.substring(0, 3);
            String mnc = operator.isEmpty() ?  "" : operator.substring(3, Math.min(5, operator.length()));
            // Gives, for example, "yiroam,1.2;460,01" for operator "46001", or "yiroam,1.2;," when
            // no operator is reported.
            headers.put("device", String.format("yiroam,%s;%s,%s", packageInfo.versionName, mcc, mnc));
        } catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, no device header is sent.
			e.printStackTrace();
        }
        // Keep the auth token out of the log
        Map<String, String> loggedHeaders = new HashMap<>(headers);
        loggedHeaders.remove("token");
        LogUtils.d(loggedHeaders.toString());
        return headers;
    }

}
