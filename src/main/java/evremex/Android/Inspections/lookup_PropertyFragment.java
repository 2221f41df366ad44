/*
 * Runs a caller-supplied SQL lookup one page of 100 rows at a time and lists each row's code and
 * description with a checkbox. The chosen codes are returned joined by "^". The arguments bundle
 * supplies labels, the base query and its "^"-separated arguments, and onCreateView starts the
 * first load. SearchThread counts the rows once, reads one page and posts each row to
 * mSearchThreadMessageHandler, which fills mSearchResults and then builds the per-page checked
 * lists and the page links. Checked codes are stored per page in itemCheckArrayLists4Pages; the
 * adapter is pointed at the current page's list. Submit joins every page's list and hands it back
 * through LookupListener on extra-large screens, or through the activity result otherwise.
 */
package evremex.Android.Inspections;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class lookup_PropertyFragment extends Fragment {
	public static final String FRAGMENT_NAME = "filter_fragment";

	private static final String TAG = "evremex.Android.Inspections.lookup_PropertyFragment";	
	private Bundle mBundle; 
	private FragmentActivity mActivity = null;
	private LinearLayout mHyperlinksView;
	/**
	 * Page links now on screen, at most 10. A link's index in this list is its page's offset from
	 * startPage, and the click handler finds it with indexOf.
	 */
	public ArrayList<TextView> mHyperlinks;
	private TextView lblNumResults;
	private CheckBox chkSelectAll;
	private EditText txtDesc;
	private EditText txtCode;
	private TextView lblDesc;
	private TextView lblCode;
	private TextView lblSubTitle;
	/**
	 * Rows of the current page only. The adapter holds this same list, so clearing it empties the
	 * ListView and the handler's additions show up after notifyDataSetChanged.
	 */
	public ArrayList<RowData> mSearchResults;
	/**
	 * Row count of the page cursor, set by SearchThread before it posts any row. The handler uses
	 * it as the progress maximum and to recognise the final message.
	 */
	int mTotalResults = 0;
	private Button btnSubmit;
	private Button btnCancel;
	private Button btnFind;	
	private ListView mListView;
	private SearchThread mSearchThread;
	LookupAdapter mLookupAdapter;
	private String mLookupType;
	private String mColumn1Label;
	private String mColumn2Label;
	private String mLookupSQL;
	private String mSearchSQL;
	/**
	 * Query arguments are one string with values separated by "^". SearchThread splits it into the
	 * bind array.
	 */
	private String mLookupSQLArguments;
	private String mSearchSQLArguments;
	private String mCompareColCode;
	private String mCompareColDesc;
	/**
	 * One list of checked codes per page, indexed by absolute page number. The handler creates it
	 * lazily once totalPages is known, and Find sets it back to null so a new search gets fresh
	 * lists.
	 */
	private ArrayList<ArrayList<String>> itemCheckArrayLists4Pages = null;
	private boolean mIsMultiSelect = true;	 
	/**
	 * Single-select memory: the page and the row position of the one checked row, with -1 meaning
	 * none yet.
	 */
	private int previouslySelectedPage = -1;
	private int previouslySelected = -1;
	/**
	 * -1 means the COUNT query has not run for the current query. SearchThread counts only while
	 * it is -1, so page changes reuse the count and Find forces a recount.
	 */
	private int totalRecords = -1;
	private int totalPages;
	/**
	 * startPage is the absolute zero-based page shown by the first link; currentPage is the
	 * absolute page whose rows are loaded.
	 */
	private int startPage;
	private int currentPage;
	/**
	 * Used for LIMIT/OFFSET and for the page count: 250 rows give 3 pages.
	 */
	private static final int RECORDS_PER_PAGE = 100;
	/**
	 * True until Find is pressed. Page links then rerun the original lookup query instead of the
	 * last filtered search.
	 */
	private boolean isLookupSQL = true;
	private boolean mIsXLargeScreen = false;
	
	/**
	 * Receives the result Intent when the fragment runs on an extra-large screen, where Submit
	 * pops the fragment instead of finishing the activity.
	 */
	public interface LookupListener {
		public void onLookup(Intent data);
	}
	
	/** Defined in the activity */
	private LookupListener mLookupListener;
	
	/**
	 * Copies the lookup configuration out of the arguments. Without an arguments bundle the
	 * exception is caught below, logged and alerted, and the fields keep their defaults.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			Log.d(TAG, "State: onCreate()");
			super.onCreate(savedInstanceState);
			mActivity = getActivity();
			mIsXLargeScreen = Common.isXLargeScreen(mActivity);
			mBundle = getArguments();
			if (mBundle == null)
				throw new Exception("Lookup type is undefined");
			
			mSearchResults = new ArrayList<RowData>();
			mIsMultiSelect = mBundle.getBoolean("isMultiSelect", true);
			mLookupType = mBundle.getString("LookupType");
			mColumn1Label = mBundle.getString("Column1Label");
			mColumn2Label = mBundle.getString("Column2Label");
			mLookupSQL = mBundle.getString("LookupSQL");
			mLookupSQLArguments = mBundle.getString("SQLArguments");
			// A null argument string becomes "" so SearchThread's length check and Find's
			// concatenation can use it.
			if (mLookupSQLArguments == null )
				mLookupSQLArguments = "";
			
			mCompareColCode = mBundle.getString("CompareColCode");
			mCompareColDesc = mBundle.getString("CompareColDesc");
			
			// Important! - Keeps the software keyboard hidden when the screen opens.
			mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Exception ex) {
			String msg = "Error creating lookup screen: " + ex.getMessage();
			Common.Utils.logException(msg, ex);
			Log.e(TAG, msg);
			Common.ysiDialog.Alert(mActivity, msg, true);
		}
	}

	/**
	 * Inflates the layout, labels the columns, wires the buttons and the list, and starts the
	 * initial load when a base query is given.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lookup_property_fragment, container, false);

		lblSubTitle = (TextView) view.findViewById(R.id.lblSubTitle);
		lblSubTitle.setText(mLookupType);
		
		txtCode = (EditText) view.findViewById(R.id.txtProperty);
		txtDesc = (EditText) view.findViewById(R.id.txtAddress);

		lblCode = (TextView) view.findViewById(R.id.lblProperty);
		lblCode.setText(mColumn1Label);

		lblDesc = (TextView) view.findViewById(R.id.lblAddress);
		lblDesc.setText(mColumn2Label);

		chkSelectAll = (CheckBox) view.findViewById(R.id.chkSelectAll);
		// Select-all checks or unchecks only the rows of the current page, because the adapter's
		// rowList is that page. setAdapter re-binds the rows so their checkboxes redraw. In
		// single-select the box is made INVISIBLE, so it still takes its layout space.
		if (mIsMultiSelect) {
			chkSelectAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mLookupAdapter.setCheckedOrUncheckedAll(chkSelectAll.isChecked());
					mListView.setAdapter(mLookupAdapter);
				}
			});
		} else {
			chkSelectAll.setVisibility(View.INVISIBLE);			
		}
		
		lblNumResults = (TextView) view.findViewById(R.id.lblNumResults);
		mHyperlinksView = (LinearLayout) view.findViewById(R.id.pagesHyperlinksListView);
		
		btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Joins every page's checked codes in page order with "^". For example, page 0
				// {"A1"} and page 2 {"C7","C9"} give "A1^C7^C9". If no load has finished, the list
				// is null and the result is "".
				Intent data = new Intent();
				data.putExtra("LookupType", mLookupType);
				String results = "";
				if (itemCheckArrayLists4Pages != null)
					for (int i = 0; i < itemCheckArrayLists4Pages.size(); i++) {
						ArrayList<String> itemsChecked = itemCheckArrayLists4Pages.get(i);
						for (int j = 0; j < itemsChecked.size(); j++) {
							results += itemsChecked.get(j) + "^";							
						}
					}
				
				if (results.endsWith("^"))
					results = results.substring(0, results.length()-1);
				
				data.putExtra("LookupResult", results);
				// The listener is called without a null check, so setLookupListener must have been
				// called before Submit on extra-large screens.
				if (mIsXLargeScreen) {
					mLookupListener.onLookup(data);
					mActivity.getSupportFragmentManager().popBackStackImmediate();		        
				} else {
					// RESULT_FIRST_USER marks a submit. Cancel returns RESULT_OK without data.
					mActivity.setResult(mActivity.RESULT_FIRST_USER, data);
					mActivity.finish();					
				}

				
			}
		});
		
		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsXLargeScreen) {
					mActivity.getSupportFragmentManager().popBackStackImmediate();					
				} else {
					mActivity.setResult(mActivity.RESULT_OK);
					mActivity.finish();					
				}
			}			
		});
		
		btnFind = (Button) view.findViewById(R.id.btnFind);
		btnFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Find rebuilds the query from the base SQL and resets the paging state, the
				// selections and the record count. The count then reruns and the page links are
				// regenerated for the filtered results.
				mSearchSQL = mLookupSQL;
				String code = "";
				String desc = "";
				isLookupSQL = false;
				startPage = 0;
				currentPage = 0;
				previouslySelectedPage = -1;
				if (mIsMultiSelect)
					chkSelectAll.setChecked(false);
				mSearchResults.clear();
				itemCheckArrayLists4Pages = null;
				totalRecords = -1;
				mLookupAdapter.notifyDataSetChanged();				
				
				// The code filter applies only for the six listed lookup types. Spaces are
				// stripped only to test for emptiness; the typed text is bound as entered. Because
				// the filter is appended with " AND ", the base query must already end in a WHERE
				// condition.
				if ((txtCode.getText().toString().replace(" ", "").length() > 0) &&
					(lblSubTitle.getText().equals(getString(R.string.property)) ||
					 lblSubTitle.getText().equals(getString(R.string.unit)) ||
					 lblSubTitle.getText().equals(getString(R.string.asset)) ||
					 lblSubTitle.getText().equals(getString(R.string.room)) ||
					 lblSubTitle.getText().equals(getString(R.string.lblResident)) ||
					 lblSubTitle.getText().equals(getString(R.string.lblLease)))) {
						mSearchSQL += " AND " + mCompareColCode + " LIKE ?";
						code = txtCode.getText().toString();
				}
				
				// Each type matches against the same concatenated text it displays. The query
				// aliases p, u and t must exist in the base SQL for these fragments to resolve.
				if (txtDesc.getText().toString().replace(" ", "").length() > 0 ) {
					if (lblSubTitle.getText().equals(getString(R.string.property))) {
						mSearchSQL += " AND p.Address1 || ' (' || p.City || ', ' || p.State || ')' LIKE ?";
						desc = txtDesc.getText().toString();
					} else if (lblSubTitle.getText().equals(getString(R.string.unit))) {
						mSearchSQL += " AND u.Address1 || ', ' || u.City || ', ' || u.State LIKE ?";
						desc = txtDesc.getText().toString();
					} else if (lblSubTitle.getText().equals(getString(R.string.asset))) {
						mSearchSQL += " AND Make || ', ' || Model || ', ' || Serial LIKE ?";
						desc = txtDesc.getText().toString();
					} else if (lblSubTitle.getText().equals(getString(R.string.room))) {
						mSearchSQL += " AND ifnull(u.Code, '') || ' - ' || u.Address1 || ', ' || u.City || ', ' || u.State LIKE ?";
						desc = txtDesc.getText().toString();
					} else if (lblSubTitle.getText().equals(getString(R.string.lblResident)) ||
							   lblSubTitle.getText().equals(getString(R.string.lblLease))) {
						mSearchSQL += " AND t.Name || ' (' || t.Status || ')' LIKE ?";
						desc = txtDesc.getText().toString();
					}
				}
				
				// Arguments follow the placeholder order: base arguments first, then the code,
				// then the description. Each filter value is wrapped in % for substring matching.
				// For example, base "5", code "12" and description "Main" give "5^%12%^%Main%".
				mSearchSQLArguments = "" + mLookupSQLArguments;
			   	if (code.length() > 0) {
	    		   if (mSearchSQLArguments.length() > 0)
		    		   mSearchSQLArguments += "^";
	    		   mSearchSQLArguments += "%" + code + "%";
			   	}
				
			   	if (desc.length() > 0) {
		    	   if (mSearchSQLArguments.length() > 0)
		    		   mSearchSQLArguments += "^";
		    	   mSearchSQLArguments += "%" + desc + "%";
			   	}
			   	
				// The progress dialog opens before the thread starts; the handler or the thread's
				// error path dismisses it.
				Common.ysiProgressDialog.show(mActivity, getString(R.string.loading_list), ProgressDialog.STYLE_HORIZONTAL);
				mSearchThread = new SearchThread(mSearchSQL, mSearchSQLArguments);
				mSearchThread.start();
			}
		});
		
		String language3 = Locale.getDefault().getISO3Language();
		if (language3.equalsIgnoreCase("fra") || 
			language3.equalsIgnoreCase("spa") ||
			language3.equalsIgnoreCase("por") ||
			language3.equalsIgnoreCase("nld") ||
			language3.equalsIgnoreCase("deu")) {
			// Halve the horizontal padding of the buttons
			btnSubmit.setPadding(btnSubmit.getPaddingLeft() / 2, btnSubmit.getPaddingTop(), btnSubmit.getPaddingRight() / 2, btnSubmit.getPaddingBottom());
			btnCancel.setPadding(btnCancel.getPaddingLeft() / 2, btnCancel.getPaddingTop(), btnCancel.getPaddingRight() / 2, btnCancel.getPaddingBottom());
			btnFind.setPadding(btnFind.getPaddingLeft() / 2, btnFind.getPaddingTop(), btnFind.getPaddingRight() / 2, btnFind.getPaddingBottom());
		}
		if (language3.equalsIgnoreCase("fra")) {
			// Shrink the buttons font size.
			btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));
			btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));		
			btnFind.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));
		}
		
		// The adapter shares mSearchResults, so rows posted by the handler appear without a new
		// adapter.
		mListView = (ListView) view.findViewById(R.id.listview);		
		mLookupAdapter = new LookupAdapter(mActivity, mSearchResults);
		mListView.setAdapter(mLookupAdapter);
		if (mIsMultiSelect)
			mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		else
			mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		// Mirrors the checkbox listener set in getView, because the row and the checkbox each
		// receive clicks. getChildAt takes an index relative to the first visible row, not the
		// adapter position.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				//get the actual ViewGroup that was clicked and then take its checkbox. 
				View fullSelection = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
				ViewGroup viewGroup = (ViewGroup)fullSelection;	 
				CheckBox chkbox = null;
				String language3 = Locale.getDefault().getISO3Language();
				if (language3.equalsIgnoreCase("ara")) {					
					// in an RTL language, the checkbox is placed at over at array position 2
					chkbox = (CheckBox)viewGroup.getChildAt(2);
				} else {
					// in a left to right language, the checkbox is first over at array position 0
					chkbox = (CheckBox)viewGroup.getChildAt(0);					
				}
					
				// Single-select first clears the old choice. On the same page it removes the old
				// code and unchecks that row's box if it is visible; on another page it empties
				// that page's list. The new row is recorded only if the toggle leaves it checked,
				// so tapping the checked row leaves nothing selected.
				if (!mIsMultiSelect) {
					if (currentPage == previouslySelectedPage) {
						if (previouslySelected != -1)
							mLookupAdapter.setSelectedValue(mSearchResults.get(previouslySelected).mCode, false);
						// Checkbox is a little odd in that it disappears when something behind it changes its value (like an
						// adapter). 
						if (previouslySelected != -1 && previouslySelected != position && 
							previouslySelected >= mListView.getFirstVisiblePosition() && 
							previouslySelected <= mListView.getLastVisiblePosition()) {
							ViewGroup previousRow = (ViewGroup)mListView.getChildAt(previouslySelected - mListView.getFirstVisiblePosition());
							CheckBox previousChecked = (CheckBox)previousRow.findViewById(R.id.chkSelect);
							previousChecked.setChecked(false);
							previousChecked.invalidate();	// forces checkbox to redraw as unchecked instead of not drawing at all
						}
					} else {
						if (previouslySelectedPage != -1) {
							ArrayList<String> checkBoxesChecked = itemCheckArrayLists4Pages.get(previouslySelectedPage);
							checkBoxesChecked.clear();
						}							
					}
					
					chkbox.toggle();
					if (chkbox.isChecked()) {
						previouslySelectedPage = currentPage;
						previouslySelected = position;
						mLookupAdapter.setSelectedValue(mSearchResults.get(position).mCode, chkbox.isChecked());
					}
				} else {
					// Multi-select toggles the row, then sets select-all to reflect whether every
					// row of this page is now checked.
					chkbox.toggle();
					mLookupAdapter.setSelectedValue(mSearchResults.get(position).mCode, chkbox.isChecked());
					chkSelectAll.setChecked(mLookupAdapter.areAllSelected());
				}
			}
		});

		// Loads the first page only when a base query was supplied.
		if (mLookupSQL != null) {
			Common.ysiProgressDialog.show(mActivity, getString(R.string.loading_list), ProgressDialog.STYLE_HORIZONTAL);
			mSearchThread = new SearchThread(mLookupSQL, mLookupSQLArguments);
			mSearchThread.start();
		}		
		return view;
	}

	  /**
     * Set the callback that is defined in the Activity. 
     *
     * @param listener Callback defined in the Activity.
     */
 	public void setLookupListener(LookupListener listener) {
		this.mLookupListener = listener;
    }

    /** Recalculates the page link widths for the new screen size. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetHyperlinksWidths();
    }
	
	/**
	 * Builds up to 10 page links starting at startPage, sized to fit the screen width, and greys
	 * the current page's link. Each link reloads its page when clicked.
	 */
	private void generateHyperlinks() {
    	mHyperlinksView.removeAllViews();
    	int maxHyperlinksToDisplay = 10;
    	int screenPadding = 10;
    	int rightPadding = 10;
    	int totalHyperlinksToDisplay;
    	if (totalPages < maxHyperlinksToDisplay)
    		totalHyperlinksToDisplay = totalPages;
    	else
    		totalHyperlinksToDisplay = maxHyperlinksToDisplay;
    	
    	mHyperlinks = new ArrayList<TextView>(totalHyperlinksToDisplay);
    	
    	String language3 = Locale.getDefault().getISO3Language();
    	Resources r = getResources();
    	DisplayMetrics metrics = r.getDisplayMetrics();
    	int colWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
    	int rightPaddingInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightPadding, metrics);
    	float screenPaddingInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenPadding, metrics); //px = dp x (dpi/160)
			
    	float textSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7, metrics); //px = sp x scaledDensity
    	int screenMaxPx = (int)(metrics.widthPixels - 2 * screenPaddingInPx - 2 * textSizeInPx); // two side paddings and two side margins
    	// Shrinks the columns when the links do not fit. For example, a 480px screen at density
    	// 1.5 gives colWidth 45, padding 15 and text 10.5. screenMaxPx is then 480-30-21=429. Ten
    	// links need 600, so colWidth becomes 429/10-15=27.
    	if (screenMaxPx < (colWidth + rightPaddingInPx) * totalHyperlinksToDisplay)
    		colWidth = (screenMaxPx  / totalHyperlinksToDisplay) - rightPaddingInPx;
    	
    	for (int i = 0; i < totalHyperlinksToDisplay; i++) {
    		TextView hyperlink= new TextView(mActivity);
    		hyperlink.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Regular_SilverGray));
    		hyperlink.setTypeface(hyperlink.getTypeface(), Typeface.BOLD);
    		hyperlink.setTextColor(getResources().getColor(R.color.lookupLinkColor));
    		hyperlink.setGravity(Gravity.CENTER);
    		hyperlink.setText(String.format("%d", startPage + i + 1));
    		if (i != 0) {
    			hyperlink.setTextColor(getResources().getColor(R.color.lookupLinkColor));
    		}
    		
    		// A link is never narrower than its own number text.
    		int measuredTextWidthInPx = (int) hyperlink.getPaint().measureText(hyperlink.getText().toString());
    		if (measuredTextWidthInPx <= colWidth)
    			measuredTextWidthInPx = colWidth;
    		hyperlink.setWidth(measuredTextWidthInPx);

    		LayoutParams hyperlinkLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// For Arabic the gap goes on the left to suit right-to-left order.
			if (language3.equalsIgnoreCase("ara"))
    			hyperlinkLayout.setMargins(rightPaddingInPx, 0, 0, 0);
			else
    			hyperlinkLayout.setMargins(0, 0, rightPaddingInPx, 0);
    		hyperlink.setLayoutParams(hyperlinkLayout);    		

    		// Re-centres the window so the chosen page sits at the sixth link (index 5) when ten
    		// pages fit around it. For example, with 30 pages, startPage 0 and link index 8,
    		// startPageTemp is 3, so startPage becomes 3 and currentPage becomes 3+5=8.
    		hyperlink.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				int oldPage = currentPage - startPage;
    				int selectedPage = mHyperlinks.indexOf(v);
    				int newPage = selectedPage;
    				boolean isVisibleSelectedPage = false;
    				if (oldPage != selectedPage) {
    					int startPageTemp = startPage + (selectedPage - 5);
    					if (startPageTemp >= 0 && startPageTemp + 10 <= totalPages) {
    						startPage = startPage + (selectedPage - 5);
    						newPage = 5;
    						isVisibleSelectedPage = true;
    					} else if (startPageTemp < 0 && startPage > 0){
    						newPage = selectedPage + startPage;
    						startPage = 0;
    						isVisibleSelectedPage = true;    						
    					} else if (startPageTemp + 10 > totalPages && 
    							   startPage + 10 < totalPages) {
    						newPage = selectedPage - (totalPages - startPage - 10);
    						startPage = totalPages - 10;
    						isVisibleSelectedPage = true;    						
    					}

    					if (isVisibleSelectedPage) {
							for(int i = 0; i < mHyperlinks.size(); i++) {
								TextView hyperlink = mHyperlinks.get(i);
								hyperlink.setText(String.format("%d", startPage + i + 1));
							}
							resetHyperlinksWidths();
    					}
    					
	    				// The new page's checked list is handed to the adapter before reloading,
	    				// so rendered rows read that page's selections. totalRecords is left
	    				// unchanged, so no recount runs.
	    				mHyperlinks.get(oldPage).setTextColor(getResources().getColor(R.color.lookupLinkColor));
    					currentPage = startPage + newPage;    					
	    				mHyperlinks.get(newPage).setTextColor(Color.GRAY);
	    				if (mIsMultiSelect)
	    					chkSelectAll.setChecked(false);
	    				mSearchResults.clear();
	    				mLookupAdapter.setItemCheckedArrayList(itemCheckArrayLists4Pages.get(currentPage));
	    				mLookupAdapter.notifyDataSetChanged();
	   					Common.ysiProgressDialog.show(mActivity, getString(R.string.loading_list), ProgressDialog.STYLE_HORIZONTAL);
    					// Reruns whichever query produced the current results, at the new page's
    					// offset.
    					if (isLookupSQL) {
	    					mSearchThread = new SearchThread(mLookupSQL, mLookupSQLArguments);
    					} else {
    						mSearchThread = new SearchThread(mSearchSQL, mSearchSQLArguments);
    					}
    					mSearchThread.start();
    				}
    			}
    		});
    		
    		mHyperlinks.add(hyperlink);
    	}
    	
    	// Colours by offset within the window; the current page is grey and the others use the
    	// link colour.
    	int currentPageIndex = currentPage - startPage;
    	for (int p = 0; p < mHyperlinks.size(); p++) {
    		TextView hyperlink = mHyperlinks.get(p);
    		if (p == currentPageIndex)
    			hyperlink.setTextColor(Color.GRAY);
    		else
    			hyperlink.setTextColor(getResources().getColor(R.color.lookupLinkColor));
    		mHyperlinksView.addView(hyperlink);
    	}
    }

	/**
	 * Repeats generateHyperlinks' width rules on the existing links. It does nothing before the
	 * first page of results has built them.
	 */
	private void resetHyperlinksWidths() {
		if (mHyperlinks != null) {
			int totalHyperlinks = mHyperlinks.size();
			String language3 = Locale.getDefault().getISO3Language();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int colWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
			int rightPaddingInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			float screenPaddingInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			float textSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7, metrics);
			int screenMaxPx = (int)(metrics.widthPixels - 2 * screenPaddingInPx - 2 * textSizeInPx); // two side paddings and two side margins
			if (screenMaxPx < (colWidth + rightPaddingInPx) * totalHyperlinks)
				colWidth = (screenMaxPx / totalHyperlinks) - rightPaddingInPx;

			for (int i = 0; i < totalHyperlinks; i++) {
				TextView hyperlink = mHyperlinks.get(i);
				int measuredTextWidthInPx = (int) hyperlink.getPaint().measureText(hyperlink.getText().toString());
				if (measuredTextWidthInPx <= colWidth)
					measuredTextWidthInPx = colWidth;
				hyperlink.setWidth(measuredTextWidthInPx);

				LayoutParams hyperlinkLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if (language3.equalsIgnoreCase("ara"))
					hyperlinkLayout.setMargins(rightPaddingInPx, 0, 0, 0);
				else
					hyperlinkLayout.setMargins(0, 0, rightPaddingInPx, 0);
				hyperlink.setLayoutParams(hyperlinkLayout);
			}
		}
	}
		
	/**
	 * Holds the first two query columns. The code (column 0) is what the checked lists store and
	 * Submit returns; column 1 is the display text.
	 */
	private class RowData {		
		public RowData(String code, String address) {
			mCode = code;
			mAddress = address;
		}

		private String mCode;
		private String mAddress;
	}

	/**
	 * Bound to the looper of the thread that creates the fragment, so SearchThread's messages run
	 * there. Each row arrives with arg1 as its index and obj as the row, then a final message
	 * carries arg1 as the count and obj null. For example, three rows send arg1 0, 1 and 2, then
	 * 3, and 3 triggers rendering.
	 */
	private final Handler mSearchThreadMessageHandler = new Handler() {
		public void handleMessage(Message message) {
			Common.ysiProgressDialog.setProgress(mActivity, message.arg1);
			Common.ysiProgressDialog.setMax(mActivity, mTotalResults);
			if (message.obj != null) {
				mSearchResults.add((RowData)message.obj);
			}
			// The mTotalResults check keeps an empty page from being rendered as complete.
			if (message.arg1 >= mTotalResults && mTotalResults != 0) {
				Common.ysiProgressDialog.setMessage(mActivity, getString(R.string.rendering_));
				if (mSearchResults != null) {
					// The per-page lists are created once per query, after the count has set
					// totalPages.
					if (itemCheckArrayLists4Pages == null) {
						itemCheckArrayLists4Pages = new ArrayList<ArrayList<String>>(totalPages);
						for (int i = 0; i < totalPages; i++) {
							itemCheckArrayLists4Pages.add(new ArrayList<String>());
						}
					}
					mLookupAdapter.setItemCheckedArrayList(itemCheckArrayLists4Pages.get(currentPage));
					mLookupAdapter.notifyDataSetChanged();
					
					// Shows the row range and the total. For example, currentPage 1 holding 100 of
					// 250 rows shows 101, 200 and 250.
					lblNumResults.setText(getString(R.string.showing_page_of_, ((currentPage * RECORDS_PER_PAGE) + 1), (currentPage * RECORDS_PER_PAGE) + mSearchResults.size(), totalRecords));
					generateHyperlinks();
				} else {
					lblNumResults.setText(R.string.no_records_found_);
					mHyperlinksView.removeAllViews();
				}
				Common.ysiProgressDialog.dismiss(mActivity);
			} else if (mTotalResults == 0 || mSearchResults.size() == 0) {
				lblNumResults.setText(R.string.no_records_found_);
				mHyperlinksView.removeAllViews();
				Common.ysiProgressDialog.dismiss(mActivity);
			}
		}
	};

	/**
	 * Runs the count and page queries off the UI thread and reports through
	 * mSearchThreadMessageHandler. It reads currentPage and totalRecords when it runs.
	 */
	public class SearchThread extends Thread {
		private String SQL = null;
		private String SQLArguments[] = null;		
		
		public SearchThread(String SQL, String SQLArguments) {
			this.SQL = SQL;
			// Splitting "" would yield one empty argument, so an empty string maps to no bind
			// arguments.
			if (SQLArguments.length() == 0) {
				this.SQLArguments = new String[0];
			} else {
				this.SQLArguments = SQLArguments.split("\\^");
			}
		}

		public void run() {
			Cursor Rs = null;
			try {
				// Counts once per query. totalPages rounds up: 250 rows give 2 plus 1 for the
				// remainder, so 3.
				if (totalRecords == -1) {
					totalRecords = (int) Global.ds.getLong("SELECT COUNT(*) FROM (" + SQL + ") ", this.SQLArguments); 
					totalPages = (totalRecords / RECORDS_PER_PAGE) + ((totalRecords % RECORDS_PER_PAGE) > 0 ? 1 : 0);
				}

				// Ordering by the first two columns keeps page boundaries stable between loads.
				// currentPage 2 reads OFFSET 200.
				Rs = Global.ds.Read(SQL + " ORDER BY 1, 2" + " LIMIT " + RECORDS_PER_PAGE + " OFFSET " + currentPage * RECORDS_PER_PAGE, SQLArguments);

				if (Rs.moveToFirst()) {
					// Set before the first row message so the handler's progress maximum and
					// completion test use this page's count.
					mTotalResults = Rs.getCount();
					int counter = 0;
					while (!Rs.isAfterLast()) {
						RowData row = new RowData(Rs.getString(0), Rs.getString(1));
						// The row's values are already copied, so the cursor can advance before
						// the message is sent.
						Rs.moveToNext();
						Message msg = mSearchThreadMessageHandler.obtainMessage();
						msg.arg1 = counter;
						msg.obj = row;
						mSearchThreadMessageHandler.sendMessage(msg);
						counter++;
					}
				}
				
				// The final message drives rendering, or the no-records path when the page is
				// empty.
				Message msg = mSearchThreadMessageHandler.obtainMessage();
				msg.arg1 = Rs.getCount();
				msg.obj = null;
				mSearchThreadMessageHandler.sendMessage(msg);
			} catch (final Exception ex) {
				// The handler shows errors so the dialog and alert are handled on its thread.
				mSearchThreadMessageHandler.post(new Runnable() {
					public void run() {
						Common.ysiProgressDialog.dismiss(mActivity);
						String msg = "Error drawing table: " + ex.getMessage();
						Common.Utils.logException(msg, ex);
						Common.ysiDialog.Alert(mActivity, msg, true);
					}
				});
			} finally {
				if (Rs != null)
					Rs.close();
			}
		}
	}

	/**
	 * Renders rowList, which is the fragment's mSearchResults, and reads checked state from
	 * itemChecked, which is the current page's list inside itemCheckArrayLists4Pages. Because the
	 * list is shared, its changes are what Submit later collects.
	 */
	private class LookupAdapter extends BaseAdapter {
		private List<RowData> rowList;
		private LayoutInflater inflater;
		private ArrayList<String> itemChecked;

		public LookupAdapter(Context ctx, List<RowData> list) {
			rowList = list;
			inflater = LayoutInflater.from(ctx);
		}

		public void setItemCheckedArrayList(ArrayList<String> itemChecked) {
			this.itemChecked = itemChecked;
		}

		/**
		 * Returns false before any page list has been assigned.
		 */
		public boolean getCheckedValue(String code) {
			if (itemChecked == null)
				return false;

			return itemChecked.size() > 0 && itemChecked.contains(code);
		}

		/**
		 * Adds a code at most once and removes it only if present. itemChecked must already be
		 * assigned.
		 */
		public void setSelectedValue(String code, boolean check) {			
			if (!itemChecked.contains(code) && check == true) {
				itemChecked.add(code);				
			}	else if (itemChecked.contains(code) && check == false) {
				itemChecked.remove(code);
			}
		}

		/**
		 * Clears and refills the list in place, so a shared per-page list stays the same object. A
		 * new list is made only when none was assigned.
		 */
		public void setCheckedOrUncheckedAll(boolean check) {
			if (itemChecked == null) {
				itemChecked = new ArrayList<String>();
			}
			itemChecked.clear();
			for (int i = 0; i < rowList.size(); i++) {
				if (check) {
					itemChecked.add(rowList.get(i).mCode);
				}
			}
		}
		
		/**
		 * Compares counts, so it assumes codes are unique within a page.
		 */
		public boolean areAllSelected() {
			return itemChecked.size() == rowList.size();
		}

		@Override
		public int getCount() {
			if (rowList != null)
				return rowList.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return rowList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView. The click listener is reattached on every bind so it captures this
		 * row's position. The checkbox is always set from the checked list, because a recycled row
		 * keeps its previous state.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View layoutView = convertView;
			if (layoutView == null) {
				layoutView = inflater.inflate(R.layout.row, null);
			}
			TextView lblCode = (TextView) layoutView.findViewById(R.id.lblCode);
			TextView lblDesc = (TextView) layoutView.findViewById(R.id.lblAddress);
			CheckBox checkBox = (CheckBox) layoutView.findViewById(R.id.chkSelect);
			// This is a little confusing because the ListView doesn't seem to obey either its child or parent's onClick Listener...
			// So, we're cheating by putting an OnClickListener on the child and parent and set the logic in both.
			checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox currentCheckBox = (CheckBox) v;
					// The click has already toggled this box, so unlike the item-click path no
					// toggle() is needed. The rest follows the same single-select and multi-select
					// rules.
					if (!mIsMultiSelect) {
						if (currentPage == previouslySelectedPage) {
							if (previouslySelected != -1) {
								setSelectedValue(mSearchResults.get(previouslySelected).mCode, false);							
							}
							// Checkbox is a little odd in that it disappears when something behind it changes its value (like an
							// adapter). 
							if (previouslySelected != -1 && previouslySelected != position && 
									previouslySelected >= mListView.getFirstVisiblePosition() && 
									previouslySelected <= mListView.getLastVisiblePosition()) {
									ViewGroup previousRow = (ViewGroup)mListView.getChildAt(previouslySelected - mListView.getFirstVisiblePosition());
									CheckBox previousChecked = (CheckBox)previousRow.findViewById(R.id.chkSelect);
									previousChecked.setChecked(false);
									previousChecked.invalidate();	// forces checkbox to redraw as unchecked instead of not drawing at all
							}
						} else {
							if (previouslySelectedPage != -1) {
								ArrayList<String> checkBoxesChecked = itemCheckArrayLists4Pages.get(previouslySelectedPage);
								checkBoxesChecked.clear();
							}							
						}
						
						if (currentCheckBox.isChecked()) {
							previouslySelectedPage = currentPage;
							previouslySelected = position;
							setSelectedValue(mSearchResults.get(position).mCode, currentCheckBox.isChecked());
						}
					} else {
						setSelectedValue(mSearchResults.get(position).mCode, currentCheckBox.isChecked());
						chkSelectAll.setChecked(areAllSelected());
					}
				}
			});
			
			// Odd positions get the alternate background and even positions get white.
			if (position % 2 != 0) {
				layoutView.setBackgroundColor(getResources().getColor(R.color.TableRowAltBackgroundColor));
			} else {
				layoutView.setBackgroundColor(Color.WHITE);				
			}
			
			RowData row = rowList.get(position);
			lblCode.setText(row.mCode);
			boolean checked = getCheckedValue(row.mCode);
			checkBox.setChecked(checked);
			lblDesc.setText(row.mAddress);
			
			return layoutView;		
		}

	}
}
