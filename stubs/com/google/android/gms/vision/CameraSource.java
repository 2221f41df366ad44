/*
 * Stand-in for com.google.android.gms.vision.CameraSource (Google Play services vision is not
 * served on this host). There is no camera here: started, it delivers no frame to its detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

	private CameraSource() {
	}

	public CameraSource start(SurfaceHolder holder) throws IOException {
		return this;
	}

	public void stop() {
	}

	public void release() {
	}

	public static class Builder {

		public Builder(Context context, Detector<?> detector) {
		}

		public Builder setRequestedPreviewSize(int width, int height) {
			return this;
		}

		public Builder setAutoFocusEnabled(boolean enabled) {
			return this;
		}

		public CameraSource build() {
			return new CameraSource();
		}
	}
}
