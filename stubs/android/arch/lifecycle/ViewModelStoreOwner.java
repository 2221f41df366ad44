/*
 * Stand-in for android.arch.lifecycle.ViewModelStoreOwner (android.arch.lifecycle 1.1.1 is not
 * served on this host). Something that keeps a ViewModelStore: the support activity and fragment.
 */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {

	ViewModelStore getViewModelStore();
}
