/*
 * Shows a photo file full screen with pan and pinch-zoom, and lets the user edit its notes, delete
 * it, or close it. onCreate reads the intent extras and decodes the file into a mutable copy. It
 * stamps coordinates and date/time onto that copy, fits it to the display, and loads the notes
 * from the Media table. onTouch moves the shared matrix from the snapshot in savedMatrix, using
 * the bounds that init sets once the window has focus. Notes are kept in memory as mOriginalNotes
 * and mCurrentNotes, edited through NotesDialogFragment, and written to the database only by the
 * close button when the two differ.
 */
package evremex.Android.Inspections;

import DataClasses.Inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import evremex.Android.Inspections.DataStoreHelper.DatabaseTable;

public class FullScreenImage extends AppCompatActivity implements OnTouchListener {

	private static final String TAG = "evremex.Android.Inspections.FullScreenImage";
	
    //These matrices will be used to move and zoom image
    private Matrix matrix     = new Matrix();
    /**
     * Snapshot of matrix taken when a gesture starts; every move rebuilds matrix from it, so
     * offsets and scales are measured from the gesture start rather than added up event by event.
     */
    private Matrix savedMatrix= new Matrix();
    
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Gesture state set by onTouch: DRAG after the first finger goes down, ZOOM after a second
     * finger lands far enough away, NONE after any finger lifts.
     */
    private int mode = NONE;
    
    /**
     * start is the first finger's down position, mid is the pinch centre, and oldDist is the
     * finger spacing when the pinch began.
     */
    private PointF start   = new PointF();
    private PointF mid     = new PointF();
    private float oldDist  = 1f;
    
    /**
     * Intrinsic drawable size and view bounds; init fills these, so viewRect stays null until the
     * window first gains focus.
     */
    private float height;
    private float width;
    private float maxZoom;
    private float minZoom; 
    private RectF viewRect;
    
    private ImageView  imageView;
    private File       imgFile;
    private String     imageName;
    private String     imageNameWithoutIndex;
    private String     imgSource;
    private int        hInspection;
    /**
     * Notes as loaded from the database versus as edited; a difference between them is what
     * triggers the save prompt and the database update.
     */
    private String		mOriginalNotes = "";
    private String		mCurrentNotes = "";
    /**
     * True for finalized inspections or file names containing "_oi_"; it hides Delete, relabels
     * the close button and skips all database writes.
     */
    private boolean		mIsViewOnly = false;	
    
    /**
     * Reused buffer for Matrix.getValues so touch handling doesn't allocate an array per event.
     */
    private float[] matrixValues = new float[9];

	/**
	 * Handler created with the activity; the receiver posts its UI work through it so that work
	 * runs after onReceive returns.
	 */
	private Handler mBroadcastMessageHandler = new Handler();
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// onResume registers only the Logout action, so this branch runs only if the receiver
			// is registered for SyncCompleted elsewhere.
			if ( action.equals("evremex.Android.Inspections.SyncCompleted")){       //--Sync completed, show the Sync results
				mBroadcastMessageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	Common.ysiDialog.showSyncResults(FullScreenImage.this);
					}
                });
  		  	} else if (action.equals("evremex.Android.Inspections.Logout")){
              	mBroadcastMessageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	logout();
                    }
                });
  		  	}
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.fullscreen_img);  
	        Button btnDelete=(Button)findViewById(R.id.btnDelete);
	        Button btnClose=(Button)findViewById(R.id.btnSave);
	        Button btnNotes=(Button)findViewById(R.id.btnNotes);
	        
	        Bundle bundle = getIntent().getExtras();
	        // Missing extras, and later a zero inspection id, are thrown as exceptions so they
	        // reach the catch at the end, which logs and alerts.
	        if (bundle == null) {
	        	throw new Exception("Invalid parameters");
	        }
	        
	        imageView=(ImageView)findViewById(R.id.imgViewFullScreen);
	        imageName = bundle.getString("imageName");
	        imageNameWithoutIndex= bundle.getString("imagePrefix");
	        imgSource = bundle.getString("imgSource");
	        hInspection = bundle.getInt("hInspection", 0);
	        
			// The view-only state must be known before the buttons are configured further down.
			mIsViewOnly = Global.viewFinalizedInspection || imageName.contains("_oi_");        
	        
	        if (hInspection == 0) {
	        	throw new Exception("Invalid Inspection ID");
	        }
	        
	        imgFile=new File(imageName);
	
	        Bitmap origimage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        // BitmapFactory returns an immutable bitmap, and Canvas needs a mutable one, so the
	        // stamp is drawn on an ARGB_8888 copy; nothing here writes that copy back to the file.
	        Bitmap mutableimage = origimage.copy(Bitmap.Config.ARGB_8888, true);
	        
	        imageView.setImageBitmap(mutableimage);
	        imageView.setScaleType(ScaleType.MATRIX);
	        imageView.setOnTouchListener(this);
	        
	        Canvas canvas = new Canvas(mutableimage);
	        
	        //date
            String longitude = "";
			String latitude = "";
			
			Location location = null;
			if (Global.locationProvider != null) {
				location = Global.locationProvider.getLocation();
			}
    			
			if (location != null) {
				// Locale.US keeps a '.' decimal separator whatever the device locale, giving for
				// example "45.123456, -73.654321 [date time]"; without a location the stamp holds
				// only the bracketed date and time.
				latitude = String.format(Locale.US, "%.6f", location.getLatitude());
				longitude = String.format(Locale.US, "%.6f", location.getLongitude());
			}
			
			Date dt1 = Calendar.getInstance().getTime();
			java.text.DateFormat df1 = android.text.format.DateFormat.getDateFormat(getApplicationContext());
			java.text.DateFormat df2 = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
           
            //latitude, longitude and date formatted
            final String dateTimeString = df1.format(dt1) + " " +  df2.format(dt1);
    		final String GEOLOCATION_DATETIME = (location == null?"":latitude + ", " + longitude + " ") + "[" + dateTimeString + "]";
			
			Rect bounds = new Rect();

			Paint paint = new Paint();
			// The stamp is drawn twice: half-transparent black offset by 2px as a shadow, then
			// white on top. setColor(Color.WHITE) also replaces the alpha, so the white pass is
			// opaque.
			paint.setColor(Color.BLACK);
			paint.setTextSize(14f);
			paint.setTextAlign(Align.LEFT);
			paint.setAntiAlias(true);
			paint.setAlpha(128);
			
			RectF imageRect = new RectF(0, 0, mutableimage.getWidth(), mutableimage.getHeight());
			
			canvas.drawText(GEOLOCATION_DATETIME, 12, 22, paint); 
			paint.setColor(Color.WHITE);
			canvas.drawText(GEOLOCATION_DATETIME, 10, 20, paint); 
		
			
			RectF screenRect = displayRect();
			
			// CENTER scales uniformly so the whole image fits the display and centres it; the
			// matrix is applied only if setRectToRect reports success.
			if (matrix.setRectToRect(imageRect, screenRect, ScaleToFit.CENTER)) {
				imageView.setImageMatrix(matrix);
			}
			
			// Retrieve the current notes
			if ( savedInstanceState == null ) {
				mOriginalNotes = mCurrentNotes = 
						Global.ds.getString("SELECT sNotes FROM Media WHERE FileName = ?", new String[] {imgFile.getName()} );
				if ( mOriginalNotes == null ) {
					mCurrentNotes = "";
					mOriginalNotes = "";
				}
			} else {
				mOriginalNotes = savedInstanceState.getString("OriginalNotes");
				mCurrentNotes = savedInstanceState.getString("CurrentNotes");			
			}
			
			// Delete removes the file and its Media row, renumbers the remaining files and returns
			// ACTIVITY_RESULT_DELETE_PHOTO to the caller.
			btnDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteImage();
					setResult(Global.ACTIVITY_RESULT_DELETE_PHOTO);
					finish();
				}
			});
			
			btnClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// In view-only mode nothing is written; the button just closes with
						// RESULT_OK.
						if ( !mIsViewOnly ) {
							// Update the inspection's completed state before saving the notes
							Inspection insp = new Inspection(hInspection);						
							insp.setCompleted(1);
							insp.Update();
							
							// Ensure that the Notes changed, otherwise don't bother updating
							if ( !mOriginalNotes.equals(mCurrentNotes) ) {
								// The notes are compared first and then null-checked, so a null
								// value reaches this line only when the original is not null as
								// well.
								if ( mCurrentNotes == null ) mCurrentNotes = "";
								
								ContentValues resultList = new ContentValues();
								resultList.put("sNotes", mCurrentNotes);
								try {
									Global.ds.BeginTransaction();
									long rowID = Global.ds.Update(DatabaseTable.MEDIA.getName(), resultList, "FileName = " + DatabaseUtils.sqlEscapeString(imgFile.getName()));
									// The transaction is marked successful only when Update
									// returns 1; EndTransaction in the finally block runs either
									// way, including when Update throws.
									if ( rowID == 1 ) Global.ds.SetTransactionSuccessful();
								} finally {
									Global.ds.EndTransaction();
								}
							}					
						}

						setResult(RESULT_OK);
						finish();
					} catch (Exception dbEx) {
						String errMessage = "Unable to update Inspection: " + dbEx.getMessage();
						Common.Utils.logException(errMessage, dbEx);
						Common.ysiDialog.Alert(FullScreenImage.this, errMessage, false);
					}
				}
			});
			
			btnNotes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPictureNotes();
				}
			});
			
			// The notes feature is offered only when the web service version is 5.0 or higher.
			if ( Global.webVersion < 5.0 ) { 
				btnNotes.setVisibility(View.GONE);
			}
			
			if ( mIsViewOnly ) {
				btnDelete.setVisibility(View.GONE);
				btnClose.setText(R.string.btnCancel);
			}
			
			// Resize individual elements as needed based on language and resolution.
			String lang = Locale.getDefault().getISO3Language();
			// ISO 639-2 codes for French, Spanish, Portuguese, Dutch and German; these labels get
			// half the horizontal padding, and French also gets a smaller text size so all three
			// buttons fit.
			if ( lang.equalsIgnoreCase("fra") || lang.equalsIgnoreCase("spa") || lang.equalsIgnoreCase("por") 
					|| lang.equalsIgnoreCase("nld") || lang.equalsIgnoreCase("deu")) {
				btnDelete.setPadding((btnDelete.getPaddingLeft() / 2), btnDelete.getPaddingTop(), (btnDelete.getPaddingRight() / 2), btnDelete.getPaddingBottom());
				btnClose.setPadding((btnClose.getPaddingLeft() / 2), btnClose.getPaddingTop(), (btnClose.getPaddingRight() / 2), btnClose.getPaddingBottom());
				btnNotes.setPadding((btnNotes.getPaddingLeft() / 2), btnNotes.getPaddingTop(), (btnNotes.getPaddingRight() / 2), btnNotes.getPaddingBottom());
			}
			
			if ( lang.equalsIgnoreCase("fra") ) {
				btnDelete.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));
				btnClose.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));
				btnNotes.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));
			}
        
		} catch (Exception ex) {
        	String errMessage = "Error loading the image preview: " + ex.getMessage();
        	Common.Utils.logException(errMessage, ex);
        	Log.e(TAG, errMessage);
        	
        	Common.ysiDialog.Alert(FullScreenImage.this, errMessage, true);
        }
    }
    
    @Override
	protected void onResume() {
		try
		{
			Log.d(TAG, "Activity state: onResume()");
			
		    // Registration here is paired with unregisterReceiver in onPause, so the receiver is
		    // active only while the screen is in the foreground.
		    IntentFilter iFilter = new IntentFilter();
		    iFilter.addAction("evremex.Android.Inspections.Logout");
		    
		    this.registerReceiver(mBroadcastReceiver, iFilter);
		    // Asks other components to broadcast their current state now that this screen is
		    // listening.
		    sendBroadcast(new Intent("evremex.Android.Inspections.RequestState"));
			super.onResume();
		} catch (Exception ex) {
        	String errMessage = "Error resuming the Full Screen Image screen: " + ex.getMessage();
        	Common.Utils.logException(errMessage, ex);
        	Log.e(TAG, errMessage);
        	
        	Common.ysiDialog.Alert(FullScreenImage.this, errMessage, true);
        }
	}
	
	@Override
	protected void onPause() {
		try {
			Log.d(TAG, "Activity state: onPause()");
			
			this.unregisterReceiver(mBroadcastReceiver);
			super.onPause();
		} catch (Exception ex) {
        	String errMessage = "Error pausing the Full Screen Image screen: " + ex.getMessage();
        	Common.Utils.logException(errMessage, ex);
        	Log.e(TAG, errMessage);
        	
        	Common.ysiDialog.Alert(FullScreenImage.this, errMessage, true);
        }
	}
	
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// View sizes are zero until layout completes, so the zoom limits and view bounds are taken
		// when the window gains focus, not in onCreate.
		if (hasFocus) { init(); } // Initialize the image view dimensions and zoom limits	            	
	}
	
	/** 
	 * Calculates the dimensions of the visible display area.
	 * @return RectF object with the entire display size.
	 */
	private RectF displayRect() {
		Display display = getWindowManager().getDefaultDisplay();

		RectF screenRect;
		// Display.getSize needs API 13 (HONEYCOMB_MR2); older devices fall back to the deprecated
		// getWidth/getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenRect = new RectF(0, 0, size.x, size.y);
		} else {
			screenRect = new RectF(0, 0, display.getWidth(), display.getHeight());
		}
		
		return screenRect;
	}

	/**
	 * Returns ACTIVITY_RESULT_LOGOUT so the calling activity can continue the logout.
	 */
	public void logout(){
		this.setResult(Global.ACTIVITY_RESULT_LOGOUT);
		this.finish();
	}
    
    /**
     * Straight-line distance between pointers 0 and 1; callable only while at least two pointers
     * are down.
     */
    private float spacing(MotionEvent event) {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return (float) Math.sqrt(x * x + y * y);
    }
    
    private void init(){
    	// Zoom is limited to between half and four times the original bitmap scale, checked
    	// against MSCALE_X in onTouch.
    	maxZoom = 4;    
    	minZoom = 0.5f;
    
    	height = imageView.getDrawable().getIntrinsicHeight();
    	width  = imageView.getDrawable().getIntrinsicWidth();
    	viewRect = new RectF(0, 0 , imageView.getWidth() , imageView.getHeight());
    }

    /**
     * Writes the average of the first two pointer positions into the supplied point, which becomes
     * the pinch pivot.
     */
    private void midPoint(PointF point, MotionEvent event) {
       float x = event.getX(0) + event.getX(1);
       float y = event.getY(0) + event.getY(1);
       point.set(x / 2, y / 2);
    }
	
	/**
	 * Fills gaps from the highest index downward: if fname+Index.jpg is missing, the nearest lower
	 * existing file (Index-1 down to 1, or 0 when Index is 1) is renamed into its place, and the
	 * call then recurses with Index-1. Example with files 0 to 9 and 5 deleted: 4 moves to 5, 3 to
	 * 4, and so on until 0 moves to 1, leaving files 1 to 9.
	 */
	private void ChangeLowerIndexToHigherIndex(int Index,String fname) {
		
		File myFile=new File(fname+Index + ".jpg");
		int iindex= Index -1;
		if(!myFile.exists()){
			File LowerIndexImg;
			do {
				LowerIndexImg=new File(fname+iindex+".jpg");
				iindex= iindex -1;
			} while (!LowerIndexImg.exists() && iindex>0);
				
			if (LowerIndexImg.exists()){
				
				ContentValues resultList = new ContentValues();
				resultList.put("FileName", myFile.getName());
				
				// The Media row is renamed before the file, so the row follows the file; the
				// return values of Update and renameTo are not checked.
				Global.ds.Update(DatabaseTable.MEDIA.getName(),
						resultList, "FileName = "
								+ DatabaseUtils.sqlEscapeString(LowerIndexImg.getName()));

				// Update the database first, then rename the file. 
				LowerIndexImg.renameTo(myFile);
			}
		}
		
		iindex= Index -1;
			
		if (iindex >0){
			ChangeLowerIndexToHigherIndex(iindex,fname);
        }
	}

	@Override
	public void onBackPressed() {
		// The result is set first, so every exit path below returns RESULT_OK unless something
		// later changes it.
		setResult(RESULT_OK);
		if ( !mOriginalNotes.equals(mCurrentNotes) ) {
			// With unsaved note edits only a confirmation dialog is shown and the activity stays
			// open.
			Common.ysiDialog.OK_Cancel(FullScreenImage.this, getString(R.string.data_not_saved_ok_cancel));
		} else if(imgSource.equalsIgnoreCase("tabscreen")){
			finish();
			return;
		
		}else if(imgSource.equalsIgnoreCase("cameraScreen")){
			// A photo that came from the camera screen is deleted when the user backs out, with no
			// note edits pending.
			deleteImage();
			finish();
			return;
		}else{
			finish();
			return;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// Handle touch events here...
		 switch (event.getAction() & MotionEvent.ACTION_MASK) {
			 case MotionEvent.ACTION_DOWN:	//first finger down only
		         savedMatrix.set(matrix);
		         start.set(event.getX(), event.getY());
		         mode=DRAG;
		         break;
		     case MotionEvent.ACTION_UP: //first finger lifted
		     case MotionEvent.ACTION_POINTER_UP: //second finger lifted
		         mode = NONE;
		         break;
		     case MotionEvent.ACTION_POINTER_DOWN: 	//first and second finger down
		         oldDist = spacing(event);
		         // A pinch starts only when the fingers are more than 10px apart, which avoids
		         // huge scale ratios from a near-zero starting distance.
		         if (oldDist > 10f) {
		            savedMatrix.set(matrix);
		            midPoint(mid, event);
		            mode=ZOOM;
		         } 
		         break;
		     case MotionEvent.ACTION_MOVE:
		         if (mode==DRAG) 
		         { 
		        	 matrix.set(savedMatrix);
		        	 matrix.getValues(matrixValues);
		        	 float top  = matrixValues[Matrix.MTRANS_Y];
		        	 float left = matrixValues[Matrix.MTRANS_X];
		        	 // MSCALE_X serves for both width and height because every scale applied here
		        	 // (setRectToRect CENTER and postScale(s, s)) is uniform.
		        	 float currentWidth = matrixValues[Matrix.MSCALE_X] * width;
		        	 float currentHeight = matrixValues[Matrix.MSCALE_X] * height;
		        	 float dx = event.getX() - start.x;       //calculate the sideways move
		        	 float dy = event.getY() - start.y;       //calculate the vertical move
		        	 RectF temp = new RectF ( left + dx , top  + dy  , left+dx+currentWidth , top+dy+currentHeight); //image bounds after the move

		        	 // Before init runs, viewRect is null and drags are not clamped.
		        	 if ( viewRect!=null){         //start checking whether the dx or the dy should be affected or not
			         	 // A positive minimum means both edge differences are positive: the
			         	 // image's left edge is past the view's left and its right edge is inside
			         	 // the view's right. Adding the smaller one pulls it back. Example: view
			         	 // 0–1000, image moved to -600..900 gives min(600, 100)=100, so it ends at
			         	 // -500..1000.
			         	 float dxl  = Math.min( viewRect.left - temp.left   , viewRect.right - temp.right);
			         	 // The mirror case: a negative maximum means the image went too far right
			         	 // on both edges, so it moves back by the difference closer to zero.
			         	 float dxr = Math.max( viewRect.left - temp.left   , viewRect.right - temp.right);
			         	 // The same rule vertically: a positive minimum means the image moved up
			         	 // too far and is pushed down, and a negative maximum in dyb means it
			         	 // moved down too far.
			         	 float dyt   = Math.min( viewRect.bottom - temp.bottom   , viewRect.top - temp.top);
			         	 float dyb = Math.max( viewRect.bottom - temp.bottom   , viewRect.top - temp.top);
	
			        	 if( dxl > 0 ){ //check the dx to the left
			         		 dx += dxl;
			         	 } 
			        	 if ( dxr < 0 ){ //check the dx
			         		 dx += dxr;
			         	 }

			        	 if(dyt > 0 ){ //check the dy to the top
			         		 dy += dyt;
			         	 }
			        	 if ( dyb < 0 ){ //check the dy to the bottom
			         		 dy += dyb;
			         	 }
		         	
		         	 }
		        	 
		        	 matrix.postTranslate(dx, dy); //apply the clamped move
		         } 
		         else if (mode==ZOOM) 
		         { 
		            float newDist = spacing(event);
		            if (newDist > 10f) {
		               matrix.set(savedMatrix);
		               // The ratio is taken from the spacing at pinch start and applied to
		               // savedMatrix, so the zoom follows the current finger distance without
		               // drift.
		               float scale = newDist / oldDist;
		               matrix.getValues(matrixValues);
		               float currentScale = matrixValues[Matrix.MSCALE_X];
		                
		               // limit zoom between minZoom and maxZoom
		               if ( scale * currentScale > maxZoom){
		            	   scale = maxZoom / currentScale;
		               } else if ( scale * currentScale < minZoom ){
		            	   scale = minZoom / currentScale;
		               }
		               matrix.postScale(scale, scale, mid.x, mid.y);
		            }
		        }
		        break;
		     default: 	break;
		 }
	
		 // The matrix is applied on every event, including those that leave it unchanged.
		 view.setImageMatrix(matrix);   //Perform the transformation
		 return true;               // indicate event was handled 
	}

	private void deleteImage() {
		// Nothing is done when the file is already gone, so the Media row and renumbering are
		// skipped too.
		if (imgFile.exists()) {

			imgFile.delete();

            	Global.ds.Delete(DatabaseTable.MEDIA.getName(), "FileName = " + DatabaseUtils.sqlEscapeString(imgFile.getName()));
            	
            	// Renumbering starts at Global.ImageCount-1 and uses the prefix passed in as
            	// "imagePrefix".
            	ChangeLowerIndexToHigherIndex(Global.ImageCount-1,imageNameWithoutIndex);
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Both note strings are saved so onCreate restores them instead of reloading from the
		// database.
		savedInstanceState.putString("OriginalNotes", mOriginalNotes);
		savedInstanceState.putString("CurrentNotes", mCurrentNotes);
		super.onSaveInstanceState(savedInstanceState);    
	}
	
	private void showPictureNotes() {
		// Create and show the dialog
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("notesDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();
     		
		NotesDialogFragment notesFragment = NotesDialogFragment.newInstance(
				mCurrentNotes, mIsViewOnly);
		notesFragment.show(getSupportFragmentManager(), "notesDialog");
	}

	/**
	 * Only the in-memory value changes here; the database is updated when the close button is
	 * pressed.
	 */
	private void notesDialogPositiveClick(String dialogNotes) {
		// Update the Notes field
		mCurrentNotes = dialogNotes;
	}

	/**
	 * Modal editor for the picture notes; its positive button hands the text to the host activity,
	 * which must be a FullScreenImage because of the cast.
	 */
	public static class NotesDialogFragment extends DialogFragment {
		private EditText mNotesTextView = null;
		
		/**
		 * The notes and view-only flag travel as fragment arguments so they survive the fragment
		 * being recreated.
		 */
		public static NotesDialogFragment newInstance(String content, boolean isViewOnly) {
			NotesDialogFragment frag = new NotesDialogFragment();
			Bundle args = new Bundle();
			args.putString("notes", content);
			args.putBoolean("isViewOnly", isViewOnly);
			frag.setArguments(args);
			
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String notesValue = "";
			// Saved state holds the user's in-progress text, so it takes precedence over the notes
			// first passed in.
			if ( savedInstanceState != null ) {
				notesValue = savedInstanceState.getString("notes");
			} else {
				notesValue = this.getArguments().getString("notes");
			}
			boolean isViewOnly = this.getArguments().getBoolean("isViewOnly"); 
			
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.lblPictureNotes);

			// Creates the notes textview and sets the current Notes value within it.  Also limits the field to 512 chars.
			mNotesTextView = new EditText(getActivity());
			mNotesTextView.setMinLines(5);
			mNotesTextView.setGravity(Gravity.TOP);
			InputFilter[] FilterArray = new InputFilter[1];
			// LengthFilter caps the notes at 512 characters when they are entered.
			FilterArray[0] = new InputFilter.LengthFilter(512);
			mNotesTextView.setFilters(FilterArray);
			mNotesTextView.setText(notesValue);
			
			if ( isViewOnly ) Common.Utils.makeViewOnly(mNotesTextView);
			
			// Wraps the textview in a scrollview in case of long notation.
			ScrollView scrollNotes = new ScrollView(getActivity());
			scrollNotes.addView(mNotesTextView);
			builder.setView(scrollNotes);
				
			// Add action buttons
			builder.setPositiveButton(getResources().getString(R.string.btnOk),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Get the Dialog results
							((FullScreenImage)getActivity()).notesDialogPositiveClick(getCurrentNotes());
						}
					});
			
			builder.setNegativeButton(getResources().getString(R.string.btnCancel),
					new DialogInterface.OnClickListener() {
						// Cancel does nothing, so the dialog just closes and any edits are
						// discarded.
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			
			// Create the AlertDialog object and return it
			return builder.create();
		}
		
		/**
		 * Reads the live EditText text, so it is valid only after onCreateDialog has built the
		 * view.
		 */
		private String getCurrentNotes() {
			return mNotesTextView.getText().toString();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Stores the in-progress text under the same "notes" key that onCreateDialog checks
			// first.
			outState.putString("notes", getCurrentNotes());
			
			super.onSaveInstanceState(outState);
		}
	}
}
