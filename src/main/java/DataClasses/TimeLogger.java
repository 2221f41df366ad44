/*
 * Times work on one inspection. startTime records a start timestamp and, when a location is
 * available, its coordinates. stopTime records the stop values, writes one row to the time log
 * table and resets the logger for the next run. Calls must alternate start then stop, and each
 * method throws when called out of that order. hasLogRecords checks whether any rows already exist
 * for the inspection.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class TimeLogger {
	private int					hInspection;
	private boolean				timeStarted;
	private String				startTime;
	private String				stopTime;
	private String				startLatitude;
	private String				startLongitude;
	private String				stopLatitude;
	private String				stopLongitude;

	public TimeLogger(int hInspection) {
		this.hInspection = hInspection;
		Clear();
	}

	private void Clear() {
		timeStarted = false;
		startTime = "";
		stopTime = "";
		startLatitude = "";
		startLongitude = "";
		stopLatitude = "";
		stopLongitude = "";
	}

	public boolean TimeStarted() {
		return timeStarted;
	}

	public boolean startTime() throws Exception {
		if (timeStarted || !startTime.equals("")) {
			throw new Exception("Can't start timer because timer is already started.");
		}
		// The pattern uses a 12-hour clock with an AM/PM marker in US locale, so the time part
		// looks like "02:05:09PM".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssaa", Locale.US);
		startTime = dateFormat.format(Calendar.getInstance().getTime());
		timeStarted = true;

		if (Global.locationProvider != null && Global.locationProvider.getLocation() != null) {
			// Six decimal places with a US locale give a dot separator, so 12.3456789 becomes
			// "12.345679"; without a location the fields stay empty strings.
			startLatitude = String.format(Locale.US, "%.6f", Global.locationProvider.getLocation().getLatitude());
			startLongitude = String.format(Locale.US, "%.6f", Global.locationProvider.getLocation().getLongitude());
		}

		return timeStarted;
	}

	public boolean stopTime() throws Exception {
		if (!timeStarted || startTime.equals("")) {
			throw new Exception("Can't stop timer because timer was never started.");
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssaa", Locale.US);
		stopTime = dateFormat.format(Calendar.getInstance().getTime());

		if (Global.locationProvider != null && Global.locationProvider.getLocation() != null) {
			stopLatitude = String.format(Locale.US, "%.6f", Global.locationProvider.getLocation().getLatitude());
			stopLongitude = String.format(Locale.US, "%.6f", Global.locationProvider.getLocation().getLongitude());
		}

		ContentValues cv = new ContentValues();
		cv.put("hInspection", hInspection);
		cv.put("dtStart", startTime);
		cv.put("dtStop", stopTime);
		cv.put("StartLatitude", startLatitude);
		cv.put("StartLongitude", startLongitude);
		cv.put("StopLatitude", stopLatitude);
		cv.put("StopLongitude", stopLongitude);
		try {
			Global.ds.BeginTransaction();
			// The row is always written to the permanent table; a result of zero or less throws
			// before the transaction is marked successful.
			if (Global.ds.InsertOrThrow(DataStoreHelper.DatabaseTable.TIME_LOG.getName(false), cv) <= 0) {
				throw new Exception("Error creating log event");
			}

			Global.ds.SetTransactionSuccessful();
		} finally {
			Global.ds.EndTransaction();
		}

		// Clear runs only after a successful insert, so a failed write leaves the timer running
		// with its start values; after Clear the return value is false.
		Clear();

		return timeStarted;
	}

	// Empty when the timer is not running
	public String getCurrentStartTime() {
		return startTime;
	}

	public String getCurrentStopTime() {
		return stopTime;
	}

	public int getInspectionID() {
		return hInspection;
	}

	// Anything to report?
	public boolean hasLogRecords() {
		String sql = "SELECT * FROM " + DataStoreHelper.DatabaseTable.TIME_LOG.getName(false) + " WHERE hInspection = "
				+ hInspection;
		Cursor cur = Global.ds.Read(sql);
		if (cur.getCount() > 0) {
			cur.close();
			return true;
		} else {
			cur.close();
			return false;
		}
	}

}
