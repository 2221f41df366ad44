/*
 * Shows the observations of one inspection detail as a checkable list with editable charge
 * amounts, and saves the user's choices. onCreate reads the inspection and detail ids from the
 * arguments, loads the caret-separated texts already selected, and builds the query. onCreateView
 * wires the buttons and list, then starts ObservationsThread, which reads rows off the UI thread
 * and posts one message per row plus a closing one to the handler. The handler appends each
 * RowData to the shared list, records its loaded state for change detection, and refreshes the
 * adapter on the closing message. Submit validates amounts, rewrites the selections and marks the
 * inspection completed, while Cancel or back first checks for unsaved edits.
 */
package evremex.Android.Inspections;

import Components.CurrencyTextWatcher;
import Components.DoubleInput;
import Components.DoubleInputValueChangedListener;

import DataClasses.Inspection;
import DataClasses.Observation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ObservationsFragment extends Fragment implements DoubleInputValueChangedListener {
	public static final String FRAGMENT_NAME = "observations_fragment";
	private static final String TAG = "evremex.Android.Inspections.Observations";

	private int mInspectionId;
	private String hDetail;
	private String mObservationsSQL;

	private ListView mObservationsListView;
	private ArrayList<RowData> mObservationsList;
	private ObservationsListAdapter mObservationsListAdapter;
	private FragmentActivity mActivity = null;
	private CheckBox chkSelectAll;
	private Button btnSubmit;
	private Button btnCancel;
	/**
	 * Written by the worker thread from the cursor count before it posts any row; the handler
	 * compares each message's arg1 with it to recognise the closing message.
	 */
	private int mTotalObservations = 0;
	/**
	 * Caret-separated texts of the observations already selected for this detail; the worker
	 * splits it to preset each row's check box.
	 */
	private String mSelectedObservations;
	/**
	 * These bounds clamp variable amounts in getView and are checked again on submit.
	 */
	private static final double MIN_CHARGE_AMOUNT = -100000000000.00;
	private static final double MAX_CHARGE_AMOUNT = 100000000000.00;
	private ObservationsThread mObservationsThread;
	private boolean mIsXLargeScreen = false;
	/**
	 * Keyed by list index, holding bSelected and dChargeAmount as loaded; CheckValuesChanged looks
	 * rows up here by index, so each row added to mObservationsList needs an entry at the same
	 * index.
	 */
	private HashMap<Integer, ContentValues> mOriginalObservations;


	/**
	 * One list row. The amount is kept as text and rewritten as a two-decimal US-locale string
	 * after edits, so Double.parseDouble reads it whatever the device locale.
	 */
	private class RowData {
		private String sObservation;
		private String dChargeAmount;
		private boolean bVariableCharge;
		private boolean bSelected;
		private boolean bRequirePhoto;

		public RowData(String sObservation, boolean bSelected, String dChargeAmount, boolean bVariableCharge, boolean bRequirePhoto) {
			this.sObservation = sObservation;
			this.bSelected = bSelected;
			this.dChargeAmount = dChargeAmount;
			this.bVariableCharge = bVariableCharge;
			this.bRequirePhoto = bRequirePhoto;
		}
	}

	private class ObservationsListAdapter extends BaseAdapter {
		public EditText currentInput = null;
		private LayoutInflater mLayoutInflater;
		private List<RowData> mRowList;
		/**
		 * Texts of the checked rows, kept alongside each RowData.bSelected; areAllSelected
		 * compares its size with the row count.
		 */
		private ArrayList<String> mSelectedObservationsList = new ArrayList<String>();

		public ObservationsListAdapter(Context context, List<RowData> list) {
			this.mRowList = list;
			this.mLayoutInflater = LayoutInflater.from(context);
			this.mSelectedObservationsList = new ArrayList<String>();
		}

		/**
		 * Adds only when checked and absent, and removes only when unchecked and present, so
		 * repeating a call with the same state changes nothing.
		 */
		public void setSelectedValue(String sObservation, boolean bIsChecked) {
			if (!mSelectedObservationsList.contains(sObservation) && bIsChecked) {
				mSelectedObservationsList.add(sObservation);
			} else if (mSelectedObservationsList.contains(sObservation) && !bIsChecked) {
				mSelectedObservationsList.remove(sObservation);
			}
		}

		/**
		 * Sets every row's flag and rebuilds the text list from scratch: all texts when checking,
		 * empty when clearing.
		 */
		public void setCheckedOrUnchecked(boolean bIsChecked) {
			mSelectedObservationsList.clear();
			for (int i = 0; i < this.mRowList.size(); i++) {
				this.mRowList.get(i).bSelected = bIsChecked;
				if (bIsChecked)
					mSelectedObservationsList.add(this.mRowList.get(i).sObservation);
			}
		}

		/**
		 * With no rows both sizes are 0, so this returns true.
		 */
		public boolean areAllSelected() {
			return (mSelectedObservationsList.size() == this.mRowList.size());
		}

		@Override
		public int getCount() {
			return this.mRowList != null ? this.mRowList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.mRowList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;

			// A recycled row view is reused as is; listeners and state are reapplied below on
			// every call, so they always match the current position.
			if (convertView == null) {
				convertView = this.mLayoutInflater.inflate(R.layout.row_observation, null);
				view = convertView;
			} else {
				view = convertView;
			}

			CheckBox chkSelect = (CheckBox) view.findViewById(R.id.chkSelect);
			TextView lblObservation = (TextView) view.findViewById(R.id.lblObservation);
			DoubleInput txtValue = (DoubleInput) view.findViewById(R.id.txtValue);

			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			txtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			txtValue.setOnFocusChangeListener(CurrencyTextWatcher.getInstance());
	    	// Records the touched field and hands it to the shared CurrencyTextWatcher; returning
	    	// false lets normal touch handling still focus the field.
	    	txtValue.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (v instanceof EditText)
						currentInput = (EditText)v;
					CurrencyTextWatcher.getInstance().setInstance(currentInput);
					return false;
				}
			});

	    	// The widget's own range is ±1,000,000, and it does not check that range when focus is
	    	// lost.
	    	txtValue.setMaximum(1000000);
	    	txtValue.setMinimum(-1000000);
	    	txtValue.setCheckRangeOnFocusLost(false);

	    	// Updates both the text list and the row flag, then syncs Select All. setChecked
	    	// further down runs after this is attached, so rebinding a row can also pass through
	    	// here with its stored state.
	    	chkSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String sObservation = mRowList.get(position).sObservation;
					setSelectedValue(sObservation, isChecked);
					mRowList.get(position).bSelected = isChecked;
					chkSelectAll.setChecked(areAllSelected());
				}
			});

			if (Global.viewFinalizedInspection) {
				Common.Utils.makeViewOnly(chkSelect);
				Common.Utils.makeViewOnly(txtValue);
			}
			else {
				// The amount is editable only for variable-charge rows, and only when this field
				// has focus or no other DoubleInput does; otherwise it is disabled and
				// unfocusable.
				if (mRowList.get(position).bVariableCharge &&
						(getActivity().getCurrentFocus() == txtValue || !(getActivity().getCurrentFocus() instanceof DoubleInput))) {
					txtValue.setEnabled(true);
					txtValue.setFocusableInTouchMode(true);
					//Only allow minus sign for locales other than Arabic
					if (Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")==false) {
						// The signed flag lets the keyboard offer a minus sign.
						txtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					}
	            } else {
	            	txtValue.setEnabled(false);
	            	txtValue.setFocusable(false);
	            }
			}

			// Odd positions (1, 3, 5 …) get the alternate colour, even ones white.
			if (position % 2 != 0)
				view.setBackgroundColor(getResources().getColor(R.color.TableRowAltBackgroundColor));
			else
				view.setBackgroundColor(Color.WHITE);

			chkSelect.setChecked(mRowList.get(position).bSelected);

			// An asterisk marks rows that require a photo.
			if (mRowList.get(position).bRequirePhoto) {
				lblObservation.setText(mRowList.get(position).sObservation + "*");
			} else {
				lblObservation.setText(mRowList.get(position).sObservation);
			}
			// The position stored here is how onDoubleInputChanged finds the row to update.
			txtValue.setHolder(position);
			txtValue.setDoubleInputValueChangedListener(ObservationsFragment.this);

            RowData rowData = this.mRowList.get(position);
            // dChargeAmount must hold a parseable number at this point.
            double tempAmount = Double.parseDouble(rowData.dChargeAmount);

			// Only variable amounts are clamped and reformatted; for example 2e11 becomes
			// "100000000000.00". Fixed amounts keep their loaded text.
			if (rowData.bVariableCharge) {
                if (tempAmount < MIN_CHARGE_AMOUNT)
                    tempAmount = MIN_CHARGE_AMOUNT;
                else if (tempAmount > MAX_CHARGE_AMOUNT)
                    tempAmount = MAX_CHARGE_AMOUNT;
                rowData.dChargeAmount = String.format(Locale.US, "%.2f", tempAmount);
            }
            txtValue.setValue(tempAmount);

			return view;
		}
	}

	/**
	 * Runs on the thread that built the fragment. With 3 rows the worker sends arg1 0, 1 and 2
	 * with rows, then arg1 3 with no row, and only that last message meets arg1 >= total,
	 * refreshes the list and dismisses the dialog. With no rows the total stays 0 and the closing
	 * message arg1 0 takes the same path.
	 */
	private final Handler mObservationsThreadMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Common.ysiProgressDialog.setProgress(mActivity, msg.arg1);
			Common.ysiProgressDialog.setMax(mActivity, mTotalObservations);
			if (msg.obj != null) {
				mObservationsList.add(((RowData) msg.obj));
				ContentValues cv = new ContentValues();
				cv.put("bSelected", ((RowData) msg.obj).bSelected);
				cv.put("dChargeAmount", ((RowData) msg.obj).dChargeAmount);
				// size() - 1 is the index the row was just appended at, keeping both collections
				// aligned.
				mOriginalObservations.put(mObservationsList.size() - 1, cv);
			}
			if (msg.arg1 >= mTotalObservations) {
				Common.ysiProgressDialog.setMessage(mActivity, getString(R.string.rendering_));
				if (mObservationsList != null) {
					mObservationsListAdapter.notifyDataSetChanged();
				}
				Common.ysiProgressDialog.dismiss(mActivity);
			} else {
				if (mTotalObservations == 0 || mObservationsList.size() == 0) {
					Common.ysiProgressDialog.dismiss(mActivity);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle state) {
		// Any failure, including missing arguments, is logged and shown as an alert; if it happens
		// before the list is created, mObservationsList stays null and onCreateView neither builds
		// the adapter nor starts loading.
		try {
			Log.d(TAG, "Activity State: onCreate()");
			super.onCreate(state);
			mActivity = getActivity();
			mIsXLargeScreen = Common.isXLargeScreen(mActivity);
			CurrencyTextWatcher.getInstance().setEnabled(true);

			Bundle args = getArguments();
			if (args != null) {
				mInspectionId = args.getInt("hInspection");
				hDetail = args.getString("hDetail");
			} else {
				throw new Exception("Observations are undefined");
			}

			// The first element of the returned array holds the selected texts.
			mSelectedObservations = Observation.getSelectedObservations(Integer.parseInt(hDetail))[0];

			mObservationsList = new ArrayList<RowData>();
			mOriginalObservations = new HashMap<Integer, ContentValues>();
			// The worker reads columns 0–3 by position, so their order here matters. Ordering by
			// _id keeps row indexes stable for the change-tracking map.
			mObservationsSQL = "SELECT sObservation, dChargeAmount, bVariableCharge, bRequirePhoto FROM Observation WHERE hDetail=" + hDetail
					+ " order by _id";
			// Pans the window instead of resizing it when the keyboard opens.
			mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		} catch (Exception e) {
			String s = "Error creating observation screen: " + e.getMessage();
			Common.Utils.logException(s, e);
            Log.e(TAG, s);
			Common.ysiDialog.Alert(mActivity, s, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The shared watcher is enabled only while this fragment is started.
		CurrencyTextWatcher.getInstance().setEnabled(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		CurrencyTextWatcher.getInstance().setEnabled(false);
	}

	/**
	 * Reads the observation rows on a background thread and passes each to the UI thread through
	 * the handler, never touching views itself.
	 */
	public class ObservationsThread extends Thread {
		private String mObservationsThreadSQL;

		public ObservationsThread(String observationsSQL) {
			this.mObservationsThreadSQL = observationsSQL;
		}

		@Override
		public void run() {
			Cursor observationsCursor = null;

			try {
				observationsCursor = Global.ds.Read(this.mObservationsThreadSQL);

				if (observationsCursor.moveToFirst()) {
					Message m;
					String sObservationText;
					boolean observationChecked;
					mTotalObservations = observationsCursor.getCount();
					RowData rowData;

					int i = 0;
					while (!observationsCursor.isAfterLast()) {
						sObservationText = observationsCursor.getString(0);
						observationChecked = false;
						// An empty selection string presets nothing; otherwise, for example, "A^B"
						// checks rows whose text is exactly "A" or "B".
						if (mSelectedObservations.length() > 0) {
							List<String> observations = Arrays.asList(mSelectedObservations.split("\\^"));
							observationChecked = observations.contains(sObservationText);
						}
						// Nonzero integers in columns 2 and 3 become true.
						rowData = new RowData(sObservationText, observationChecked, observationsCursor.getString(1), (observationsCursor.getInt(2) != 0) ? true : false, (observationsCursor.getInt(3) != 0) ? true : false);
						observationsCursor.moveToNext();
						m = mObservationsThreadMessageHandler.obtainMessage();
						m.arg1 = i++;
						m.obj = rowData;
						mObservationsThreadMessageHandler.sendMessage(m);
					}
				}

				// The closing message is sent even for an empty cursor, carrying the full count so
				// the handler can finish and dismiss the dialog.
				Message m = mObservationsThreadMessageHandler.obtainMessage();
				m.arg1 = observationsCursor.getCount();
				m.obj = null;
				mObservationsThreadMessageHandler.sendMessage(m);
			} catch (final Exception ex) {
				// The error dialog is posted to the handler's thread because views and dialogs are
				// handled there.
				mObservationsThreadMessageHandler.post(new Runnable() {
					public void run() {
						Common.ysiProgressDialog.dismiss(mActivity);
						String s = "Error drawing table: " + ex.getMessage();
						Common.Utils.logException(s, ex);
						Common.ysiDialog.Alert(mActivity, s, true);
					}
				});
			} finally {
                // The cursor is closed on every path, including errors.
                if (observationsCursor != null)
                    observationsCursor.close();
            }
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.observations_fragment, container, false);

		chkSelectAll = (CheckBox) view.findViewById(R.id.chkSelectAll);
		// Reassigning the adapter rebinds the visible rows, so their check boxes show the new
		// flags.
		chkSelectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (chkSelectAll.isChecked())
					mObservationsListAdapter.setCheckedOrUnchecked(true);
				else
					mObservationsListAdapter.setCheckedOrUnchecked(false);
				mObservationsListView.setAdapter(mObservationsListAdapter);
			}
		});

		btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// The local int shadows the string field of the same name.
					int hDetail = Integer.parseInt(ObservationsFragment.this.hDetail);

					// check charge amounts
					for (int i = 0; i < mObservationsListAdapter.getCount(); i++) {
						RowData rd = (RowData) mObservationsListAdapter.getItem(i);
						if (rd.bSelected && rd.bVariableCharge) {
							double chargeAmount = Double.parseDouble(rd.dChargeAmount);
							if (chargeAmount < MIN_CHARGE_AMOUNT || chargeAmount > MAX_CHARGE_AMOUNT) {
								NumberFormat f = NumberFormat.getInstance();
								f.setGroupingUsed(true);
								f.setMaximumFractionDigits(2);
								f.setMinimumFractionDigits(2);
								String msg = getString(R.string.expecting_rating_number_in_range,
										f.format(MIN_CHARGE_AMOUNT), f.format(MAX_CHARGE_AMOUNT));
								Common.ysiDialog.Alert(mActivity, msg, false);
								Log.e(TAG, msg);
								mObservationsListView.setSelection(i);
								return;
							}
						}
					}

					// Deselection runs before the loop, and then each selected row is written as
					// selected with its amount and variable flag.
					Observation.deselectObservations(hDetail);

					for (int i = 0; i < mObservationsListAdapter.getCount(); i++) {
						RowData rd = (RowData) mObservationsListAdapter.getItem(i);
						if (rd.bSelected) {
							Observation.Update(
									hDetail,
									rd.sObservation,
									true,
									rd.dChargeAmount,
									rd.bVariableCharge);
						}
					}

					Inspection inspection = new Inspection(mInspectionId);
					inspection.setCompleted(1);
					inspection.Update();

					// On extra-large screens the fragment is popped from the back stack; otherwise
					// the hosting activity finishes with RESULT_OK.
					if (mIsXLargeScreen == true) {
						mActivity.getSupportFragmentManager().popBackStackImmediate();
					} else {
						mActivity.setResult(Activity.RESULT_OK);
						mActivity.finish();
					}
				} catch (Exception e) {
					String s = "Unable to save your changes: " + e.getMessage();
					Common.Utils.logException(s, e);
					Common.ysiDialog.Alert(mActivity, s, false);
				}
			}
		});

		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		mObservationsListView = (ListView) view.findViewById(R.id.listviewObservations);

		// A null list here means onCreate failed early.
		if (mObservationsList != null) {
			mObservationsListAdapter = new ObservationsListAdapter(mActivity, mObservationsList);
			mObservationsListView.setAdapter(mObservationsListAdapter);
			mObservationsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mObservationsListView.setFocusable(false);
			// FOCUS_AFTER_DESCENDANTS lets the amount fields inside rows take focus.
			mObservationsListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}

		mObservationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!Global.viewFinalizedInspection) {
					// The list holds only visible children, so the child index is position minus
					// the first visible position; for example position 12 with 10 first visible
					// gives child 2. The check box is child 1 under Arabic, otherwise child 0.
					ViewGroup v = (ViewGroup) mObservationsListView.getChildAt(position - mObservationsListView.getFirstVisiblePosition());
					CheckBox chkSelect = (CheckBox) v.getChildAt((Locale.getDefault().getISO3Language().equalsIgnoreCase("ara"))?1:0);

					// toggle fires the check box listener from getView, which already updates the
					// row flag and text list; the call below repeats the update with the same
					// state, which changes nothing.
					chkSelect.toggle();
					String sObservation = ObservationsFragment.this.mObservationsList.get(position).sObservation;
					mObservationsListAdapter.setSelectedValue(sObservation, chkSelect.isChecked());
					chkSelectAll.setChecked(mObservationsListAdapter.areAllSelected());
				}
			}
		});

		// A finalized inspection makes Select All read-only and hides Submit.
		if (Global.viewFinalizedInspection) {
			Common.Utils.makeViewOnly(chkSelectAll);
			btnSubmit.setVisibility(View.GONE);
		}

		if (mObservationsList != null) {
			// The dialog shows progress while the worker loads rows, and the handler dismisses it
			// when loading ends.
			Common.ysiProgressDialog.show(mActivity, getString(R.string.loading_observations_list), 1);
			this.mObservationsThread = new ObservationsThread(this.mObservationsSQL);
			this.mObservationsThread.start();
		}
		return view;
	}

	@Override
	public void onDoubleInputChanged(DoubleInput view) {
		// The holder is the row position set in getView.
		Integer position = (Integer)view.getHolder();

		try {
			double amount = view.getValue();
			RowData rowData = (RowData) mObservationsListAdapter.getItem(position);
			// Stored as a two-decimal US string, for example 12.5 becomes "12.50". Any exception
			// is ignored, leaving the previous amount.
			rowData.dChargeAmount = String.format(Locale.US, "%.2f", amount);
		} catch (Exception e) { }

	}

	/**
	 * Compares each row with its loaded state at the same index; a changed selection or any
	 * difference in the amount text counts as a change.
	 */
	public boolean CheckValuesChanged() {
        ContentValues originalValues;
        RowData newValues;
        boolean valuesChanged = false;

        for (int i=0; i < mObservationsList.size(); i++) {
            newValues = this.mObservationsList.get(i);
            originalValues = this.mOriginalObservations.get(i);
            if (originalValues.getAsBoolean("bSelected") != newValues.bSelected)
                valuesChanged = true;
            else if (!originalValues.getAsString("dChargeAmount").equals(newValues.dChargeAmount))
                valuesChanged = true;
        }

		return valuesChanged;
	}

	private void goBack() {
		// Unsaved edits bring up an OK/Cancel prompt; otherwise the screen closes the same way as
		// after submit.
		if (CheckValuesChanged() == true) {
			Common.ysiDialog.OK_Cancel(mActivity, getString(R.string.data_not_saved_ok_cancel));
		} else {
			if (mIsXLargeScreen == true) {
				mActivity.getSupportFragmentManager().popBackStackImmediate();
			} else {
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
		}
	}

	/**
	 * Back goes through the same unsaved-changes check as Cancel.
	 */
	public void onBackPressed() {
		goBack();
	}
}
