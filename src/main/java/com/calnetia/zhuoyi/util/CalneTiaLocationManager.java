/*
 * A singleton that takes one location fix at a time and publishes the latitude, longitude, country
 * name and country code in public volatile fields that other threads read. Each start method
 * checks that its provider is enabled and that isUpdatesRemoved is true. It then spawns a thread
 * with its own Looper, which registers the listener under the instance lock and schedules a
 * timeout on the shared Timer. On a fix, the listener stores it, reverse-geocodes the country and
 * logs the result to logcat and an append-only file. It then calls stopLocation, which unregisters
 * the listener and quits that thread's Looper, ending the thread. isUpdatesRemoved is the flag
 * that keeps to one registration at a time.
 */
package com.calnetia.zhuoyi.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.calnetia.zhuoyi.AppController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CalneTiaLocationManager {

    /**
     * -1000 lies outside every valid latitude (±90) and longitude (±180), so it never matches a
     * real coordinate.
     */
    public static final double INVALID_LONGITUDE = -1000;
    public static final double INVALID_LATITUDE = INVALID_LONGITUDE;
    public static final String locationLogPath = "/calnetia/location.log";

    private static CalneTiaLocationManager mInstance;
    /**
     * True while no listener is registered. The start threads set it to false under the instance
     * lock, and stopLocation sets it back.
     */
    private volatile boolean isUpdatesRemoved = true;
    /**
     * Written on the listener's looper thread and read from request threads, so volatile makes new
     * values visible there.
     */
    public volatile double latitude = INVALID_LATITUDE;
    public volatile double longitude = INVALID_LONGITUDE;
    public volatile String countryName;
    public volatile String countryCode;
    /**
     * Only used to label file log lines with the active provider.
     */
    private String provider;
    private LocationManager locationManager = (LocationManager)AppController.getInstance().getSystemService(Context.LOCATION_SERVICE);
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A null location resets the coordinates to the sentinel, but the country fields keep
            // their previous values.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Geocoder geocoder = new Geocoder(AppController.getInstance().getApplicationContext());
                try {
                    // A blocking lookup for at most one address, run on the listener's looper
                    // thread. With no result, the old country stays; an IOException clears it.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        countryName = address.getCountryName();
                        countryCode = address.getCountryCode();
                    }

                } catch (IOException e) {
                    countryName = null;
                    countryCode = null;
                    e.printStackTrace();
                }
            } else {
                latitude = INVALID_LATITUDE;
                longitude = INVALID_LONGITUDE;
            }

            Log.d("LocationTrace", "Latitude: " + latitude + ", Longitude: " + longitude +", CountryName: " +
                    countryName + ", CountryCode: " + countryCode);
            // Null when the constructor could not open the log, in which case fixes go only to
            // logcat.
            if (logfouts != null) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dat = new Date(System.currentTimeMillis());
                String log = "[" + fmt.format(dat) + "] Provider: " + provider + ", Latitude: " + latitude + ", Longitude: " + longitude +", CountryName: " +
                        countryName + ", CountryCode: " + countryCode + "\n";
                try {
                    logfouts.write(log.getBytes());
                    logfouts.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A single fix ends the request, so each start gives at most one update.
            stopLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Losing the provider ends the request, so a later start may choose another provider.
            stopLocation();
        }
    };

    /**
     * The Looper of the thread whose registration is active; stopLocation quits it so that
     * thread's Looper.loop returns.
     */
    private Looper locationLooper;
    /**
     * One Timer, with its own thread, is shared by every start call and runs all the timeout
     * tasks.
     */
    private Timer locationTimeoutTimer = new Timer();
    FileOutputStream logfouts;

    public CalneTiaLocationManager() {
        // The log goes to <filesDir>/calnetia/location.log. If the directory cannot be made,
        // logfouts stays null and fixes are not written.
        String path = AppController.getInstance().getFilesDir().getAbsolutePath() + locationLogPath;
        int i = path.lastIndexOf("/");
        if (i > 0) {
            String dir = path.substring(0, i);
            File dFile = new File(dir);
            if (!dFile.exists()) {
                // mkdir makes only the last directory, so this relies on the app files directory
                // already existing.
                boolean ret = dFile.mkdir();
                if (!ret) {
                    return;
                }
            }
        }

        try {
            // Append mode, so entries from earlier runs are kept.
            logfouts = new FileOutputStream(path, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Class-wide lock for the lazy creation. Each call also starts a location attempt, even when
     * the instance already exists.
     */
    public static synchronized CalneTiaLocationManager getInstance() {
        if (mInstance == null) {
            mInstance = new CalneTiaLocationManager();
        }
        mInstance.startLocation();
        return mInstance;
    }

    public void startLocation() {
        boolean isGPSEnabled = false;
        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // With GPS off, or a request already active, this takes the network path. That path does
        // nothing while a request is active.
        if (!isGPSEnabled  || !isUpdatesRemoved) {
            startNetworkLocation();
        } else {
            // requestLocationUpdates without a Looper argument delivers callbacks on the calling
            // thread's Looper, so this thread prepares one and then loops.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    synchronized (CalneTiaLocationManager.this) {
                        // Checked again under the lock because another thread may have registered
                        // after the unlocked check. Returning here ends the thread without
                        // looping.
                        if (!isUpdatesRemoved) {
                            return;
                        }
                        locationLooper = Looper.myLooper();
                        provider = LocationManager.GPS_PROVIDER;
                        try {
                            // Updates at most every 1000 ms and only after at least 100 m of
                            // movement.
                            locationManager.requestLocationUpdates(provider,
                                    1000, 100, locationListener);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        isUpdatesRemoved = false;
                        // Fall back to network location if GPS gives nothing in time
                        locationTimeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // This task is not cancelled when a fix arrives, so it runs in
                                // every case. If the listener already stopped, stopLocation does
                                // nothing and a network attempt still starts.
                                stopLocation();
                                startNetworkLocation();
                            }
                        }, 5000);
                    }
                    Looper.loop();
                }
            }.start();

        }
    }

    /**
     * Like the GPS branch of startLocation, but with no network fallback. It does nothing if GPS
     * is off or a request is active.
     */
    public void startGPSLocation() {
        boolean isGPSEnabled = false;
        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (isGPSEnabled && isUpdatesRemoved) {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    synchronized (CalneTiaLocationManager.this) {
                        if (!isUpdatesRemoved) {
                            return;
                        }
                        locationLooper = Looper.myLooper();
                        provider = LocationManager.GPS_PROVIDER;
                        try {
                            locationManager.requestLocationUpdates(provider,
                                    1000, 100, locationListener);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        isUpdatesRemoved = false;
                        locationTimeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // After 5 s without a fix, the GPS request just ends.
                                stopLocation();
                            }
                        }, 5000);
                    }
                    Looper.loop();
                }
            }.start();

        }
    }


    /**
     * The network-provider variant, with a shorter 1 s timeout and no further fallback.
     */
    public void startNetworkLocation() {
        boolean isNetworkEnabled = false;
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (isNetworkEnabled && isUpdatesRemoved) {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    synchronized (CalneTiaLocationManager.this) {
                        if (!isUpdatesRemoved) {
                            return;
                        }
                        locationLooper = Looper.myLooper();
                        provider = LocationManager.NETWORK_PROVIDER;
                        try {
                            locationManager.requestLocationUpdates(provider,
                                    1000, 100, locationListener);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        isUpdatesRemoved = false;
                        locationTimeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                stopLocation();
                            }
                        }, 1000);
                    }
                    Looper.loop();
                }
            }.start();
        }

    }

    /**
     * Takes the same instance lock the start threads hold while registering, so a stop cannot run
     * halfway through a registration. It is called from the listener, the timer thread and the
     * start methods' timeouts, and does nothing when no request is active.
     */
    public synchronized void stopLocation() {
        if (!isUpdatesRemoved) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            isUpdatesRemoved = true;
            locationLooper.quit();
        }
    }


}
