/*
 * Shows the original inspection behind one inspection detail, and lets the user fetch its media
 * and take new photos. onCreate reads the ids from the fragment arguments, loads an InspDetail,
 * then replaces both ids with the original inspection's ids and splits its stored values into five
 * slots. onCreateView and onResume fill two pagers from image files found on disk by name pattern,
 * and fill text labels from those slots. The sync button runs a background thread that downloads
 * original images and audio through SAX, guarded by the global sync monitor flag, and posts all
 * results back through a UI-thread handler. Camera and gallery results are downscaled, rotated,
 * optionally stamped, saved, and recorded in the MEDIA table.
 */
package evremex.Android.Inspections;

import DataClasses.InspDetail;

import XML.SAX;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class OriginalInspectionTab extends Fragment implements MediaPlayer.OnCompletionListener {

	/**
	 * Request codes matched in onActivityResult to tell a full-screen result, a camera capture and
	 * a gallery pick apart.
	 */
	private static final int FULL_SCREEN_IMAGE = 1;
	private static final int CAMERA = 2;
	/**
	 * Pages through the downloaded original images, files named hMy_oi_hSingle_n.jpg.
	 */
	private ViewPager mOriginalImagesGalleryPager;
	/**
	 * Pages through this detail's own images, files named hMy_hSingle_n.jpg.
	 */
	private ViewPager mPager;
	private final static String TAG = "evremex.Android.Inspections.OriginalInspectionTab";

	private static final int RESULT_LOAD_IMG = 3;

	private FragmentActivity mActivity = null;
	/**
	 * Cleared when onCreate fails, and then mInspDetail may be unset, so onCreateView and onResume
	 * skip building pagers and buttons.
	 */
	private boolean mInitUI = true;
	/**
	 * Static, so one player is shared by every instance of this tab; null means nothing is
	 * playing.
	 */
	private static MediaPlayer mPlayer;
	private Button btnPlayOriginalAudio;
	/**
	 * hMy and hSingle first hold the ids from the arguments; after onCreate they hold the original
	 * inspection and detail ids used in all file names.
	 */
	private int hMy;
	private int hSingle;
	private InspDetail mInspDetail;
	private Button btnSyncOriginalMedia;
	/**
	 * Public static labels, reassigned to the newest view on each onCreateView.
	 */
	public static TextView txtRating;
	public static TextView txtObservation;
	public static TextView txtResponsibility;
	public static TextView txtNotes;

	private SyncOriginalMediasThread mSyncOriginalMediasThread;
	/**
	 * Created with the fragment on the UI thread, so Runnables posted from
	 * SyncOriginalMediasThread run there and may touch views and dialogs.
	 */
	private Handler mBroadcastMessageHandler = new Handler();
	/**
	 * Five slots from the original values string; only the first four are shown in labels.
	 */
	private String[] oldInspectionValues = new String[5];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.tab_original_inspection, container, false);

		if (mInitUI) {

			// delete stored media images
			File picDir = new File(Global.picturePath);
			// Removes leftover raw camera files; launchNextScreen gives the camera an MI_-prefixed
			// target before the image is moved to its final slot.
			for(File f: picDir.listFiles()) {
				if(f.getName().startsWith("MI_")) {
					f.delete();
				}
			}
			
			mPager = (ViewPager) v.findViewById(R.id.originalPager);
			Log.d("TEST", String.valueOf(hMy));
			Log.d("TEST", String.valueOf(hSingle));
			// Built with the current files; onResume rebuilds it and hides the pager when empty.
			mPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getImageFileList(), hMy, hSingle));

			mOriginalImagesGalleryPager = (ViewPager) v.findViewById(R.id.originalInspectionImagesGalleryPager);
			mOriginalImagesGalleryPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getOriginalImagesFileList(), hMy, hSingle));

			btnSyncOriginalMedia = (Button)v.findViewById(R.id.btnOriginalInspectionSyncOriginalMedias);
			btnSyncOriginalMedia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The original ids are passed as strings, the form SyncOriginalMediasThread
					// hands to SAX.
					syncOriginalMedias(String.valueOf(mInspDetail.getOriginalInspectionIds()), String.valueOf(mInspDetail.getOriginalDetailId()));
				}
			});
			
			btnPlayOriginalAudio = (Button)v.findViewById(R.id.btnPlay);
			btnPlayOriginalAudio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startPlayback();
				}
			});

			// A finalized inspection is shown read-only, so it gets no download button.
			if(Global.viewFinalizedInspection) {
				btnSyncOriginalMedia.setVisibility(Button.GONE);
			}
			
			// When the web version is below 5, the voice row and the original image gallery are
			// hidden.
			if(Global.webVersion < 5) {
				LinearLayout voiceLine = (LinearLayout)v.findViewById(R.id.originalLine2);
				voiceLine.setVisibility(LinearLayout.GONE);
				mOriginalImagesGalleryPager.setVisibility(ViewPager.GONE);
			}
			
		}

		// Labels are set outside the mInitUI check, so they appear even after a failed onCreate;
		// slots never filled then are null and show as empty text.
		txtRating = (TextView)v.findViewById(R.id.lblOldInspRating);
		txtRating.setText(oldInspectionValues[0]);
		txtObservation = (TextView)v.findViewById(R.id.lblOldInspObs);
		txtObservation.setText(oldInspectionValues[1]);
		txtResponsibility = (TextView)v.findViewById(R.id.lblOldInspResp);
		txtResponsibility.setText(oldInspectionValues[2]);
		txtNotes = (TextView)v.findViewById(R.id.lblOldInspNotes);
		txtNotes.setText(oldInspectionValues[3]);
		
		// Shows the play button only when the downloaded original audio file exists on disk.
		toggleOriginalPlayButton();
		
		return v;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure here, including missing arguments, is caught below: mInitUI is cleared so
		// the view builds no pagers, and the error is logged and shown.
		try {
			Log.d(TAG, "Activity state: onCreate()");
			super.onCreate(savedInstanceState);
			// remember activity
			mActivity = getActivity();

			Bundle bNewInspection = getArguments();
			if(bNewInspection != null) {
				hMy = bNewInspection.getInt("hMy");
				hSingle = bNewInspection.getInt("hSingle");
			}
			else {
				throw new Exception("Invalid Inspection ID");
			}

			// The detail is loaded by the id from the arguments; after that the fields switch to
			// its original ids, so later file names and downloads refer to the original
			// inspection.
			mInspDetail = new InspDetail(hSingle);
			hMy = mInspDetail.getOriginalInspectionIds();
			hSingle = mInspDetail.getOriginalDetailId();
			
			// Splits on ';' and pads to five slots. For example "3;Leak;Tenant" fills slots 0 to 2
			// and sets slots 3 and 4 to "". Java's split drops trailing empty strings, so "3;;;;"
			// yields one element and the other four slots become "".
			String[] values = mInspDetail.getOriginalInspectionValues().split("\\;");
			for(int i = 0 ; i < 5 ; i++){
				if(i < values.length){
					oldInspectionValues[i] = values[i];
				}
				else{
					oldInspectionValues[i] = "";
				}
			}
		}
		catch(Exception ex) {
			mInitUI = false;
			String error = "Error loading Original Inspection tab: " + ex.getMessage();
			Common.Utils.logException(error, ex);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(getActivity(), error, true);
		}
	}
	/**
	 * Probes indices 0 to ImageCount-1 and keeps only files that exist, so gaps are skipped. For
	 * original ids 12 and 40 it checks 12_40_0.jpg, 12_40_1.jpg, and so on.
	 */
	private List<String> getImageFileList() {
		List<String> returnList = new ArrayList<String>();
		// check how many images there are for this detail
		for(int x=0;x<Global.ImageCount; x++) {
			String fName = mInspDetail.getOriginalInspectionIds() + "_" + mInspDetail.getOriginalDetailId() + "_" + x + ".jpg";
			File file = new File(Global.picturePath + fName);
			if(file.exists()) {
				returnList.add(file.getAbsolutePath());
			}
		}
		return returnList;
	}

	/**
	 * Same probe with the _oi_ infix, for example 12_oi_40_0.jpg; the gallery pager is rebuilt
	 * from this list after a sync.
	 */
	private List<String> getOriginalImagesFileList() {
		List<String> returnList = new ArrayList<String>();
		// check how many images there are for this detail
		for(int x=0;x<Global.ImageCount; x++) {
			String fName = mInspDetail.getOriginalInspectionIds() + "_oi_" + mInspDetail.getOriginalDetailId() + "_" + x + ".jpg";
			File file = new File(Global.picturePath + fName);
			if(file.exists()) {
				returnList.add(file.getAbsolutePath());
			}
		}
		return returnList;
	}

	/**
	 * Set in launchNextScreen and read in onActivityResult, so they must keep their values between
	 * starting the camera and receiving its result.
	 */
	File mCameraStoredImage = null;
	File mAppImage = null;
	
	private void launchNextScreen() {
		// find the next free image slot and capture a full screen photo with the camera
		int i = -1;
		do {
			i++;
			String fName = Global.picturePath + hMy + "_" + hSingle + "_" + i + ".jpg";
			mAppImage = new File(fName);
		}
		while(mAppImage.exists() && i < Global.ImageCount);

		// The camera writes to an MI_ file first; moveImageFromExternal then writes the processed
		// copy to mAppImage and deletes this raw file.
		mCameraStoredImage = new File(Global.picturePath + "MI_" + hMy + "_" + hSingle + "_" + i + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraStoredImage));
		// Started through the parent fragment with request code CAMERA.
		getParentFragment().startActivityForResult(intent, CAMERA);
		
	}

	/**
	 * Rebuilds both pagers on each resume, because photos may have been added or removed while
	 * another screen was in front; an empty pager is hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			Global.locationProvider.refreshLocation();
			if(mInitUI) {
				mPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getImageFileList(), hMy, hSingle));
				if(mPager.getAdapter().getCount() == 0) {
					mPager.setVisibility(ViewPager.GONE);
				}
				else {
					mPager.setVisibility(ViewPager.VISIBLE);
				}

				mOriginalImagesGalleryPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getOriginalImagesFileList(), hMy, hSingle));
				if(mOriginalImagesGalleryPager.getAdapter().getCount() == 0) {
					mOriginalImagesGalleryPager.setVisibility(ViewPager.GONE);
				}
				else {
					mOriginalImagesGalleryPager.setVisibility(ViewPager.VISIBLE);
				}
			}
		}
		catch(Exception ex) {
			String error = "Error resuming Original Inspection tab: " + ex.getMessage();
			Common.Utils.logException(error, ex);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(getActivity(), error, true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			Log.d(TAG, "state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);
			// Gallery pick: the content Uri is resolved to a file path through the DATA column. It
			// is then moved with saveLocation false, so it gets no stamp or coordinates and the
			// picked file is kept.
			if(requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK && intent != null) {
				Uri selectedImage = intent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String imgDecodableString = cursor.getString(columnIndex);

				File f = new File(imgDecodableString);
				moveImageFromExternal(f, mAppImage, false);

				Intent startupFullScreen = new Intent(getActivity(), FullScreenImage.class);
				startupFullScreen.putExtra("hInspection", hMy);
				startupFullScreen.putExtra("hSingle", hSingle);
				startupFullScreen.putExtra("imgSource", "camerascreen");
				startupFullScreen.putExtra("imageName", mAppImage.getPath());
				startupFullScreen.putExtra("imagePrefix", Global.picturePath + hMy + "_" + hSingle + "_");
				getParentFragment().startActivityForResult(startupFullScreen, FULL_SCREEN_IMAGE);
			}
			else if(requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
				moveImageFromExternal(mCameraStoredImage, mAppImage, true);
				Intent startupFullScreen = new Intent(getActivity(), FullScreenImage.class);
				startupFullScreen.putExtra("hInspection", hMy);
				startupFullScreen.putExtra("hSingle", hSingle);
				startupFullScreen.putExtra("imgSource", "camerascreen");
				startupFullScreen.putExtra("imageName", mAppImage.getPath());
				startupFullScreen.putExtra("imagePrefix", Global.picturePath + hMy + "_" + hSingle + "_");
				getParentFragment().startActivityForResult(startupFullScreen, FULL_SCREEN_IMAGE);
			}
			else if(requestCode == FULL_SCREEN_IMAGE && resultCode == 30){
				TabScreenFragment tabScreen = (TabScreenFragment) getParentFragment();
				tabScreen.updateRating();
			}
		}
		catch(Exception ex) {
			String error = "Unable to process result: " + ex.getMessage();
			Common.Utils.logException(error, ex);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(getActivity(), error, true);
		}
	}

	/**
	 * Decodes the source at reduced size, reencodes it, rotates it by its EXIF tag, optionally
	 * stamps it, writes it to appImage and inserts a MEDIA row. Any exception propagates to
	 * onActivityResult, which then skips opening the full-screen screen.
	 */
	@SuppressLint("NewApi")
	private void moveImageFromExternal(File externalImage, File appImage, boolean saveLocation) throws Exception {
		int actualWidth = 0;
		int actualHeight = 0;
		// The screen size is the fallback target when no camera picture sizes are known.
		if (Build.VERSION.SDK_INT < 13) {
			actualWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			actualHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		}
		else {
			Point size = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
			actualWidth = size.x;
			actualHeight = size.y;
		}
		
		ExifInterface exif = new ExifInterface(externalImage.getAbsolutePath());
		// Only the three rotation tags map to an angle; undefined, normal and mirrored values
		// leave 0, so no rotation is applied.
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		int rotationAngle = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
		
		// 1) Calculate the bestSampleSize
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		// A bounds-only decode fills outWidth and outHeight for calculateInSampleSize without
		// allocating pixels.
		options.inJustDecodeBounds = true; 
		BitmapFactory.decodeFile(externalImage.getAbsolutePath(), options);
		
		// Keys are picture areas. The target is the largest area up to 1,000,000, otherwise the
		// smallest area. For keys 307200, 921600 and 2073600, it picks 921600. Any key is below
		// Long.MAX_VALUE, so smallestSize is set whenever the table has entries.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Hashtable<Long, Size> imagesSizesHashtable = Common.getSupportedPictureSizesCamera2(getActivity());
			Size largestSize = null;
			long largestArea = 0;
			Size smallestSize = null;
			long smallestDifference = Long.MAX_VALUE;
			if(imagesSizesHashtable != null && imagesSizesHashtable.size() > 0) {
				for(long key : imagesSizesHashtable.keySet()) {
					// largest picture size up to one megapixel
					if(key <= 1000000 && key > largestArea) {
						largestSize = imagesSizesHashtable.get(key);
						largestArea = key;
					}
					if(smallestDifference > key) {
						smallestSize = imagesSizesHashtable.get(key);
						smallestDifference = key;
					}
				}
				if(largestSize != null) {
					options.inSampleSize = Common.calculateInSampleSize(options, largestSize.getWidth(), largestSize.getHeight());
				}
				else if(smallestSize != null) {
					options.inSampleSize = Common.calculateInSampleSize(options, smallestSize.getWidth(), smallestSize.getHeight());
				}
				else {
					options.inSampleSize = Common.calculateInSampleSize(options, actualWidth, actualHeight);
				}
			}
			else {
				options.inSampleSize = Common.calculateInSampleSize(options, actualWidth, actualHeight);
			}
		}
		else {
			// Same selection for older platforms, using legacy Camera.Size fields instead of
			// getters.
			Hashtable<Long, Camera.Size> imagesSizesHashtable = Common.getSupportedPictureSizes();
			if(imagesSizesHashtable != null && imagesSizesHashtable.size() > 0) {
				Camera.Size largestSize = null;
				long largestArea = 0;
				Camera.Size smallestSize = null;
				long smallestDifference = Long.MAX_VALUE;
				for(long key : imagesSizesHashtable.keySet()) {
					// largest picture size up to one megapixel
					if(key <= 1000000 && key > largestArea) {
						largestSize = imagesSizesHashtable.get(key);
						largestArea = key;
					}
					if(smallestDifference > key) {
						smallestSize = imagesSizesHashtable.get(key);
						smallestDifference = key;
					}
				}
				if(largestSize != null) {
					options.inSampleSize = Common.calculateInSampleSize(options, largestSize.width, largestSize.height);
				}
				else if(smallestSize != null) {
					options.inSampleSize = Common.calculateInSampleSize(options, smallestSize.width, smallestSize.height);
				}
				else {
					options.inSampleSize = Common.calculateInSampleSize(options, actualWidth, actualHeight);
				}
			}
			else {
				options.inSampleSize = Common.calculateInSampleSize(options, actualWidth, actualHeight);
			}
		}

		// 2) Decode the image based on the calculated sample size
		options.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(externalImage.getAbsolutePath(), options);

		// 3) reduce size even further and deskew image NOW if needed
		File tempFile = new File(Global.picturePath + "temp.tmp");
		FileOutputStream out = null; 
		try{ 
			out = new FileOutputStream(tempFile);
			// Quality falls with the sample size: 1 keeps 100, 4 gives 25. The reread of temp.tmp
			// still carries inSampleSize, so a factor of 2 halves each side a second time.
			b.compress(Bitmap.CompressFormat.JPEG, 100/options.inSampleSize, out);
			out.close();
			b.recycle();
			b = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
			
			if(rotationAngle > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotationAngle);
				// Rotates about the origin into a new bitmap with filtering; createBitmap adjusts
				// the output size for the turn.
				b = Bitmap.createBitmap(b, 0,0,b.getWidth(),b.getHeight(), matrix, true); 	        
			}
		} 
		finally{
			if(out != null) {
				out.close();
			}
		}
		Date now = Calendar.getInstance().getTime();

		// 4) Write the watermark for saved images optionally
		String gpsLatitude = "";
		String gpsLongitude = "";
		Bitmap imageBitmap = null;

		if(saveLocation) {
			if(Global.locationProvider != null && Global.locationProvider.getLocation() != null) {
				// Six decimals with Locale.US give a dot decimal separator whatever the device
				// locale. Without a location, both strings stay empty and are stored that way.
				gpsLatitude = String.format(Locale.US, "%.6f", Global.locationProvider.getLocation().getLatitude());
				gpsLongitude = String.format(Locale.US, "%.6f", Global.locationProvider.getLocation().getLongitude());
				String gpsLocation = gpsLatitude + ", " + gpsLongitude;
			}

			// draw watermark

			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mActivity.getApplicationContext());
			String currentDateTime = dateFormat.format(now) + " " + timeFormat.format(now);

			// The rotated image is copied onto a new mutable bitmap of the same size and config,
			// so the canvas can draw over it.
			int smallBitmapSize = b.getHeight();

			imageBitmap = Bitmap.createBitmap(b.getWidth(), smallBitmapSize, b.getConfig());

			// canvas used to write on the small photo
			Canvas canvas = new Canvas(imageBitmap);
			canvas.drawBitmap(b, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
			b.recycle();

			// text paint for the left bottom corner of the small photo
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLUE);
			paint.setTextSize(16);
			paint.setTextAlign(Paint.Align.LEFT);

			// determine the width
			Rect rect = new Rect();
			paint.getTextBounds(" ", 0, 1, rect);
			int width = rect.right;
			int height = rect.height();

			// draw a white shape
			Paint paintShape = new Paint();
			paintShape.setColor(Color.WHITE);
			// An alpha of 75 out of 255 leaves the box mostly transparent over the photo.
			paintShape.setAlpha(75);
			paintShape.setAntiAlias(true);

			RectF shape = new RectF(rect.height()-2, imageBitmap.getHeight()-(rect.height()*2),
					rect.height()+width+2, imageBitmap.getHeight()-rect.height()+4);

			canvas.drawRoundRect(shape, 4, 4, paintShape);

			// draw the watermark text
			canvas.drawText(" ", rect.height(), imageBitmap.getHeight()-rect.height(), paint);
		}
		else {
			imageBitmap = b;			
		}
	
		OutputStream outStream = new FileOutputStream(appImage);
		// The final file is written at full JPEG quality; the size reduction already happened
		// during decoding.
		imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		outStream.close();

		// The MEDIA row gets a yyyy-MM-dd HH:mm:ss timestamp in Locale.US, taken from the same
		// instant used for the stamp.
		SimpleDateFormat sqlformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String sqlInspectionDate = sqlformatter.format(now);

		Global.ds.ExecuteNonQuery("INSERT INTO " + DataStoreHelper.DatabaseTable.MEDIA.getName() + 
				"(hInspection , FileName, Latitude, Longitude, DateMediaCreated) " +
				"VALUES(" + hMy + ", " + 
				"'" + appImage.getName() + "', " + 
				"'" + gpsLatitude + "', " + 
				"'" + gpsLongitude + "', " + 
				"'" + sqlInspectionDate + "') ");

		// Only camera captures delete their source; a failed delete throws after the image and its
		// row already exist.
		tempFile.delete();
		if(saveLocation) {
			if(!externalImage.delete()) {
				throw new Exception("Fail delete file: " + externalImage.getPath());
			}
		}
	}

	/**
	 * The parameters shadow the hMy and hSingle fields; the button passes the original ids as
	 * strings.
	 */
	private void syncOriginalMedias(String hMy, String hSingle) {
		toggleOriginalPlayButton();

		// setIsSynchronizing(true) acts as a lock and returns false while another sync is running.
		// The thread releases it on the UI thread when it finishes. If there is no connection, the
		// flag is released again here.
		if(Global.service.syncMonitor.setIsSynchronizing(true)) {
			// check for internet connectivity
			Common.Connectivity connectivity = new Common.Connectivity(getActivity().getApplicationContext());

			// Without a connection, the flag just taken is released so a later sync can start.
			if(connectivity.isConnected()) {
				// show progress while the original media is downloaded
				Common.ysiProgressDialog.show(mActivity, getString(R.string.loading_original_media), 0);
				// start the asynchronous thread
				mSyncOriginalMediasThread = new SyncOriginalMediasThread(hMy, hSingle);
				mSyncOriginalMediasThread.start();
			}
			else {
				Global.service.syncMonitor.setIsSynchronizing(false);
				Toast.makeText(getActivity(), R.string.internet_connection_is_not_available, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(getActivity(), R.string.synchronization_is_in_progress_please_try_later, Toast.LENGTH_LONG).show();
		}
	}

	// this class downloads all the media for a given original Inspection Detail Id
	public class SyncOriginalMediasThread extends Thread {
		/**
		 * Filled by run with the ids of the original images and audio that it then downloads one
		 * by one.
		 */
		private List<String> mImagesIds;
		private List<String> mAudioIds;

		private String hInspection;
		private String hDetail;

		public SyncOriginalMediasThread(String hi, String hd) {
			hInspection = hi;
			hDetail = hd;
		}

		/**
		 * Runs two passes, images then audio, as the error texts say. A failed id list skips that
		 * pass; a failed single download is reported and the loop goes on. The final post always
		 * runs.
		 */
		public void run() {
			boolean allGood = true;
			try {
				mImagesIds = SAX.GetOriginalMediaIds(hInspection, hDetail, true, "1");
			}
			catch (final Exception e) {
				// Alerts need the UI thread, so errors are posted through the handler; the
				// exception is final so the Runnable can capture it.
				mBroadcastMessageHandler.post(new Runnable() {
					@Override
					public void run() {
						String error = "Loading original images for inspection #" + hInspection + " detail #" + hDetail + " error: " + e.getMessage(); 
						Common.Utils.logException(error, e);
						displayAlert(error);
					}});

				allGood = false;
			}

			if(allGood) {
				for(int x=0;x<mImagesIds.size();x++) {
					final String mediaId = mImagesIds.get(x);

					try {
						// The list position x is passed as the index string, so ids are fetched in
						// list order.
						SAX.GetOriginalMedia(mediaId, hInspection, hDetail, String.valueOf(x), "1");
					}
					catch (final Exception e) {
						mBroadcastMessageHandler.post(new Runnable() {
							@Override
							public void run() {
								String error = "Loading original images for inspection #" + hInspection + " detail #" + hDetail + " media #" + mediaId + " error: " + e.getMessage(); 
								Common.Utils.logException(error, e);
								displayAlert(error);
							}});
					}
				}
			}

			// Reset so the audio pass runs even when the image id list failed.
			allGood = true;
			try {
				mAudioIds = SAX.GetOriginalMediaIds(hInspection, hDetail, true, "0");
			}
			catch (final Exception e) {
				mBroadcastMessageHandler.post(new Runnable() {
					@Override
					public void run() {
						String error = "Loading original audio for inspection #" + hInspection + " detail #" + hDetail + " error: " + e.getMessage();
						Common.Utils.logException(error, e);
						displayAlert(error);
					}});

				allGood = false;
			}

			if(allGood) {
				for(int x=0;x<mAudioIds.size();x++) {
					final String mediaId = mAudioIds.get(x);

					try {
						SAX.GetOriginalMedia(mediaId, hInspection, hDetail, String.valueOf(x), "0");
					}
					catch (final Exception e) {
						mBroadcastMessageHandler.post(new Runnable() {
							@Override
							public void run() {
								String error = "Loading original audio for inspection #" + hInspection + " detail #" + hDetail + " media #" + mediaId + " error: " + e.getMessage();
								Common.Utils.logException(error, e);
								displayAlert(error);
							}});
					}
				}
			}
			// Releases the sync flag on the UI thread, refreshes the gallery and play button with
			// the new files, and closes the progress dialog.
			mBroadcastMessageHandler.post(new Runnable() {
				public void run() {
					Global.service.syncMonitor.setIsSynchronizing(false);
					setOriginalImagesGalleryAdapter();
					toggleOriginalPlayButton();
					Common.ysiProgressDialog.dismiss(mActivity);
				}
			});
		}
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayback();
	}

	/**
	 * Stopping, releasing and clearing lets the next press of the play button create a fresh
	 * player.
	 */
	private void stopPlayback() {
		if(mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * The audio file name is built from the original ids, for example 12_oi_40_0.amr for ids 12
	 * and 40. INVISIBLE keeps the button's space in the layout.
	 */
	private void toggleOriginalPlayButton() {
		try {
			String fileName = mInspDetail.getOriginalInspectionIds() + "_oi_" + String.valueOf(mInspDetail.getOriginalDetailId() + "_0.amr");
			File audioFile = new File(Global.voicePath + fileName);
			if (audioFile.exists()) {
				btnPlayOriginalAudio.setVisibility(Button.VISIBLE);
			}
			else {
				btnPlayOriginalAudio.setVisibility(Button.INVISIBLE);
			}
		}
		catch(Exception ex) {
			mPlayer = null;
			String error = "Error toggling original inspection play button: " + ex.getMessage(); 
			Common.Utils.logException(error, ex);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(getActivity(), error, false);
		}
	}

	/**
	 * The play button toggles: with no player, it plays the file; otherwise it stops. mPlayer is
	 * static, so a clip started in another instance of this tab is stopped here.
	 */
	private void startPlayback() {
		if(mPlayer == null) {
			mPlayer = new MediaPlayer();
			try {
				String fileName = mInspDetail.getOriginalInspectionIds() + "_oi_" + String.valueOf(mInspDetail.getOriginalDetailId() + "_0.amr");
				FileInputStream fis = new FileInputStream(new File(Global.voicePath + fileName));
				mPlayer.setDataSource(fis.getFD());
				fis.close();
				mPlayer.prepare();
				mPlayer.start();
				mPlayer.setOnCompletionListener(this);
			}
			catch(Exception ex) {
				// Clearing the player on failure lets the next press try again.
				mPlayer = null;
				String error = "Error starting playback: " + ex.getMessage(); 
				Common.Utils.logException(error, ex);
				Log.e(TAG, error);
				Common.ysiDialog.Alert(getActivity(), error, false);
			}
		}
		else {
			stopPlayback();
		}
	}

	/**
	 * Called after a sync to show newly downloaded original images, hiding the gallery when none
	 * exist.
	 */
	private void setOriginalImagesGalleryAdapter() {
		mOriginalImagesGalleryPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getOriginalImagesFileList(), hMy, hSingle));
		if(mOriginalImagesGalleryPager.getAdapter().getCount() == 0) {
			mOriginalImagesGalleryPager.setVisibility(ViewPager.GONE);
		}
		else {
			mOriginalImagesGalleryPager.setVisibility(ViewPager.VISIBLE);
		}

	}

	/**
	 * Shows a non-blocking alert; sync errors reach it only through the UI-thread handler.
	 */
	private void displayAlert(String error) {
		Common.ysiDialog.Alert(getActivity(), error, false);
	}

	
}
