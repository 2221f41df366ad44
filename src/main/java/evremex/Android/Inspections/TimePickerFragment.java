/*
 * Wraps a TimePickerDialog in a DialogFragment. The caller passes the starting hour and minute, a
 * title and a message as arguments under the HOUR, MINUTE, TITLE and MESSAGE keys. The time the
 * user picks is forwarded to the listener registered with setTimePickerFragmentListener.
 */
package evremex.Android.Inspections;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	public interface OnTimePickedListener {
		public void onTimePicked(int hour, int minute);
	}
	
	public final static String FRAGMENT_NAME = "time_picker_fragment"; // $NON-NLS-1$
	public final static String HOUR = "hour"; // $NON-NLS-1$	
	public final static String MINUTE = "minute"; // $NON-NLS-1$
	public final static String TITLE = "title"; // $NON-NLS-1$
	public final static String MESSAGE = "message"; // $NON-NLS-1$

	private OnTimePickedListener mOnTimePickedListener;

	public void setTimePickerFragmentListener(OnTimePickedListener listener) {
		mOnTimePickedListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Arguments are required; an absent hour or minute reads as 0, and an absent title or
		// message as null.
		Bundle extras = getArguments();

		// Initial time and dialog texts come from the arguments
		int hour = extras.getInt(HOUR);
		int minute = extras.getInt(MINUTE);
		String title = extras.getString(TITLE);
		String message = extras.getString(MESSAGE);

		// Create a new instance of TimePickerDialog and return it
		TimePickerDialog tmPickerDialog = new TimePickerDialog(getActivity(),
				this, hour, minute, false);
		tmPickerDialog.setTitle(title);
		tmPickerDialog.setMessage(message);
		return tmPickerDialog;
	}

	/**
	 * hourOfDay is 0 to 23 even though the dialog uses a 12-hour display; the result is dropped if
	 * no listener has been set.
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (mOnTimePickedListener != null) {
			mOnTimePickedListener.onTimePicked(hourOfDay, minute);
		}
	}
}
