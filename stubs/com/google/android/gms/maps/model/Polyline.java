/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps is not served
 * on this host): a line put on a GoogleMap, holding the points it was given.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;

	/** Made by GoogleMap.addPolyline. */
	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
	}
}
