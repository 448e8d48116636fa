/*
 * Declares callbacks for reading and updating address fields held as string-keyed maps, plus a
 * location-status query.
 */
package org.zalralix.keypadmapper2;

import java.util.Map;

public interface AddressInterface {
	public Map<String,String> getAddress();
	public void onAddressChanged(Map<String,String> values);
	public void onHousenumberChanged(String housenr);
	public String getLocationStatus();
	/**
	 * The offset is passed as separate east and north components.
	 */
	public void onAddressNodePlacedRelative(double distanceEast, double distanceNorth);
}
