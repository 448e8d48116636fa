/*
 * Drives the activity through its real lifecycle under Robolectric. Each test feeds simulated GPS
 * fixes and address input, then checks the status text, the toasts and the .osm file written to
 * the app's external files folder. The locate helper delivers a fix, and readOsm requires exactly
 * one timestamp-named file and returns its text.
 */
package org.zalralix.keypadmapper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

/** Starts the app as Android would, with Robolectric for the device and its GPS. */
@RunWith(RobolectricTestRunner.class)
public class KeypadMapper2ActivityTest {
	private ActivityController<KeypadMapper2Activity> controller;
	private KeypadMapper2Activity activity;
	private ShadowLocationManager gps;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so GPS updates are already registered when each
		// test begins.
		controller = Robolectric.buildActivity(KeypadMapper2Activity.class).setup();
		activity = controller.get();
		gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	}

	private void locate(double lat, double lon, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		gps.simulateLocation(location);
		// Idling the main looper delivers the pending location callback, so the activity holds the
		// fix before the next line runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String readOsm() throws Exception {
		File[] files = activity.getExternalFilesDir(null).listFiles();
		assertEquals(1, files.length);
		// The pattern matches the yyyyMMdd-HHmmss name chosen in onCreate.
		assertTrue(files[0].getName().matches("\\d{8}-\\d{6}\\.osm"));
		return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
	}

	@Test
	public void startShowsMainLayout() {
		assertNotNull(activity.findViewById(R.id.fragment_container));
		assertEquals("KeypadMapper 2", activity.getTitle().toString());
	}

	@Test
	public void keepsAddress() {
		Map<String,String> values = new HashMap<String,String>();
		values.put("addr:street", "Main Street");
		activity.onAddressChanged(values);
		activity.onHousenumberChanged("12");
		activity.onAddressChanged(new HashMap<String,String>());
		assertEquals("Main Street", activity.getAddress().get("addr:street"));
		assertEquals("12", activity.getAddress().get("addr:housenumber"));
	}

	@Test
	public void reportsLocationStatus() {
		// While paused, updates are removed, so the fix sent next never arrives and the status
		// stays waiting.
		controller.pause();
		locate(50, 8, 4);
		assertEquals(activity.getString(R.string.waitForGps), activity.getLocationStatus());
		controller.resume();
		// The accuracy of 4.6 m is rounded to 5 in the status text.
		locate(50, 8, 4.6f);
		assertEquals("Ready, accuracy 5 m", activity.getLocationStatus());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(activity.getString(R.string.errorGpsDisabled), activity.getLocationStatus());
	}

	@Test
	public void placesAddressNode() throws Exception {
		// A German default locale would write decimal commas, so this checks that coordinates
		// still use dots.
		Locale.setDefault(Locale.GERMANY);
		activity.onHousenumberChanged("7<a>");
		locate(50, 8, 4);
		activity.onAddressNodePlacedRelative(10, 20);
		String osm = readOsm();
		assertTrue(osm.contains("<osm version=\"0.6\""));
		// These values come from 20 m north and 10 m east of 50, 8.
		assertTrue(osm.contains("<node id=\"-1\" lat=\"50.0001799\" lon=\"8.0001399\">"));
		assertTrue(osm.contains("<tag k=\"addr:housenumber\" v=\"7&lt;a&gt;\"/>"));
	}

	@Test
	public void nodeBeforeLocationWritesNothing() {
		activity.onAddressNodePlacedRelative(10, 20);
		assertEquals(0, activity.getExternalFilesDir(null).listFiles().length);
		assertEquals(activity.getString(R.string.waitForGps), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unwritableFileShowsError() throws Exception {
		File folder = activity.getExternalFilesDir(null);
		// Replacing the folder with a plain file makes opening the .osm file fail, which triggers
		// the error toast.
		assertTrue(folder.delete() && folder.createNewFile());
		locate(50, 8, 4);
		activity.onAddressNodePlacedRelative(0, 0);
		assertEquals(activity.getString(R.string.errorFileOpen), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondNodeKeepsFirstAndEmptyValueGivesNoTag() throws Exception {
		activity.onHousenumberChanged("1");
		locate(50, 8, 4);
		activity.onAddressNodePlacedRelative(0, 0);
		activity.onHousenumberChanged("");
		activity.onAddressNodePlacedRelative(0, 0);
		String osm = readOsm();
		// With zero offsets the coordinates are exact, and the empty house number leaves node -2
		// with no tags.
		assertTrue(osm.contains("<node id=\"-2\" lat=\"50.0000000\" lon=\"8.0000000\">\n\t</node>\n</osm>\n"));
		// The house number appears exactly once, showing that the first node was kept when the
		// file was rewritten.
		assertEquals(1, osm.split("addr:housenumber").length - 1);
	}
}
