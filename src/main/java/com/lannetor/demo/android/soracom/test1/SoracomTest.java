/*
 * Main screen that starts the location test service, shows whether assisted GPS is on, and lets
 * the user enter an interval and a time limit that are saved to private SharedPreferences. Start
 * and stop buttons call the service through the SoracomApplication's shared mSoracomService
 * reference, and the enabled state and colour of the two buttons mirror the service's isWorking
 * flag. Button state is refreshed from three sources: the end of onCreate, onResume, and a local
 * broadcast receiver that reacts to the service's JOB_START and JOB_COMPLETE actions while the
 * screen is visible.
 */
package com.lannetor.demo.android.soracom.test1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SoracomTest extends Activity {

	private static final String TAG = "GPSTracker_A";
	private static final String SORACOM_PREFS_NAME = "Lannetor_Soracom_Test";
	private static final String SORACOM_INTERVAL_KEY_NAME = "interval";
	private static final String SORACOM_TIMELIMIT_KEY_NAME = "timelimit";

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_ACCESS_LOCATION = 0x6002;

	int size = 0;

	/**
	 * Set in onCreate from this screen's layout; listeners and the receiver reach them through
	 * this instance.
	 */
	private TextView txtUrl;
	private TextView txtResult;

	private Button btn_start;
	private Button btn_stop;
	private Button btn_set;

	EditText edit_interval;
	EditText edit_time_limit;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.main);

		txtResult = findViewById(R.id.result);
		txtUrl = findViewById(R.id.txturl);

		btn_start = findViewById(R.id.btn_start);
		btn_stop = findViewById(R.id.btn_stop);
		btn_set = findViewById(R.id.btn_set);

		edit_interval = findViewById(R.id.edit_interval);
		edit_time_limit = findViewById(R.id.edit_time_limit);

		Log.d(TAG, "Start apk !!!");

		SoracomApplication myApp =((SoracomApplication)getApplication());
		// Starts and binds the service; the bound reference arrives later through the
		// application's connection callback.
		myApp.startService();

		// Asks only when neither fine nor coarse location is granted; one granted permission is
		// enough to skip the request.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_ACCESS_LOCATION);
		}

		int mode = 0;
		ContentResolver cr = getContentResolver();

		try
		{
			// getInt without a default throws when the setting is absent, which is caught below,
			// leaving mode at 0 and the label showing disabled.
			mode = Settings.Global.getInt(cr, "assisted_gps_enabled");
		} catch (Exception e) {
			e.printStackTrace();
		}


		if (mode > 0) {
			txtUrl.setText("Assisted_GPS : enabled");
		}else {
			txtUrl.setText("Assisted_GPS : disable");
		}

		btn_start.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Log.d(TAG, "btn_start onClick");

				// The file name and keys must match the ones read at the end of onCreate.
				SharedPreferences myprefs = getSharedPreferences(SORACOM_PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = myprefs.edit();

				// Falls back to 60 when the field is empty or not a whole number, e.g. "abc" or
				// "1.5" gives 60, while "90" gives 90.
				long mInterval = 60;
				String strInterval = edit_interval.getText().toString();
				if( strInterval != null && !strInterval.equals(""))
				{
					try {
						mInterval = Long.parseLong(strInterval);
					} catch (Exception e) {

					}
				}
				Log.d(TAG, "btn_start onClick mInterval="+mInterval);
				// Written through a fresh editor with apply, so the value is stored
				// asynchronously; the start handler and the set handler save the two values the
				// same way.
				myprefs.edit().putLong(SORACOM_INTERVAL_KEY_NAME, mInterval).apply();

				long mTimeLimit = 60;
				String strTimeLimit = edit_time_limit.getText().toString();
				if( strTimeLimit != null && !strTimeLimit.equals(""))
				{
					try {
						mTimeLimit = Long.parseLong(strTimeLimit);
					} catch (Exception e) {
						mTimeLimit = 60;
						e.printStackTrace();
					}
				}
				Log.d(TAG, "btn_start onClick mTimeLimit="+mTimeLimit);
				myprefs.edit().putLong(SORACOM_TIMELIMIT_KEY_NAME, mTimeLimit).apply();

				prefsEditor.commit();

				SoracomApplication myApp = ((SoracomApplication)getApplication());
				// A test is started only if the binding has connected and no test is running; the
				// button and label changes below are applied in every case.
				if (myApp.mSoracomService != null) {
					if (!myApp.mSoracomService.isWorking) {
						myApp.mSoracomService.startTesting();
					}
				}

				btn_start.setEnabled(false);
				btn_start.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
				btn_stop.setEnabled(true);
				btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb);
				txtUrl.setText("GPSService : working");
				// Closes the soft keyboard left open after typing into the two fields.
				hideKeyboard(SoracomTest.this);
			}
		});

		btn_stop.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Log.d(TAG, "btn_stop onClick");

				SoracomApplication myApp = ((SoracomApplication)getApplication());
				// Stops only a running test on a connected service; the buttons are reset to the
				// idle state regardless.
				if (myApp.mSoracomService != null) {
					if (myApp.mSoracomService.isWorking) {

						myApp.mSoracomService.stopTesting();
					}
				}



				btn_start.setEnabled(true);
				btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
				btn_stop.setEnabled(false);
				btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
				txtUrl.setText("GPSService : complete");
			}
		});

		btn_set.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Log.d(TAG, "btn_set onClick");

				SharedPreferences myprefs = getSharedPreferences(SORACOM_PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = myprefs.edit();

				long mInterval = 60;
				String strInterval = edit_interval.getText().toString();
				if( strInterval != null && !strInterval.equals(""))
				{
					try {
						mInterval = Long.parseLong(strInterval);
					} catch (Exception e) {

					}
				}
				Log.d(TAG, "btn_start onClick mInterval="+mInterval);
				myprefs.edit().putLong(SORACOM_INTERVAL_KEY_NAME, mInterval).apply();

				long mTimeLimit = 60;
				String strTimeLimit = edit_time_limit.getText().toString();
				if( strTimeLimit != null && !strTimeLimit.equals(""))
				{
					try {
						mTimeLimit = Long.parseLong(strTimeLimit);
					} catch (Exception e) {
						mTimeLimit = 60;
						e.printStackTrace();
					}
				}
				Log.d(TAG, "btn_start onClick mTimeLimit="+mTimeLimit);
				myprefs.edit().putLong(SORACOM_TIMELIMIT_KEY_NAME, mTimeLimit).apply();

				prefsEditor.commit();


				hideKeyboard(SoracomTest.this);

				Toast.makeText(SoracomTest.this,"Setting saved!!!" ,Toast.LENGTH_SHORT).show();

			}
		});
		//Enable google Location Accuracy
		Log.d(TAG, "CustomerSetupService Enable Google Location Accuracy");
		// A stored flag of 0 (or no flag at all) marks the first run: the opt-in row is inserted,
		// the network provider turned on, and the flag set to 1 so later runs take the else
		// branch.
		int mode_change = Settings.System.getInt(getContentResolver(), "location_mode_changed", 0);
		if (mode_change == 0) {
			final ContentValues cv = new ContentValues();
			cv.put("name", "network_location_opt_in");
			cv.put("value", 1);
			cr.insert(Uri.parse("content://com.google.settings/partner"), cv);
			Settings.Secure.setLocationProviderEnabled(cr, "network", true);
			Settings.System.putInt(getContentResolver(), "location_mode_changed", 1);

		} else {
			// On later runs the row already exists, so it is updated instead of inserted, and only
			// when the network provider has been turned off.
			final boolean isEnable = Settings.Secure.isLocationProviderEnabled(cr, "network");
			if (!isEnable) {
				final ContentValues cv = new ContentValues();
				cv.put("name", "network_location_opt_in");
				cv.put("value", 1);
				cr.update(Uri.parse("content://com.google.settings/partner"), cv, "name='network_location_opt_in'", null);
				Settings.Secure.setLocationProviderEnabled(cr, "network", true);
			}
		}

		SharedPreferences myprefs = getSharedPreferences(SORACOM_PREFS_NAME, MODE_PRIVATE);
		// A missing or stored 0 interval is shown as 60.
		long mInterval = myprefs.getLong(SORACOM_INTERVAL_KEY_NAME, 0);
		if (mInterval == 0) {
			mInterval = 60;
		}
		edit_interval.setText(String.valueOf(mInterval));

		// Here only a missing value (-1 default) becomes 60; a stored 0 time limit is shown as 0,
		// whereas a stored 0 interval is shown as 60.
		long mTimeLimit = myprefs.getLong(SORACOM_TIMELIMIT_KEY_NAME, -1);
		if (mTimeLimit == -1) {
			mTimeLimit = 60;
		}
		edit_time_limit.setText(String.valueOf(mTimeLimit));

		// The bind callback is delivered on the main thread after onCreate returns, so on a fresh
		// start the reference is still null here and the screen shows "stopped".
		myApp = ((SoracomApplication)getApplication());
		if (myApp.mSoracomService != null) {
			if (!myApp.mSoracomService.isWorking) {
				btn_start.setEnabled(true);
				btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
				btn_stop.setEnabled(false);
				btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
				txtUrl.setText("GPSService : complete");
			}else {
				btn_start.setEnabled(false);
				btn_start.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
				btn_stop.setEnabled(true);
				btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb);
				txtUrl.setText("GPSService : working");
			}
		}else {
			btn_start.setEnabled(true);
			btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
			btn_stop.setEnabled(false);
			btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
			txtUrl.setText("GPSService : stopped");
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		SoracomApplication myApp = ((SoracomApplication)getApplication());
		// When the service is not yet bound the previous button state is left unchanged; otherwise
		// this resyncs with isWorking, covering broadcasts missed while the receiver was
		// unregistered.
		if (myApp.mSoracomService != null) {
			if (!myApp.mSoracomService.isWorking) {
				btn_start.setEnabled(true);
				btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
				btn_stop.setEnabled(false);
				btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
				txtUrl.setText("GPSService : complete");
			}else {
				btn_start.setEnabled(false);
				btn_start.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
				btn_stop.setEnabled(true);
				btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb);
				txtUrl.setText("GPSService : working");
			}
		}


	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so the receiver updates the UI only while
		// the screen is visible.
		IntentFilter UIControlIntentFilter = new IntentFilter("com.lannetor.demo.android.soracom.intent.JOB_COMPLETE");
		UIControlIntentFilter.addAction("com.lannetor.demo.android.soracom.intent.JOB_START");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, UIControlIntentFilter);

	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only JOB_COMPLETE and JOB_START, so every action other than
			// JOB_COMPLETE is handled as JOB_START.
			if (intent.getAction().equals("com.lannetor.demo.android.soracom.intent.JOB_COMPLETE")) {
				Log.d(TAG, "com.lannetor.demo.android.soracom.intent.JOB_COMPLETE  onReceive");

				btn_start.setEnabled(true);
				btn_start.setBackgroundResource(R.drawable.roundedbuttonlb);
				btn_stop.setEnabled(false);
				btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
				txtUrl.setText("GPSService : complete");

			} else {
				Log.d(TAG, "com.lannetor.demo.android.soracom.intent.JOB_START  onReceive");

				btn_start.setEnabled(false);
				btn_start.setBackgroundResource(R.drawable.roundedbuttonlb_grey);
				btn_stop.setEnabled(true);
				btn_stop.setBackgroundResource(R.drawable.roundedbuttonlb);
				txtUrl.setText("GPSService : working");
			}

		}
	};

	/**
	 * Static so any activity can use it; the flags value 0 hides the keyboard without restricting
	 * when it may be hidden.
	 */
	public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the location request code is handled; results for any other request code are
		// ignored.
		switch (requestCode) {
			case PERMISSION_ACCESS_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					int accessLocationGrant = grantResults[0];
				}
				break;
			}
		}
	}
}
