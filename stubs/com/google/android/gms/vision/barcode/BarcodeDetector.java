/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (Google Play services vision
 * is not served on this host). A Detector of barcodes; see Detector for how barcodes reach it.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

	private BarcodeDetector() {
	}

	public static class Builder {

		public Builder(Context context) {
		}

		/**
		 * Ignored here, unlike the library.
		 */
		public Builder setBarcodeFormats(int formats) {
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector();
		}
	}
}
