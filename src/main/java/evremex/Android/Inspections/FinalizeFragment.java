/*
 * onCreate loads one inspection. onCreateView binds its stored results to spinners, check boxes
 * and fields filled from local lookup tables, then takes a text snapshot of the screen. Save and
 * Finalize both go through store, which copies every shown value onto the Inspection object and
 * updates its row. Finalize first runs the rating, photo and signature checks against the detail
 * rows, the template header and the picture folder. A successful store retakes the snapshot, so
 * CheckValuesChanged reports only what changed after the last save.
 */
package evremex.Android.Inspections;

import DataClasses.InspDetail;
import DataClasses.Inspection;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The results of an inspection (argument "hMy"): primary and secondary status and severity, notes,
 * a reinspection with its copy flags, the result fields 0-4 and the tenant agreement, stored on the
 * Inspection row as UpdateInspections sends them. Finalize checks what the inspection needs (rated
 * required items, photos of failed items, the template's signatures), then sets it Completed 3 so
 * the next sync uploads it, and closes.
 */
public class FinalizeFragment extends Fragment {

	private static final String TAG = "evremex.Android.Inspections.FinalizeFragment";
	/**
	 * Request code for the Signatures screen. That screen is started from the hosting activity, so
	 * the activity, not this fragment, receives its result.
	 */
	private static final int SIGNATURES = 1;
	private static final int FINALIZED = 3;
	/**
	 * hh with aa gives a 12-hour clock with an AM/PM marker, so midnight prints as 12:00AM.
	 */
	private static final String REINSPECTION_FORMAT = "yyyy-MM-dd hh:mmaa";

	private FragmentActivity mActivity;
	private Inspection mInspection;
	private int hInspection;
	/** What the screen showed when it opened, to tell whether the user changed a value. */
	private String mOriginalState;

	private Spinner ddPrimaryStatus, ddSecondaryStatus, ddSeverity, ddTenantAgreement;
	/**
	 * Each list holds the Id of the spinner entry at the same position. Position 0 holds 0 for the
	 * empty entry, so a selected position maps directly to an Id.
	 */
	private ArrayList<Long> mPrimaryIds = new ArrayList<Long>(), mSecondaryIds = new ArrayList<Long>(),
			mSeverityIds = new ArrayList<Long>(), mAgreementIds = new ArrayList<Long>();
	private EditText txtNotes;
	private CheckBox chkReinspection, chkCopyObservations, chkCopyRatings, chkCopyResp;
	private Button btnReinspectionDate;
	/**
	 * Starts as today. It keeps the picked day while the box is unchecked, so checking the box
	 * again shows the last date chosen.
	 */
	private Calendar mReinspectionDate = Calendar.getInstance();
	/** Result field i shows as a Spinner when it has a list, as an EditText otherwise; null when undefined. */
	private TextView[] txtResultFields = new TextView[5];
	private Spinner[] ddResultFields = new Spinner[5];

	public FinalizeFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// If the load fails, mInspection stays null, and onCreateView then returns the bare layout
		// without wiring anything.
		try {
			hInspection = getArguments().getInt("hMy");
			mInspection = new Inspection(hInspection);
		} catch (Exception e) {
			String error = "Error loading the inspection results: " + e.getMessage();
			Common.Utils.logException(error, e);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(mActivity, error, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.finalize_fragment, container, false);
		// In this case no field is set and mOriginalState stays null, so CheckValuesChanged
		// reports false.
		if (mInspection == null)
			return root;

		ddPrimaryStatus = lookup(root, R.id.ddPrimaryStatus, DataStoreHelper.DatabaseTable.PRIMARY_STATUS.getName(), "Id", mPrimaryIds, mInspection.getPrimaryStatusId());
		ddSecondaryStatus = lookup(root, R.id.ddSecondaryStatus, DataStoreHelper.DatabaseTable.SECONDARY_STATUS.getName(), "Id", mSecondaryIds, mInspection.getSecondaryStatusId());
		ddSeverity = lookup(root, R.id.ddSeverity, DataStoreHelper.DatabaseTable.SEVERITY.getName(), "Id", mSeverityIds, mInspection.getSeverityId());
		ddTenantAgreement = lookup(root, R.id.ddTenantAgreement, DataStoreHelper.DatabaseTable.TENANT_AGREEMENT.getName(), "iOrder", mAgreementIds, mInspection.gethTenantAgreement());
		// A hidden row still holds its spinner, so store still writes the tenant agreement Id
		// selected from the stored value.
		if (!setting("bShowTenantAgreement"))
			root.findViewById(R.id.rowTenantAgreement).setVisibility(View.GONE);

		txtNotes = root.findViewById(R.id.txtNotes);
		txtNotes.setText(mInspection.getNotes());

		chkReinspection = root.findViewById(R.id.chkReinspection);
		btnReinspectionDate = root.findViewById(R.id.btnReinspectionDate);
		chkCopyObservations = root.findViewById(R.id.chkCopyObservations);
		chkCopyRatings = root.findViewById(R.id.chkCopyRatings);
		chkCopyResp = root.findViewById(R.id.chkCopyResp);
		String reinspection = mInspection.getReinspection() == null ? "" : mInspection.getReinspection();
		// A locally created inspection stores 0 for "no reinspection".
		if (reinspection.length() >= 10) {
			try {
				// Only values of at least ten characters are read, and only their first ten, as
				// yyyy-MM-dd, so any time part is ignored. Shorter values leave the box unchecked
				// and the date at today.
				mReinspectionDate.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(reinspection.substring(0, 10)));
				chkReinspection.setChecked(true);
			} catch (Exception e) {
				// An unreadable date leaves the box unchecked, so the next store writes "" as the
				// reinspection.
				Log.e(TAG, "Unreadable reinspection date " + reinspection);
			}
		}
		chkCopyObservations.setChecked(mInspection.getbCopyObservations());
		chkCopyRatings.setChecked(mInspection.getbCopyRatings());
		chkCopyResp.setChecked(mInspection.getbCopyResp());
		chkReinspection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				showReinspection();
			}
		});
		btnReinspectionDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickReinspectionDate();
			}
		});
		// Called once directly, because setChecked above ran before the listener was attached.
		showReinspection();

		loadResultFields(inflater, (TableLayout) root.findViewById(R.id.tblResultFields));

		root.findViewById(R.id.btnSignatures).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, Signatures.class);
				intent.putExtra("hInspection", String.valueOf(hInspection));
				mActivity.startActivityForResult(intent, SIGNATURES);
			}
		});
		root.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving keeps the inspection at Completed 1. The screen closes only when the
				// update succeeds; otherwise store shows an alert and the screen stays open.
				if (store(1)) {
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}
			}
		});
		root.findViewById(R.id.btnFinalize).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finalizeInspection();
			}
		});

		// The snapshot is taken after every field is filled, so values set while building the
		// screen do not count as user changes.
		mOriginalState = state();
		return root;
	}

	/** True when the user changed a value since the screen opened. */
	public boolean CheckValuesChanged() {
		// Because fresh state strings are compared, a change the user has undone reports as no
		// change.
		return mOriginalState != null && !mOriginalState.equals(state());
	}

	private String state() {
		StringBuilder sb = new StringBuilder();
		for (Spinner s : new Spinner[] { ddPrimaryStatus, ddSecondaryStatus, ddSeverity, ddTenantAgreement })
			sb.append(s.getSelectedItemPosition()).append('|');
		for (CheckBox c : new CheckBox[] { chkReinspection, chkCopyObservations, chkCopyRatings, chkCopyResp })
			sb.append(c.isChecked()).append('|');
		sb.append(reinspectionValue()).append('|').append(txtNotes.getText());
		// A result field without a row contributes its stored value, which never changes on this
		// screen.
		for (int i = 0; i < 5; i++)
			sb.append('|').append(resultField(i));
		return sb.toString();
	}

	/** Fills a spinner with an empty entry and the Id/Text rows of a lookup table, selecting the stored Id. */
	private Spinner lookup(View root, int spinnerId, String table, String order, ArrayList<Long> ids, long selected) {
		ArrayList<String> texts = new ArrayList<String>();
		texts.add("");
		ids.add(0L);
		Cursor c = Global.ds.Read("SELECT Id, Text FROM " + table + " ORDER BY " + order, null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
				texts.add(c.getString(1));
			}
		} finally {
			c.close();
		}
		Spinner spinner = root.findViewById(spinnerId);
		spinner.setAdapter(adapter(texts.toArray(new String[0])));
		// A stored Id that is not in the table, such as 7 when the table holds 1 to 5, gives
		// indexOf -1. Math.max turns that into the empty entry, so saving writes Id 0.
		spinner.setSelection(Math.max(ids.indexOf(selected), 0));
		return spinner;
	}

	private ArrayAdapter<String> adapter(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, items);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		return adapter;
	}

	/** A flag of the Settings row sent by the server; false when the server sent none. */
	private static boolean setting(String column) {
		String table = DataStoreHelper.DatabaseTable.SETTINGS.getName();
		try {
			// COUNT(column) is 0 when no row holds a non-null value, and then the value query is
			// skipped. Any exception from either query gives false.
			return Global.ds.getLong("SELECT COUNT(" + column + ") FROM " + table, null) != 0
					&& Global.ds.getLong("SELECT " + column + " FROM " + table, null) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * One row per result field the server named (ResultsUserDefinedFields Id 1-5 are fields 0-4):
	 * its label and a list of its caret-separated values, or free text when it has no list.
	 */
	private void loadResultFields(LayoutInflater inflater, TableLayout table) {
		Cursor c = Global.ds.Read("SELECT Id, Text, IFNULL(List, '') FROM " + DataStoreHelper.DatabaseTable.RESULTS_USER_DEFINED_FIELDS.getName()
				+ " WHERE Id BETWEEN 1 AND 5 AND LENGTH(IFNULL(Text, '')) > 0 ORDER BY Id", null);
		try {
			while (c.moveToNext()) {
				// Ids 1 to 5 become array indexes 0 to 4.
				int field = c.getInt(0) - 1;
				String value = storedResultField(field);
				View row = inflater.inflate(R.layout.finalize_result_row, table, false);
				((TextView) row.findViewById(R.id.lblResultField)).setText(c.getString(1));
				Spinner list = row.findViewById(R.id.ddResultField);
				EditText text = row.findViewById(R.id.txtResultField);
				if (c.getString(2).length() > 0) {
					// The leading "^" adds an empty first item, and the -1 limit keeps trailing
					// empty items. For example, "Pass^Fail" gives "", "Pass" and "Fail".
					String[] items = ("^" + c.getString(2)).split("\\^", -1);
					list.setAdapter(adapter(items));
					// A stored value that is not in the list leaves the first, empty item
					// selected, so saving writes "".
					for (int i = 0; i < items.length; i++)
						if (items[i].equals(value))
							list.setSelection(i);
					ddResultFields[field] = list;
					text.setVisibility(View.GONE);
				} else {
					text.setText(value);
					txtResultFields[field] = text;
					list.setVisibility(View.GONE);
				}
				table.addView(row);
			}
		} finally {
			c.close();
		}
	}

	private String storedResultField(int field) {
		String[] values = { mInspection.getResultField0(), mInspection.getResultField1(), mInspection.getResultField2(),
				mInspection.getResultField3(), mInspection.getResultField4() };
		// A null stored value reads as "", so it matches the empty list item and an empty text
		// field.
		return values[field] == null ? "" : values[field];
	}

	/** The value shown for result field i; the stored one when the server does not name the field. */
	private String resultField(int i) {
		if (ddResultFields[i] != null)
			return ddResultFields[i].getSelectedItem().toString();
		if (txtResultFields[i] != null)
			return txtResultFields[i].getText().toString();
		// A field without a row keeps its stored value, so store writes it back unchanged.
		return storedResultField(i);
	}

	private void showReinspection() {
		boolean on = chkReinspection.isChecked();
		btnReinspectionDate.setEnabled(on);
		// The copy boxes are disabled together with the date, but they keep their checked state,
		// and store saves that state.
		btnReinspectionDate.setText(on ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mReinspectionDate.getTime()) : "");
		chkCopyObservations.setEnabled(on);
		chkCopyRatings.setEnabled(on);
		chkCopyResp.setEnabled(on);
	}

	private void pickReinspectionDate() {
		DatePickerFragment dlg = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("year", mReinspectionDate.get(Calendar.YEAR));
		args.putInt("month", mReinspectionDate.get(Calendar.MONTH));
		args.putInt("day", mReinspectionDate.get(Calendar.DAY_OF_MONTH));
		args.putString("title", getString(R.string.lblReinspection));
		args.putString("message", getString(R.string.pick_reinspection_date));
		dlg.setArguments(args);
		dlg.setDatePickerFragmentListener(new DatePickerFragment.OnDatePickedListener() {
			public void onDatePicked(int year, int month, int day) {
				// clear() first resets the time fields, so only the picked day remains.
				mReinspectionDate.clear();
				mReinspectionDate.set(year, month, day);
				showReinspection();
			}
		});
		dlg.show(mActivity.getSupportFragmentManager(), "date_picker_fragment");
	}

	/** The reinspection as stored, the date at midnight ("2024-05-01 12:00AM"), or "" for none. */
	private String reinspectionValue() {
		if (!chkReinspection.isChecked())
			return "";
		Calendar day = Calendar.getInstance();
		// Rebuilding from the year, month and day alone fixes the time at 00:00, whatever time
		// mReinspectionDate holds.
		day.clear();
		day.set(mReinspectionDate.get(Calendar.YEAR), mReinspectionDate.get(Calendar.MONTH), mReinspectionDate.get(Calendar.DAY_OF_MONTH));
		return new SimpleDateFormat(REINSPECTION_FORMAT, Locale.US).format(day.getTime());
	}

	private static long selectedId(Spinner spinner, ArrayList<Long> ids) {
		// A spinner with no selection reports -1, which is read here as position 0, the empty
		// entry with Id 0.
		return ids.get(Math.max(spinner.getSelectedItemPosition(), 0));
	}

	/** Writes the shown results on the Inspection row with the given Completed state. */
	private boolean store(int completed) {
		mInspection.setPrimaryStatusId(selectedId(ddPrimaryStatus, mPrimaryIds));
		mInspection.setSecondaryStatusId(selectedId(ddSecondaryStatus, mSecondaryIds));
		mInspection.setSeverity(selectedId(ddSeverity, mSeverityIds));
		mInspection.sethTenantAgreement(selectedId(ddTenantAgreement, mAgreementIds));
		mInspection.setNotes(txtNotes.getText().toString());
		mInspection.setReinspection(reinspectionValue());
		mInspection.setbCopyObservations(chkCopyObservations.isChecked());
		mInspection.setbCopyRatings(chkCopyRatings.isChecked());
		mInspection.setbCopyResp(chkCopyResp.isChecked());
		mInspection.setResultField0(resultField(0));
		mInspection.setResultField1(resultField(1));
		mInspection.setResultField2(resultField(2));
		mInspection.setResultField3(resultField(3));
		mInspection.setResultField4(resultField(4));
		mInspection.setCompleted(completed);
		// Only finalizing stamps the inspected date, as yyyy-MM-dd HH:mm in 24-hour local time.
		if (completed == FINALIZED)
			mInspection.setInspectedDate(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
		if (mInspection.Update()) {
			mOriginalState = state();
			return true;
		}
		// The in-memory Inspection already holds the new values and Completed state at this point;
		// only the row update failed.
		Common.ysiDialog.Alert(mActivity, "Unable to save the results of inspection #" + hInspection, false);
		return false;
	}

	/**
	 * Finalizes when every rule is met; otherwise the first unmet rule is reported with the items it
	 * concerns and nothing is stored.
	 */
	private void finalizeInspection() {
		try {
			// Ratings and photos are checked first, and signatures only when those pass, so the
			// user sees one kind of problem at a time.
			String missing = missingRatingsOrPhotos();
			if (missing == null)
				missing = missingSignatures();
			if (missing != null) {
				Common.ysiDialog.Alert(mActivity, missing, false);
			} else if (store(FINALIZED)) {
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
		} catch (Exception e) {
			// Any exception from the queries or file checks shows an alert and leaves the screen
			// open.
			String error = "Unable to finalize the inspection: " + e.getMessage();
			Common.Utils.logException(error, e);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(mActivity, error, false);
		}
	}

	/**
	 * The message for required items without a rating or, when the server requires a photo on
	 * fail, for failed list items without a photo ("<insp>_<detail>_<n>.jpg"); null when none.
	 * Items are named by their path below the checklist's root, one a line: "\n * Kitchen > Stove".
	 */
	private String missingRatingsOrPhotos() {
		boolean photoOnFail = setting("bRequirePhotoOnFail");
		StringBuilder unrated = new StringBuilder(), noPhoto = new StringBuilder();
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<String> paths = new ArrayList<String>();
		Cursor c = Global.ds.Read("SELECT hMy, hParent, Name, Required, IFNULL(sValue, ''), IFNULL(sRatingDataType, ''), IFNULL(sListValues, ''), IFNULL(BaseRatings, ''), RatingName"
				+ " FROM " + DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName() + " WHERE hInspection = ? ORDER BY iTreeOrder",
				new String[] { String.valueOf(hInspection) });
		try {
			while (c.moveToNext()) {
				// The parent's path is looked up among the rows already read, which come in
				// iTreeOrder. A parent not read yet, or one with an empty path, adds no prefix.
				int parent = ids.indexOf(c.getLong(1));
				String path = parent < 0 || paths.get(parent).length() == 0 ? "" : paths.get(parent) + " > ";
				// hParent 0 marks the root, whose path is empty. Its children's paths therefore
				// start at their own names, so root, Kitchen, Stove gives "Kitchen > Stove".
				path = c.getLong(1) == 0 ? "" : path + c.getString(2);
				ids.add(c.getLong(0));
				paths.add(path);

				String item = "\n * " + (path.length() > 0 ? path : c.getString(2));
				// A required item with a blank value counts as unrated and is not checked for a
				// photo. Otherwise, when photos on fail are required, a LIST item rated FAIL needs
				// a photo.
				if (c.getInt(3) != 0 && c.getString(4).trim().length() == 0)
					unrated.append(item);
				else if (photoOnFail && InspDetail.RatingType.string2RatingType(c.getString(5)) == InspDetail.RatingType.LIST
						&& InspDetail.ratingCodeFromValues(c.getInt(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8)) == InspDetail.RatingCode.FAIL
						&& !hasPhoto(c.getLong(0)))
					noPhoto.append(item);
			}
		} finally {
			c.close();
		}
		// When any item is unrated, missing photos are not reported in this pass.
		if (unrated.length() > 0)
			return getString(R.string.rating_required_) + unrated;
		if (noPhoto.length() > 0)
			return getString(R.string.image_required_) + noPhoto;
		return null;
	}

	private boolean hasPhoto(long hDetail) {
		// matches() needs the whole name to fit. With inspection 12 and detail 34, "12_34_1.jpg"
		// and "12_34_10.jpg" match, but "112_34_1.jpg" and "12_34_a.jpg" do not.
		final String pattern = "^" + hInspection + "_" + hDetail + "_\\d+\\.jpg";
		// File.list() gives null when the folder is missing or cannot be read, and that counts as
		// no photo.
		String[] names = new File(Global.picturePath).list();
		if (names != null)
			for (String name : names)
				if (name.matches(pattern))
					return true;
		return false;
	}

	/**
	 * The message for the signatures the inspection's template requires and that are not saved;
	 * null when none. A tenant signature is the single one or one of a multi-tenant inspection's.
	 */
	private String missingSignatures() {
		StringBuilder missing = new StringBuilder();
		// MAX always returns one row and IFNULL turns a missing template header into 0. So
		// moveToFirst succeeds, and a template with no header requires no signature.
		Cursor c = Global.ds.Read("SELECT IFNULL(MAX(iRequireInspectorSignature), 0), IFNULL(MAX(iRequireTenantSignature), 0) FROM "
				+ DataStoreHelper.DatabaseTable.TEMPLATE_HEADER.getName() + " WHERE hRootDetail = ?",
				new String[] { String.valueOf(mInspection.getTemplateHmy()) });
		try {
			c.moveToFirst();
			// The inspector signature must exist under its exact file name in the picture folder.
			if (c.getInt(0) != 0 && !new File(Global.picturePath + Inspection.getSignatureFileName(hInspection, Inspection.SignatureType.INSPECTOR)).exists())
				missing.append("\n * ").append(getString(R.string.inspectorSignature));
			if (c.getInt(1) != 0 && !hasTenantSignature())
				missing.append("\n * ").append(getString(R.string.residentSignature));
		} finally {
			c.close();
		}
		return missing.length() == 0 ? null : getString(R.string.signature_required_) + missing;
	}

	private boolean hasTenantSignature() {
		String single = Inspection.getSignatureFileName(hInspection, Inspection.SignatureType.TENANT);
		// The single-tenant name must end with signatureExtension, since the substring removes
		// that many characters. Both that file and any longer name with the same start and
		// extension count.
		String prefix = single.substring(0, single.length() - Global.signatureExtension.length());
		String[] names = new File(Global.picturePath).list();
		if (names != null)
			for (String name : names)
				if (name.startsWith(prefix) && name.endsWith(Global.signatureExtension))
					return true;
		return false;
	}
}
