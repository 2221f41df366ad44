/*
 * Stand-in for android.arch.lifecycle.LifecycleOwner (android.arch.lifecycle 1.1.1 is not served
 * on this host). Something with a lifecycle: the support library's activities and fragments.
 */
package android.arch.lifecycle;

public interface LifecycleOwner {

	Lifecycle getLifecycle();
}
