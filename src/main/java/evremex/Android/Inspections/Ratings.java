/*
 * Shows and edits one inspection detail's rating, notes, responsibility and responsible tenants.
 * onCreate loads the detail and its inspection from the "hSingle" argument, builds the rating and
 * responsibility option arrays with a leading "none" entry, and seeds the static sRating and
 * sNotes. onCreateView binds the static widget fields and calls one set...Rating method picked by
 * the static inspDetailRatingType; that method shows its own input and hides the other rating
 * inputs. For tally ratings, onPause packs the counts into sRating joined by "^" and onResume
 * spreads them back into the fields. resetRating clears a FAIL value and flags the rating spinner
 * to be reselected on the next onResume.
 */
package evremex.Android.Inspections;

import Components.DoubleInput;
import Components.LongInput;
import Components.OutOfRangeDoubleListener;
import Components.OutOfRangeLongListener;

import DataClasses.InspDetail;
import DataClasses.InspDetail.RatingCode;
import DataClasses.InspDetail.RatingType;
import DataClasses.Inspection;
import DataClasses.Observation;
import DataClasses.Tenant;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import evremex.Android.Inspections.Common.Utils;

public class Ratings extends Fragment {
	private static final String TAG = "InspMobile.Ratings";
	protected static String sNotes;
	/**
	 * Current rating text, shared through a static field: the selected list entry, the stored
	 * value, or for tally ratings the counts joined by "^", such as "3^0^12".
	 */
	protected static StringBuilder sRating;
	/**
	 * Set from mResponsibilityValues whenever the responsibility spinner selects an entry, and
	 * once more after onCreateView sets the initial selection.
	 */
	protected static String sResponsibility;
	/**
	 * Request code the parent fragment passes to startActivityForResult when the Observations
	 * activity is opened.
	 */
	private static final int OBSERVATIONS = 10;

	/**
	 * Bounds handed to the out-of-range listeners of the integer, currency and decimal inputs, so
	 * accepted values lie between -1,000,000,000 and 1,000,000,000.
	 */
	public static final int MIN_RATING_NUMBER = -1000000000;
	public static final int MAX_RATING_NUMBER = 1000000000;
	/**
	 * Digit counts passed to OutOfRangeDoubleListener: 2 for currency inputs and 4 for decimal
	 * inputs.
	 */
	public static final int NUM_CURRENCY_DIGITS = 2;
	public static final int NUM_DECIMAL_DIGITS = 4;

	private Button		btnPickDate;
	private Button		btnPickTime;
	private InspDetail	mInspDetail;
	private Inspection	mInspection;
	/**
	 * Rating choices for the spinner; index 0 is the no_rating string, so index 0 also means that
	 * no stored value matched.
	 */
	private String[]	mRatingValues;
	/**
	 * Responsibility choices with the no_responsibility string at index 0; picking index 0 hides
	 * the responsible-tenant row.
	 */
	private String[]	mResponsibilityValues;
	/**
	 * Read from the "isWithChildren" argument; it decides whether the autorate label and checkbox
	 * are shown for integer, currency, decimal and list ratings.
	 */
	private boolean		mIsWithChildren;
	/**
	 * Count loaded in onCreate; a value of zero hides the observations row.
	 */
	private long		mNumberOfObservations;
	/**
	 * Pattern for stored date-time values: two-digit month and day, four-digit year, then 12-hour
	 * time with the AM/PM marker directly after the minutes, 17 characters in all.
	 */
	private SimpleDateFormat formatDateTime = new SimpleDateFormat("MM/dd/yyyy hh:mmaa", Locale.US);
	private SimpleDateFormat	formatDateOnly	= new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	/**
	 * Replaced with a new calendar set to the current time by setDateRating and setDateTimeRating;
	 * the picker listeners change it and updateDisplay renders it.
	 */
	private GregorianCalendar	mRatingCalendar;
	private String ISO3Language = Locale.getDefault().getISO3Language();
	DatePickerDialog mDatePickerDialog = null;
	TimePickerDialog mTimePickerDialog = null;
	private TableRow ratingTableRow;
	private TableRow autorateTableRow;
	private TableRow responsibleTenantRow;
	private FragmentActivity myParent;
	/**
	 * When true, observations open as a fragment in the right pane instead of as a separate
	 * activity.
	 */
	private boolean mIsXLargeScreen = false;
	/**
	 * Set by resetRating and consumed by the next onResume, which reselects the spinner entry from
	 * the stored value.
	 */
	private boolean mResetRatingSpinner = false;

	/**
	 * The widget fields are static and are rebound on each onCreateView, so they refer to the most
	 * recently created view.
	 */
	public static EditText				txtNotes;
	public static DoubleInput			txtCurrencyRating;
	public static EditText				txtDateTypeRating;
	public static LongInput				txtIntegerRating;
	private TextView					lblAutorateGroup;
	public static CheckBox				chkAutorateGroup;
	public static Spinner				ddRatings;
	public static Spinner				ddResponsibility;
	public static LinearLayout responsibleTenantsList;
	public static EditText				txtUndefinedTypeRating;
	public static DoubleInput			txtDecimalRating;
	public static EditText				txtTextTypeRating;
	/**
	 * One input per tally category, built by setTallyRating; onPause and onResume use it by
	 * position.
	 */
	public static LongInput[]			txtTallyRating;
	/**
	 * Defaults to LIST until onCreate reads the detail's rating data type.
	 */
	public static InspDetail.RatingType	inspDetailRatingType							= RatingType.LIST;
	public TableLayout					tblTallyRating;

	/**
	 * Read from SettingsTEMP in onCreate; when false and Global.webVersion is at least 6.5, the
	 * autorate checkbox is disabled and hidden.
	 */
	private boolean		bCreateAutoRateGroup	= true;

	public Ratings() {
	}

	public InspDetail getmInspDetail() {
		return mInspDetail;
	}

	/**
	 * Copies the picked date into mRatingCalendar, keeping its hour and minute, then refreshes the
	 * displayed text.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mRatingCalendar.set(Calendar.YEAR, year);
			mRatingCalendar.set(Calendar.MONTH, monthOfYear);
			mRatingCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDisplay();
		}
	};

	/**
	 * Copies the picked time into mRatingCalendar, keeping its date, then refreshes the displayed
	 * text.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mRatingCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mRatingCalendar.set(Calendar.MINUTE, minute);
			updateDisplay();
		}
	};

	private void setDateTimeRating() {
		lblAutorateGroup.setVisibility(View.GONE);
		chkAutorateGroup.setVisibility(View.GONE);
		btnPickDate.setVisibility(View.VISIBLE);
		btnPickTime.setVisibility(View.VISIBLE);
		// With no input type and the field disabled, the text changes only through the pick
		// buttons.
		txtDateTypeRating.setInputType(InputType.TYPE_NULL);
		txtDateTypeRating.setVisibility(View.VISIBLE);
		txtDateTypeRating.setEnabled(false);
		ddRatings.setVisibility(View.GONE);
		txtCurrencyRating.setVisibility(View.GONE);
		txtDecimalRating.setVisibility(View.GONE);
		txtIntegerRating.setVisibility(View.GONE);
		txtUndefinedTypeRating.setVisibility(View.GONE);
		tblTallyRating.setVisibility(View.GONE);
		txtTextTypeRating.setVisibility(View.GONE);

		btnPickDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				// The dialog opens on the date held in mRatingCalendar, so a repeated pick starts
				// from the previous choice.
				mDatePickerDialog =
						new DatePickerDialog(v.getContext(), mDateSetListener, mRatingCalendar.get(Calendar.YEAR), mRatingCalendar.get(Calendar.MONTH),
								mRatingCalendar.get(Calendar.DAY_OF_MONTH));
				mDatePickerDialog.show();
			}
		});

		btnPickTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTimePickerDialog =
						new TimePickerDialog(v.getContext(), mTimeSetListener, mRatingCalendar.get(Calendar.HOUR_OF_DAY), mRatingCalendar.get(Calendar.MINUTE),
								false);
				mTimePickerDialog.show();
			}
		});

		// For these five languages, the left and right padding of both buttons is halved; for
		// example, 20 px becomes 10 px.
		switch (ISO3Language.toLowerCase()) {
		case "fra":
		case "spa":
		case "por":
		case "nld":
		case "deu":
			btnPickDate.setPadding(btnPickDate.getPaddingLeft() / 2, btnPickDate.getPaddingTop(), btnPickDate.getPaddingRight() / 2,
					btnPickDate.getPaddingBottom());
			btnPickTime.setPadding(btnPickTime.getPaddingLeft() / 2, btnPickTime.getPaddingTop(), btnPickTime.getPaddingRight() / 2,
					btnPickTime.getPaddingBottom());
		}

		// getDimension returns pixels, so the size is applied as COMPLEX_UNIT_PX to avoid scaling
		// it a second time.
		btnPickDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));
		btnPickTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));

		mRatingCalendar = new GregorianCalendar();
		// A stored value of 10 characters or fewer is too short for the 17-character pattern and
		// counts as no value; sRating is then seeded with the current time only if it is empty. A
		// longer value is parsed, and if parsing fails the calendar keeps the current time.
		if (mInspDetail.getValue().length() <= 10) {
			if (sRating == null || sRating.length() == 0)
				sRating = new StringBuilder(formatDateTime.format(mRatingCalendar.getTime()).toString());
		}
		else {
			try {
				mRatingCalendar.setTime(formatDateTime.parse(mInspDetail.getValue()));
			}
			catch (Exception e) {
			}
		}
		updateDisplay();
	}

	private void setDateRating() {
		lblAutorateGroup.setVisibility(View.GONE);
		chkAutorateGroup.setVisibility(View.GONE);
		btnPickDate.setVisibility(View.VISIBLE);
		btnPickTime.setVisibility(View.GONE);
		// The date input type is set, but the field stays disabled, so it still changes only
		// through the date picker.
		txtDateTypeRating.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
		txtDateTypeRating.setVisibility(View.VISIBLE);
		txtDateTypeRating.setEnabled(false);
		ddRatings.setVisibility(View.GONE);
		txtCurrencyRating.setVisibility(View.GONE);
		txtDecimalRating.setVisibility(View.GONE);
		txtIntegerRating.setVisibility(View.GONE);
		txtUndefinedTypeRating.setVisibility(View.GONE);
		tblTallyRating.setVisibility(View.GONE);
		txtTextTypeRating.setVisibility(View.GONE);

		btnPickDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				mDatePickerDialog =
						new DatePickerDialog(v.getContext(), mDateSetListener, mRatingCalendar.get(Calendar.YEAR), mRatingCalendar.get(Calendar.MONTH),
								mRatingCalendar.get(Calendar.DAY_OF_MONTH));
				mDatePickerDialog.show();
			}
		});

		// The same five-language padding rule as for date-time ratings, applied only to the date
		// button because the time button is hidden.
		String iso3Language = Locale.getDefault().getISO3Language();
		if (iso3Language.equalsIgnoreCase("fra") || iso3Language.equalsIgnoreCase("spa") || iso3Language.equalsIgnoreCase("por")
				|| iso3Language.equalsIgnoreCase("nld") || iso3Language.equalsIgnoreCase("deu"))
			btnPickDate.setPadding(btnPickDate.getPaddingLeft() / 2, btnPickDate.getPaddingTop(), btnPickDate.getPaddingRight() / 2,
					btnPickDate.getPaddingBottom());

		btnPickDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));

		mRatingCalendar = new GregorianCalendar();
		// A stored value of 6 characters or fewer counts as no date; a longer value is parsed with
		// the 10-character MM/dd/yyyy pattern.
		if (mInspDetail.getValue().length() <= 6) {
			if (sRating == null || sRating.length() == 0)
				sRating = new StringBuilder(formatDateOnly.format(mRatingCalendar.getTime()).toString());
		}
		else {
			try {
				mRatingCalendar.setTime(formatDateOnly.parse(mInspDetail.getValue()));
			}
			catch (Exception e) {
			}
		}
		updateDisplay();
	}

	private void setIntegerRating() {
		lblAutorateGroup.setVisibility(mIsWithChildren ? View.VISIBLE : View.GONE);
		chkAutorateGroup.setVisibility(mIsWithChildren ? View.VISIBLE : View.GONE);
		txtIntegerRating.setVisibility(View.VISIBLE);
		txtIntegerRating.setEnabled(true);
		txtCurrencyRating.setVisibility(View.GONE);
		txtDecimalRating.setVisibility(View.GONE);
		ddRatings.setVisibility(View.GONE);
		btnPickDate.setVisibility(View.GONE);
		btnPickTime.setVisibility(View.GONE);
		txtDateTypeRating.setVisibility(View.GONE);
		txtUndefinedTypeRating.setVisibility(View.GONE);
		tblTallyRating.setVisibility(View.GONE);
		txtTextTypeRating.setVisibility(View.GONE);

		// Values outside -1,000,000,000 to 1,000,000,000 are reported through the range listener.
		txtIntegerRating.setOutOfRangeListener(new OutOfRangeLongListener(this.getActivity(), new Long(MIN_RATING_NUMBER), new Long(MAX_RATING_NUMBER)));
		String strValue = mInspDetail.getValue();
		// A blank value leaves the field empty; a non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		if (strValue.trim().length() > 0) {
			txtIntegerRating.setValue(Long.valueOf(strValue));
		}

		// Arabic keeps the layout's input type
		if (!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
			// Signed whole numbers with suggestions turned off.
			txtIntegerRating.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
	}

	private void setCurrencyRating() {
		lblAutorateGroup.setVisibility(mIsWithChildren ? View.VISIBLE : View.GONE);
		chkAutorateGroup.setVisibility(mIsWithChildren ? View.VISIBLE : View.GONE);
		txtCurrencyRating.setVisibility(View.VISIBLE);
		txtCurrencyRating.setEnabled(true);
		txtDecimalRating.setVisibility(View.GONE);
		txtIntegerRating.setVisibility(View.GONE);
		ddRatings.setVisibility(View.GONE);
		btnPickDate.setVisibility(View.GONE);
		btnPickTime.setVisibility(View.GONE);
		txtDateTypeRating.setVisibility(View.GONE);
		txtUndefinedTypeRating.setVisibility(View.GONE);
		tblTallyRating.setVisibility(View.GONE);
		txtTextTypeRating.setVisibility(View.GONE);
		// Currency values use the same bounds as integers, with 2 fractional digits.
		txtCurrencyRating.setOutOfRangeListener(new OutOfRangeDoubleListener(this.getActivity(), (double) MIN_RATING_NUMBER, (double) MAX_RATING_NUMBER, NUM_CURRENCY_DIGITS));

		String strValue = mInspDetail.getValue();
		if (strValue.trim().length() > 0) {
			// A blank value leaves the field empty; a value that is not a number makes
			// Double.valueOf throw NumberFormatException.
			txtCurrencyRating.setValue(Double.valueOf(strValue));
		}

		if (!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
			txtCurrencyRating.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
	}

	private void setDecimalRating() {
		lblAutorateGroup.setVisibility(mIsWithChildren ? View.VISIBLE : View.GONE);
		chkAutorateGroup.setVisibility(mIsWithChildren ? View.VISIBLE : View.GONE);
		txtCurrencyRating.setVisibility(View.GONE);
		txtDecimalRating.setVisibility(View.VISIBLE);
		txtDecimalRating.setEnabled(true);
		txtIntegerRating.setVisibility(View.GONE);
		ddRatings.setVisibility(View.GONE);
		btnPickDate.setVisibility(View.GONE);
		btnPickTime.setVisibility(View.GONE);
		txtDateTypeRating.setVisibility(View.GONE);
		txtUndefinedTypeRating.setVisibility(View.GONE);
		tblTallyRating.setVisibility(View.GONE);
		txtTextTypeRating.setVisibility(View.GONE);
		// Decimal values use the same bounds, with 4 fractional digits.
		txtDecimalRating.setOutOfRangeListener(new OutOfRangeDoubleListener(this.getActivity(), (double) MIN_RATING_NUMBER, (double) MAX_RATING_NUMBER, NUM_DECIMAL_DIGITS));

		String strValue = mInspDetail.getValue();
		if (strValue.trim().length() > 0) {
			txtDecimalRating.setValue(Double.valueOf(strValue));
		}
		
		if (!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
			txtDecimalRating.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
	}

	private void setListRating() {
		lblAutorateGroup.setVisibility(mIsWithChildren ? View.VISIBLE : View.GONE);
		chkAutorateGroup.setVisibility(mIsWithChildren ? View.VISIBLE : View.GONE);
		ddRatings.setVisibility(View.VISIBLE);
		btnPickDate.setVisibility(View.GONE);
		btnPickTime.setVisibility(View.GONE);
		txtDateTypeRating.setVisibility(View.GONE);
		txtCurrencyRating.setVisibility(View.GONE);
		txtDecimalRating.setVisibility(View.GONE);
		txtIntegerRating.setVisibility(View.GONE);
		txtUndefinedTypeRating.setVisibility(View.GONE);
		tblTallyRating.setVisibility(View.GONE);
		txtTextTypeRating.setVisibility(View.GONE);

		// The adapter lists mRatingValues, so spinner position j matches mRatingValues[j].
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mRatingValues);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		ddRatings.setAdapter(spinnerAdapter);
		// Select the stored rating rather than always the first entry
		setRatingSpinnerSelection();

		// A count of one or fewer means only the no_rating entry exists, so the rating and
		// autorate rows are hidden.
		if (ddRatings.getCount() <= 1) {
			ratingTableRow.setVisibility(View.GONE);
			autorateTableRow.setVisibility(View.GONE);
		}
		ddRatings.setFocusable(true);
		ddRatings.setFocusableInTouchMode(true);

		ddRatings.setOnFocusChangeListener(Utils.getFocusChangeListener(getActivity()));

		// Give the notes field the focus
		txtNotes.requestFocus();
	}

	private void setTallyRating() {
		lblAutorateGroup.setVisibility(View.GONE);
		chkAutorateGroup.setVisibility(View.GONE);
		ddRatings.setVisibility(View.GONE);
		btnPickDate.setVisibility(View.GONE);
		btnPickTime.setVisibility(View.GONE);
		txtDateTypeRating.setVisibility(View.GONE);
		txtCurrencyRating.setVisibility(View.GONE);
		txtDecimalRating.setVisibility(View.GONE);
		txtIntegerRating.setVisibility(View.GONE);
		txtUndefinedTypeRating.setVisibility(View.GONE);
		tblTallyRating.setVisibility(View.VISIBLE);
		txtTextTypeRating.setVisibility(View.GONE);

		// Arabic keeps the layout's input type
		String iso3Language = Locale.getDefault().getISO3Language();

		// Each "^"-separated category gets one row; for example, a list of two names builds two
		// rows with their own inputs.
		String[] listValueCategories = mInspDetail.getListValues().split("\\^");
		// The counts come from sRating by position. Java's split drops trailing empty strings, so
		// "4^" yields just ["4"], and the second row is set to 0 by the else branch.
		String[] ratingValues = sRating.toString().split("\\^");
		txtTallyRating = new LongInput[listValueCategories.length];

		for (int i = 0; i < listValueCategories.length; i++) {
			TableRow tableRow = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.tally_rating_row, tblTallyRating, false);

			TextView txtTallyRatingItemName = (TextView) tableRow.findViewById(R.id.lblTallyRatingItemName);
			txtTallyRatingItemName.setText(listValueCategories[i]);

			txtTallyRating[i] = (LongInput) tableRow.findViewById(R.id.txtTallyRatingItemValue);

			if (i < ratingValues.length) {
				// An empty piece, as in "^5", counts as 0 instead of failing in Long.valueOf.
				if (ratingValues[i] == null || ratingValues[i].length() == 0)
					ratingValues[i] = "0";
				txtTallyRating[i].setValue(Long.valueOf(ratingValues[i]));
			}
			else
				txtTallyRating[i].setValue(0L);

			// Tally counts are limited to the range 0 to 100,000,000,000.
			txtTallyRating[i].setOutOfRangeListener(new OutOfRangeLongListener(this.getActivity(), 0L, new Long(100000000000L)));

			if (!iso3Language.equalsIgnoreCase("ara")) {
				txtTallyRating[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}

			// In a finalized inspection, each tally input is made view-only as it is created.
			if (Global.viewFinalizedInspection)
				Common.Utils.makeViewOnly(txtTallyRating[i]);
			// Rows are appended to tblTallyRating, whose XML rows stay in place.
			tblTallyRating.addView(tableRow);
		}
	}

	private void setUndefinedRating() {
		lblAutorateGroup.setVisibility(View.GONE);
		chkAutorateGroup.setVisibility(View.GONE);
		txtCurrencyRating.setVisibility(View.GONE);
		txtDecimalRating.setVisibility(View.GONE);
		txtIntegerRating.setVisibility(View.GONE);
		ddRatings.setVisibility(View.GONE);
		btnPickDate.setVisibility(View.GONE);
		btnPickTime.setVisibility(View.GONE);
		txtDateTypeRating.setVisibility(View.GONE);
		txtUndefinedTypeRating.setVisibility(View.VISIBLE);
		txtUndefinedTypeRating.setEnabled(false);
		tblTallyRating.setVisibility(View.GONE);
		txtTextTypeRating.setVisibility(View.GONE);
		// Used for unknown types, and also when mInspDetail is null; the field is disabled and
		// only displays the stored value.
		txtUndefinedTypeRating.setInputType(InputType.TYPE_CLASS_TEXT);
		if (mInspDetail != null) {
			txtUndefinedTypeRating.setText(mInspDetail.getValue());
		}
	}

	private void setTextRating() {
		lblAutorateGroup.setVisibility(View.GONE);
		chkAutorateGroup.setVisibility(View.GONE);
		txtCurrencyRating.setVisibility(View.GONE);
		txtDecimalRating.setVisibility(View.GONE);
		txtIntegerRating.setVisibility(View.GONE);
		ddRatings.setVisibility(View.GONE);
		btnPickDate.setVisibility(View.GONE);
		btnPickTime.setVisibility(View.GONE);
		txtDateTypeRating.setVisibility(View.GONE);
		txtUndefinedTypeRating.setVisibility(View.GONE);
		tblTallyRating.setVisibility(View.GONE);
		txtTextTypeRating.setVisibility(View.VISIBLE);
		txtTextTypeRating.setEnabled(true);
		// Whitespace-only stored text is not copied, so the field keeps its layout content.
		String strValue = mInspDetail.getValue();
		if (strValue.trim().length() > 0) {
			txtTextTypeRating.setText(strValue);
		}
	}

	@Override
	public void onPause() {
		try {
			Log.d(TAG, "state: onPause()");
			// Only tally ratings are written back here. Values are joined in field order with "^"
			// between them and none after the last; for example, 3, 0 and 12 become "3^0^12". The
			// notes are captured too.
			if (inspDetailRatingType == RatingType.TALLY) {
				sRating = new StringBuilder();
				// split returns at least one element, so setTallyRating creates at least one field
				// and length - 1 is never negative.
				for (int i = 0; i < txtTallyRating.length - 1; i++) {
					sRating.append(txtTallyRating[i].getValue()).append("^");
				}
				sRating.append(txtTallyRating[txtTallyRating.length - 1].getValue());
				sNotes = txtNotes.getText().toString();
			}
			super.onPause();
		}
		catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.tab_ratings, container, false);

		TextView lblRatingName = (TextView) myView.findViewById(R.id.lblRatingName);
		lblAutorateGroup = (TextView) myView.findViewById(R.id.lblAutorateGroup);
		chkAutorateGroup = (CheckBox) myView.findViewById(R.id.chkAutorateGroup);
		ddRatings = (Spinner) myView.findViewById(R.id.spinnerRating);
		ddResponsibility = (Spinner) myView.findViewById(R.id.spinnerResponsibility);
		responsibleTenantsList = (LinearLayout)myView.findViewById(R.id.responsibleTenantsList);
		txtNotes = (EditText) myView.findViewById(R.id.lblNotesValue);
		txtCurrencyRating = (DoubleInput) myView.findViewById(R.id.txtRatingCurrencyValue);
		txtIntegerRating = (LongInput) myView.findViewById(R.id.txtRatingIntegerValue);
		txtDateTypeRating = (EditText) myView.findViewById(R.id.lblRatingDateValue);
		txtUndefinedTypeRating = (EditText) myView.findViewById(R.id.lblUndefinedRatingValue);
		txtDecimalRating = (DoubleInput) myView.findViewById(R.id.txtRatingDecimalValue);
		txtTextTypeRating = (EditText) myView.findViewById(R.id.txtRatingTextRatingValue);
		btnPickDate = (Button) myView.findViewById(R.id.btnSetDate);
		btnPickTime = (Button) myView.findViewById(R.id.btnSetTime);
		tblTallyRating = (TableLayout) myView.findViewById(R.id.tblTallyRating);
		ratingTableRow = (TableRow) myView.findViewById(R.id.ratingTableRow);
		autorateTableRow = (TableRow) myView.findViewById(R.id.autorateTableRow);
		responsibleTenantRow = (TableRow) myView.findViewById(R.id.responsibilityCheckBoxRow);

		// A null or blank rating name falls back to the R.string.lblRating label.
		if (mInspDetail != null) {
			if (mInspDetail.getRatingName() == null)
				lblRatingName.setText(R.string.lblRating);
			else if (mInspDetail.getRatingName().trim().length() == 0)
				lblRatingName.setText(R.string.lblRating);
			else
				lblRatingName.setText(mInspDetail.getRatingName());
			// Exactly one set...Rating method runs, chosen by the type read in onCreate; any type
			// not listed falls to setUndefinedRating.
			if (inspDetailRatingType == RatingType.DATE)
				setDateRating();
			else if (inspDetailRatingType == RatingType.INTEGER)
				setIntegerRating();
			else if (inspDetailRatingType == RatingType.CURRENCY)
				setCurrencyRating();
			else if (inspDetailRatingType == RatingType.LIST)
				setListRating();
			else if (inspDetailRatingType == RatingType.TALLY)
				setTallyRating();
			else if (inspDetailRatingType == RatingType.DECIMAL)
				setDecimalRating();
			else if (inspDetailRatingType == RatingType.TEXT)
				setTextRating();
			else if (inspDetailRatingType == RatingType.DATETIME)
				setDateTimeRating();
			else
				setUndefinedRating();
			// now for the webVersion >= 6.5 stuff
			if (bCreateAutoRateGroup == false && Global.webVersion >= 6.5f) {
				// This runs after the type-specific setup because that setup may have made the
				// autorate checkbox visible.
				chkAutorateGroup.setEnabled(false);
				chkAutorateGroup.setVisibility(View.GONE);
				lblAutorateGroup.setVisibility(View.GONE);
			}
			//the responsibilities
			ArrayAdapter<String> respSpinnerAdapter = new ArrayAdapter<>(myParent, R.layout.spinner_item, mResponsibilityValues);
			respSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			ddResponsibility.setAdapter(respSpinnerAdapter);
			// Position 0 hides the tenant row. Any other position looks up iBaseResp for the
			// selected value under the detail's responsibility header: the row is hidden when it
			// is 2 and shown otherwise. A failed lookup is logged and leaves the row as it was.
			// sResponsibility is updated in every case.
			ddResponsibility.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View line, int pos, long id) {
					if (pos == 0) {
						responsibleTenantRow.setVisibility(View.GONE);
					}
					else {
						// Hide the tenant checkboxes when the responsibility's iBaseResp is 2
						StringBuilder stb = new StringBuilder();
						stb.append("SELECT i.iBaseResp ")
								.append("FROM RespItem i ")
								.append("INNER JOIN RespXRef x ON x.hRespItem = i.hMy ")
								.append("INNER JOIN RespHeader h ON h.hMy = x.hRespHeader ")
								.append("WHERE i.sRespValue = '" + String.valueOf(parent.getSelectedItem()).replace("'", "''") + "' ")
								.append("AND h.hMy = " + mInspDetail.getRespHeaderId());

						try {
							long iBaseResp = Global.ds.getLong(stb.toString(), null);
							if (iBaseResp != 2) {
								responsibleTenantRow.setVisibility(View.VISIBLE);
							}
							else {
								responsibleTenantRow.setVisibility(View.GONE);
							}
						}
						catch (Exception e) {
							Log.d("InspMobile.Ratings", e.getMessage());
						}
					}
					sResponsibility = mResponsibilityValues[pos];
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			// The tenant checkboxes are added before the initial selection is applied, and with no
			// stored responsibility the tenant row is hidden at once.
			int respIndexView = setResponsibilityIndexView();
			//And set up the tenants
			setUpTenantCheckboxes();
			if (respIndexView == 0) {
				responsibleTenantRow.setVisibility(View.GONE);
			}
			ddResponsibility.setSelection(respIndexView);
			sResponsibility = mResponsibilityValues[respIndexView];
			ddResponsibility.setFocusable(true);
			ddResponsibility.setFocusableInTouchMode(true);

			ddResponsibility.setOnFocusChangeListener(Utils.getFocusChangeListener(getActivity()));

			if (ddResponsibility.getCount() <= 1) {
				((TableRow) myView.findViewById(R.id.responsibilityTableRow)).setVisibility(View.GONE);
			}

		}
		else {
			setUndefinedRating();
		}

		// On extra-large screens the observations fragment replaces the right pane and is added to
		// the back stack, so Back returns to this tab. Otherwise the parent fragment starts the
		// Observations activity with the detail handle passed as a string.
		Button btnObservations = (Button) myView.findViewById(R.id.btnObservations);
		btnObservations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.d(TAG, "Proceeding to observations for detail " + mInspDetail.gethMy() + ".");

				Intent intent = new Intent(myParent, Observations.class);
				intent.putExtra("hInspection", mInspDetail.gethInspection());
				intent.putExtra("hDetail", Integer.toString(mInspDetail.gethMy()));
				if (mIsXLargeScreen) {
					final ObservationsFragment observationsFragment = new ObservationsFragment();
					observationsFragment.setArguments(intent.getExtras());

					FragmentTransaction fragTransact = myParent.getSupportFragmentManager().beginTransaction();
					fragTransact.setTransition(FragmentTransaction.TRANSIT_NONE);
					fragTransact.replace(R.id.right_pane, observationsFragment, "observations_fragment");
					fragTransact.addToBackStack(null);
					fragTransact.commit();
				}
				else {
					getParentFragment().startActivityForResult(intent, OBSERVATIONS);
				}
			}
		});

		// The observations row is hidden when the detail has no observations.
		if (mNumberOfObservations == 0) {
			((TableRow) myView.findViewById(R.id.observationsTableRow)).setVisibility(View.GONE);
		}

		// This fills the notes with sNotes, which onCreate set from the detail's note.
		txtNotes.setText(sNotes);

		// A finalized inspection makes every editor view-only, hides both pick buttons, and
		// relabels the observations button.
		if (Global.viewFinalizedInspection) {
			Common.Utils.makeViewOnly(ddRatings);
			Common.Utils.makeViewOnly(txtCurrencyRating);
			Common.Utils.makeViewOnly(txtDecimalRating);
			Common.Utils.makeViewOnly(txtIntegerRating);
			Common.Utils.makeViewOnly(txtDateTypeRating);
			Common.Utils.makeViewOnly(txtTextTypeRating);
			btnPickDate.setVisibility(View.GONE);
			btnPickTime.setVisibility(View.GONE);
			Common.Utils.makeViewOnly(chkAutorateGroup);
			Common.Utils.makeViewOnly(ddResponsibility);
			Common.Utils.makeViewOnly(txtNotes);
			btnObservations.setText(R.string.btnView);
		}

		int nValueIndex = 0;
		View txtView;
		TableRow row;
		int numRows;
		int nRowColor = 0;

		String iso3Language = Locale.getDefault().getISO3Language();

		// In Arabic the value sits in the second column
		if (iso3Language.equalsIgnoreCase("ara"))
			nValueIndex = 1;

		// Rows alternate between two backgrounds. The counter advances only when a row and its
		// value cell are visible, so hidden rows do not break the pattern. Trace: a visible row A
		// gets the border (0→1); a hidden row B gets the colour and the counter stays at 1; a
		// visible row C also gets the colour, so A and C alternate on screen.
		TableLayout tableLayout = (TableLayout) myView.findViewById(R.id.tblRating);
		numRows = tableLayout.getChildCount();
		for (int i = 0; i < numRows; i++) {
			row = (TableRow) tableLayout.getChildAt(i);
			if (nRowColor % 2 == 0)
				row.setBackgroundResource(R.drawable.border_tablerow);
			else
				row.setBackgroundResource(R.color.TableRowBackgroundColor);

			// Each child of tblRating is cast to TableRow and is expected to have a cell at
			// nValueIndex.
			txtView = row.getChildAt(nValueIndex);
			if (txtView.getVisibility() == View.VISIBLE && row.getVisibility() == View.VISIBLE)
				nRowColor++;
		}

		return myView;

	}

	/**
	 * The search starts at index 1 and stops at the first exact, case-sensitive match; a blank
	 * stored responsibility or no match returns 0, the no_responsibility entry.
	 */
	private int setResponsibilityIndexView() {
		if (mInspDetail.getResponsibility() != null && !mInspDetail.getResponsibility().trim().equals("")) {
			for (int j = 1; j < mResponsibilityValues.length; j++) {
				if (mResponsibilityValues[j].equals(mInspDetail.getResponsibility())) {
					return j;
				}
			}
		}
		return 0;
	}

	/**
	 * Each tenant gets a checkbox whose id is the tenant's person handle; the label includes room
	 * and bed when Global.webVersion is at least 7.4.
	 */
	private void setUpTenantCheckboxes() {
		if (mInspection.Tenants() != null) {
			for (Tenant t : mInspection.Tenants()) {
				CheckBox box = new CheckBox(getActivity());
				box.setId(t.gethMyPerson());
				if (Global.webVersion >= 7.4) {
					box.setText(t.getTenantNameStatusRoomBed());
				}
				else {
					box.setText(t.getTenantNameStatus());
				}
				// A lone tenant's box is disabled, and the next line then always checks it;
				// enabled boxes are checked only for tenants in ResponsibleTenants.
				box.setEnabled(mInspection.Tenants().length > 1);
				box.setChecked(box.isEnabled() && !mInspDetail.ResponsibleTenants.contains((long)box.getId()) ? false : true);
				responsibleTenantsList.addView(box);
				box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The click has already toggled the box, so when unchecking it leaves no
						// box checked, it is re-checked and the detail is left unchanged; at least
						// one box stays checked. Otherwise the tenant is removed from or added to
						// the detail.
						CheckBox b = (CheckBox)view;
						if (!b.isChecked()) {
							boolean oneOrMoreIsSet = false;
							for (int i = 0; i < responsibleTenantsList.getChildCount(); ++i) {
								CheckBox c = (CheckBox)responsibleTenantsList.getChildAt(i);
								if (c.isChecked()) {
									oneOrMoreIsSet = true;
									break;
								}
							}
							if (!oneOrMoreIsSet) {
								b.setChecked(true);
							}
							else {
								mInspDetail.removeResponsibleTenant((long)view.getId());
							}
						}
						else {
							mInspDetail.addResponsibleTenant((long)view.getId());
						}
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			Log.d(TAG, "Activity state: onCreate()");
			super.onCreate(savedInstanceState);

			// The stored flag is read only when SettingsTEMP has a non-null value for it;
			// otherwise the default of true stays.
			boolean bSettingExists = Global.ds.getLong("select count(bCreateAutoRateGroup) from SettingsTEMP", null) != 0;
			if (bSettingExists)
				bCreateAutoRateGroup = Global.ds.getLong("select bCreateAutoRateGroup from SettingsTEMP", null) != 0;
			myParent = getActivity();
			mIsXLargeScreen = Common.isXLargeScreen(myParent);
			Bundle myBundle = getArguments();
			// Missing arguments jump to the catch below, which logs the error and shows an alert;
			// the detail fields are then not loaded.
			if (myBundle == null) {
				throw new Exception("Invalid Inspection ID");
			}

			mInspDetail = new InspDetail(myBundle.getInt("hSingle"));
			mInspection = new Inspection(mInspDetail.gethInspection());
			mIsWithChildren = myBundle.getBoolean("isWithChildren");
			sNotes = mInspDetail.getNote();
			inspDetailRatingType = mInspDetail.getRatingDataType();

			// The no_rating string is put in front of the list. For example, "A^B" becomes
			// no_rating, "A", "B", and "^A^B" gives the same three because its own leading "^"
			// supplies the separator. A null or blank list leaves only no_rating.
			String strListValues = mInspDetail.getListValues();
			if (strListValues != null) {
				if (strListValues.trim().length() > 0) {
					if (strListValues.startsWith("^")) {
						mRatingValues = (getString(R.string.no_rating) + mInspDetail.getListValues()).split("\\^");
					}
					else {
						mRatingValues = (getString(R.string.no_rating) + "^" + mInspDetail.getListValues()).split("\\^");
					}
				}
				else
					mRatingValues = new String[] { getString(R.string.no_rating) };
			}
			else
				mRatingValues = new String[] { getString(R.string.no_rating) };

			// Tally ratings are taken from the arguments
			if (inspDetailRatingType == InspDetail.RatingType.TALLY)
				sRating = new StringBuilder(myBundle.getString("Rating"));
			else
				sRating = new StringBuilder(mInspDetail.getValue());

			// Built the same way as the rating list, but the length is checked without trimming,
			// so a whitespace-only list adds one more entry after no_responsibility.
			strListValues = mInspDetail.getRespListValues();
			if (strListValues != null) {
				if (strListValues.length() > 0) {
					if (strListValues.startsWith("^")) {
						mResponsibilityValues = (getString(R.string.no_responsibility) + mInspDetail.getRespListValues()).split("\\^");
					}
					else {
						mResponsibilityValues = (getString(R.string.no_responsibility) + "^" + mInspDetail.getRespListValues()).split("\\^");
					}
				}
				else
					mResponsibilityValues = new String[] { getString(R.string.no_responsibility) };
			}
			else
				mResponsibilityValues = new String[] { getString(R.string.no_responsibility) };
			mNumberOfObservations = Observation.getNumberOfObservations(mInspDetail.gethMy());

			// Keeps the soft keyboard hidden when the tab opens.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		catch (Exception ex) {
			String strErrMessage = "Error loading Ratings tab: " + ex.getMessage();
			Common.Utils.logException(strErrMessage, ex);
			Log.e(TAG, strErrMessage);
			Common.ysiDialog.Alert(getActivity(), strErrMessage, true);
		}
	}

	@Override
	public void onResume() {
		try {
			Log.d(TAG, "state: onResume()");
			super.onResume();
			// A reset requested by resetRating is applied here, once the fragment is visible
			// again.
			if (mResetRatingSpinner) {
				setRatingSpinnerSelection();
				mResetRatingSpinner = false;
			}
			// This refills each tally field from sRating by position, with empty pieces as 0;
			// sRating must hold no more values than there are fields.
			if (inspDetailRatingType == InspDetail.RatingType.TALLY) {
				String[] ratingValues = sRating.toString().split("\\^");

				for (int i = 0; i < ratingValues.length; i++) {
					if (ratingValues[i].length() == 0)
						ratingValues[i] = "0";
					txtTallyRating[i].setValue(Long.valueOf(ratingValues[i]));
				}

				txtNotes.setText(sNotes);
			}
		}
		catch (Exception ex) {
			String strErrMessage = "Error resuming the Ratings fragment: " + ex.getMessage();
			Common.Utils.logException(strErrMessage, ex);
			Log.e(TAG, strErrMessage);
			Log.e(TAG, ex.getStackTrace().toString());
			ex.printStackTrace(System.err);
			Common.ysiDialog.Alert(getActivity(), strErrMessage, true);
		}
	}

	// updates the date in the TextView
	private void updateDisplay() {
		// Date-times use the default locale's SHORT date and time style; dates use the device's
		// date format setting.
		if (inspDetailRatingType == InspDetail.RatingType.DATETIME) {
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			txtDateTypeRating.setText(format.format(mRatingCalendar.getTime()));
		}
		else {
			DateFormat format = android.text.format.DateFormat.getDateFormat(myParent.getApplicationContext());
			txtDateTypeRating.setText(format.format(mRatingCalendar.getTime()));
		}
	}

	/** Changes a FAIL rating to blank and flags the rating spinner for reset */
	public void resetRating() {
		RatingCode rating;
		// A stored FAIL rating is cleared and saved right away.
		if (mInspDetail.getRatingCode() == RatingCode.FAIL) {
			mInspDetail.setValue("");
			mInspDetail.Update();
		}
		// The rating code is worked out again from the spinner's current selection; if that is
		// still FAIL, the next onResume reselects from the stored value, which now points to index
		// 0 because the value was cleared. ddRatings must have a selected item here.
		rating = InspDetail.ratingCodeFromValues(mInspDetail.getRequired(), ddRatings.getSelectedItem().toString(), mInspDetail.getRatingDataType()
				.stringValue(), mInspDetail.getListValues(), mInspDetail.getBaseRatings(), mInspDetail.getRatingName());
		if (rating == RatingCode.FAIL) {
			mResetRatingSpinner = true;
		}
	}

	// Selects the stored rating in the spinner
	private void setRatingSpinnerSelection() {
		int nDropDownIndex = 0;

		if (!(mInspDetail.getValue() == null || mInspDetail.getValue().trim().equals(""))) {
			// The search starts after the no_rating entry and stops at the first exact match; a
			// blank value or no match selects index 0.
			for (int j = 1; j < mRatingValues.length; j++) {
				if (mRatingValues[j].equals(mInspDetail.getValue())) {
					nDropDownIndex = j;
					break;
				}
			}
		}
		ddRatings.setSelection(nDropDownIndex);
		// Keep sRating in step with the selection
		sRating = new StringBuilder(mRatingValues[nDropDownIndex]);
	}

}
