/*
 * Stand-in for android.arch.lifecycle.ViewModel (android.arch.lifecycle 1.1.1 is not served on
 * this host). Data kept in a ViewModelStore; onCleared is called when the store lets it go.
 */
package android.arch.lifecycle;

public abstract class ViewModel {

	protected void onCleared() {
	}
}
