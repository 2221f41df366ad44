/*
 * Stand-in for android.arch.lifecycle.Observer (android.arch.lifecycle 1.1.1 is not served on
 * this host). Receives the values a LiveData delivers.
 */
package android.arch.lifecycle;

public interface Observer<T> {

	void onChanged(T t);
}
