/*
 * Stand-in for android.arch.lifecycle.MutableLiveData (android.arch.lifecycle 1.1.1 is not served
 * on this host). A LiveData whose value anyone may set or post.
 */
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {

	@Override
	public void setValue(T value) {
		super.setValue(value);
	}

	@Override
	public void postValue(T value) {
		super.postValue(value);
	}
}
