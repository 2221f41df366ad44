/*
 * Stand-in for android.arch.lifecycle.LiveData (android.arch.lifecycle 1.1.1 is not served on
 * this host). Holds a value and delivers each new one to the observers whose owner is at least
 * STARTED (an observer that becomes active gets the value it has not seen yet); an observer goes
 * when its owner is DESTROYED. onActive and onInactive tell when the first observer becomes
 * active and when the last one stops being so. Values are set on the main thread; postValue
 * hands one over to it.
 */
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {

	private final Map<Observer<? super T>, Binding> bindings = new LinkedHashMap<>();
	private int activeCount;
	private T value;
	private int version;

	public void observe(LifecycleOwner owner, Observer<? super T> observer) {
		if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || bindings.containsKey(observer)) {
			return;
		}
		Binding binding = new Binding(owner, observer);
		bindings.put(observer, binding);
		owner.getLifecycle().addObserver(binding);
	}

	public void removeObserver(Observer<? super T> observer) {
		Binding binding = bindings.remove(observer);
		if (binding != null) {
			binding.owner.getLifecycle().removeObserver(binding);
			binding.setActive(false);
		}
	}

	public boolean hasActiveObservers() {
		return activeCount > 0;
	}

	public T getValue() {
		return value;
	}

	/**
	 * Unlike the library, setValue here does not throw off the main thread.
	 */
	protected void setValue(T value) {
		this.value = value;
		version++;
		for (Binding binding : new ArrayList<>(bindings.values())) {
			binding.deliver();
		}
	}

	/**
	 * Each post here is delivered; the library keeps only the latest pending one.
	 */
	protected void postValue(final T value) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setValue(value);
			}
		});
	}

	protected void onActive() {
	}

	protected void onInactive() {
	}

	private class Binding implements LifecycleObserver {

		final LifecycleOwner owner;
		final Observer<? super T> observer;
		boolean active;
		int seenVersion;

		Binding(LifecycleOwner owner, Observer<? super T> observer) {
			this.owner = owner;
			this.observer = observer;
		}

		@Override
		public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
			Lifecycle.State state = owner.getLifecycle().getCurrentState();
			if (state == Lifecycle.State.DESTROYED) {
				removeObserver(observer);
			} else {
				setActive(state.isAtLeast(Lifecycle.State.STARTED));
			}
		}

		void setActive(boolean active) {
			if (this.active == active) {
				return;
			}
			this.active = active;
			activeCount += active ? 1 : -1;
			if (active && activeCount == 1) {
				onActive();
			} else if (!active && activeCount == 0) {
				onInactive();
			}
			deliver();
		}

		void deliver() {
			if (active && seenVersion < version) {
				seenVersion = version;
				observer.onChanged(value);
			}
		}
	}
}
