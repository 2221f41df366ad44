/*
 * Hosts the editing screen for one inspection detail. It reads the inspection and detail handles
 * and two list positions from its arguments, loads the detail, and builds a tab host with rating,
 * image and voice child fragments, plus a fourth tab when the detail reports original inspection
 * ids. Saving reads the rating widgets, which Ratings exposes as static fields, and checks
 * required notes and images against database settings and picture files. It then writes the
 * detail, marks the inspection completed and hands an intent of modified ids, ratings and values
 * back to the caller. Going back compares the widgets with the values Ratings saved and asks
 * before discarding changes.
 */
package evremex.Android.Inspections;

import Components.LongInput;

import DataClasses.InspDetail;
import DataClasses.InspDetail.RatingCode;
import DataClasses.InspDetail.RatingType;
import DataClasses.Inspection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import evremex.Android.Inspections.DataStoreHelper.DatabaseTable;

public class TabScreenFragment extends Fragment {

	private static final String TAG = "InspMobile.TabScrFrag";
	public static final String FRAGMENT_NAME = "tab_screen_fragment";
	/**
	 * Result code used by setResultAndFinish when there is no pending return intent; a successful
	 * save passes 1 instead.
	 */
	private static final int NO_RESULT = -1;	

	/**
	 * The arguments bundle, handed unchanged to every tab, so each child fragment receives the
	 * same handles and positions.
	 */
	private Bundle mBundle;

	private int hInspection;
	private int hDetail;
	/**
	 * Static, so it is shared by every instance of this fragment and replaced each time onCreate
	 * finds arguments; the criteria button, save and updateRating all use whichever detail was
	 * loaded last.
	 */
	private static InspDetail mInspDetail;
	private String mNodeName;	
	/**
	 * Copied unchanged into the return intent under the same key it was read from.
	 */
	private int mFirstVisiblePosition;
	private int mNodePosition;
	private FragmentTabHostFixed tabHost;

	private FragmentActivity mActivity = null;
	/**
	 * Set once in onCreate; it chooses between the listener-and-back-stack path and the
	 * setResult-and-finish path in saveData and setResultAndFinish.
	 */
	private boolean 	 mIsXLargeScreen = false;
	/**
	 * Only updateRating assigns this, after a failed rating was cleared for lack of an image;
	 * setResultAndFinish sends it when it is not null.
	 */
	private Intent mReturnIntent = null;
	/**
	 * Assigned only on extra-large screens, and read only on the extra-large branches.
	 */
	private SaveDetailListener mSaveDetailListener;

	/**
	 * Useful to listen to from the host activity.
	 */
	public interface SaveDetailListener {
		/**
		 * Receives the same intent that the small-screen path passes to setResult: positions plus
		 * the modified id, rating, value and tenant lists.
		 */
		public void onDetailSaved(Intent saveDetailData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			Log.d(TAG, "Activity state: onCreate()");
			super.onCreate(savedInstanceState);
			mActivity = getActivity();
			mIsXLargeScreen =  Common.isXLargeScreen(mActivity);
			if (mIsXLargeScreen) {
				try {
					mSaveDetailListener = (SaveDetailListener) mActivity;
				} catch (ClassCastException e) {
					throw new ClassCastException(mActivity.toString() + " must implement FilterListener");
				}
			}			
			mBundle = getArguments();
			if (mBundle != null) {
				hInspection  = mBundle.getInt("hMy");
				hDetail 	 = mBundle.getInt("hSingle");
				mNodePosition  = mBundle.getInt("nodePosition");
				mFirstVisiblePosition  = mBundle.getInt("firstVisiblePosition");
				// Loads the detail by its handle; its name feeds the subtitle built in
				// onCreateView.
				mInspDetail = new InspDetail(hDetail);
				mNodeName = mInspDetail.getName();

				// Keeps the soft keyboard hidden when the screen opens.
				mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		} catch (Exception e) {
			String msg = "Error creating Tab screen: " + e.getMessage();
			Common.Utils.logException(msg, e);
			Log.e(TAG, msg);		
			Common.ysiDialog.Alert(mActivity, msg, true);	
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		final View v = inflater.inflate(R.layout.tab_screen_fragment, container, false);



		TextView lblNodeTitle = (TextView) v.findViewById(R.id.lblSubTitle);
		// The subtitle is the ratings_for_ string filled with the inspection handle and the node
		// name.
		String nodeTitle = getString(R.string.ratings_for_, hInspection, mNodeName);
		lblNodeTitle.setText(nodeTitle);

		Button btnPreviousNode = (Button) v.findViewById(R.id.btnPrevious);

		btnPreviousNode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Back and this button take the same path: compare with saved values, then confirm
				// or leave.
				goBack();
			}
		});

		final Button btnSave = (Button) v.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Any exception from saveData, including a date parse failure, ends up here as
					// an "Unable to save" alert; nothing after the failing step runs.
					saveData(); 
				}
				catch (Exception e) {
					Log.d(TAG, e.getMessage());
					e.printStackTrace(System.err);
					String msg = "Unable to save your changes: " + e.getMessage();
					Common.Utils.logException(msg, e);
					Common.ysiDialog.Alert(mActivity, msg, false);
				} 
			}
		});

		// A finalized inspection is view-only, so Save is removed and only back navigation
		// remains.
		if (Global.viewFinalizedInspection) {
			btnSave.setVisibility(View.GONE);
		}

		final Button btnCriteria = (Button) v.findViewById(R.id.btnCriteria);
		btnCriteria.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.ysiDialog.Alert(mActivity, mInspDetail.getCriteria(), false);
			}
		});
		if (mInspDetail != null) {
			// Criteria that are blank after trimming leave the button disabled.
			if (mInspDetail.getCriteria().trim().length() == 0)
				btnCriteria.setEnabled(false);
		}

		final String language = Locale.getDefault().getISO3Language().toLowerCase();
		// For these ISO 639-2 language codes the horizontal padding of Save and Criteria is
		// halved; a left padding of 20 becomes 10. Vertical padding and every other language keep
		// the layout values.
		switch (language) {
		case "spa":
		case "fra":
		case "por":
		case "nld":
		case "deu":
			btnSave.setPadding(btnSave.getPaddingLeft() / 2, btnSave.getPaddingTop(), btnSave.getPaddingRight() / 2, btnSave.getPaddingBottom());
			btnCriteria.setPadding(btnCriteria.getPaddingLeft() / 2, btnCriteria.getPaddingTop(), btnCriteria.getPaddingRight() / 2, btnCriteria.getPaddingBottom());
			break;
		default:
			break;
		}				
		
		initializeTabHost(mBundle, v);

		// Restores the tab tag stored by onSaveInstanceState; a first creation opens the rating
		// tab at index 0.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		} else {
			tabHost.setCurrentTab(0);
		}

		return(v);		
	}	

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {			
		try {
			Log.d(TAG, "state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);

			List<Fragment> fragments = getChildFragmentManager().getFragments();
			if (fragments != null && fragments.size() > 0) {
				for (Fragment f : fragments) {
					if (f != this) {
						f.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
		} catch (Exception e) {
			String msg = "Unable to process result: " + e.getMessage();
			Common.Utils.logException(msg, e);
			Log.e(TAG, msg);		
			Common.ysiDialog.Alert(mActivity, msg, true);	
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Read back under the same key in onCreateView.
		outState.putString("tab", tabHost.getCurrentTabTag());  // save the tab selected
		super.onSaveInstanceState(outState);
	}

	private void initializeTabHost(final Bundle args, final View v) {
		// The tags rating, image and voice are the names saveData and updateRating pass to
		// findFragmentByTag to reach the Ratings fragment.
		tabHost = (FragmentTabHostFixed) v.findViewById(android.R.id.tabhost);
		tabHost.setup(mActivity, getChildFragmentManager(), R.id.realcontent);

		tabHost.addTab(tabHost.newTabSpec("rating").setIndicator(createTabView(mActivity, getString(R.string.rating))),
				Ratings.class, args);
		tabHost.addTab(tabHost.newTabSpec("image").setIndicator(createTabView(mActivity, getString(R.string.image))),
				TabCamera.class, args);
		tabHost.addTab(tabHost.newTabSpec("voice").setIndicator(createTabView(mActivity, getString(R.string.voice))),
				TabAudio.class, args);

		// The fourth tab is labelled "#" plus the returned number, so a value of 3 shows "#3".
		if (mInspDetail != null && mInspDetail.getOriginalInspectionIds() > 0) {
			tabHost.addTab(tabHost.newTabSpec("originalInspections").setIndicator(
					createTabView(mActivity, "#" + String.valueOf(mInspDetail.getOriginalInspectionIds()))),
					OriginalInspectionTab.class, args);	
		}
	}

	private static View createTabView(final Context context, final String text) {
		// Inflated without a parent view; the tab host attaches it as the indicator.
		final View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		final TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Validates in a fixed order and returns early, showing an alert, on the first failure: work
	 * order notes, required observation photos, then per-type value checks. Only after all pass
	 * does it write the detail, finish the audio, mark the inspection completed and return the
	 * result. An early return writes nothing to the database.
	 */
	private void saveData() throws Exception {		
		// The id, rating and value lists stay aligned index by index: auto-rated children are
		// added first and this detail's own entry is appended last. The tenant list is filled
		// separately.
		ArrayList<String> modifiedDetailIds = new ArrayList<String>();
		ArrayList<String> modifiedDetailRatings =  new ArrayList<String>();
		ArrayList<String> modifiedTenantResponsibility =  new ArrayList<String>();
		ArrayList<String> modifiedDetailValues =  new ArrayList<String>();

		Ratings ratingsFrag = (Ratings) this.getChildFragmentManager().findFragmentByTag("rating");
		// When the Ratings fragment holds its own detail object, that object is updated first; its
		// ResponsibleTenants are copied into mInspDetail further down.
		final InspDetail tempDetail = ratingsFrag.getmInspDetail();
		if (tempDetail != null && tempDetail != mInspDetail) {
			tempDetail.Update();
		}

		// Set before any check, so the global holds this node's position even when a check returns
		// early.
		Global.NodePositionInList = mNodePosition;
		
		// First notes check: uses the template of this inspection. If that template requires work
		// order notes and any selected observation on this detail has a nonzero work order
		// template, empty notes block the save.
		String query = "SELECT iRequireWONotes" 
				+ " FROM " + DatabaseTable.TEMPLATE_HEADER.getName() + " th "
				+ " inner join " + DatabaseTable.INSPECTION.getName() + " insp on insp.templatehmy = th.hmy "
				+ " WHERE insp.hmy = " + mInspDetail.gethInspection();
		Cursor cur = Global.ds.Read(query);

		if (cur != null && cur.moveToFirst()) {
			final boolean requiredWONote =  cur.getInt(cur.getColumnIndex("iRequireWONotes")) != 0;

			if (requiredWONote) {
				query = "SELECT hWorkOrderTemplate" 
						+ " FROM " + DatabaseTable.OBSERVATION.getName()
						+ " WHERE hWorkOrderTemplate != 0"
						+ " and iSelected != 0"
						+" and hDetail = " + mInspDetail.gethMy();
				Cursor tcur = Global.ds.Read(query);
				if (tcur != null && tcur.moveToFirst()) {
					final long hWOTemplate = tcur.getInt(tcur.getColumnIndex("hWorkOrderTemplate"));
					if (hWOTemplate != 0) {
						// length() is the length of the notes widget's text; zero stops the save
						// before anything is written.
						if (Ratings.txtNotes.length() <= 0) {
							Common.ysiDialog.Alert(mActivity, getString(R.string.notes_required), false);
							return;
						}
					}
				}
			}
		}

		// also check the Template_Header cache table
		query = "SELECT iRequireWONotes" 
				+ " FROM " + DatabaseTable.TEMPLATE_HEADER_CACHE.getName() + " th "
				+ " inner join " + DatabaseTable.TEMPLATE_XREF_CACHE.getName() + " xref on xref.templateId = th._id "
				+ " WHERE xref.hInspection = " + mInspDetail.gethInspection();
		cur = Global.ds.Read(query);

		if (cur != null && cur.moveToFirst()) {
			final boolean requiredWONote =  cur.getInt(cur.getColumnIndex("iRequireWONotes")) != 0;

			if (requiredWONote) {
				query = "SELECT hWorkOrderTemplate" 
						+ " FROM " + DatabaseTable.OBSERVATION.getName()
						+ " WHERE hWorkOrderTemplate != 0"
						+ " and iSelected != 0"
						+" and hDetail = " + mInspDetail.gethMy();
				Cursor tcur = Global.ds.Read(query);
				if (tcur != null && tcur.moveToFirst()) {
					final long hWOTemplate = tcur.getInt(tcur.getColumnIndex("hWorkOrderTemplate"));
					if (hWOTemplate != 0) {
						if (Ratings.txtNotes.length() <= 0) {
							Common.ysiDialog.Alert(mActivity, getString(R.string.notes_required), false);
							return;
						}
					}
				}
			}
		}

		// Counts selected observations on this detail that require a photo; the picture folder
		// must then hold at least that many images for the detail.
		query = "SELECT bRequirePhoto"
				+ " FROM " + DatabaseTable.OBSERVATION.getName()
				+ " WHERE bRequirePhoto != 0 "
				+ " and iSelected != 0 "
				+ " and hDetail = " + mInspDetail.gethMy();

		final long imagesCount = Global.ds.getLong("select count(*) from (" + query + ")", null);

		if (imagesCount != 0) {
			//calculate number of images		
			File dirtemp = new File(Global.picturePath);
			// Matches names of the form inspection_detail_n.jpg: for inspection 12 and detail 345,
			// "12_345_0.jpg" matches but "12_3450_0.jpg" and "12_345_a.jpg" do not.
			final String finalstring = "^" + hInspection + "_" + mInspDetail.gethMy() + "_\\d+\\.jpg";
			FileFilter fileFilter = new FileFilter() {

				public boolean accept(File file) {
					return file.getName().matches(finalstring);
				}
			};		

			// With 2 required photos and 1 matching file the save stops. If listFiles() returns
			// null for the folder, the check is skipped.
			if (dirtemp.listFiles() != null && dirtemp.listFiles(fileFilter).length < imagesCount) {
				Common.ysiDialog.Alert(mActivity, getString(R.string.image_required), false);
				return;
			}
		}

		if (Ratings.inspDetailRatingType == RatingType.LIST) {

			boolean bRequirePhotoOnFail = false;
			// count(column) counts only non-null values, so the flag is read only when Settings
			// holds a non-null bRequirePhotoOnFail.
			long lCount = Global.ds.getLong("select count(bRequirePhotoOnFail) from Settings", null);
			if (lCount !=0) {					
				bRequirePhotoOnFail = Global.ds.getLong("select bRequirePhotoOnFail from Settings", null) !=0;
			}

			// Position 0 counts as no selection, so only a real choice is tested for FAIL.
			if (Ratings.ddRatings.getSelectedItemPosition() > 0) {
				boolean bImageRequiredValid = true;
				if (bRequirePhotoOnFail) {
					// The rating code comes from the selected text and the detail's rating
					// definition. A FAIL with no matching image file stops the save.
					final RatingCode ratingCode = InspDetail.ratingCodeFromValues(mInspDetail.getRequired(), 
							Ratings.ddRatings.getSelectedItem().toString(), 
							mInspDetail.getRatingDataType().stringValue(), 
							mInspDetail.getListValues(), 
							mInspDetail.getBaseRatings(), 
							mInspDetail.getRatingName());


					if (ratingCode == RatingCode.FAIL) {
						File dirtemp = new File(Global.picturePath);
						final String finalstring = "^" + hInspection + "_" + mInspDetail.gethMy() + "_\\d+\\.jpg";
						FileFilter fileFilter = new FileFilter() {

							public boolean accept(File file) {
								return file.getName().matches(finalstring);
							}
						};		

						//calculate number of images
						if (dirtemp.listFiles() != null && dirtemp.listFiles(fileFilter).length == 0) {
							bImageRequiredValid = false;
						}
					}
				}

				if (!bImageRequiredValid) {
					Common.ysiDialog.Alert(mActivity, getString(R.string.image_required), false);
					return;
				}
			}

			boolean bAutoRate = false;
			// With auto-rate checked and photo-on-fail active, a failing detail has its whole
			// subtree scanned for unrated list children without images. Any exception during that
			// scan is swallowed, which leaves the list empty and lets auto-rate go ahead.
			if (Ratings.chkAutorateGroup.isChecked()) {
				final StringBuilder missingImages = new StringBuilder();
				if (bRequirePhotoOnFail) {
					try {
						final RatingCode ratingCode = InspDetail.ratingCodeFromValues(mInspDetail.getRequired(), 
								Ratings.ddRatings.getSelectedItem().toString(), 
								mInspDetail.getRatingDataType().stringValue(), 
								mInspDetail.getListValues(), 
								mInspDetail.getBaseRatings(), 
								mInspDetail.getRatingName());

						if (ratingCode == RatingCode.FAIL) {
							this.requiredImagesMessage(mInspDetail.gethMy(), mInspDetail.gethInspection(), "", missingImages);
						}
					} catch(Exception ex) {
						// ignored
					}
				}

				String requiredImages = missingImages.toString();
				// Only the last trailing newline is removed before the list is added to the alert.
				if (requiredImages.endsWith("\n")) {
					requiredImages = requiredImages.substring(0, requiredImages.length() - 1);
				}

				if (requiredImages.length() == 0) {
					bAutoRate = true;
				} else {
					Common.ysiDialog.Alert(mActivity, getString(R.string.image_required_) + requiredImages, false);
					return;
				}
			} 

			// Position 0 stores an empty value; any other position stores the item text.
			if (Ratings.ddRatings.getSelectedItemPosition() == 0) {
				mInspDetail.setValue("");
			} else {
				mInspDetail.setValue(Ratings.ddRatings.getSelectedItem().toString());
			}

			if (bAutoRate) {
				// AutoRateChildren is called after setValue, so it runs with the detail already
				// holding its new value. Its map must contain the keys ids, rating_codes and
				// values.
				final HashMap<String, ArrayList<String>> child = mInspDetail.AutoRateChildren();
				modifiedDetailIds.addAll(child.get("ids"));
				modifiedDetailRatings.addAll(child.get("rating_codes"));
				modifiedDetailValues.addAll(child.get("values"));
			}
		} else if (Ratings.inspDetailRatingType == RatingType.DATE) {
			// Parsed with the device's date format and stored in US month/day/four-digit-year
			// form, so the stored text does not depend on the device locale. A ParseException
			// propagates to the Save handler.
			final String dateEntered = Ratings.txtDateTypeRating.getText().toString();

			final DateFormat listFormat = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());		
			final SimpleDateFormat databaseFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

			final Date dEnteredDate = listFormat.parse(dateEntered);			
			mInspDetail.setValue(databaseFormat.format(dEnteredDate.getTime()));
		} else if (Ratings.inspDetailRatingType == RatingType.DATETIME) {
			// Parsed as a short date-time in the default locale and stored with a 12-hour clock
			// and an AM/PM marker.
			final String dateTimeEntered = Ratings.txtDateTypeRating.getText().toString();

			final DateFormat listFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);		
			final SimpleDateFormat databaseFormat = new SimpleDateFormat("MM/dd/yyyy hh:mmaa", Locale.US);

			final Date dEnteredDate = listFormat.parse(dateTimeEntered);		
			mInspDetail.setValue(databaseFormat.format(dEnteredDate.getTime()));
		} else if (Ratings.inspDetailRatingType == RatingType.INTEGER) {
			// The range test belongs to the input widget; the message always quotes minus and plus
			// one billion with grouping. The rating tab is reopened and the field focused so the
			// user can correct it.
			if (Ratings.txtIntegerRating.isValueOutOfRange()) {
				NumberFormat format = NumberFormat.getInstance();
				format.setGroupingUsed(true);

				String message = getString(R.string.expecting_rating_number_in_range, format.format(-1000000000L), format.format(1000000000L));
				Common.ysiDialog.Alert(mActivity, message, false);
				Log.e(TAG, message);		

				tabHost.setCurrentTab(0);
				Ratings.txtIntegerRating.requestFocus();
				return;
			}

			// An unset field stores an empty value rather than zero.
			mInspDetail.setValue(Ratings.txtIntegerRating.isValueSet() ? String.valueOf(Ratings.txtIntegerRating.getValue()) : "");			

			if (Ratings.chkAutorateGroup.isChecked()) {
				final HashMap<String, ArrayList<String>> child = mInspDetail.AutoRateChildren();
				modifiedDetailIds.addAll(child.get("ids"));
				modifiedDetailRatings.addAll(child.get("rating_codes"));
				modifiedDetailValues.addAll(child.get("values"));
			}
		} else if (Ratings.inspDetailRatingType == RatingType.CURRENCY) {
			NumberFormat format = NumberFormat.getInstance();
			format.setGroupingUsed(true);
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(2);

			String message = getString(R.string.expecting_rating_number_in_range, format.format(-1000000000L), format.format(1000000000L));

			if (Ratings.txtCurrencyRating.isValueOutOfRange()) {
				Common.ysiDialog.Alert(mActivity, message, false);
				Log.e(TAG, message);	

				tabHost.setCurrentTab(0);
				Ratings.txtCurrencyRating.requestFocus();
				return;
			}

			// US-locale two-decimal text, so 1234.5 is stored as "1234.50" whatever the device's
			// decimal separator.
			mInspDetail.setValue(Ratings.txtCurrencyRating.isValueSet() ? String.format(Locale.US, "%.2f", Ratings.txtCurrencyRating.getValue()) : "");			
			if (Ratings.chkAutorateGroup.isChecked()) {
				final HashMap<String, ArrayList<String>> child = mInspDetail.AutoRateChildren();
				modifiedDetailIds.addAll(child.get("ids"));
				modifiedDetailRatings.addAll(child.get("rating_codes"));
				modifiedDetailValues.addAll(child.get("values"));
			}
		} else if (Ratings.inspDetailRatingType == RatingType.DECIMAL) {
			NumberFormat format = NumberFormat.getInstance();
			format.setGroupingUsed(true);
			format.setMaximumFractionDigits(4);
			format.setMinimumFractionDigits(4);

			String message = getString(R.string.expecting_rating_number_in_range, format.format(-1000000000L), format.format(1000000000L));

			if (Ratings.txtDecimalRating.isValueOutOfRange()) {
				Common.ysiDialog.Alert(mActivity, message, false);
				Log.e(TAG, message);	

				tabHost.setCurrentTab(0);
				Ratings.txtDecimalRating.requestFocus();
				return;
			}

			// Four decimals, so 2.5 is stored as "2.5000".
			mInspDetail.setValue(Ratings.txtDecimalRating.isValueSet() ? String.format(Locale.US, "%.4f", Ratings.txtDecimalRating.getValue()) : "");			
			if (Ratings.chkAutorateGroup.isChecked()) {
				final HashMap<String, ArrayList<String>> child = mInspDetail.AutoRateChildren();
				modifiedDetailIds.addAll(child.get("ids"));
				modifiedDetailRatings.addAll(child.get("rating_codes"));
				modifiedDetailValues.addAll(child.get("values"));
			}
		} else if (Ratings.inspDetailRatingType == RatingType.TEXT) {
			// Text ratings are trimmed before storing.
			String ratingText = Ratings.txtTextTypeRating.getText().toString().trim();
			mInspDetail.setValue(ratingText);
		} else if (Ratings.inspDetailRatingType == RatingType.TALLY) {
			// Tally fields are joined with "^": three fields holding 4, 0 and 7 give "4^0^7". The
			// first out-of-range field aborts, and the message quotes 0 to 100 billion.
			StringBuilder ratingText = new StringBuilder();
			String message = null;
			for (int i = 0; i < Ratings.txtTallyRating.length; i++) {
				LongInput value = Ratings.txtTallyRating[i];
				if (value.isValueOutOfRange()) {					
					NumberFormat format = NumberFormat.getInstance();
					format.setGroupingUsed(true);

					message = getString(R.string.expecting_rating_number_in_range, 
							format.format(0L), 
							format.format(100000000000L));

					Common.ysiDialog.Alert(mActivity, message, false);
					Log.e(TAG, message);		

					tabHost.setCurrentTab(0);
					value.requestFocus();
					return;
				}

				ratingText.append(value.getValue());
				if (i + 1 < Ratings.txtTallyRating.length) {
					ratingText.append("^");
				}
			}

			mInspDetail.setValue(ratingText.toString());
		} else {
			// Any other rating type stores the raw widget text untrimmed.
			mInspDetail.setValue(Ratings.txtUndefinedTypeRating.getText().toString());
		}

		// Responsibility position 0 stores an empty value, as with the rating list.
		if (Ratings.ddResponsibility.getSelectedItemPosition() == 0) {
			mInspDetail.setResponsibility("");
		} else {
			mInspDetail.setResponsibility(Ratings.ddResponsibility.getSelectedItem().toString());
		}
		mInspDetail.setNote(Ratings.txtNotes.getText().toString());
		mInspDetail.ResponsibleTenants = tempDetail.ResponsibleTenants;
		// This is the only write of this detail's edits; every earlier return leaves the database
		// untouched.
		mInspDetail.Update();

		if (TabAudio.isRecordingInProgress) {
			// An active recording in TabAudio is stopped and released, and its static state
			// cleared, before the temporary sound file is renamed.
			TabAudio.recorder.stop();
			TabAudio.recorder.release();
			TabAudio.recorder = null;
			TabAudio.isRecordingInProgress = false;
		}

		// The temporary sound file is promoted to the detail's permanent name: 12_345_temp.amr
		// becomes 12_345.amr.
		File detailTempSoundFile = new File(Global.voicePath + mInspDetail.gethInspection() + "_" + mInspDetail.gethMy() + "_temp" + ".amr");
		if (detailTempSoundFile.exists())	{
			File detailSoundFile = new File(Global.voicePath + mInspDetail.gethInspection() + "_" + mInspDetail.gethMy() + ".amr");
			detailTempSoundFile.renameTo(detailSoundFile);                        
		}

		// mark inspection as completed
		final Inspection inspection = new Inspection(mInspDetail.gethInspection());
		inspection.setCompleted(1);
		inspection.Update();

		final Intent returningIntent = new Intent();
		returningIntent.putExtra("nodePosition", mNodePosition);
		returningIntent.putExtra("firstVisiblePosition", mFirstVisiblePosition);		
		// This detail's own entry goes after any auto-rated children; its rating is sent as the
		// code's int value.
		modifiedDetailIds.add(String.valueOf(mInspDetail.gethMy()));
		modifiedDetailRatings.add(String.valueOf(mInspDetail.getRatingCode().intValue()));		
		modifiedDetailValues.add(mInspDetail.getValue());		
		// The tenants are copied from a clone, so the returned list is a separate ArrayList from
		// the detail's.
		modifiedTenantResponsibility.addAll((ArrayList<String>) mInspDetail.getResponsibleTenants().clone());
		returningIntent.putStringArrayListExtra("modifiedDetailsIds", modifiedDetailIds);
		returningIntent.putStringArrayListExtra("modifiedDetailsRatings", modifiedDetailRatings);
		returningIntent.putStringArrayListExtra("modifiedDetailsValues", modifiedDetailValues);
		returningIntent.putStringArrayListExtra("modifiedTenantResponsibility", modifiedTenantResponsibility);

		// Extra-large screens report through the listener and pop this fragment; other screens set
		// result 1 and finish the activity.
		if (mIsXLargeScreen) {
			mSaveDetailListener.onDetailSaved(returningIntent);
			mActivity.getSupportFragmentManager().popBackStackImmediate();
		} else {
			mActivity.setResult(1, returningIntent);
			mActivity.finish();
		}
	}

	/**
	 * Starts at true and becomes false only when notes, responsibility and the current rating all
	 * equal the values Ratings saved and no temporary sound file exists. Each type's rating is
	 * rebuilt into the same text form saveData stores and then compared ignoring case, so currency
	 * 5 becomes "5.00" before it is compared.
	 */
	public boolean CheckValuesChanged() {		
		boolean valuesChanged = true;

		File detailTempSoundFile = new File(Global.voicePath + hInspection + "_" + hDetail + "_temp" + ".amr");
		// Notes are compared after trimming; responsibility is compared with the selected item
		// object itself.
		if (Ratings.sNotes.equals(Ratings.txtNotes.getText().toString().trim()) &&
				!detailTempSoundFile.exists() &&
				Ratings.sResponsibility.equals(Ratings.ddResponsibility.getSelectedItem())) {

			if (Ratings.inspDetailRatingType == RatingType.LIST) {
				if ( Ratings.sRating.toString().equalsIgnoreCase(Ratings.ddRatings.getSelectedItem().toString()) ) {
					valuesChanged = false;
				} else {
					valuesChanged = true;
				}
			} else if (Ratings.inspDetailRatingType == RatingType.DATE) {
				final String dateEntered = Ratings.txtDateTypeRating.getText().toString();
				final DateFormat listFormat = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());		
				final SimpleDateFormat databaseFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

				Date dEnteredDate;
				try {
					dEnteredDate = listFormat.parse(dateEntered);
					if ( Ratings.sRating.toString().equalsIgnoreCase(databaseFormat.format(dEnteredDate.getTime())) ) {
						valuesChanged = false;
					} else {
						valuesChanged = true;
					}
				} catch (ParseException e) {
					// unparsable date counts as changed
				}
			} else if (Ratings.inspDetailRatingType == RatingType.DATETIME) {
				final String dateTimeEntered = Ratings.txtDateTypeRating.getText().toString();

				final DateFormat listFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);		
				final SimpleDateFormat databaseFormat = new SimpleDateFormat("MM/dd/yyyy hh:mmaa", Locale.US);

				final Date dEnteredDate;
				try {
					dEnteredDate = listFormat.parse(dateTimeEntered);
					if ( Ratings.sRating.toString().equalsIgnoreCase(databaseFormat.format(dEnteredDate.getTime())) ) {
						valuesChanged = false;
					} else {
						valuesChanged = true;
					}
				} catch (ParseException e) {
					// unparsable date counts as changed
				}
			} else if (Ratings.inspDetailRatingType == RatingType.INTEGER) {
				final String value = Ratings.txtIntegerRating.isValueSet() ? String.valueOf(Ratings.txtIntegerRating.getValue()) : "";
				if ( Ratings.sRating.toString().equalsIgnoreCase(value)) {
					valuesChanged = false;
				} else {
					valuesChanged = true;
				}
			} else if (Ratings.inspDetailRatingType == RatingType.CURRENCY) {
				final String value = Ratings.txtCurrencyRating.isValueSet() ? String.format(Locale.US, "%.2f", Ratings.txtCurrencyRating.getValue()) : "";
				if ( Ratings.sRating.toString().equalsIgnoreCase(value) ) {
					valuesChanged = false;
				} else {
					valuesChanged = true;
				}
			} else if (Ratings.inspDetailRatingType == RatingType.TEXT) {
				final String value = Ratings.txtTextTypeRating.getText().toString().trim();
				if ( Ratings.sRating.toString().equalsIgnoreCase(value) ) {
					valuesChanged = false;
				} else {
					valuesChanged = true;
				}
			} else if (Ratings.inspDetailRatingType == RatingType.TALLY) {
				StringBuilder ratingText = new StringBuilder();
				// Unlike saveData, this builds the tally without any range check.
				for (int i = 0; i < Ratings.txtTallyRating.length; i++) {
					ratingText.append(Ratings.txtTallyRating[i].getValue());
					if (i + 1 < Ratings.txtTallyRating.length) {
						ratingText.append("^");
					}
				}

				final String value = ratingText.toString();
				if ( Ratings.sRating.toString().equalsIgnoreCase(value) ) {
					valuesChanged = false;
				} else {
					valuesChanged = true;
				}
			} else if (Ratings.inspDetailRatingType == RatingType.DECIMAL) {
				final String value = Ratings.txtDecimalRating.isValueSet() ? String.format(Locale.US, "%.4f", Ratings.txtDecimalRating.getValue()) : "";
				if ( Ratings.sRating.toString().equalsIgnoreCase(value) ) {
					valuesChanged = false;
				} else {
					valuesChanged = true;
				}			
			} else {
				if ( Ratings.sRating.toString().equalsIgnoreCase(Ratings.txtUndefinedTypeRating.getText().toString()) ) {
					valuesChanged = false;
				} else {
					valuesChanged = true;
				}
			}
		}

		return(valuesChanged);
	}

	public void updateRating() {
		// Only list ratings are checked. A failing detail with no image file loses its rating, and
		// a return intent is prepared so leaving the screen still reports the cleared value.
		if (mInspDetail.getRatingDataType() == RatingType.LIST) {
			RatingCode ratingCode = null;

			if (mInspDetail.getRatingCode() == RatingCode.FAIL) {					
				ratingCode = RatingCode.FAIL; // rating code already failed, avoid dup check.
			} else {
				ratingCode = InspDetail.ratingCodeFromValues(
						mInspDetail.getRequired(), 
						Ratings.ddRatings.getSelectedItem().toString(), 
						mInspDetail.getRatingDataType().stringValue(), 
						mInspDetail.getListValues(), mInspDetail.getBaseRatings(), 
						mInspDetail.getRatingName());
			}			

			if (ratingCode == RatingCode.FAIL) {

				boolean hasImage = false;
				// Probes exact indices from 0 to ImageCount - 1; with ImageCount 3 it looks for
				// _0, _1 and _2 only. saveData instead matches any number with a pattern.
				for (int i = 0; i < Global.ImageCount; i++) { 
					String filename = String.valueOf(mInspDetail.gethInspection()) + "_" 
							+ String.valueOf(mInspDetail.gethMy()) + "_" + i + ".jpg";
					File f = new File(Global.picturePath + filename);

					if (f.exists()) {
						hasImage = true;
						break;
					}
				}

				if (!hasImage) {
					Ratings fragment = (Ratings) this.getChildFragmentManager().findFragmentByTag("rating");
					// Resets the Ratings fragment's widgets and clears the stored value; the
					// detail is not written to the database here.
					fragment.resetRating();
					mInspDetail.setValue("");		

					// This intent carries no tenant list, unlike the one saveData builds.
					mReturnIntent = new Intent();
					mReturnIntent.putExtra("nodePosition", mNodePosition);
					mReturnIntent.putExtra("firstVisiblePosition", mFirstVisiblePosition);		
					ArrayList<String> modifiedDetailIds = new ArrayList<String>();
					ArrayList<String> modifiedDetailRatings =  new ArrayList<String>();
					ArrayList<String> modifiedDetailValues =  new ArrayList<String>();
					modifiedDetailIds.add(String.valueOf(mInspDetail.gethMy()));
					modifiedDetailRatings.add(String.valueOf(mInspDetail.getRatingCode().intValue()));		
					modifiedDetailValues.add(mInspDetail.getValue());		
					mReturnIntent.putStringArrayListExtra("modifiedDetailsIds", modifiedDetailIds);
					mReturnIntent.putStringArrayListExtra("modifiedDetailsRatings", modifiedDetailRatings);
					mReturnIntent.putStringArrayListExtra("modifiedDetailsValues", modifiedDetailValues);
					Common.ysiDialog.Alert(mActivity, getString(R.string.failed_details_require_an_image_), false);
				}
			}
		}
	}

	/**
	 * Walks every child of the given detail depth first, joining names into a path with " > ". For
	 * each unrated list-type child with no matching image it adds a line such as " * Kitchen >
	 * Sink". An empty path at the top level means the first name has no separator. The cursor is
	 * closed in finally even when a deeper call throws.
	 */
	private void requiredImagesMessage (long pMY, long pInspection, String path, StringBuilder missingImages) throws Exception {
		Cursor cur = null;
		try {
			cur = Global.ds.Read("SELECT hMy, Name, Required, sValue, sRatingDataType, sListValues, BaseRatings " 
					+ " FROM InspectionDetail " 
					+ " WHERE hParent = ? AND hInspection = ?", new String[]{Long.toString(pMY), Long.toString(pInspection)});

			if ( cur.moveToFirst()) {
				do {
					StringBuilder sPath = new StringBuilder(path);

					if (sPath.length() > 0)
						sPath.append(" > ");

					sPath.append(cur.getString(1));

					// Only children with an empty stored value are checked; rated ones are
					// skipped, but the method still recurses into them.
					if (cur.getString(3).length() == 0) {
						RatingType ratingType = InspDetail.RatingType.string2RatingType(cur.getString(4));

						if (ratingType == RatingType.LIST) {
							File dirtemp = new File(Global.picturePath);
							final String finalstring = "^" + pInspection + "_" + cur.getLong(0) + "_\\d+\\.jpg";
							FileFilter fileFilter = new FileFilter() {

								public boolean accept(File file) {
									return file.getName().matches(finalstring);
								}
							};		

							//calculate number of images
							if (dirtemp.listFiles() != null && dirtemp.listFiles(fileFilter).length == 0) {
								missingImages.append(" * ").append(sPath.toString()).append("\n");
							}
						}
					}
					// Recursion runs for every child, so a missing image anywhere below the
					// starting detail is reported.
					requiredImagesMessage(cur.getLong(0), pInspection, sPath.toString(), missingImages);	
				} while (cur.moveToNext());
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Public so the host activity can route its back key through the same unsaved-changes check.
	 */
	public void onBackPressed () {
		goBack();
	}	

	
	private void goBack() {
		if (CheckValuesChanged()) {
			showDataNotSavedDialog();			
		} else {
			setResultAndFinish();		
		}
	}

	public void showDataNotSavedDialog() {
		// OK leaves without saving through setResultAndFinish; Cancel and dismissing the dialog
		// leave the screen as it is.
		final CustomDialogFragment newFragment = new CustomDialogFragment();

		newFragment.setMessage(getString(R.string.data_not_saved_ok_cancel));
		newFragment.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {			

				setResultAndFinish();

			}
		});
		newFragment.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing when cancel
			}
		});
		newFragment.setCancelable(true);
		newFragment.show(mActivity.getSupportFragmentManager(), "ok_cancel_dialog_fragment");
	}

	private void setResultAndFinish() {
		// Sends the intent prepared by updateRating when there is one. Otherwise small screens
		// report NO_RESULT, and extra-large screens only pop the back stack.
		if (mIsXLargeScreen) {
			if (mReturnIntent != null) {
				mSaveDetailListener.onDetailSaved(mReturnIntent);
			}
			mActivity.getSupportFragmentManager().popBackStackImmediate();
		} else {
			if (mReturnIntent != null) {
				mActivity.setResult(1, mReturnIntent);
			} else {
				mActivity.setResult(NO_RESULT);
			}
			mActivity.finish();
		}		
	}
}
