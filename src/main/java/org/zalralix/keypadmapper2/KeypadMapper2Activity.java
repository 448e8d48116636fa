/*
 * Records address nodes for an OpenStreetMap file, placing each one at a metre offset from the
 * latest GPS fix. Address tags and the last fix are kept in fields. Each node placed is added to
 * an in-memory buffer, and the whole .osm file is then rewritten from that buffer. onCreate must
 * run first to set up the location manager and name the file. GPS updates arrive only between
 * onResume and onPause.
 */
package org.zalralix.keypadmapper2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

public class KeypadMapper2Activity extends Activity implements AddressInterface, LocationListener {
	/**
	 * Mean Earth radius in metres, used in a spherical approximation that turns metre offsets into
	 * degrees.
	 */
	private static final double EARTH_RADIUS = 6371000.0;

	/**
	 * putAll only adds or overwrites keys, so an address field is cleared by giving it an empty
	 * value, which output skips.
	 */
	private Map<String,String> address = new HashMap<String,String>();
	private LocationManager locationManager;
	private Location location;
	private File osmFile;
	private StringBuilder nodes = new StringBuilder();
	private int nodeCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Each activity creation starts a new file named by its start time, for example
		// 20240101-120000.osm.
		String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		osmFile = new File(getExternalFilesDir(null), name + ".osm");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A minimum time and distance of zero asks for every fix the provider produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(this);
	}

	public Map<String,String> getAddress() {
		return address;
	}

	public void onAddressChanged(Map<String,String> values) {
		address.putAll(values);
	}

	public void onHousenumberChanged(String housenr) {
		address.put("addr:housenumber", housenr);
	}

	/**
	 * The provider check comes first, so a disabled GPS is reported even when an older fix is
	 * still held.
	 */
	public String getLocationStatus() {
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return getString(R.string.errorGpsDisabled);
		}
		if (location == null) {
			return getString(R.string.waitForGps);
		}
		return getString(R.string.statusReadyString, Math.round(location.getAccuracy()));
	}

	public void onAddressNodePlacedRelative(double distanceEast, double distanceNorth) {
		if (location == null) {
			Toast.makeText(this, R.string.waitForGps, Toast.LENGTH_SHORT).show();
			return;
		}
		// Example: 20 m north gives 20 / 6371000 rad = 0.0001799°, so a latitude of 50 becomes
		// 50.0001799; 10 m east at latitude 50 is divided by the radius times cos 50° (0.6428),
		// giving 0.0001399°.
		double lat = location.getLatitude() + Math.toDegrees(distanceNorth / EARTH_RADIUS);
		double lon = location.getLongitude()
				+ Math.toDegrees(distanceEast / (EARTH_RADIUS * Math.cos(Math.toRadians(location.getLatitude()))));
		nodeCount++;
		// Locale.US keeps the decimal point a dot in any device locale. Ids count down from -1,
		// the form OSM files use for objects that are not yet uploaded.
		nodes.append(String.format(Locale.US, "\t<node id=\"-%d\" lat=\"%.7f\" lon=\"%.7f\">\n", nodeCount, lat, lon));
		for (Map.Entry<String,String> entry : address.entrySet()) {
			// htmlEncode escapes characters such as < and quotes so that keys and values stay
			// valid XML attributes.
			if (!TextUtils.isEmpty(entry.getValue())) {
				nodes.append("\t\t<tag k=\"" + TextUtils.htmlEncode(entry.getKey()) + "\" v=\""
						+ TextUtils.htmlEncode(entry.getValue()) + "\"/>\n");
			}
		}
		nodes.append("\t</node>\n");
		// The file is overwritten with the full buffer each time, so it always holds a complete
		// document; after a write error the node stays buffered and is saved by the next
		// successful write.
		try {
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(osmFile), "UTF-8");
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"KeypadMapper 2\">\n");
			writer.write(nodes.toString());
			writer.write("</osm>\n");
			writer.close();
		} catch (IOException e) {
			Toast.makeText(this, R.string.errorFileOpen, Toast.LENGTH_LONG).show();
		}
	}

	public void onLocationChanged(Location location) {
		this.location = location;
	}

	/**
	 * These callbacks do nothing; the disabled state is read directly through isProviderEnabled in
	 * getLocationStatus.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
