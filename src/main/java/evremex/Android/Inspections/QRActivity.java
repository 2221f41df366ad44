/*
 * Reads a QR code through the camera and uses it to set the app's connection settings. A
 * BarcodeDetector limited to QR codes receives frames from a CameraSource, which previews into the
 * SurfaceView while that surface exists. When barcodes are detected, the first one's text is
 * URL-decoded and searched for Key=value pairs. If it holds a Webservice value, the settings are
 * written to Global.config and saved, and the result is set to 1. The activity then finishes.
 */
package evremex.Android.Inspections;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class QRActivity extends AppCompatActivity {

	private SurfaceView cameraView;
	private TextView barcodeValue;
	private BarcodeDetector barcodeDetector;
	private CameraSource cameraSource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qr);

		cameraView = (SurfaceView) findViewById(R.id.surface_view);
		barcodeValue = (TextView) findViewById(R.id.barcode_value);


		barcodeDetector =
				new BarcodeDetector.Builder(this)
						.setBarcodeFormats(Barcode.QR_CODE)
						.build();

		cameraSource = new CameraSource.Builder(this, barcodeDetector)
				.setRequestedPreviewSize(1600, 1024)
				.setAutoFocusEnabled(true)
				.build();


		// The camera starts only once the surface exists, because CameraSource needs a ready
		// holder to draw into, and it stops when the surface is destroyed.
		cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder surfaceHolder) {
				try {
					cameraSource.start(cameraView.getHolder());
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				cameraSource.stop();
			}
		});

		// Detections arrive off the UI thread, so the text view update and the settings work are
		// posted to the view's thread.
		barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
			@Override
			public void release() {

			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				final SparseArray<Barcode> barcodes = detections.getDetectedItems();
				if (barcodes.size() != 0) {
					barcodeValue.post(new Runnable() {

						@Override
						public void run() {
							barcodeValue.setText(
									barcodes.valueAt(0).displayValue
							);

							// Only the first detected barcode is used.
							String displayValue = barcodes.valueAt(0).displayValue;
							String webService = "";
							String serverAlias = "";
							String dbServer = "";
							String dbName = "";
							String authenticationURL = "";
							String platform = "";
							String temp;

							try {
								// If decoding fails, temp is left empty, so no keys are found and
								// the activity finishes without applying settings.
								temp = URLDecoder.decode(displayValue, "UTF-8");
							} catch (UnsupportedEncodingException e)
							{
								temp = "";
							} catch (IllegalArgumentException e)
							{
								temp = "";
							}
							
							// Each value is the text after "Key=" up to the next "&". For example,
							// "ServerAlias=main&DBName=inspect" gives serverAlias "main" and
							// dbName "inspect". A missing key leaves its value empty.
							if (temp.split("Webservice=").length > 1)
							{
								webService = temp.split("Webservice=")[1].split("&")[0];
							}

							if (temp.split("ServerAlias=").length > 1)
							{
								serverAlias = temp.split("ServerAlias=")[1].split("&")[0];
							}

							if (temp.split("DBServer=").length > 1) {
								dbServer = temp.split("DBServer=")[1].split("&")[0];
							}

							if (temp.split("DBName=").length > 1) {
								dbName = temp.split("DBName=")[1].split("&")[0];
							}

							if (temp.split("Platform=").length > 1)
							{
								platform = temp.split("Platform=")[1].split("&")[0];
							}

							if (temp.split("AuthenticationURL=").length > 1)
							{
								authenticationURL = temp.split("AuthenticationURL=")[1].split("&")[0];
							}

							// Settings are applied only when a non-empty Webservice value was
							// found; otherwise the activity finishes with its default result.
							if (webService.length() > 0) {
								setResult(1);

								Global.config.serverAlias = serverAlias;
								Global.config.webServiceURL = webService;
								Global.config.serverName = dbServer;
								Global.config.database = dbName;
								// Any platform value other than exactly "Oracle" selects
								// SqlServer.
								if (platform.equals("Oracle")){
									Global.config.platform = ConfigurationValues.DatabasePlatform.Oracle;
								}
								else {
									Global.config.platform = ConfigurationValues.DatabasePlatform.SqlServer;
								}
								// These fixed values replace earlier settings: stay-signed-in is
								// turned off, auto sync is set to its minimum, storage is set to
								// the media card and units per request to 500.
								Global.config.staySignedIn = false;
								Global.config.autoSyncTime = Global.minAutoSyncTime;
								Global.config.MediaStorage = ConfigurationValues.StorageType.MediaCard;
								Global.config.numberOfUnits2LoadPerRequest = 500;
								// The settings are saved to shared preferences.
								Common.IO.saveSharedPreferences(QRActivity.this);

							}
							// Finishes after any detection that contained a barcode, whether or
							// not settings were applied.
							finish();
						}
					});

				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the camera and the detector once the activity is destroyed.
		cameraSource.release();
		barcodeDetector.release();
	}
}
