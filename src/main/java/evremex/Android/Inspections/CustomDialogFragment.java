package evremex.Android.Inspections;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message dialog whose text and buttons are set before it is shown. Each button calls the
 * listener it was given and closes the dialog.
 */
public class CustomDialogFragment extends DialogFragment {

	private String mMessage;
	private String mPositiveText;
	private String mNegativeText;
	private String mNeutralText;
	private DialogInterface.OnClickListener mPositiveListener;
	private DialogInterface.OnClickListener mNegativeListener;
	private DialogInterface.OnClickListener mNeutralListener;

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		mPositiveText = text;
		mPositiveListener = listener;
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		mNegativeText = text;
		mNegativeListener = listener;
	}

	public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
		mNeutralText = text;
		mNeutralListener = listener;
	}

	/**
	 * Recreated by the system, after a rotation or a restore, the dialog has lost its text and
	 * listeners, which were set in code, so it closes instead of showing empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(mMessage);
		if (mPositiveText != null) {
			builder.setPositiveButton(mPositiveText, mPositiveListener);
		}
		if (mNegativeText != null) {
			builder.setNegativeButton(mNegativeText, mNegativeListener);
		}
		if (mNeutralText != null) {
			builder.setNeutralButton(mNeutralText, mNeutralListener);
		}
		return builder.create();
	}
}
