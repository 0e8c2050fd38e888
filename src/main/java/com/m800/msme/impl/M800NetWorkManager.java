/*
 * Answers connectivity questions using the context held by M800ClientFactory: what kind of network
 * is active, and which local IP address to report. getNetworkState maps the active NetworkInfo
 * onto NetworkState and checks the airplane mode setting only when no network is active.
 * getCurrentIpAddress uses the Wi-Fi address when Wi-Fi is connected and otherwise scans every
 * network interface. Each query logs an error and returns its default (None, false or null) when
 * no context has been set.
 */
package com.m800.msme.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.google.common.base.Strings;
import com.m800.msme.api.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Getting network connection info.
 */

class M800NetWorkManager {
    private static final String tag = M800NetWorkManager.class.getSimpleName();

    /**
     * Existing network connection types
     */
    public enum NetworkState {
        None,       /* No Connection */
        Wifi,
        Mobile,
        Bluetooth,
        Ethernet,
        Others,      /* Other connection types such as Dummy, etc. */
        AirplaneMode; /* Special type - for devices no connection and
                         airplane mode is enabled. */
        static public NetworkState fromNetworkInfo(@Nonnull NetworkInfo networkInfo) {
            NetworkState networkState;
            // A disconnected network is None whatever its type. WiMAX is reported as Wifi, and any
            // type not listed becomes Others.
            if (!networkInfo.isConnected()) {
                networkState = None;
            } else {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        networkState = Mobile;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        networkState = Wifi;
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        networkState = Ethernet;
                        break;
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        networkState = Bluetooth;
                        break;
                    default:
                        networkState = Others;
                        break;
                }
            }

            return networkState;
        }
    }

    @Nonnull
    static public NetworkState getNetworkState() {
        NetworkState networkState = NetworkState.None;
        Context appContext = M800ClientFactory.getContext();

        if (appContext == null) {
            Log.e(tag, "isWifiConnected - No Context set to the MSME");
        } else {
            ConnectivityManager cm
                    = (ConnectivityManager)appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only the active network counts. With airplane mode on but Wi-Fi connected, the
            // result is Wifi, because the setting is read only when getActiveNetworkInfo returns
            // null.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo == null) {
                if (isAirplaneModeOn()) {
                    networkState = NetworkState.AirplaneMode;
                }
            } else {
                networkState = NetworkState.fromNetworkInfo(networkInfo);
            }
        }

        return networkState;
    }

    private static boolean isWifiConnected() {
        Context context = M800ClientFactory.getContext();
        boolean enable = false;
        if (context == null) {
            Log.e(tag, "isWifiConnected - No Context set to the MSME");
            return enable;
        }

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Any exception, including one from a null NetworkInfo, is caught and logged, and the
            // method returns false.
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni.isConnected()) {
                enable = true;
            }
        } catch (Exception e) {
            Log.e(tag, "", e);
        }
        return enable;
    }

    @SuppressLint("InlinedApi")
    private static boolean isAirplaneModeOn() {
        Context context = M800ClientFactory.getContext();
        boolean enable = false;
        if (context == null) {
            Log.e(tag, "isAirplaneModeOn - No Context set to the MSME");
            return enable;
        }

        // The setting is read with a default of 0, so a missing value counts as off and any
        // nonzero value as on.
        enable = Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        return enable;
    }

    /**
     * Returns the Wi-Fi address when Wi-Fi is connected; otherwise loops the
     * interface list and returns a non-loopback address.
     * @return the IP address, or null if none was found
     */
    @Nullable
    static public String getCurrentIpAddress() {
        String address = null;
        Context context = M800ClientFactory.getContext();
        if (context == null) {
            Log.e(tag, "getCurrentIpAddress - No Context set to the MSME");
            return address;
        }

        if (isWifiConnected()) {
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ip = wifiInfo.getIpAddress();
                // WifiInfo reports the address in little-endian byte order.
                byte[] ipBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ip).array();
                InetAddress wifiIp = InetAddress.getByAddress(ipBytes);
                address = wifiIp.getHostAddress();
            } catch (Exception e) {
                Log.e(tag, "get wifiIp, error ", e);
                // A failure in the Wi-Fi branch returns null without falling back to the interface
                // scan.
                address = null;
            }
            Log.d(tag, "return wifi ip : " + address);
        } else {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface ni = en.nextElement();
                    Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // Each non-loopback, non-empty address overwrites the previous one, so the
                        // last address enumerated wins. It may be an IPv6 or link-local address.
                        if (!inetAddress.isLoopbackAddress()) {
                            String ip = inetAddress.getHostAddress();
                            if (!Strings.isNullOrEmpty(ip)) {
                                address = ip;
                            }
                        }
                        Log.d(tag, "ip address : " + inetAddress.getHostAddress() + ", isAnyLocal : " + inetAddress.isAnyLocalAddress() +
                                ", isLinkLocal : " + inetAddress.isLinkLocalAddress() +
                                " , is mcGlobal : " + inetAddress.isMCGlobal() +
                                ", isMcNodeLocal : " + inetAddress.isMCNodeLocal() +
                                ", isOrgLocal : " + inetAddress.isMCOrgLocal() +
                                " ,isMcSiteLocal : " + inetAddress.isMCSiteLocal() +
                                ", isMultiCase : " + inetAddress.isMulticastAddress());
                    }
                }
                Log.d(tag, "return ip address : " + address);
            } catch (Exception exception) {
                Log.e(tag, "Got exception on getting IP address", exception);
            }
        }
        return address;
    }
}
