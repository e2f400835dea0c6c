/*
 * Runs a timed GPS test as a foreground service. onStartCommand posts a low-importance
 * notification and makes the service foreground, and same-process clients reach the instance
 * through LocalBinder. startTesting reads the interval in seconds and the time limit in minutes
 * from shared preferences, registers a listener that only logs each GPS fix, and schedules
 * mTimeLimitReached on a main-looper handler. stopTesting undoes both and clears isWorking. The
 * local broadcasts JOB_START and JOB_COMPLETE report the run's state, and a failed permission
 * check sends only JOB_COMPLETE.
 */
package com.lannetor.demo.android.soracom.test1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Carries out the test run in the foreground: takes GPS fixes every interval seconds until the time
 * limit, and reports its start and end to the screen by local broadcasts.
 */
public class SoracomService extends Service {

	/**
	 * The test finds fix lines by this exact tag, so changing it breaks that check.
	 */
	private static final String TAG = "GPSTracker_S";
	/**
	 * The test reads this same preferences file and these keys after Set, so the names must stay
	 * in step.
	 */
	private static final String SORACOM_PREFS_NAME = "Lannetor_Soracom_Test";
	private static final String SORACOM_INTERVAL_KEY_NAME = "interval";
	private static final String SORACOM_TIMELIMIT_KEY_NAME = "timelimit";
	private static final String CHANNEL_ID = "soracom_test";

	/**
	 * This is true only between a passed permission check and the next stopTesting, and the test
	 * reads it directly.
	 */
	public boolean isWorking = false;

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Bound to the main looper, so the time-limit callback runs on the same thread as the location
	 * callbacks.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the running instance itself, so a bound client calls startTesting and stopTesting
	 * directly.
	 */
	public class LocalBinder extends Binder {
		SoracomService getService() {
			return SoracomService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// This runs on every start command, and creating a channel whose id already exists does
		// not add a second one.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "GPSService", NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_menu_mylocation)
				.setContentTitle("GPSService")
				.build();
		// The service keeps id 1 for its whole life, and the intent is never read, so a sticky
		// restart with a null intent works the same.
		startForeground(1, notification);
		return START_STICKY;
	}

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Nothing else is done with a fix, and the test matches this exact text, for example
			// "lat=35.5 lng=139.25 accuracy=8.0".
			Log.d(TAG, "onLocationChanged lat=" + location.getLatitude() + " lng=" + location.getLongitude() + " accuracy=" + location.getAccuracy());
		}

		// Abstract before API 30.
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

	/**
	 * The same Runnable object is posted and later removed, which is what lets removeCallbacks
	 * cancel it.
	 */
	private final Runnable mTimeLimitReached = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "time limit reached");
			stopTesting();
		}
	};

	public void startTesting() {
		// Read as the screen shows them: an interval of 0 and an unset time limit count as 60.
		SharedPreferences myprefs = getSharedPreferences(SORACOM_PREFS_NAME, MODE_PRIVATE);
		// An unset key gives 0, which becomes 60 seconds, so updates are requested every 60000 ms.
		long mInterval = myprefs.getLong(SORACOM_INTERVAL_KEY_NAME, 0);
		if (mInterval == 0) {
			mInterval = 60;
		}
		// Only the -1 default counts as unset, so a stored 0 stays 0.
		long mTimeLimit = myprefs.getLong(SORACOM_TIMELIMIT_KEY_NAME, -1);
		if (mTimeLimit == -1) {
			mTimeLimit = 60;
		}
		Log.d(TAG, "startTesting mInterval=" + mInterval + " mTimeLimit=" + mTimeLimit);

		// Either permission is enough. If both are missing, stopTesting still runs and sends
		// JOB_COMPLETE without any JOB_START.
		if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "startTesting: no location permission");
			stopTesting();
			return;
		}

		isWorking = true;
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The minimum time is in milliseconds (an interval of 5 gives 5000), and a minimum
		// distance of 0 leaves time as the only limit.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, mInterval * 1000, 0, mLocationListener, Looper.getMainLooper());
		// A time limit of 0 or less ends the run at once.
		mHandler.postDelayed(mTimeLimitReached, mTimeLimit * 60 * 1000);
		// Sent only after the listener and timer are in place, so a receiver sees isWorking
		// already true.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lannetor.demo.android.soracom.intent.JOB_START"));
	}

	/**
	 * Reached from a bound client, from the timer, and from a failed permission check, and every
	 * path ends with JOB_COMPLETE.
	 */
	public void stopTesting() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
		// Without this, a timer left from a run stopped by hand could end a later run early.
		mHandler.removeCallbacks(mTimeLimitReached);
		isWorking = false;
		Log.d(TAG, "stopTesting");
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lannetor.demo.android.soracom.intent.JOB_COMPLETE"));
	}
}
