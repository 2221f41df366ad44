/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services maps is not
 * served on this host): told by MapView.getMapAsync when its map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
