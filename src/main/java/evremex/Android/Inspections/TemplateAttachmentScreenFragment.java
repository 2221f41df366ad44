/*
 * Shows the attachment file names of one template in a list and opens a tapped file in another
 * app. onCreate reads the template id from the fragment arguments and builds the query.
 * onCreateView attaches the adapter and starts TemplateAttachmentThread, which reads the rows and
 * sends each one as a Message to mTemplateAttachmentMessageHandler. The handler appends rows to
 * mTemplateAttachmentList, the same list the adapter shows, advances the progress dialog, and on
 * the final message refreshes the list and closes the dialog. Closing goes through goBack, which
 * pops the fragment or finishes the host activity depending on screen size.
 */
package evremex.Android.Inspections;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TemplateAttachmentScreenFragment extends Fragment {
	
	public static final String FRAGMENT_NAME = "template_attachment_fragment";

	private static final String TAG = "evremex.Android.Inspections.TemplateAttachmentScreenFragment";
	
	// List of files to show
	private ArrayList<RowData> mTemplateAttachmentList;
	private TemplateAttachmentListAdapter mTemplateAttachmentListAdapter;
	private Button btnClose;
	
	/**
	 * Maps each row's index in mTemplateAttachmentList to values the handler builds for that row.
	 */
	private HashMap<Integer, ContentValues> mTemplateAttachment;
	private FragmentActivity mActivity = null;
	private String mTemplateAttachmentSQL;
	private int mTemplateID;
	private ListView mTemplateAttachmentListView;
	private int mTotalAttachments = 0;		// Total number of attachments
	private TemplateAttachmentThread mTemplateAttachmentThread;
	private boolean mIsXLargeScreen = false;

	private static final double MIN_CHARGE_AMOUNT = -100000000000.0;
	private static final double MAX_CHARGE_AMOUNT = 100000000000.0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			Log.d(TAG, "Activity State: onCreate()");
			super.onCreate(savedInstanceState);
			
			mActivity = getActivity();
			mIsXLargeScreen = Common.isXLargeScreen(mActivity);
			Bundle args = getArguments();
			
			// Without arguments the exception jumps to the catch before the list is created, so
			// mTemplateAttachmentList stays null and onCreateView neither attaches an adapter nor
			// starts the loading thread.
			if (args == null)
				throw new Exception("Template Attachments are undefined");
			else {
				mTemplateID = args.getInt("hTemplate");
			}
			
			mTemplateAttachmentList = new ArrayList<RowData>();
			mTemplateAttachment = new HashMap<Integer, ContentValues>();
			
			// distinct returns each file name once even when the template has several rows for it,
			// in _id order.
			mTemplateAttachmentSQL = "SELECT distinct FileName FROM TemplateAttachment WHERE hTemplate=" + mTemplateID + " order by _id";
			
			mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
		} catch (Exception e) {
			String errMsg = "Error creating Template Attachments screen: " + e.getMessage();
			Common.Utils.logException(errMsg, e);
			Log.e(TAG, errMsg);
			Common.ysiDialog.Alert(mActivity, errMsg, true);
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.template_attachment_screen_fragment, container, false);
		
		btnClose = (Button)view.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		mTemplateAttachmentListView = (ListView) view.findViewById(R.id.listviewTemplateAttachments);
		
		// Populate the list if array is available
		if (mTemplateAttachmentList != null) {
			// The adapter holds the same list object the handler appends to, so
			// notifyDataSetChanged is enough to show new rows.
			mTemplateAttachmentListAdapter = new TemplateAttachmentListAdapter(mActivity, mTemplateAttachmentList);
			mTemplateAttachmentListView.setAdapter(mTemplateAttachmentListAdapter);
		}

		// Set on itemClick so it will open the attachment
		mTemplateAttachmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The position indexes mTemplateAttachmentList directly, which matches the adapter
				// because it shows that list in order.
				File attachmentFile = new File(Global.templateAttachmentPath + mTemplateAttachmentList.get(position).sFileName);
				if (attachmentFile.exists()) {
					Intent fileIntent = new Intent();
					fileIntent.setAction(android.content.Intent.ACTION_VIEW);

					fileIntent.setDataAndType(Uri.fromFile(attachmentFile), getMimeType(attachmentFile.getAbsolutePath()));

					// A null type means no MIME type was found for the extension; a known type may
					// still have no app to open it, which surfaces as ActivityNotFoundException.
					if (fileIntent.getType()!=null)
						try
						{
							startActivity(fileIntent);
						}
						catch (ActivityNotFoundException ex)
						{
							String msgID = getString(R.string.template_cannot_open_file);
							Common.ysiDialog.Alert(getActivity(), msgID + " " + getString(R.string.template_no_handler), false);
							Log.d(TAG,  "No activity handler");
						}
					else
					{
						String msgID = getString(R.string.template_cannot_open_file);
						Common.ysiDialog.Alert(getActivity(), msgID + " " + getString(R.string.template_invalid_mime), false);
						Log.d(TAG, "Invalid MIME type");
					}
				} else {
					Log.d(TAG,"File does not exist");
				}
			}
		});

		// Start the thread to read and process the attachments
		if (mTemplateAttachmentList != null) {
			// The dialog stays up until the handler sees the final message or the thread reports
			// an error.
			Common.ysiProgressDialog.show(mActivity, getString(R.string.loading_observations_list), 1);
			mTemplateAttachmentThread = new TemplateAttachmentThread(mTemplateAttachmentSQL);
			mTemplateAttachmentThread.start();
		}
	
		return view;
	}
	
    // Handler that receives messages from the attachments thread
    private final Handler mTemplateAttachmentMessageHandler = new Handler() {
    	// The Handler is built without a Looper, so it is bound to the thread that creates the
    	// fragment and handleMessage runs there, where it may change the list and dialog. Each row
    	// message carries the row index in arg1 and the row in obj; the last message carries the
    	// row count and a null obj.
    	@Override
    	public void handleMessage(Message msg) {
    		// Update the current progress
    		Common.ysiProgressDialog.setProgress(mActivity, msg.arg1);
    		// mTotalAttachments is set by the thread before it sends any row message, so the
    		// maximum is known by the time a row message is handled.
    		Common.ysiProgressDialog.setMax(mActivity, mTotalAttachments);
    		
    		// Add the RowData to the attachment list
    		if (msg.obj != null) {
    			mTemplateAttachmentList.add((RowData) msg.obj);
    			
    			//TODO: Should we also need content values
    			ContentValues cv = new ContentValues();
    			cv.put("fileName", Boolean.valueOf(((RowData) msg.obj).sFileName));
    			
    			// size()-1 is the index the row just received, so keys line up with list
    			// positions.
    			mTemplateAttachment.put(mTemplateAttachmentList.size()-1, cv);
    		}
    		
    		// Have we got all of them? or no attachments
    		if (msg.arg1 >= mTotalAttachments) {
    			// Change the message so the user is not confused
    			Common.ysiProgressDialog.setMessage(mActivity, getString(R.string.rendering_));
    			// Reached by the final message: for three rows the messages carry arg1 0, 1, 2
    			// with rows and then 3 with null, so only the last one gets here; with no rows the
    			// total stays 0 and the single message with arg1 0 ends the load here.
    			if (mTemplateAttachmentList != null)
    				mTemplateAttachmentListAdapter.notifyDataSetChanged();
    			
    			Common.ysiProgressDialog.dismiss(mActivity);
    		} else if ((mTotalAttachments == 0) || (mTemplateAttachmentList.size() == 0)) {
    			Common.ysiProgressDialog.dismiss(mActivity);
    		}
    	}
    };
    
    /**
     * Runs the query on a background thread and hands each row to the handler, so database work
     * stays off the handler's thread.
     */
    public class TemplateAttachmentThread extends Thread {
		private String mTemplateAttachmentThreadSQL;
		
		public TemplateAttachmentThread(String sql) {
			mTemplateAttachmentThreadSQL = sql;
		}
		
		public void run() {
        	Cursor cursor = null;
        	try {
            	cursor = Global.ds.Read(mTemplateAttachmentThreadSQL);
            	
            	if (cursor.moveToFirst()) {
            		mTotalAttachments = cursor.getCount();
            		int rowCount = 0;
            		while (cursor.isAfterLast() == false) {
            			// The row is read before moveToNext, and the loop ends once the cursor
            			// moves past the last row.
            			RowData rd = new RowData(cursor.getString(0));
            			cursor.moveToNext();
            			
            			// Send the attachment to the attachment message handler
                        Message msg = mTemplateAttachmentMessageHandler.obtainMessage();
                        msg.arg1 = rowCount;
                        msg.obj = rd;
                        mTemplateAttachmentMessageHandler.sendMessage(msg);
                        rowCount++;
            		}
            	}
            	
            	// Empty message to signify this is the end
            	Message msg = mTemplateAttachmentMessageHandler.obtainMessage();
                // arg1 equals the row count, one more than the last row index, which the handler
                // treats as the end; this message is sent even when the cursor is empty.
                msg.arg1 = cursor.getCount();
                msg.obj = null;
                mTemplateAttachmentMessageHandler.sendMessage(msg);
        	} catch (final Exception e) {
        		// Errors are posted to the handler so the dialog is dismissed and the alert shown
        		// on the handler's thread.
        		mTemplateAttachmentMessageHandler.post(new Runnable() {
        			@Override
        			public void run() {
        				// Dismiss the progress dialog
        				Common.ysiProgressDialog.dismiss(mActivity);
        				
        				String errMsg = "Error drawing table: " + e.getMessage(); 
        				Common.Utils.logException(errMsg, e);
        				Common.ysiDialog.Alert(mActivity, errMsg, true);
        			}
        		});
        	} finally {
        		// Runs on success and failure alike, so the cursor is closed after the end message
        		// or the error post.
        		if (cursor != null)
        			cursor.close();
        	}
		}
    }
	
	public void onBackPressed() {
		goBack();
	}
	
	private void goBack() {
		// On extra-large screens the fragment sits in the host's back stack and is popped;
		// elsewhere it fills its own activity, which finishes with RESULT_OK.
		if (mIsXLargeScreen) {
			mActivity.getSupportFragmentManager().popBackStackImmediate();
		}
		else {
			mActivity.setResult(Activity.RESULT_OK);
			mActivity.finish();
		}
	}
    
	private String getMimeType(String url) {
		String type = null;
		// The text after the last dot is taken as the extension; a path without a dot yields the
		// whole path as the single element.
		String[] parts = url.split("\\.");
		String extension = parts[parts.length-1];

		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}

		return type;
	}
	
	// Data row for list of template attachments
	private class RowData {
		private String sFileName;
		
		public RowData(String iFileName) {
			sFileName = iFileName;
			}	
		}

	// List adapter for the template attachment
	private class TemplateAttachmentListAdapter extends BaseAdapter {
		private List<RowData> mRowList;
		private LayoutInflater mLayoutInflater;

		/**
		 * Constructor for the template attachment adapter
		 * 
		 * @param context
		 *            Context used to inflate the rows
		 * @param list
		 *            Rows to show
		 */
		public TemplateAttachmentListAdapter(Context context, List<RowData> list) {
			mRowList = list;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return ((mRowList != null) ? mRowList.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return mRowList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row layout is inflated only when no recycled view is offered.
			if (convertView == null)
				convertView = mLayoutInflater.inflate(R.layout.row_template_attachment, null);
			
			TextView tFile = (TextView)convertView.findViewById(R.id.lblTemplateName);
			ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
			
			// Check if the position is odd (background alternates each row)
			if (position % 2 != 0) {
				// Both colours are set each time because a recycled view keeps the background of
				// the row it last showed; odd positions such as 1 and 3 get the alternate colour,
				// even ones white.
				convertView.setBackgroundColor(getResources().getColor(R.color.TableRowAltBackgroundColor));
			} else {
				convertView.setBackgroundColor(Color.WHITE);
			}
			
			tFile.setText(mRowList.get(position).sFileName);

			return convertView;
		}
	}

}
