/*
 * A single shared LocationListener that caches a last known location. refreshLocation first takes
 * the last known fixes from the network provider and from the best enabled fine-accuracy provider.
 * It then asks that provider for live updates and schedules a runnable 5 seconds later that stops
 * the updates if no fix has arrived. Any fix, an out-of-service status or a disabled provider
 * calls stopProvider. getLocation returns whatever is cached, which may be null.
 */
package evremex.Android.Inspections;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class MyLocationProvider implements LocationListener {

    private static String TAG = "evremex.Android.Inspections.MyLocationProvider";
    /**
     * Created lazily on the first getInstance call and kept for the life of the process with the
     * Context first passed in.
     */
    private static MyLocationProvider instance;

    private Context mContext;
    private LocationManager mLocationManager;
    private LocationListener mGPSLocationListener;
    private Handler mLocationTimeout = new Handler();
    private Runnable mLocationRunnable;
    private Location mLocation = null;
    private Location mLocationGPS = null;

    private MyLocationProvider(Context context) {
        mContext = context;
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        mGPSLocationListener = this;
        // Runs 5000 ms after a request and removes the updates only if no fix arrived since the
        // last refresh, that is, if mLocationGPS is still null.
        mLocationRunnable = new Runnable() {
				public void run() {
					Log.e(TAG, "run() " + mLocation);
					if (mLocationGPS == null && mGPSLocationListener != null) {
						mLocationManager.removeUpdates(mGPSLocationListener);
					}
				}
			};
    }

    public static MyLocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new MyLocationProvider(context);
        }

        return instance;
    }

    /**
     * The first fix ends the session: each refresh yields at most one live update.
     */
    public void onLocationChanged(Location location) {
    	mLocationGPS = location;
    	mLocation = location;
        Log.e(TAG, "onLocationChanged() " + mLocation);
        stopProvider();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    	if (status == android.location.LocationProvider.OUT_OF_SERVICE) {
    		stopProvider();
    	}
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    	stopProvider();
    }

    public Location getLocation() {
        return mLocation;
    }

    public void stopProvider() {
        Log.e(TAG, "stopProvider()");
        mLocationManager.removeUpdates(mGPSLocationListener);
        mLocationTimeout.removeCallbacks(mLocationRunnable);
    }

    public void refreshLocation() {
  		Criteria criteria;
        Location location;
        String provider;

        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                mLocation = location;
            }

            Log.e(TAG, "refreshLocation() NETWORK_PROVIDER last location: " + mLocation);
        }
  		
  		// Cleared here so the timeout runnable can tell whether a fix arrived during this refresh.
  		mLocationGPS = null;
    	criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        provider = mLocationManager.getBestProvider(criteria, true);

        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        	location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
            	mLocation = location;
            }

            Log.e(TAG, "refreshLocation() " + provider + " last location: " + mLocation);
            // Stopping first drops any earlier listener registration and pending timeout, so
            // repeated refreshes don't stack timeouts.
            stopProvider();
            mLocationManager.requestLocationUpdates(provider, 0, 0, mGPSLocationListener);
            mLocationTimeout.postDelayed(mLocationRunnable, 5000);

        } else {
            // With neither provider enabled, the cache is cleared, so getLocation returns null
            // instead of a stale fix.
            mLocation = null;

            Log.e(TAG, "refreshLocation() GPS_PROVIDER and NETWORK_PROVIDER are not enabled");
        }
    }
}
