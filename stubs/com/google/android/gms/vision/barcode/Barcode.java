/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode (Google Play services vision is not
 * served on this host). One decoded barcode: its text as shown to the user.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

	/**
	 * The library's QR_CODE is 256; this stub uses 1.
	 */
	public static final int QR_CODE = 1;

	public String displayValue;
}
