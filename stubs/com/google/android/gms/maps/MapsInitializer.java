/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services maps is not
 * served on this host): there is nothing to load, so it always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	/** 0, the Play services code for success. */
	public static int initialize(Context context) {
		return 0;
	}
}
