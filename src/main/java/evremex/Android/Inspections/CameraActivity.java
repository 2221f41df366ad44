/*
 * Captures a photo for an inspection item, stamps it with the date and time, saves it as a JPEG,
 * records it in the media table, and then opens FullScreenImage to show it. onCreate reads two
 * handles and some screen state from the launching intent and places a Preview in the layout. A
 * long press on the preview, the on-screen button, or the camera or D-pad center key each call
 * takePicture with the shared jpegCallback. When FullScreenImage returns RESULT_OK, this screen
 * closes with RESULT_OK. Result 20, or a logout broadcast received between onResume and onPause,
 * closes it with 20.
 */
package evremex.Android.Inspections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CameraActivity extends AppCompatActivity
{
    private static final String TAG  = "evremex.Android.Inspections.CameraActivity";
    /**
     * Request code for FullScreenImage; onActivityResult acts on the result code alone and does
     * not check this value.
     */
    private static final int FULL_SCREEN_IMAGE = 1;

    /**
     * Integer handles read from the launching intent. Together they form the image file name
     * prefix, and hMy is also written as hInspection in the media row.
     */
    private int hMy, hSingle;
    /**
     * These values are copied from the launching intent in onCreate and are read again only in
     * onBackPressed, where they go onto an intent.
     */
    private String sParent;
    private int nodePostion;
	private int firstVisiblePosition;
    private String Ratings;
    private String Notes;
    private String CompletedStatus;
    private String audioFileName;
    /**
     * Set by jpegCallback to the full path of the latest saved picture, then passed to
     * FullScreenImage by launchNextScreen.
     */
    private String imageFileName;
    private ImageButton btnClick;
    private Preview preview;

	/**
	 * Created with the activity, so it is bound to the main thread's looper and the posted
	 * runnables run on the UI thread.
	 */
	private Handler mBroadcastMessageHandler = new Handler();

	/**
	 * Both actions are handled by posting to mBroadcastMessageHandler rather than acting inside
	 * onReceive.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals("evremex.Android.Inspections.SyncCompleted"))
			{
				mBroadcastMessageHandler.post(new Runnable(){
					public void run()
					{
						Common.ysiDialog.showSyncResults(CameraActivity.this);
					}});  
			}
			else if (action.equals("evremex.Android.Inspections.Logout"))
			{
				mBroadcastMessageHandler.post(new Runnable(){
					public void run()
					{
						logout();
					}});  
			}    
		}
	};

	/**
	 * Runs when the camera delivers the JPEG bytes. Every step, down to the database insert, must
	 * succeed before launchNextScreen is called.
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			FileOutputStream outStream = null;

			try {
                // Decode image data & draw into bitmap/canvas so it can be saved
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				// The bitmap from decodeByteArray is immutable, and a Canvas can only draw on a
				// mutable bitmap, so it is copied to a mutable ARGB_8888 bitmap first.
				bm = bm.copy(Bitmap.Config.ARGB_8888, true);
				Canvas canvas = new Canvas(bm);

                // Prepare Paint object for watermark use
				Paint p = new Paint();
				p.setColor(Color.BLUE);
				// The size is 16 pixels with no density scaling, so the stamp looks smaller on
				// higher-resolution pictures.
				p.setTextSize(16f);
				p.setTextAlign(Paint.Align.LEFT);
				p.setAntiAlias(true);

                // If GPS coordinates are not available/valid,
                // leave latitude/longitude fields empty
                Location pictureLocation =
                        (Global.locationProvider != null) ?
                                Global.locationProvider.getLocation() : null;
				// Locale.US keeps a dot as the decimal separator whatever the device locale,
				// giving six decimals such as 40.712776; with no location fix, both fields are
				// empty strings.
				String latitude = (pictureLocation == null) ? "" :
						String.format(Locale.US, "%.6f", pictureLocation.getLatitude());
				String longitude = (pictureLocation == null) ? "" :
						String.format(Locale.US, "%.6f", pictureLocation.getLongitude());

                // Set current date&time
				Date date = Calendar.getInstance().getTime();
				// The date and time formats follow the device's locale and 12/24-hour setting, so
				// the watermark text differs between devices.
				String shortDate = android.text.format.DateFormat.getDateFormat(
						CameraActivity.this.getApplicationContext()).format(date);
				String noSeconds = android.text.format.DateFormat.getTimeFormat(
						CameraActivity.this.getApplicationContext()).format(date);
				String watermark = shortDate + " " + noSeconds;

                // Setup watermark background for bottom-left of image
				Rect bounds = new Rect();
				// The box is sized from the watermark text's bounds, e.g. a 12 px tall glyph gives a box
				// from x=10 to about 14+width, spanning 24 to 8 px above the bottom edge.
				p.getTextBounds(watermark, 0, watermark.length(), bounds);

				// A translucent white paint (alpha 75 of 255) for the rounded box behind the text.
				Paint p2 = new Paint();
				p2.setColor(Color.WHITE);
				p2.setAlpha(75);
				p2.setAntiAlias(true);
				RectF backgroundRectF =
					new RectF(bounds.height()-2,
							  bm.getHeight()-bounds.height()*2,
							  bounds.height()+bounds.right+2,
							  bm.getHeight()-bounds.height()+4);

                // Draw watermark background
				canvas.drawRoundRect(backgroundRectF, 4f, 4f, p2);
                // Draw watermark text
				canvas.drawText(watermark, bounds.height(), bm.getHeight()-bounds.height(), p);

                // Append a number between 0 and Global.ImageCount to make
                // the file unique by checking if previous names exist
				int k = -1;
				File f;
				// Because k starts at -1, the first name tried ends in _0.jpg. For example, if _0
				// and _1 already exist, the loop stops at _2. The loop also stops once k reaches
				// Global.ImageCount.
				do {
					imageFileName = Global.picturePath + hMy + "_" + hSingle + "_" + (++k) + ".jpg";
					f = new File(imageFileName);
				} while (f.exists() && k < Global.ImageCount);

                // Save image as .jpg file
				outStream = new FileOutputStream(imageFileName);
				// Quality 100 is the highest JPEG quality; the watermark is baked into the saved
				// pixels.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

                // Convert Date object to yyyy-MM-dd HH:mm:ss format
				SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				String dateMediaCreated = iso8601Format.format(date);

                // Insert image in media table
				Global.ds.ExecuteNonQuery("INSERT INTO " + DataStoreHelper.DatabaseTable.MEDIA.getName()
						+ "(hInspection"
						+ " , FileName"
						+ ", Latitude"
						+ ", Longitude"
						+ ", DateMediaCreated)"
						+ " VALUES("
						+ hMy
						+ ", '" +  f.getName() + "'"
						+ ", '" + latitude + "'"
						+ ", '" + longitude + "'"
						+ ", '" + dateMediaCreated + "'"
						+ ") ");

				// Only the bare file name (f.getName()) goes into the media row, while
				// FullScreenImage receives the full path. An exception anywhere above skips this
				// call and shows the alert instead.
				launchNextScreen();
			} catch (Exception e) {
				String errMsg = "Camera error: " + e.getMessage();
				Common.Utils.logException(errMsg, e);
				Log.e(TAG, errMsg);
				Common.ysiDialog.Alert(CameraActivity.this, errMsg, true);
			} finally {
				// Errors while closing are ignored, because the result has already been reported
				// either way.
				try {
					if (outStream != null) {
						outStream.close();
					}
				}
				catch (IOException e) {
                    // Nothing to do here
				}
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(CameraActivity.this, TabScreen.class);
		intent.putExtra("hMy", hMy);
		intent.putExtra("sParent", sParent);
		intent.putExtra("nodePosition", nodePostion);
		intent.putExtra("firstVisiblePosition", firstVisiblePosition);
		intent.putExtra("hSingle", hSingle);
		intent.putExtra("dataArray", "");
		intent.putExtra("imageFileName", "");
		intent.putExtra("IsTakePicture", "Yes");
		intent.putExtra("Ratings", Ratings);
		intent.putExtra("Notes", Notes);
		intent.putExtra("CompletedStatus", CompletedStatus);
		intent.putExtra("audioFileName", audioFileName);
		intent.putExtra("isVoiceRecorded", "No");
		// Reports RESULT_OK to the launching activity and then closes.
		setResult(RESULT_OK);
		finish();
	}

	private void launchNextScreen()
	{
		Intent intent = new Intent(CameraActivity.this, FullScreenImage.class);
		intent.putExtra("hInspection", hMy);
		intent.putExtra("hSingle", hSingle);
		intent.putExtra("imgSource", "camerascreen");
		intent.putExtra("imageName", imageFileName);
		// The prefix is the same path-plus-handles string used to build file names in
		// jpegCallback, without the index or extension.
		intent.putExtra("imagePrefix", Global.picturePath + hMy + "_" + hSingle + "_");
		// The result comes back to onActivityResult.
		startActivityForResult(intent, FULL_SCREEN_IMAGE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			Log.d(TAG, "Activity state: onCreate()");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.camera_activity);

			Bundle extra = getIntent().getExtras();
			// With no extras, the handles cannot be read, so this throws; the catch below shows an
			// alert and no preview is set up.
			if (extra == null) {
				throw new Exception("Invalid information passed");
			}

			// getInt returns 0 for a missing key, so an absent handle silently becomes 0 in file
			// names and in the media row.
			hMy = extra.getInt("hMy");
			hSingle = extra.getInt("hSingle");
			sParent = extra.getString("sParent");
			nodePostion = extra.getInt("nodePosition");
			firstVisiblePosition = extra.getInt("firstVisiblePosition");
			Ratings = extra.getString("Ratings");
			Notes = extra.getString("Notes");
			CompletedStatus = extra.getString("CompletedStatus");
			audioFileName = extra.getString("audioFileName");

            // Load camera preview view into main empty container
			preview = new Preview(this);
			FrameLayout ll = findViewById(R.id.preview);
			ll.addView(preview);

            // Long Click (hold Click) on the main preview
            // takes a picture and saves it as well
			preview.setOnLongClickListener(new View.OnLongClickListener()
            {
				@Override
				public boolean onLongClick(View arg0)
				{
					preview.takePicture(null, null, jpegCallback);
					// Returning true consumes the long press, so it does not also count as a
					// normal click.
					return true;
				}});

            // Set-up action for the Click button (bottom-center of screen)
			btnClick = findViewById(R.id.btnClick);
			btnClick.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					preview.takePicture(null, null, jpegCallback);
				}
			});
		}
		catch (Exception e)
        {
			String errMsg = "Error loading Camera: " + e.getMessage();
			Common.Utils.logException(errMsg, e);
			Log.e(TAG, errMsg);
			Common.ysiDialog.Alert(CameraActivity.this, errMsg, true);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//  Take a picture using the camera button or the trackball center button
		if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			try {
				// Errors here show an alert with false, while the other handlers in this class
				// pass true.
				preview.takePicture(null, null, jpegCallback);
			}
			catch (Exception e) {
				String errMsg = "Error taking picture: " + e.getMessage();
				Common.Utils.logException(errMsg, e);
				Log.e(TAG, errMsg);
				Common.ysiDialog.Alert(CameraActivity.this, errMsg, false);
			}
			// Camera and D-pad center presses are always consumed; every other key goes to the
			// default handling.
			return (true);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		try
		{
			Log.d(TAG, "Activity state: onResume()");
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("evremex.Android.Inspections.Logout");
			// Registered in onResume and unregistered in onPause, so the registrations stay paired
			// across the lifecycle.
			registerReceiver(mBroadcastReceiver, intentFilter);
			super.onResume();
		}
		catch (Exception e)
        {
			String errMsg = "Error resuming the Camera screen: " + e.getMessage();
			Common.Utils.logException(errMsg, e);
			Log.e(TAG, errMsg);
			Common.ysiDialog.Alert(CameraActivity.this, errMsg, true);
		}
	}

	@Override
	protected void onPause()
	{
		try {
			Log.d(TAG, "Activity state: onPause()");
			unregisterReceiver(mBroadcastReceiver);
			super.onPause();
		}
		catch (Exception e) {
			String errMsg = "Error pausing the Camera screen: " + e.getMessage();
			Common.Utils.logException(errMsg, e);
			Log.e(TAG, errMsg);
			Common.ysiDialog.Alert(CameraActivity.this, errMsg, true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			Log.d(TAG, "Activity state: onActivityResult() " + resultCode);
			// RESULT_OK from the image screen closes this screen and passes RESULT_OK up to its
			// own caller.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else {
				// Result code 20 signals that the user is no longer authenticated
				if (resultCode == 20) {
					logout();
				}
			}
		} catch (Exception e) {
			String errMsg = "Unable to process result: " + e.getMessage();
			Common.Utils.logException(errMsg, e);
			Log.e(TAG, errMsg);
			Common.ysiDialog.Alert(CameraActivity.this, errMsg, true);
		}
	}

	public void logout() 
	{
		// Uses the same code 20 that onActivityResult checks, so each screen in a chain that
		// checks for 20 closes in turn.
		setResult(20);
		finish();
	}
}
