/*
 * Stand-in for android.arch.lifecycle.Lifecycle (android.arch.lifecycle 1.1.1 is not served on
 * this host). The states an owner passes through, the events that move it between them, and the
 * observers told of those events.
 */
package android.arch.lifecycle;

public abstract class Lifecycle {

	public abstract void addObserver(LifecycleObserver observer);

	public abstract void removeObserver(LifecycleObserver observer);

	public abstract State getCurrentState();

	public enum Event {
		/**
		 * The library's Event also has ON_ANY.
		 */
		ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY
	}

	// In order: a state is "at least" every state before it.
	public enum State {
		DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

		public boolean isAtLeast(State state) {
			return compareTo(state) >= 0;
		}
	}
}
