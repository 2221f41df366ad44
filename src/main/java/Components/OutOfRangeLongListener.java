/*
 * Shows an alert telling the user that a number must lie between a minimum and a maximum, with
 * both bounds formatted for the default locale. An instance keeps its own bounds, which the
 * setters can change between calls, while the static form takes the bounds as arguments each time.
 */
package Components;

import android.support.v4.app.FragmentActivity;

import java.text.NumberFormat;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.R;

public class OutOfRangeLongListener {
	
	FragmentActivity mActivity = null;
	private long mMinimum = Long.MIN_VALUE;
	private long mMaximum = Long.MAX_VALUE;

	public OutOfRangeLongListener(FragmentActivity Activity, long minimum,
			long maximum) {
		mActivity = Activity;
		mMinimum = minimum;
		mMaximum = maximum;
	}
	public void outOfRangeLong() {
		if (mActivity != null) {
			// Grouping is on, so under US English a maximum of 1000000 shows as 1,000,000. Nothing
			// is shown when the activity is null.
			NumberFormat zipNF = NumberFormat.getInstance();
			zipNF.setGroupingUsed(true);
			zipNF.setMinimumIntegerDigits(1);
			String msg = mActivity.getString(R.string.expecting_number_in_range, zipNF.format(mMinimum),
					zipNF.format(mMaximum));
			Common.ysiDialog.Alert(mActivity, msg, false);
		}
	}
	public static void outOfRangeWarning(FragmentActivity activity, long minimum,
			long maximum) {
		
		if (activity != null) {
			NumberFormat zipNF = NumberFormat.getInstance();
			zipNF.setGroupingUsed(true);
			zipNF.setMinimumIntegerDigits(1);
			String msg = activity.getString(R.string.expecting_number_in_range,
					zipNF.format(minimum), zipNF.format(maximum));
			Common.ysiDialog.Alert(activity, msg, false);
		}
		
	}
	public void setMinimum(long minimum) {
		mMinimum = minimum;
	}
	public void setMaximum(long maximum) {
		mMaximum = maximum;
	}
	public long getMinimum() {
		return mMinimum;
	}
	public long getMaximum() {
		return mMaximum;
	}

}
