/*
 * Robolectric tests drive the SoracomTest screen through its launcher intent against one real
 * SoracomService instance. setUp creates and starts the service, then registers its binder with
 * the shadow application so the screen's bindService receives it. The helpers read text, fill the
 * two fields, and click then idle the main looper, so that posted work, location callbacks and
 * local broadcasts finish before assertions run. Tests set permission state with grantPermissions,
 * move the clock with idleFor to fire the time-limit runnable, and check the service through
 * app.mSoracomService and its log tag.
 */
package com.lannetor.demo.android.soracom.test1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as the launcher starts it, with the service bound as the device would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoracomTestTest {

	private static final String FINE = android.Manifest.permission.ACCESS_FINE_LOCATION;

	private SoracomApplication app;
	private SoracomService service;

	@Before
	public void setUp() {
		app = (SoracomApplication) RuntimeEnvironment.getApplication();
		// startCommand runs onStartCommand, so the service is already in the foreground, which the
		// first test checks.
		service = Robolectric.buildService(SoracomService.class).create().startCommand(0, 1).get();
		// This must happen before any launch, or the screen's bind would find no service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoracomService.class), service.onBind(null));
	}

	private ActivityController<SoracomTest> launch() {
		// Using the launcher intent starts the screen the same way a tap on the app icon would.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(SoracomTest.class, intent).setup();
	}

	private static String text(SoracomTest a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(SoracomTest a, String interval, String timeLimit) {
		((EditText) a.findViewById(R.id.edit_interval)).setText(interval);
		((EditText) a.findViewById(R.id.edit_time_limit)).setText(timeLimit);
	}

	private static void click(SoracomTest a, int id) {
		a.findViewById(id).performClick();
		// Idling runs the click's posted work and any broadcasts before control returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertWorking(SoracomTest a, boolean working) {
		// Status text and both buttons change together: working shows "working", disables Start
		// and enables Stop.
		assertEquals(working ? "GPSService : working" : "GPSService : complete", text(a, R.id.txturl));
		assertEquals(!working, a.findViewById(R.id.btn_start).isEnabled());
		assertEquals(working, a.findViewById(R.id.btn_stop).isEnabled());
	}

	@Test
	public void startShowsDefaultsAsksPermissionAndInsertsOptIn() {
		ActivityController<SoracomTest> controller = launch();
		SoracomTest a = controller.get();

		// With empty preferences, both fields show the default of 60.
		assertEquals("60", text(a, R.id.edit_interval));
		assertEquals("60", text(a, R.id.edit_time_limit));
		assertEquals(SoracomService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals("GPSService : stopped", text(a, R.id.txturl));
		// On a first launch without permission, the screen asks for fine location and inserts one
		// opt-in row without updating any.
		assertEquals(FINE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
		assertEquals(0, shadowOf(app.getContentResolver()).getUpdateStatements().size());
		// After a pause and resume, the status changes from "stopped" to "complete" with Start
		// enabled.
		controller.pause().resume();
		assertWorking(a, false);
	}

	@Test
	public void laterStartUpdatesOptInAndAsksNoPermissionWhenGranted() {
		// The first launch inserts the row. The second, with permission granted, requests nothing
		// and updates that row, so the insert count stays 1.
		launch();
		shadowOf(app).grantPermissions(FINE);
		SoracomTest a = launch().get();

		assertNull(shadowOf(a).getLastRequestedPermission());
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		assertEquals(1, resolver.getInsertStatements().size());
		assertEquals("name='network_location_opt_in'", resolver.getUpdateStatements().get(0).getWhere());
	}

	@Test
	public void setSavesFieldsAndNextStartShowsThem() {
		SoracomTest a = launch().get();
		// A time limit of "0" is saved and shown back as "0" rather than replaced by 60.
		type(a, "15", "0");
		click(a, R.id.btn_set);

		assertEquals("Setting saved!!!", ShadowToast.getTextOfLatestToast());
		// The -1 default makes a missing key fail the check instead of matching.
		assertEquals(15, app.getSharedPreferences("Lannetor_Soracom_Test", Application.MODE_PRIVATE).getLong("interval", -1));
		SoracomTest next = launch().get();
		assertEquals("15", text(next, R.id.edit_interval));
		assertEquals("0", text(next, R.id.edit_time_limit));
	}

	@Test
	public void setSaves60ForEmptyOrNonNumericFields() {
		SoracomTest a = launch().get();
		// An empty field and the non-integer "1.5" are both stored as 60.
		type(a, "", "1.5");
		click(a, R.id.btn_set);

		assertEquals(60, app.getSharedPreferences("Lannetor_Soracom_Test", Application.MODE_PRIVATE).getLong("interval", -1));
		assertEquals(60, app.getSharedPreferences("Lannetor_Soracom_Test", Application.MODE_PRIVATE).getLong("timelimit", -1));
	}

	@Test
	public void runLogsFixesAndCompletesAfterTheTimeLimit() {
		shadowOf(app).grantPermissions(FINE);
		SoracomTest a = launch().get();
		// A time limit of 2 minutes means the timer fires 120000 ms after Start.
		type(a, "5", "2");
		click(a, R.id.btn_start);

		assertWorking(a, true);
		assertTrue(app.mSoracomService.isWorking);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		fix.setAccuracy(8);
		// The simulated fix reaches the registered listener, and idling lets the logging run. The
		// float accuracy 8 prints as "8.0".
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("GPSTracker_S").stream().anyMatch(l -> l.msg.contains("lat=35.5 lng=139.25 accuracy=8.0")));

		// After one minute the two-minute timer has not fired. After the second minute it has, so
		// JOB_COMPLETE has been delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertWorking(a, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertWorking(a, false);
		assertFalse(app.mSoracomService.isWorking);
	}

	@Test
	public void stopEndsAWorkingRun() {
		shadowOf(app).grantPermissions(FINE);
		SoracomTest a = launch().get();
		click(a, R.id.btn_start);
		click(a, R.id.btn_stop);

		assertWorking(a, false);
		assertFalse(app.mSoracomService.isWorking);
		// Stop leaves no location listener registered.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void runWithoutPermissionEndsAtOnceAndNegativeValuesDoNotCrash() {
		SoracomTest a = launch().get();
		// Without permission, Start ends at once and the screen shows complete.
		click(a, R.id.btn_start);
		assertWorking(a, false);

		shadowOf(app).grantPermissions(FINE);
		// With negative values, the click does not throw and the run is not left working.
		type(a, "-5", "-2");
		click(a, R.id.btn_start);
		assertWorking(a, false);
	}

	@Test
	public void permissionAnswerIsTakenGrantedOrRefused() {
		SoracomTest a = launch().get();
		// Passes only if the handler throws on neither an empty answer nor a granted one, where 0
		// is PERMISSION_GRANTED.
		a.onRequestPermissionsResult(0x6002, new String[0], new int[0]);
		a.onRequestPermissionsResult(0x6002, new String[]{FINE}, new int[]{0});
	}

	@Test
	public void stopServiceUnbindsTheScreensConnection() {
		launch();
		// Stopping through the application releases exactly one connection, the screen's.
		app.stopService();

		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void manifestDeclaresC2dMessagePermission() throws Exception {
		// getPermissionInfo throws if the manifest does not declare this permission, which fails
		// the test.
		assertEquals(Manifest.permission.C2D_MESSAGE, app.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
	}
}
