/*
 * Gets one device position and turns it into province and city names for an
 * OnLocationInfoListener. onResume fetches the location service, first reuses a recent cached fix,
 * then registers one shared listener with the GPS and/or network providers. The first non-null
 * live fix removes that registration and starts a background reverse-geocoding task. onPause
 * removes the registration. Error codes are 0 for GPS off, 1 for network off, 2 for both off, and
 * 3 when no address comes back.
 */
package com.zenrarel.travelcamera.util;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper {

    private static final String TAG = "LocationHelper";
    //最短时间更新位置
    private static final long MINTIME = 10 * 1000;
    //最短距离更新位置
    private static final float MINDISTANCE = 0;
    //更新位置的时间范围
    private static final long MINTIME_RANGE = 20 * 60 * 1000;

    /**
     * The setters only take effect at the next onResume registration. minTimeRange defaults to
     * 20*60*1000 = 1,200,000 ms, so checkLastLocation skips a cached fix older than 20 minutes.
     */
    private long minTime = MINTIME;
    private float minDistance = MINDISTANCE;
    private long minTimeRange = MINTIME_RANGE;
    private final Activity mActivity;
    private LocationManager mLocationManager;
    private OnLocationInfoListener mOnLocationInfoListener;

    /**
     * Both provider registrations share this listener, so removeUpdates drops both. After the
     * first fix, nothing more arrives until the next onResume.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                mLocationManager.removeUpdates(mLocationListener);
                parserLocation(location);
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
    };

    public LocationHelper(Activity activity) {
        mActivity = activity;
    }

    public interface OnLocationInfoListener {

        void onLocationInfo(String provider, double latitude, double longitude, String[] addressLine);

        void onError(int errorCode);

        void onNetworkError();

    }

    public void setOnLocationInfoListener(OnLocationInfoListener listener) {
        mOnLocationInfoListener = listener;
    }

    public OnLocationInfoListener getOnLocationInfoListener() {
        return mOnLocationInfoListener;
    }

    public void onResume() {
        // The manager is only assigned here, so checkLastLocation and the registrations below
        // depend on this line. An onPause before any onResume does nothing.
        mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // A fresh cached fix starts a lookup right away, and the live registrations below still
        // run, so the listener can get onLocationInfo more than once.
        checkLastLocation();
        boolean enabledGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enableNetwork = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Code 2 replaces codes 0 and 1 when both providers are off. If only one is off, only its
        // own code is sent.
        if (!enabledGPS && !enableNetwork) {
            if (mOnLocationInfoListener != null) {
                mOnLocationInfoListener.onError(2);
            }
        } else {
            if (enabledGPS) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,
                        mLocationListener);
            } else {
                if (mOnLocationInfoListener != null) {
                    mOnLocationInfoListener.onError(0);
                }
            }
            if (enableNetwork) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance,
                        mLocationListener);
            } else {
                if (mOnLocationInfoListener != null) {
                    mOnLocationInfoListener.onError(1);
                }
            }
        }
    }

    public void onPause() {
        if (mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * The network cache is read only when GPS has no cached fix at all. A GPS fix 30 minutes old
     * blocks the lookup even when a fresh network fix exists.
     */
    private void checkLastLocation() {
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        long curTime = System.currentTimeMillis();
        if (location != null) {
            if (curTime < (location.getTime() + minTimeRange)) {
                parserLocation(location);
            }
        } else {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null && curTime < (location.getTime() + minTimeRange)) {
                parserLocation(location);
            }
        }
    }

    /**
     * Each call starts a new task that captures the listener as it is now. Calling
     * setOnLocationInfoListener later does not redirect tasks already running.
     */
    private void parserLocation(Location location) {
        LocationInfoTask task = new LocationInfoTask(mActivity, mOnLocationInfoListener);
        task.execute(location);
    }

    public void setMintime(long minTime) {
        this.minTime = minTime;
    }

    public long getMintime() {
        return minTime;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public float getMinDistance() {
        return minDistance;
    }

    public void setMinTimeRange(long minTimeRange) {
        this.minTimeRange = minTimeRange;
    }

    public long getMintimeRange() {
        return minTimeRange;
    }

    /**
     * Geocoding runs off the UI thread. doInBackground stores the provider and coordinates in
     * fields so onPostExecute, on the UI thread, can report them together with the address.
     */
    private class LocationInfoTask extends AsyncTask<Location, Void, String[]> {

        private String mProvider;
        private double mLatitude;
        private double mLongitude;

        private final Activity mActivity;
        private final OnLocationInfoListener mOnLocationInfoListener;

        public LocationInfoTask(Activity activity, OnLocationInfoListener listener) {
            mActivity = activity;
            mOnLocationInfoListener = listener;
        }

        @Override
        protected String[] doInBackground(Location... params) {
            Location location = params[0];
            if (location == null) {
                return null;
            }
            mProvider = location.getProvider();
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            // Addresses come back in the Chinese locale, with at most one result. Element 0 holds
            // the admin area and element 1 the locality, and either may be null. An IOException
            // leaves the array null.
            Geocoder geocoder = new Geocoder(mActivity, Locale.CHINA);
            String[] addressline = null;
            try {
                List<Address> addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    addressline = new String[2];
                    Address address = addresses.get(0);
                    addressline[0] = address.getAdminArea();
                    addressline[1] = address.getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addressline;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // A null result, whether from a null location, no match or an IOException, is reported
            // as error 3.
            if (result != null && mOnLocationInfoListener != null) {
                mOnLocationInfoListener.onLocationInfo(mProvider, mLatitude, mLongitude, result);
            } else {
                if (mOnLocationInfoListener != null) {
                    mOnLocationInfoListener.onError(3);
                }
            }
        }
    }
}
