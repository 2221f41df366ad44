/*
 * Shows the logged work intervals of one inspection as a table, with one row per TimeLog record, a
 * row for a clock that is still running, and a bold total row. onCreate reads the inspection key
 * into hMy. onCreateView inflates the layout and remembers how many children the table already
 * holds; when hMy is positive it shows a progress dialog and starts TimeLogThread. The thread
 * reads the rows and sends each built TableRow through mHandler, with a progress percentage in
 * arg1. The handler buffers the rows and only inserts them, replacing any earlier data rows, when
 * the percentage reaches 100.
 */
package evremex.Android.Inspections;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class TimeLogScreenFragment extends Fragment {

	public final static String FRAGMENT_NAME = "time_log_fragment"; //$NON-NLS-1$	
	
	private final static int NO_RESULT = -1;
	
	private Button btnPrevious;
	private FragmentActivity mActivity = null;
	/**
	 * Set in onCreate from Common.isXLargeScreen; when true, Previous pops this fragment off the
	 * back stack, otherwise it finishes the host activity with NO_RESULT.
	 */
	private boolean mIsXLargeScreen = false;

	private int hMy;															//Current Inspection primary key
	private TextView lblSubTitle, lblStartTime, lblStopTime, lblDuration;		//Labels
	private TableLayout timeLogTable;											//Table to store data
	/**
	 * Number of children the table has from the layout before any data rows are added; the handler
	 * removes views only from this index onward, so header rows survive a reload.
	 */
	private int mTableStartPosition ;
	private TimeLogThread mTimeLogThread;										//Used to run the TimeLogThread

	private static final String TAG = "evremex.Android.Inspections.TimeLogScreen";		//Custom TAG for logging
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timelog_screen_fragment, container, false);										

		lblSubTitle = (TextView) view.findViewById(R.id.lblSubTitle);
		// hMy is already set here because onCreate runs before onCreateView.
		lblSubTitle.setText(getString(R.string.inspection_log_for_,	hMy));
		timeLogTable = (TableLayout) view.findViewById(R.id.LogTable);
		mTableStartPosition = timeLogTable.getChildCount();
		
		//Table headers
		lblStartTime = (TextView) view.findViewById(R.id.lblStartTime);
		lblStopTime = (TextView) view.findViewById(R.id.lblStopTime);
		lblDuration = (TextView) view.findViewById(R.id.lblDuration);
				
		//Previous button
		btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(mIsXLargeScreen) {
					mActivity.getSupportFragmentManager().popBackStackImmediate();
				} else {			
					mActivity.setResult(NO_RESULT); 
					mActivity.finish();
				}
			}
		});
		
		// A missing key leaves hMy at 0, so nothing is loaded and no progress dialog is shown.
		if (hMy > 0) {
			// Create a new thread to load TimeLog table
			
			Common.ysiProgressDialog.show(mActivity, getString(R.string.loading_inspections_time_log_), ProgressDialog.STYLE_HORIZONTAL);
			mTimeLogThread = new TimeLogThread();
			mTimeLogThread.start();
		}
		
        return view;
	}

	/**
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity state: onCreate()"); //$NON-NLS-1$
		super.onCreate(savedInstanceState);
		// Cached so the background thread and the handler can build views and show dialogs later.
		mActivity = getActivity();
		mIsXLargeScreen = Common.isXLargeScreen(mActivity);


		/* Retrieve Intent extra. */
		Bundle b = getArguments(); 				
		try {
			if (null != b) {
				hMy = b.getInt("hMy"); //$NON-NLS-1$
				
				// getInt returns 0 for an absent key, so zero counts as missing; both throws land
				// in the catch below, which logs and alerts, and the fragment still creates its
				// view.
				if (0 == hMy) { throw new Exception("Invalid Inspection ID"); }
			} else {
				throw new Exception("Invalid Inspection ID");
			}
		} catch (Exception e) {
			String strMsg = "Error loading the Time Log: " + e.getMessage(); //$NON-NLS-1$
			Common.Utils.logException(strMsg, e);
			Common.ysiDialog.Alert(mActivity, strMsg, true);
		}
	}
	
    public class TimeLogThread extends Thread {
		/**
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			Cursor result = null;
			int rowNumber = 0;
			try {
				String startDate, stopDate;
				long numRows = 0;
				try {
					//Get the number of rows for this Inspection
					numRows = Global.ds.getLong("SELECT count(*) FROM TimeLog WHERE hInspection = " + hMy, null);
				} catch (final Exception e) {
					//Error retrieving number of rows, show dialog
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Common.ysiProgressDialog.dismiss(mActivity);
							String strMsg = "Error drawing table: " + e.getMessage(); //$NON-NLS-1$
							Common.Utils.logException(strMsg, e);
							Common.ysiDialog.Alert(mActivity, strMsg, true);
						}
					});
				}
				
				//Build the table
				TableRow newRow;
				result = Global.ds.Read("SELECT dtStart, dtStop FROM TimeLog WHERE hInspection = " + hMy + " ORDER BY _id");
				Message msg;
				GregorianCalendar startTime = null;
				GregorianCalendar stopTime;
				long startMillis, endMillis;
				double totalTimeInMS = 0;
				// moveToPosition returns false once rowNumber passes the last row, which ends the
				// loop; rowNumber is then the row count and becomes the id of the next row built.
				for (result.moveToFirst(); result.moveToPosition(rowNumber); rowNumber++) {
					//Assign values from database
					newRow = createTableRow(result.getString(0), result.getString(1), rowNumber);
					
					startMillis = GetDate(result.getString(0)).getTimeInMillis();
					endMillis = GetDate(result.getString(1)).getTimeInMillis();
					// Adds seconds, not milliseconds: an interval from 09:00:00AM to 09:30:00AM
					// adds 1800.0.
					totalTimeInMS += (endMillis-startMillis)/1000.00;
					
					// Add row to table
					msg = mHandler.obtainMessage();
					// Percentage of rows sent so far: row index 3 of 10 gives 30, and the last row
					// of 10 gives 90, so the handler keeps buffering while the loop runs.
					msg.arg1 = (int) (((double) rowNumber / (double) numRows) * 100.00);
					msg.obj = newRow;
					mHandler.sendMessage(msg);
				}
				
				//Calculate the current time if clock is still running
				msg = mHandler.obtainMessage();
				// A null obj only updates the progress bar; the handler adds nothing for it.
				msg.arg1 = 99; //Leave 1 point for last msg
				// A running clock is shown as an open interval: an empty stop date makes
				// createTableRow show "--" for stop and duration.
				if (Global.timeLog.TimeStarted()){
					startDate = Global.timeLog.getCurrentStartTime();
					newRow = createTableRow(startDate, "", rowNumber);
					msg.obj = newRow;
					rowNumber ++;
				} else {
					msg.obj = null;
				}
				mHandler.sendMessage(msg);
				//Add last row to the table
				msg = mHandler.obtainMessage();
				msg.arg1 = 100;
				// Adds the elapsed time of the running interval up to now, so the total includes
				// it.
				if (Global.timeLog.TimeStarted()){
					startDate = Global.timeLog.getCurrentStartTime();
					startTime = GetDate(startDate);
					startMillis = startTime.getTimeInMillis();
					stopTime = (GregorianCalendar) GregorianCalendar.getInstance();
					endMillis = stopTime.getTimeInMillis();
					totalTimeInMS += (endMillis-startMillis)/1000.00;
					Log.d (TAG, "!!! startDate: " + startTime + "; stopDate: " + stopTime + "; (endMillis-startMillis)/1000.0=" + (endMillis-startMillis)/1000.00);
				}
				// Add row to table
				newRow = getTotalDurationTableRow(totalTimeInMS, rowNumber);
				msg.obj = newRow;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				final Exception exc = e;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Common.ysiProgressDialog.dismiss(mActivity);
						String strMsg = "Error drawing table: " + exc.getMessage(); //$NON-NLS-1$
						Common.Utils.logException(strMsg, exc);
						Common.ysiDialog.Alert(mActivity, strMsg, true);
					}
				});
			} finally {
				// Closes the cursor on both the success and error paths.
				if (result != null) result.close();
			}
		}

		/**
		 * Builds one interval row with its id set to rowNumber; odd rows get the alternate
		 * background color. Dates are shown as the device's date format, a line break, then its
		 * time format. Duration is rounded up to whole minutes: 90 seconds gives 1.5, shown as 2;
		 * anything under one minute uses the _1_min_ string.
		 */
		private TableRow createTableRow(String startDate, String stopDate, int rowNumber) {
			TextView txtStartTime;
			TextView txtStopTime;
			TextView txtDuration;
			GregorianCalendar startTime, stopTime;
			long startMillis, stopMillis;
			TableRow row = new TableRow(mActivity);
			row.setId(rowNumber);
			if (rowNumber % 2 != 0 ){
				row.setBackgroundColor(getResources().getColor(R.color.TableRowAltBorder));
			} else {
				row.setBackgroundColor(Color.WHITE);
			}

			txtStartTime = new TextView(mActivity);
			txtStopTime = new TextView(mActivity);
			txtDuration = new TextView(mActivity);
			
			//Calculate the start date/time
			startTime = GetDate (startDate);
			startMillis = startTime.getTimeInMillis();

			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mActivity.getApplicationContext());
		
			String lang= Locale.getDefault().getISO3Language();
			if (lang.equalsIgnoreCase("ara")){
				txtStartTime.setText(dateFormat.format(startTime.getTime()) + "\n" + timeFormat.format(startTime.getTime()));
			} else {
				txtStartTime.setText(dateFormat.format(startTime.getTime()) + "\n" + timeFormat.format(startTime.getTime()));
			}
			
			
			//Calculate the stop date/time
			if (stopDate.length() > 0) {
				stopTime = GetDate(stopDate);
				stopMillis = stopTime.getTimeInMillis();
				
				if (lang.equalsIgnoreCase("ara")){
					txtStopTime.setText(dateFormat.format(stopTime.getTime()) + "\n" + timeFormat.format(stopTime.getTime()));
				} else {
					txtStopTime.setText(dateFormat.format(stopTime.getTime()) + "\n" + timeFormat.format(stopTime.getTime()));
				}
				//Calculate the duration
				double durationInMins = ((stopMillis-startMillis)/1000.00)/60.00;
				if (durationInMins<1){
					txtDuration.setText(getString(R.string._1_min_));
				} else {
					txtDuration.setText(getString(R.string._min_, (int) Math.ceil(durationInMins)));
				}
			} else {
				txtStopTime.setText("--"); // If the stop date is blank then we set the stoptime to -- 
				txtDuration.setText("--"); // and duration as --
			}
			
			//Set Text Size
			txtStartTime.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, lblStartTime.getTextSize());
			txtStopTime.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, lblStopTime.getTextSize());
			txtDuration.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, lblDuration.getTextSize());

			//Set Text color
			txtStartTime.setTextColor(Color.BLACK);
			txtStopTime.setTextColor(Color.BLACK);
			txtDuration.setTextColor(Color.BLACK);
			
			// When the default locale's language is Arabic, cells are added in reverse order and
			// right-aligned; the header layout params are reused in both orders so the cells line
			// up under their columns.
			if (lang.equalsIgnoreCase("ara")){
				txtDuration.setGravity(Gravity.RIGHT);
				txtStopTime.setGravity(Gravity.RIGHT);
				
				row.addView(txtDuration, lblDuration.getLayoutParams());
				row.addView(txtStopTime, lblStopTime.getLayoutParams());
				row.addView(txtStartTime, lblStartTime.getLayoutParams());
			} else {
				row.addView(txtStartTime, lblStartTime.getLayoutParams());
				row.addView(txtStopTime, lblStopTime.getLayoutParams());
				row.addView(txtDuration, lblDuration.getLayoutParams());
			}
			return row;
		}

		/**
		 * Builds the total row from a sum in seconds, rounded up to whole minutes: 1845 seconds
		 * gives 30.75, shown as 31. The label and value take 0.7 and 0.3 of the width, in reverse
		 * order for Arabic.
		 */
		private TableRow getTotalDurationTableRow(double totalTimeInMS, int rowNumber) {
			
			TextView lblTitle;
			TextView txtDuration;
			TableRow row = new TableRow(mActivity);
			row.setId(rowNumber);
			row.setBackgroundColor(Color.WHITE);

			lblTitle = new TextView(mActivity);
			txtDuration = new TextView(mActivity);

			lblTitle.setText(R.string.total_duration);
			lblTitle.setTypeface(null, Typeface.BOLD);
			txtDuration.setText(getString(R.string._min_,(int) Math.ceil(totalTimeInMS/60.00)));
			txtDuration.setTypeface(null, Typeface.BOLD);
			
			lblTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, lblStartTime.getTextSize());
			txtDuration.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, lblDuration.getTextSize());

			lblTitle.setTextColor(getResources().getColor(R.color.DefaultTextColor));
			txtDuration.setTextColor(getResources().getColor(R.color.DefaultTextColor));

			String lang= Locale.getDefault().getISO3Language();
			if (lang.equalsIgnoreCase("ara")){
				row.addView(txtDuration, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT, 0.3F));
				row.addView(lblTitle, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT, 0.7F));
			} else {
				row.addView(lblTitle, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT, 0.7F));
				row.addView(txtDuration, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT, 0.3F));
			}
			return row;		
		}

		/**
		 * dateToParse has the format: yyyy-MM-dd hh:mm:ssaa
		 * @param dateToParse
		 * @return GregorianCalendar
		 */
		private GregorianCalendar GetDate(String dateToParse){
			GregorianCalendar cal = null;
			Date date = null;
			
			// Uses a 12-hour clock with an AM/PM marker; Locale.US makes the marker parse the same
			// on any device. With a ParsePosition, an unparseable string makes parse return null
			// rather than throw; setTime then throws, and run's catch reports it in an error
			// dialog.
			String pattern = "yyyy-MM-dd hh:mm:ssaa"; //$NON-NLS-1$
			SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
			date = formatter.parse(dateToParse, new ParsePosition(0));
			
			cal = new GregorianCalendar();
			cal.setTime(date);
			
			return cal;
		}
	}
    
	/** Rendering progress messages. */
	private final Handler mHandler = new Handler() {
		
		// Runs on the main thread and holds rows between messages until the final one; it is
		// cleared after rendering, so a later load starts empty.
		List<TableRow> rows = new ArrayList<TableRow>();
		
		public void handleMessage(Message msg) {
			int total = msg.arg1;
			Common.ysiProgressDialog.setProgress(mActivity, total);
			if (msg.obj != null) {
				rows.add((TableRow) msg.obj);
			}
			// The table changes only at 100: old data rows after the headers are removed, and the
			// buffered rows are added in the order they arrived.
			if (total >= 100) {
				if (timeLogTable.getChildCount() > mTableStartPosition) {
					timeLogTable.removeViews(mTableStartPosition, timeLogTable.getChildCount() - mTableStartPosition);
				}
				Common.ysiProgressDialog.setMessage(mActivity, "Rendering. . ."); //$NON-NLS-1$
				for (int i=0; i < rows.size(); i++) {
					timeLogTable.addView(rows.get(i));
				}
				rows.clear();
				Common.ysiProgressDialog.dismiss(mActivity);
			}
		}
	};
	
}
