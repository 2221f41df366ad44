/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps is not served on
 * this host): a camera move, to a position or onto bounds, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final CameraPosition position;
	private final LatLngBounds bounds;

	CameraUpdate(CameraPosition position, LatLngBounds bounds) {
		this.position = position;
		this.bounds = bounds;
	}

	/**
	 * The camera after the move. Bounds centre the camera on them; with no screen size known here,
	 * the zoom is kept and the padding has no effect.
	 */
	CameraPosition apply(CameraPosition current) {
		if (position != null) {
			return position;
		}
		LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		return new CameraPosition(centre, current.zoom, 0, 0);
	}
}
