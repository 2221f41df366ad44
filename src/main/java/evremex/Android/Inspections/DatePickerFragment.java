package evremex.Android.Inspections;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Shows a date picker whose starting date, title and message come from the fragment arguments
 * (month 0-based, as Calendar.MONTH). The chosen date is passed on to an optional listener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface OnDatePickedListener {
		public void onDatePicked(int year, int month, int day);
	}

	private OnDatePickedListener mOnDatePickedListener;

	public void setDatePickerFragmentListener(OnDatePickedListener listener) {
		mOnDatePickedListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing int argument reads as 0.
		Bundle extras = getArguments();

		DatePickerDialog dtPickerDialog = new DatePickerDialog(getActivity(), this,
				extras.getInt("year"), extras.getInt("month"), extras.getInt("day"));
		dtPickerDialog.setTitle(extras.getString("title"));
		dtPickerDialog.setMessage(extras.getString("message"));
		return dtPickerDialog;
	}

	/**
	 * month arrives 0-based, as DatePickerDialog gives it. Without a listener the date is dropped.
	 */
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (mOnDatePickedListener != null) {
			mOnDatePickedListener.onDatePicked(year, month, day);
		}
	}
}
