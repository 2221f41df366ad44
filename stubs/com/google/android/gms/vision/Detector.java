/*
 * Stand-in for com.google.android.gms.vision.Detector (Google Play services vision is not served
 * on this host). Holds the processor the app sets; no frames reach it on this host, so a run
 * hands the processor its Detections, as the device's camera and detector would.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public class Detector<T> {

	private Processor<T> processor;

	public void setProcessor(Processor<T> processor) {
		this.processor = processor;
	}

	/** Lets go of the processor, which is told to release what it holds. */
	public void release() {
		if (processor != null) {
			processor.release();
			processor = null;
		}
	}

	public interface Processor<T> {

		void release();

		void receiveDetections(Detections<T> detections);
	}

	/** The items found in one frame, keyed by their ids. */
	public static class Detections<T> {

		private final SparseArray<T> items;

		public Detections(SparseArray<T> items) {
			this.items = items;
		}

		public SparseArray<T> getDetectedItems() {
			return items;
		}
	}
}
