/*
 * Wraps a non-cancelable ProgressDialog in a DialogFragment. The setters store message, style,
 * progress and max in fields so they can be set before the dialog exists, and onCreateDialog
 * copies those fields into each new dialog. After that, setMessage, setProgress and setMax also
 * update the live dialog.
 */
package evremex.Android.Inspections;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ProgressDialogFragment extends DialogFragment {

    FragmentActivity mContext;
    ProgressDialog mProgressDialog;
    String mMessage;
    int mStyle;
    int mProgress;
    int mMax;
    public static final String FRAGMENT_NAME = "progress_dialog_fragment";

    public void setMessage(String message) {
        mMessage = message;
        if (null != this.mProgressDialog) {
            mProgressDialog.setMessage(mMessage);
        }
    }

    /**
     * Only stores the style; unlike the other setters it never touches a live dialog, so it takes
     * effect only when onCreateDialog next builds one.
     */
    public void setStyle(int style) {
        mStyle = style;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        if (null != this.mProgressDialog) {
            mProgressDialog.setProgress(mProgress);
        }
    }

    public void setMax(int max) {
        mMax = max;
        if (null != this.mProgressDialog) {
            mProgressDialog.setMax(mMax);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(mMessage);
        mProgressDialog.setProgressStyle(mStyle);
        mProgressDialog.setProgress(mProgress);
        mProgressDialog.setMax(mMax);
        // Back presses cannot dismiss the dialog, so whoever shows it must dismiss it.
        mProgressDialog.setCancelable(false);
        return mProgressDialog;
    }
}
