/*
 * Holds a double range and a fraction-digit count and shows alert dialogs, with text from string
 * resources, when a value or its decimals fall outside them. Without an activity both alert
 * methods do nothing, which is how the input fields use it by default.
 */
package Components;

import android.support.v4.app.FragmentActivity;

import java.text.NumberFormat;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.R;

public class OutOfRangeDoubleListener {
    FragmentActivity mActivity       = null;
    private double   mMinimum        = Double.MIN_VALUE;
    private double   mMaximum        = Double.MAX_VALUE;
    private int      mDecimalDigits  = 0;

    public OutOfRangeDoubleListener(FragmentActivity activity, double minimumValue, double maximumValue,
            int decimalDigits) {
        mActivity = activity;
        mMinimum = minimumValue;
        mMaximum = maximumValue;
        mDecimalDigits = decimalDigits;
    }

    /**
     * Bounds are formatted with grouping and exactly mDecimalDigits fraction digits, e.g. 0 and
     * 1500 with 2 digits read "0.00" and "1,500.00" in an English locale, and inserted into the
     * range message.
     */
    public void outOfRangeDouble() {
        if (mActivity != null) {
            NumberFormat nf = NumberFormat.getInstance();

            nf.setGroupingUsed(true);
            nf.setMinimumIntegerDigits(1);
      nf.setMaximumFractionDigits(mDecimalDigits);
            nf.setMinimumFractionDigits(mDecimalDigits);
            nf.setGroupingUsed(true);

            String strMessage = mActivity.getResources().getString(R.string.expecting_number_in_range, nf.format(mMinimum),
                                    nf.format(mMaximum));

            Common.ysiDialog.Alert(mActivity, strMessage, false);
        }
    }

    public void decimalDigitsOutOfRange() {
        if (mActivity != null) {
            // The digit count is passed as the message's format argument.
            String strMessage = mActivity.getResources().getString(R.string.should_be_x_decimal_digits_,
                                    mDecimalDigits);

            Common.ysiDialog.Alert(mActivity, strMessage, false);
        }
    }

    public void setMinimum(double val) {
        // Only the stored bounds change; the digit count stays as given at construction.
        mMinimum = val;
    }

    public void setMaximum(double val) {
        mMaximum = val;
    }

    public double getMinimum() {
        return mMinimum;
    }

    public double getMaximum() {
        return mMaximum;
    }

    public int getDecimalDigits() {
        return mDecimalDigits;
    }
}
