/*
 * Shows the PHA details of one inspected unit and its tenant, and lets the user edit the unit's
 * bedrooms, structure type and year built and the inspection's sleeping rooms when
 * Global.webVersion allows it. onCreate loads the records from the IDs in the fragment arguments,
 * builds matching structure type name and value arrays, and snapshots the starting values.
 * onCreateView binds the views and shows either read-only labels or editable inputs depending on
 * the web version. The four editable values move between the cached fields and the inputs in
 * onPause and onResume. CheckValuesChanged compares the inputs against the snapshot, which decides
 * both whether Save writes anything and whether going back asks for confirmation.
 */
package evremex.Android.Inspections;

import Components.LongInput;
import Components.OutOfRangeLongListener;

import DataClasses.Inspection;
import DataClasses.TenantPHAInfo;
import DataClasses.Unit;
import DataClasses.UnitPHAInfo;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

public class InfoPHAFragmentOld extends Fragment {
	public static final String	FRAGMENT_NAME			= "info_pha_fragment";
	private static final String	TAG						= "evremex.Android.Inspections.InfoPHA";
	/**
	 * Passed to the sleeping rooms input as its exception value in onCreateView.
	 */
	private static final int	NO_RESULT				= -1;

	private FragmentActivity	mActivity				= null;
	private Inspection			mInspection				= null;
	private UnitPHAInfo			mUnitPHAInfo			= null;
	private TenantPHAInfo		mTenantPHAInfo			= null;
	private boolean				isShowingTenantFields	= true;
	private boolean				isShowingUnitFields		= true;
	private Button				btnPrevious;
	private Button				btnSave;
	private String[]			mUnitStructureTypeNames;
	private String[]			mUnitStructureTypeValues;
	/**
	 * Snapshot of the four editable values taken once in onCreate. Numbers are stored as strings
	 * and the structure type as a spinner index, so the change checks can compare them directly
	 * with the current inputs.
	 */
	private ContentValues		mPHAInfoOriginalState	= null;
	private TextView			lblSubTitle;
	private TextView			lblResident;
	private TextView			lblResidentChildrenUnder6;
	private TextView			lblResidentVoucherRooms;
	private TextView			lblResidentHearing;;
	private TextView			lblResidentMobility;
	private TextView			lblResidentSight;
	private TextView			lblUnitNumBedrooms;
	private TextView			lblUnitNumBedroomsValue;
	private TextView			lblSleepingRooms;
	private TextView			lblUnitStructureType;
	private TextView			lblUnitStructureTypeValue;
	private TextView			lblUnitYearBuilt;
	private TextView			lblUnitYearBuiltValue;
	private TextView			lblUnitHearing;
	private TextView			lblUnitMobility;
	private TextView			lblUnitSight;
	private TextView			lblResidentChildrenUnder6Value;
	private TextView			lblResidentVoucherRoomsValue;

	private CheckBox			chkResidentHearing;
	private CheckBox			chkResidentMobility;
	private CheckBox			chkResidentSight;
	private CheckBox			chkUnitHearing;
	private CheckBox			chkUnitMobility;
	private CheckBox			chkUnitSight;
	private LongInput			txtUnitNumBedroomsValue;
	private LongInput			txtSleepingRoomsValue;
	private LongInput			txtUnitYearBuiltValue;

	private TableRow			rowTenant;
	private TableRow			rowUnit;
	 /**
	  * Static, so every onCreateView replaces the single spinner shared by all instances of this
	  * class.
	  */
	 public static Spinner ddUnitStructureType;
	/**
	 * These four cached values are set in onCreate, pushed into the inputs in onResume and read
	 * back from them in onPause, so edits survive a pause.
	 */
	private long				mSleepingRooms			= 0;
	private long				mUnitNumberOfBedrooms	= 0;
	private int					mUnitStructureTypeIndex	= 0;
	private long				mUnitYearBuilt			= 0;
	private boolean				mIsUnitCommercial		= false;
	private String				mUnitCode				= "";
	private boolean				mIsXLargeScreen			= false;

	/**
	 * Support Fragment has no back callback of its own, so this runs only when the host calls it.
	 * It applies the same unsaved-changes check as the Previous button.
	 */
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			Log.d(TAG, "Activity State: onCreate()");

			super.onCreate(savedInstanceState);
			mActivity = getActivity();
			mIsXLargeScreen = Common.isXLargeScreen(mActivity);

			Bundle bundle = getArguments();
			// Missing arguments are reported as an invalid unit. Every exception in this method
			// lands in the catch at the end, which logs it and shows an alert.
			if (bundle == null) {
				throw new Exception("Invalid Unit ID");
			}
			int inspectionID = bundle.getInt("hInspection", 0);
			// The unit ID arrives as a long and is narrowed to int.
			int unitID = (int) bundle.getLong("hUnit", 0);
			int tenantID = bundle.getInt("hTenant", 0);
			mUnitCode = bundle.getString("UnitCode");

			if (inspectionID == 0) {
				throw new Exception("Invalid Inspection ID");
			}
			mInspection = new Inspection(inspectionID);
			// The sleeping room count belongs to the inspection, not the unit, which is why
			// saveData updates mInspection for it.
			mSleepingRooms = mInspection.getNumberOfSleepingRooms();

			if (unitID < 1) {
				throw new Exception("Invalid Unit ID");
			}
			Unit unit = new Unit(unitID);
			if (unit.isCommercial()) {
				mIsUnitCommercial = true;
			}

			// Retrieve the unit and tenant having the specified IDs
			mUnitPHAInfo = new UnitPHAInfo(unitID);
			mUnitNumberOfBedrooms = mUnitPHAInfo.getNumBedrooms();
			// Long.valueOf throws NumberFormatException on a year that is not numeric. In that
			// case the year stays 0 and the rest of the setup continues.
			try {
				mUnitYearBuilt = Long.valueOf(mUnitPHAInfo.getYearBuilt());
			} catch (NumberFormatException e) {
				mUnitYearBuilt = 0;
			}

			// A tenant ID of zero or less leaves mTenantPHAInfo null, and onCreateView then hides
			// the whole resident section.
			if (tenantID > 0) {
				try {
					mTenantPHAInfo = new TenantPHAInfo(tenantID);
				} catch (Exception e) {
					// Ignore, this means that the tenantID is invalid
				}
			}
			// webVersion is compared as a boxed Float. The > test covers later versions and
			// equals(4.0f) covers exactly 4.0, so structure type lists load only from 4.0 on.
			if (mUnitPHAInfo != null && (Global.webVersion > 4.0 || Global.webVersion.equals(4.0f))) {
				String typeNamesListStr = "";
				try {
					String query = "SELECT NamesList FROM " + DataStoreHelper.DatabaseTable.STRUCTURE_TYPE.getName(false);
					// NamesList is one string with entries separated by '^'. A failed query leaves
					// the string empty.
					typeNamesListStr = Global.ds.getString(query, new String[0]);
				} catch (Exception e) {
					// Ignore: there is no names list, just leave the string set to ""
				}
				String[] typeNamesList = new String[] {};
				// Splitting an empty string would give one empty entry, so the guard keeps the
				// array empty when there is no list.
				if (typeNamesListStr.length() > 0) {
					typeNamesList = typeNamesListStr.split("\\^");
				}
				// Slot 0 holds a blank entry meaning no structure type, and the list entries shift
				// up by one. For example, "A^B" becomes ["", "A", "B"].
				mUnitStructureTypeNames = new String[typeNamesList.length + 1];
				System.arraycopy(typeNamesList, 0, mUnitStructureTypeNames, 1, typeNamesList.length);
				mUnitStructureTypeNames[0] = "";

				String typeValuesListStr = "";
				try {
					String query = "SELECT ValuesList FROM " + DataStoreHelper.DatabaseTable.STRUCTURE_TYPE.getName(false);
					typeValuesListStr = Global.ds.getString(query, new String[0]);
				} catch (Exception e) {
					// Ignore: there is no values list, just leave the string set to ""
				}
				String[] typeValuesList = new String[] {};
				if (typeValuesListStr.length() > 0) {
					typeValuesList = typeValuesListStr.split("\\^");
				}
				// Built the same way as the names, so a spinner position maps to the value at the
				// same index. This only works if both stored lists have the same entry count and
				// order.
				mUnitStructureTypeValues = new String[typeValuesList.length + 1];
				System.arraycopy(typeValuesList, 0, mUnitStructureTypeValues, 1, typeValuesList.length);
				mUnitStructureTypeValues[0] = "";

				// Find the index of the unit's structure type in the list of structure type values
				mUnitStructureTypeIndex = 0;
				// Linear search for the stored structure type. With values ["", "A", "B"] and a
				// stored "B", the index ends at 2. A blank or null type keeps index 0.
				if (mUnitPHAInfo.getStructureType() != null && !mUnitPHAInfo.getStructureType().trim().equals("")) {
					while (mUnitStructureTypeIndex < mUnitStructureTypeValues.length &&
							!mUnitStructureTypeValues[mUnitStructureTypeIndex].equals(mUnitPHAInfo.getStructureType())) {
						mUnitStructureTypeIndex++;
					}
				}
				// An unmatched type runs the index to the array length (3 in the example above),
				// so it is reset to the blank entry.
				if (mUnitStructureTypeIndex >= mUnitStructureTypeValues.length) {
					mUnitStructureTypeIndex = 0;
				}
			}
			// Must run after all four values are loaded, so the snapshot matches what the inputs
			// first show and an untouched screen reports no changes.
			saveOriginalPHAInfoState();

		} catch (Exception e) {
			e.printStackTrace();
			String errMsg = "Error creating PHA Info Unit screen: " + e.getMessage();
			Common.Utils.logException(errMsg, e);
			Log.e(TAG, errMsg);
			Common.ysiDialog.Alert(mActivity, errMsg, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every view reference below is filled here, so the visibility helpers and lifecycle
		// methods depend on this having run.
		View layout = inflater.inflate(R.layout.info_pha_fragment_old, container, false);
		lblSubTitle = (TextView) layout.findViewById(R.id.lblSubTitle);
		lblSubTitle.setText(getString(R.string.pha_info_unit_, mUnitCode));
		lblResident = (TextView) layout.findViewById(R.id.lblResident);
		lblResidentChildrenUnder6 = (TextView) layout.findViewById(R.id.lblResidentChildrenUnder6);
		lblResidentVoucherRooms = (TextView) layout.findViewById(R.id.lblResidentVoucherRooms);
		lblResidentHearing = (TextView) layout.findViewById(R.id.lblResidentHearing);
		lblResidentMobility = (TextView) layout.findViewById(R.id.lblResidentMobility);
		lblResidentSight = (TextView) layout.findViewById(R.id.lblResidentSight);
		lblUnitNumBedrooms = (TextView) layout.findViewById(R.id.lblUnitNumBedrooms);
		lblSleepingRooms = (TextView) layout.findViewById(R.id.lblSleepingRooms);
		lblUnitStructureType = (TextView) layout.findViewById(R.id.lblUnitStructureType);
		lblUnitYearBuilt = (TextView) layout.findViewById(R.id.lblUnitYearBuilt);
		lblUnitHearing = (TextView) layout.findViewById(R.id.lblUnitHearing);
		lblUnitMobility = (TextView) layout.findViewById(R.id.lblUnitMobility);
		lblUnitSight = (TextView) layout.findViewById(R.id.lblUnitSight);
		lblResidentChildrenUnder6Value = (TextView) layout.findViewById(R.id.lblResidentChildrenUnder6Value);
		lblResidentVoucherRoomsValue = (TextView) layout.findViewById(R.id.lblResidentVoucherRoomsValue);
		chkResidentHearing = (CheckBox) layout.findViewById(R.id.chkResidentHearing);
		chkResidentMobility = (CheckBox) layout.findViewById(R.id.chkResidentMobility);
		chkResidentSight = (CheckBox) layout.findViewById(R.id.chkResidentSight);
		txtUnitNumBedroomsValue = (LongInput) layout.findViewById(R.id.txtUnitNumBedroomsValue);
		lblUnitNumBedroomsValue = (TextView) layout.findViewById(R.id.lblUnitNumBedroomsValue);
		txtSleepingRoomsValue = (LongInput) layout.findViewById(R.id.txtSleepingRoomsValue);
		ddUnitStructureType = (Spinner) layout.findViewById(R.id.spinnerUnitStructureType);
		lblUnitStructureTypeValue = (TextView) layout.findViewById(R.id.lblUnitStructureTypeValue);
		txtUnitYearBuiltValue = (LongInput) layout.findViewById(R.id.txtUnitYearBuiltValue);
		lblUnitYearBuiltValue = (TextView) layout.findViewById(R.id.lblUnitYearBuiltValue);
		chkUnitHearing = (CheckBox) layout.findViewById(R.id.chkUnitHearing);
		chkUnitMobility = (CheckBox) layout.findViewById(R.id.chkUnitMobility);
		chkUnitSight = (CheckBox) layout.findViewById(R.id.chkUnitSight);
		
		

		rowTenant = (TableRow) layout.findViewById(R.id.rowResident);
		// Tapping a section header flips its flag and hides or shows the rows under it. The header
		// row itself stays visible.
		rowTenant.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowingTenantFields = !isShowingTenantFields;
				setResidentFieldsVisibility((isShowingTenantFields ? View.VISIBLE : View.GONE));
			}
		});

		rowUnit = (TableRow) layout.findViewById(R.id.rowUnit);
		rowUnit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowingUnitFields = !isShowingUnitFields;
				setUnitFieldsVisibility((isShowingUnitFields ? View.VISIBLE : View.GONE));
			}
		});
		// All value fields are cleared first. Only the sections with data are filled below, so the
		// rest stay blank.
		lblResidentChildrenUnder6Value.setText("");
		lblResidentVoucherRoomsValue.setText("");
		chkResidentHearing.setSelected(false);
		chkResidentMobility.setSelected(false);
		chkResidentSight.setSelected(false);
		txtUnitNumBedroomsValue.setText("");
		lblUnitNumBedroomsValue.setText("");
		txtSleepingRoomsValue.setText("");
		lblUnitStructureTypeValue.setText("");
		txtUnitYearBuiltValue.setText("");
		lblUnitYearBuiltValue.setText("");
		chkUnitHearing.setSelected(false);
		chkUnitMobility.setSelected(false);
		chkUnitSight.setSelected(false);

		// For a commercial unit the resident header is relabelled with the lease string. The
		// fields under it stay the same.
		if (mIsUnitCommercial) {
			// Update text
			lblResident.setText(R.string.lblLease);
		}

		// Show the tenant fields only if there is a tenant
		if (mTenantPHAInfo != null) {
			// String.format uses the default locale, so the digits follow the device language.
			lblResidentChildrenUnder6Value.setText(String.format("%d", mTenantPHAInfo.getChildrenUnder6()));
			lblResidentVoucherRoomsValue.setText(String.format("%d", mTenantPHAInfo.getVoucherBedrooms()));
			chkResidentHearing.setChecked(mTenantPHAInfo.getHearing() != 0);
			chkResidentMobility.setChecked(mTenantPHAInfo.getMobility() != 0);
			chkResidentSight.setChecked(mTenantPHAInfo.getSight() != 0);
		} else {
			setResidentFieldsVisibility(View.GONE);
			rowTenant.setVisibility(View.GONE);
		}

		// Show the unit fields only if there is a unit
		if (mUnitPHAInfo != null) {
			// Before web version 4.0 the bedroom count is a read-only label. From 4.0 it is an
			// editable input limited to 0 to 1,000,000.
			if (Global.webVersion < 4.0) {
				txtUnitNumBedroomsValue.setVisibility(View.GONE);
				lblUnitNumBedroomsValue.setText(String.format("%d", mUnitPHAInfo.getNumBedrooms()));
			} else {
				lblUnitNumBedroomsValue.setVisibility(View.GONE);
				txtUnitNumBedroomsValue.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, 0, 1000000));
				txtUnitNumBedroomsValue.setZeroFlagOnFocus(true);
				txtUnitNumBedroomsValue.setValue(mUnitNumberOfBedrooms);
				// The numeric keyboard is forced unless the device language's ISO 639-2 code is
				// "ara". In that case the default input type is kept.
				if (!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
					txtUnitNumBedroomsValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
			}
			// Sleeping rooms are shown only from web version 4.1, which matches the version check
			// in saveData.
			if (Global.webVersion < 4.1f) {
				lblSleepingRooms.setVisibility(View.GONE);
				txtSleepingRoomsValue.setVisibility(View.GONE);
			} else {
				txtSleepingRoomsValue.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, 0, 1000000));
				txtSleepingRoomsValue.setZeroFlagOnFocus(true);
				txtSleepingRoomsValue.setExceptionValue(NO_RESULT);
				txtSleepingRoomsValue.setValue(mSleepingRooms);
				if (!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
					txtSleepingRoomsValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
			}
			if (Global.webVersion > 4.0 || Global.webVersion.equals(4.0f)) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, mUnitStructureTypeNames);
				adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				ddUnitStructureType.setAdapter(adapter);
				// If the names list was empty, the adapter holds only the blank entry, so the
				// spinner is disabled and left on it.
				if (ddUnitStructureType.getCount() == 0 || (ddUnitStructureType.getCount() == 1 && ddUnitStructureType.getSelectedItem().equals(""))) {
					ddUnitStructureType.setEnabled(false);
					ddUnitStructureType.setClickable(false);
					ddUnitStructureType.setFocusable(false);
					ddUnitStructureType.setSelection(0);
				} else {
					// Guards against an index past the names array; in that case the blank entry
					// is selected.
					ddUnitStructureType.setSelection((mUnitStructureTypeIndex >= mUnitStructureTypeNames.length ? 0 : mUnitStructureTypeIndex));
				}
				lblUnitStructureTypeValue.setVisibility(View.GONE);
			} else {
				ddUnitStructureType.setVisibility(View.GONE);
				lblUnitStructureTypeValue.setText(mUnitPHAInfo.getStructureType());
			}
			if (Global.webVersion < 4.0) {
				txtUnitYearBuiltValue.setVisibility(View.GONE);
				try {
					// Before 4.0 the year is shown zero-padded to four digits, so 987 shows as
					// "0987". A non-numeric year is shown as stored.
					lblUnitYearBuiltValue.setText(String.format("%04d", Long.valueOf(mUnitPHAInfo.getYearBuilt())));
				} catch (NumberFormatException e) {
					lblUnitYearBuiltValue.setText(mUnitPHAInfo.getYearBuilt());
				}
			} else {
				lblUnitYearBuiltValue.setVisibility(View.GONE);
				// Years are limited to 0 to 9999, with at least four digits and no grouping, so
				// 1999 is not shown as "1,999".
				txtUnitYearBuiltValue.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, 0, 9999));
				txtUnitYearBuiltValue.setZeroFlagOnFocus(true);
				txtUnitYearBuiltValue.setMinimumIntegerDigits(4);
				txtUnitYearBuiltValue.useGrouping(false);
				txtUnitYearBuiltValue.setValue(mUnitYearBuilt);
				if (!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
					txtUnitYearBuiltValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
			}
			chkUnitHearing.setChecked(mUnitPHAInfo.getHearing() != 0);
			chkUnitMobility.setChecked(mUnitPHAInfo.getMobility() != 0);
			chkUnitSight.setChecked(mUnitPHAInfo.getSight() != 0);
		} else {
			// With no unit info the whole unit section is hidden. Either the labels or the inputs
			// are also hidden, matching the ones setUnitFieldsVisibility would otherwise toggle.
			setUnitFieldsVisibility(View.GONE);
			// If Web LTS version is before 4.0, then hide the editable PHAInfo fields
			if (Global.webVersion.floatValue() < 4.0) {
				txtUnitNumBedroomsValue.setVisibility(View.GONE);
				ddUnitStructureType.setVisibility(View.GONE);
				txtUnitYearBuiltValue.setVisibility(View.GONE);
			} else {
				lblUnitNumBedroomsValue.setVisibility(View.GONE);
				lblUnitStructureTypeValue.setVisibility(View.GONE);
				lblUnitYearBuiltValue.setVisibility(View.GONE);
			}
			txtSleepingRoomsValue.setVisibility(View.GONE);
			rowUnit.setVisibility(View.GONE);
		}

		// The disability checkboxes are for display only; nothing on this screen saves them.
		Common.Utils.makeViewOnly(chkResidentHearing);
		Common.Utils.makeViewOnly(chkResidentMobility);
		Common.Utils.makeViewOnly(chkResidentSight);
		Common.Utils.makeViewOnly(chkUnitHearing);
		Common.Utils.makeViewOnly(chkUnitMobility);
		Common.Utils.makeViewOnly(chkUnitSight);

		// Setup button listeners
		btnPrevious = (Button) layout.findViewById(R.id.btnPrevious);
		btnPrevious.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		btnSave = (Button) layout.findViewById(R.id.btnSave);
		// Save first checks for changes. If there are any, the three ranges are checked in order
		// and only the first failure is reported; data is written only if all pass. With no
		// changes, or after a successful save, the screen closes the same way goBack does.
		btnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					boolean isSuccessful = true;
					if (CheckValuesChanged()) {
						if (txtUnitNumBedroomsValue.isValueOutOfRange()) {
							// The same message resource is reused with the range limits for each
							// field.
							Common.ysiDialog.Alert(mActivity, getString(R.string.duration_should_be_in_range_1_d_to_2_d_, 0, 1000000), false);
							isSuccessful = false;
						}
						if (isSuccessful && txtSleepingRoomsValue.isValueOutOfRange()) {
							Common.ysiDialog.Alert(mActivity, getString(R.string.duration_should_be_in_range_1_d_to_2_d_, 0, 1000000), false);
							isSuccessful = false;
						}
						if (isSuccessful && txtUnitYearBuiltValue.isValueOutOfRange()) {
							Common.ysiDialog.Alert(mActivity, getString(R.string.duration_should_be_in_range_1_d_to_2_d_, 0, 9999), false);
							isSuccessful = false;
						}
						if (isSuccessful) {
							saveData();
						}
					}
					if (isSuccessful) {
						if (mIsXLargeScreen) {
							mActivity.getSupportFragmentManager().popBackStackImmediate();
						} else {
							mActivity.setResult(Activity.RESULT_OK);
							mActivity.finish();
						}
					}
				} catch (Exception e) {
					String errMsg = "Unable to save your changes: " + e.getMessage();
					Common.Utils.logException(errMsg, e);
					Common.ysiDialog.Alert(mActivity, errMsg, false);
				}
			}
		});

		// Hide the save button in case there is no PHA info unit, or the 
		//  webVersion is less than 4.0
		if (mUnitPHAInfo == null || Global.webVersion < 4.0) {
			btnSave.setVisibility(View.GONE);
		}
		// If viewing a finalized inspection, then make the fields view-only and hide the Save button
		if (Global.viewFinalizedInspection) {
			Common.Utils.makeViewOnly(txtUnitNumBedroomsValue);
			Common.Utils.makeViewOnly(txtSleepingRoomsValue);
			Common.Utils.makeViewOnly(ddUnitStructureType);
			Common.Utils.makeViewOnly(txtUnitYearBuiltValue);
			btnSave.setVisibility(View.GONE);
		}

		// Alternate coloring of rows in the table
		TableLayout tableLayout = (TableLayout) layout.findViewById(R.id.tblInspection);
		int childCount = tableLayout.getChildCount();
		int evenRow = 0;
		for (int i = 0; i < childCount; i++) {
			// Assumes every child of the table is a TableRow; any other child would fail the cast.
			TableRow row = (TableRow) tableLayout.getChildAt(i);
			// Make sure we're not changing the color of the header rows
			if (row != rowTenant && row != rowUnit) {
				if (evenRow % 2 == 0) {
					row.setBackgroundResource(R.drawable.border_tablerow);
				} else {
					row.setBackgroundResource(R.color.popupDefaultBackgroundColor);
				}
			} else {
				row.setBackgroundResource(R.drawable.header_background);
				evenRow = 0;
			}
			if (row.getChildAt(0).getVisibility() == (View.VISIBLE)) {
				evenRow++;
			}
		}

		return layout;
	}

	@Override
	public void onResume() {
		try {
			Log.d(TAG, "state: onResume()");
			// Restores the cached values into the inputs so edits made before a pause reappear
			// after it.
			txtSleepingRoomsValue.setValue(mSleepingRooms);
			txtUnitNumBedroomsValue.setValue(mUnitNumberOfBedrooms);
			ddUnitStructureType.setSelection(mUnitStructureTypeIndex);
			txtUnitYearBuiltValue.setValue(mUnitYearBuilt);

			super.onResume();
		} catch (Exception e) {
			String errMsg = "Error resuming the PHA Info Unit screen: " + e.getMessage();
			Common.Utils.logException(errMsg, e);
			Log.e(TAG, errMsg);
			Common.ysiDialog.Alert(mActivity, errMsg, true);
		}
	}

	@Override
	public void onPause() {
		try {
			Log.d(TAG, "state: onPause()");
			// Captures the current input values before the fragment pauses, so onResume can
			// restore them.
			mSleepingRooms = txtSleepingRoomsValue.getValue();
			mUnitNumberOfBedrooms = txtUnitNumBedroomsValue.getValue();
			mUnitStructureTypeIndex = ddUnitStructureType.getSelectedItemPosition();
			mUnitYearBuilt = txtUnitYearBuiltValue.getValue();
			super.onPause();
		} catch (Exception e) {
			String errMsg = "Error pausing the PHA Info Unit screen: " + e.getMessage();
			Common.Utils.logException(errMsg, e);
			Log.e(TAG, errMsg);
			Common.ysiDialog.Alert(mActivity, errMsg, true);
		}

	}
	/**
	 * Hides or shows the resident labels, values and checkboxes together. rowTenant itself is left
	 * as it is.
	 */
	private void setResidentFieldsVisibility(int visibilityType) {
		lblResidentChildrenUnder6.setVisibility(visibilityType);
		lblResidentVoucherRooms.setVisibility(visibilityType);
		lblResidentHearing.setVisibility(visibilityType);
		lblResidentMobility.setVisibility(visibilityType);
		lblResidentSight.setVisibility(visibilityType);
		lblResidentChildrenUnder6Value.setVisibility(visibilityType);
		lblResidentVoucherRoomsValue.setVisibility(visibilityType);
		chkResidentHearing.setVisibility(visibilityType);
		chkResidentMobility.setVisibility(visibilityType);
		chkResidentSight.setVisibility(visibilityType);
	}

	/**
	 * Toggles the unit fields. It chooses between the read-only labels (before 4.0) and the
	 * editable inputs (4.0 and later), matching the set onCreateView shows.
	 */
	private void setUnitFieldsVisibility(int visibilityType) {
		lblUnitNumBedrooms.setVisibility(visibilityType);
		lblSleepingRooms.setVisibility(visibilityType);
		lblUnitStructureType.setVisibility(visibilityType);
		lblUnitYearBuilt.setVisibility(visibilityType);
		lblUnitHearing.setVisibility(visibilityType);
		lblUnitMobility.setVisibility(visibilityType);
		lblUnitSight.setVisibility(visibilityType);
		if (Global.webVersion.floatValue() < 4.0) {
			lblUnitNumBedroomsValue.setVisibility(visibilityType);
			lblUnitStructureTypeValue.setVisibility(visibilityType);
			lblUnitYearBuiltValue.setVisibility(visibilityType);
		} else {
			txtUnitNumBedroomsValue.setVisibility(visibilityType);
			ddUnitStructureType.setVisibility(visibilityType);
			txtUnitYearBuiltValue.setVisibility(visibilityType);
		}
		// The sleeping rooms input exists only from web version 4.1, so it is toggled only then.
		if (Global.webVersion > 4.1 || Global.webVersion.equals(4.1f)) {
			txtSleepingRoomsValue.setVisibility(visibilityType);
		}
		chkUnitHearing.setVisibility(visibilityType);
		chkUnitMobility.setVisibility(visibilityType);
		chkUnitSight.setVisibility(visibilityType);
	}

	private void saveOriginalPHAInfoState() {
		mPHAInfoOriginalState = new ContentValues();
		// Numbers are stored through String.valueOf, the same conversion the change checks apply
		// to the input values, so an unchanged field compares equal.
		mPHAInfoOriginalState.put("UnitNumberOfBedrooms", String.valueOf(mUnitNumberOfBedrooms));
		mPHAInfoOriginalState.put("SleepingRooms", String.valueOf(mSleepingRooms));
		mPHAInfoOriginalState.put("UnitStructureType", mUnitStructureTypeIndex);
		mPHAInfoOriginalState.put("UnitYearBuilt", String.valueOf(mUnitYearBuilt));
	}

	/**
	 * True when any of the four editable values differs from the snapshot. It drives both Save and
	 * the unsaved-changes prompt.
	 */
	public boolean CheckValuesChanged() {
		return (isInspectionChanged() || isUnitChanged());
	}

	private boolean isInspectionChanged() {
		// Compares the snapshot string with the current input value converted the same way.
		return !mPHAInfoOriginalState.getAsString("SleepingRooms").equals(String.valueOf(txtSleepingRoomsValue.getValue()));
	}

	private boolean isUnitChanged() {
		// The structure type is compared by spinner position, not by value string.
		return (!mPHAInfoOriginalState.getAsString("UnitNumberOfBedrooms").equals(String.valueOf(txtUnitNumBedroomsValue.getValue())) ||
				mPHAInfoOriginalState.getAsInteger("UnitStructureType") != ddUnitStructureType.getSelectedItemPosition() || !mPHAInfoOriginalState.getAsString(
				"UnitYearBuilt").equals(String.valueOf(txtUnitYearBuiltValue.getValue())));
	}

	private void saveData() throws Exception {
		// Save changes about the inspection, if any
		if ((Global.webVersion > 4.1 || Global.webVersion.equals(4.1f)) && isInspectionChanged()) {
			mInspection.setNumberOfSleepingRooms((int) txtSleepingRoomsValue.getValue());
			mInspection.setCompleted(1);
			mInspection.Update();
		}

		// Save any changes about the unit, if any
		if (isUnitChanged()) {
			// All three unit values are written together whenever any one of them changed. The
			// long inputs are narrowed to int.
			mUnitPHAInfo.setNumBedrooms((int) txtUnitNumBedroomsValue.getValue());
			int index = ddUnitStructureType.getSelectedItemPosition();
			// The selected position maps to the value at the same index. For example, position 2
			// in ["", "A", "B"] stores "B", and an out-of-range position falls back to the blank
			// entry.
			mUnitPHAInfo.setStructureType(
					mUnitStructureTypeValues[(index < mUnitStructureTypeValues.length ? index : 0)]);
			mUnitPHAInfo.setYearBuilt(String.valueOf(txtUnitYearBuiltValue.getValue()));
			mUnitPHAInfo.Update();
		}
	}

	private void goBack() {
		// With unsaved changes only the confirmation dialog is shown, and this method does not
		// navigate. Otherwise, on extra-large screens the fragment is popped off the back stack;
		// elsewhere the host activity returns RESULT_OK and finishes.
		if (CheckValuesChanged()) {
			Common.ysiDialog.OK_Cancel(mActivity, getString(R.string.data_not_saved_ok_cancel));
		} else {
			if (mIsXLargeScreen) {
				mActivity.getSupportFragmentManager().popBackStackImmediate();
			} else {
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
		}
	}
}
