/*
 * Stand-in for android.arch.lifecycle.LifecycleRegistry (android.arch.lifecycle 1.1.1 is not
 * served on this host). Holds an owner's current state, moved by markState or by an event, and
 * brings each observer to that state one step at a time, telling it each event on the way.
 */
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {

	private final LifecycleOwner owner;
	private State state = State.INITIALIZED;
	// Each observer with the state it was last told of.
	private final Map<LifecycleObserver, State> observers = new LinkedHashMap<>();

	public LifecycleRegistry(LifecycleOwner owner) {
		this.owner = owner;
	}

	public void markState(State state) {
		this.state = state;
		sync();
	}

	public void handleLifecycleEvent(Event event) {
		markState(stateAfter(event));
	}

	@Override
	public State getCurrentState() {
		return state;
	}

	@Override
	public void addObserver(LifecycleObserver observer) {
		if (!observers.containsKey(observer)) {
			observers.put(observer, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
			sync();
		}
	}

	@Override
	public void removeObserver(LifecycleObserver observer) {
		observers.remove(observer);
	}

	// Observers may add or remove observers, or move the state, while they are told.
	private void sync() {
		boolean moved = true;
		while (moved) {
			moved = false;
			for (LifecycleObserver observer : new ArrayList<>(observers.keySet())) {
				State at = observers.get(observer);
				if (at == null || at == state) {
					continue;
				}
				Event event = at.compareTo(state) < 0 ? eventUp(at) : eventDown(at);
				observers.put(observer, event == null ? state : stateAfter(event));
				if (event != null) {
					observer.onStateChanged(owner, event);
				}
				moved = true;
			}
		}
	}

	private static Event eventUp(State from) {
		switch (from) {
			case CREATED:
				return Event.ON_START;
			case STARTED:
				return Event.ON_RESUME;
			default:
				return Event.ON_CREATE;
		}
	}

	// An observer that never got ON_CREATE gets no ON_DESTROY either.
	private static Event eventDown(State from) {
		switch (from) {
			case RESUMED:
				return Event.ON_PAUSE;
			case STARTED:
				return Event.ON_STOP;
			case CREATED:
				return Event.ON_DESTROY;
			// An INITIALIZED or DESTROYED observer gets no event here and is moved straight to the
			// state; the library's downEvent throws IllegalArgumentException for both.
			default:
				return null;
		}
	}

	private static State stateAfter(Event event) {
		switch (event) {
			case ON_CREATE:
			case ON_STOP:
				return State.CREATED;
			case ON_START:
			case ON_PAUSE:
				return State.STARTED;
			case ON_RESUME:
				return State.RESUMED;
			default:
				return State.DESTROYED;
		}
	}
}
