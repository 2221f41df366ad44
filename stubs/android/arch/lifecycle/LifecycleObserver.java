/*
 * Stand-in for android.arch.lifecycle.LifecycleObserver (android.arch.lifecycle 1.1.1 is not
 * served on this host). An observer added to a Lifecycle is told of each event that moves it.
 */
package android.arch.lifecycle;

public interface LifecycleObserver {

	/**
	 * The library's LifecycleObserver declares no methods.
	 */
	void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
