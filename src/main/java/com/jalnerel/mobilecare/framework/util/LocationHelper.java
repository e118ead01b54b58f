/*
 * Obtains one device location, either from the providers' cached fixes or through a blocking
 * single-fix request with a timeout. getLocation starts a LooperThread that prepares a Looper,
 * registers a SingleLocationListener for GPS and/or network on it, and counts down started. The
 * caller waits on that latch and then joins the thread for up to the timeout. The first fix stores
 * lastLocation and quits the looper, which ends the thread early. Otherwise the caller quits the
 * looper, removes the listeners and returns lastLocation, which is null if no fix arrived. Both
 * paths round the coordinates to six decimals.
 */
package com.jalnerel.mobilecare.framework.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class LocationHelper {
    private final String TAG = "LBSTool";

    private Context context;
    private LocationManager locationManager;
    private Looper looper;
    private SingleLocationListener gpsListener;
    private SingleLocationListener networkListener;
    private Location lastLocation;
    /**
     * Lets getLocation wait until looper is set and the listeners are registered before it joins
     * or quits the looper.
     */
    private CountDownLatch started;

    public LocationHelper() {
        context = AppEnvironment.getContext();
        locationManager = (LocationManager) DeviceUtils.getSystemService(Context.LOCATION_SERVICE);
    }

    private class LooperThread extends Thread {
        @Override
        public void run() {
            LogUtils.logDebugTagged(TAG, "--lbs start--");
            Looper.prepare();
            looper = Looper.myLooper();

            // countDown sits in finally so that a SecurityException cannot leave getLocation
            // waiting forever on started.
            try {
                startLocationUpdates();
            } catch (SecurityException e) {
                e.printStackTrace();
            } finally {
                started.countDown();
            }

            Looper.loop();
            LogUtils.logDebugTagged(TAG, "--lbs end--");
        }
    }

    /**
     * Used by both providers. Whichever fix arrives first is kept and quits the looper, which ends
     * the wait.
     */
    private class SingleLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            try {
                lastLocation = location;
                LogUtils.logDebugTagged(TAG, "onLocation:" + lastLocation);
                looper.quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Formats with Locale.US so the decimal separator is a dot that Double.valueOf can parse. For
     * example, 31.2304167 becomes 31.230417. The Location is changed in place, and a null Location
     * or any error leaves it as it was.
     */
    private void roundCoordinates(Location loc) {
        try {
            if (null != loc) {
                double dLat = Double.valueOf(String.format(Locale.US,"%.6f", loc.getLatitude()));
                double dLon = Double.valueOf(String.format(Locale.US,"%.6f", loc.getLongitude()));
                String provider = loc.getProvider();

                loc.setLatitude(dLat);
                loc.setLongitude(dLon);
            }
        } catch (Exception e) {

        }
    }

    private void startLocationUpdates() throws SecurityException {
        boolean result = false;

        // Each provider gets its own listener so that stopLocationUpdates can remove both. A
        // minTime and minDistance of 0 ask for a fix as soon as one is available.
        if (isGpsEnabled()) {
            LogUtils.logDebugTagged(TAG, "get Location by gps");

            gpsListener = new SingleLocationListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, looper);
            result = true;
        }

        if (isNetworkEnabled() && hasNetworkConnection()) {
            LogUtils.logDebugTagged(TAG, "get Location by network");

            networkListener = new SingleLocationListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener, looper);
            result = true;
        }

        // With no usable provider, the looper is quit before Looper.loop runs, so the thread ends
        // at once and getLocation returns null quickly.
        if (!result) {
            try {
                looper.quit();
            } catch (Exception e) {
            }
        }
    }

    private void stopLocationUpdates() {
        try {
            if (null != gpsListener) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }

            if (null != networkListener) {
                locationManager.removeUpdates(networkListener);
                networkListener = null;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }

    /**
     * When GPS is enabled it is tried first, otherwise network is tried first. The other provider
     * is the fallback when the first has no cached fix.
     */
    public Location getLastKnownLocation() {
        Location loc = null;

        try {
            if (isGpsEnabled()) {
                loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (null == loc) {
                    loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } else {
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (null == loc) {
                    loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        roundCoordinates(loc);
        return loc;
    }

    /**
     * Blocks the calling thread, so it must not run on the UI thread. A timeout of 0 or less means
     * 10 000 ms. Calls must not overlap, because they share lastLocation, looper and the
     * listeners.
     */
    public Location getLocation(long timeout) {
        lastLocation = null;
        started = new CountDownLatch(1);
        LooperThread t = new LooperThread();
        t.start();

        if (timeout <= 0) {
            timeout = 10 * 1000;
        }

        try {
            started.await();
            t.join(timeout);
            // Quitting here ends the loop after a timeout. After an early fix, the looper has
            // already been quit.
            looper.quit();
        } catch (Exception e) {
        } finally {
            stopLocationUpdates();
        }

        roundCoordinates(lastLocation);

        return lastLocation;
    }

    public boolean isGpsEnabled() {
        boolean result = false;
        try {
            result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Reports whether Wi-Fi is switched on or telephony knows a network type. It does not check
     * whether data actually flows.
     */
    public boolean hasNetworkConnection() {
        return isWifiEnabled() || isMobileNetworkEnabled();
    }

    public boolean isMobileNetworkEnabled() {
        boolean result = false;

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != manager) {
            result = manager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

        return result;
    }

    public boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        return wifiManager.isWifiEnabled();
    }
}
