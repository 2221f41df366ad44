/*
 * Stand-in for android.arch.lifecycle.ReportFragment (android.arch.lifecycle 1.1.1 is not served
 * on this host). A headless framework fragment added to an activity; its lifecycle callbacks drive
 * the activity's LifecycleRegistry (when the activity is a LifecycleOwner that has one).
 */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class ReportFragment extends Fragment {

	private static final String TAG = "android.arch.lifecycle.ReportFragment";

	public static void injectIfNeededIn(Activity activity) {
		FragmentManager manager = activity.getFragmentManager();
		if (manager.findFragmentByTag(TAG) == null) {
			manager.beginTransaction().add(new ReportFragment(), TAG).commit();
			manager.executePendingTransactions();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Unlike the library, no process listener hears create, start or resume.
		dispatch(Lifecycle.Event.ON_CREATE);
	}

	@Override
	public void onStart() {
		super.onStart();
		dispatch(Lifecycle.Event.ON_START);
	}

	@Override
	public void onResume() {
		super.onResume();
		dispatch(Lifecycle.Event.ON_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		dispatch(Lifecycle.Event.ON_PAUSE);
	}

	@Override
	public void onStop() {
		super.onStop();
		dispatch(Lifecycle.Event.ON_STOP);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dispatch(Lifecycle.Event.ON_DESTROY);
	}

	private void dispatch(Lifecycle.Event event) {
		Activity activity = getActivity();
		if (activity instanceof LifecycleOwner) {
			Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
			if (lifecycle instanceof LifecycleRegistry) {
				((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
			}
		}
	}
}
