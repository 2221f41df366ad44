/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps is not served on
 * this host): keeps the settings of a GoogleMap.
 */
package com.google.android.gms.maps;

public class UiSettings {

	private boolean zoomControlsEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
