/*
 * Static helpers used across the app for camera picture sizes, bitmap sampling, network state,
 * storage folders, saved settings, XML and SQL text, password encoding, input screening, route
 * ordering and dialogs. Settings pass through Global.config: parseConfigFile or
 * loadSharedPreferences fill it, saveSharedPreferences writes it back, and getFolderPath,
 * CreateFolders and wipeData build paths from it, so they must run after it is loaded.
 * CreateFolders stores the folder paths it picks in Global fields. The picture-size tables are
 * cached in static fields on the first call. The dialog helpers find their fragments by fixed
 * tags, so a later call can reach the fragment an earlier call showed.
 */
package evremex.Android.Inspections;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class Common {

	/**
	 * Text made only of whitespace counts as empty, so "  " returns true, and null also returns
	 * true instead of throwing.
	 */
	public static boolean isEmpty(String text) {
		if(text==null || text.trim().equals("")) return true;
		return false;
	}
	/**
	 * Cache for getSupportedPictureSizesCamera2, keyed by pixel count; it stays null until the
	 * first call.
	 */
	private static Hashtable<Long, Size> mSupportedPictureSizesCamera2Hash;
	/**
	 * Cache for getSupportedPictureSizes, keyed the same way by width times height.
	 */
	private static Hashtable<Long, android.hardware.Camera.Size> mSupportedPictureSizesHash;
	/**
	 * Opens the back camera, or the front one when that open returns null, copies its picture
	 * sizes into a table keyed by width times height, and releases the camera in finally. The
	 * table is created before the camera is touched, so if opening fails the exception is logged
	 * and every later call returns that same empty table. Sizes with equal area share a key:
	 * 1600x1200 and 1200x1600 both map to 1,920,000, and the one read later wins.
	 */
	@SuppressLint("NewApi")
	public static Hashtable<Long, android.hardware.Camera.Size> getSupportedPictureSizes() {
		if(mSupportedPictureSizesHash == null) {
			mSupportedPictureSizesHash = new Hashtable<Long, android.hardware.Camera.Size>();
			android.hardware.Camera camera = null;
			try {
				// Devices below Gingerbread have no facing-based open, so the no-argument open is
				// used there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					camera = android.hardware.Camera.open(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
					if(camera == null) {
						camera = android.hardware.Camera.open(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
					}
				}
				else {
					camera = android.hardware.Camera.open();
				}
				if(camera != null) {
					android.hardware.Camera.Parameters p = camera.getParameters();
					for (android.hardware.Camera.Size size : p.getSupportedPictureSizes()) {
						// Multiplying as longs keeps the area exact even where an int product
						// would overflow.
						long lKey = (long)Long.valueOf(size.width) * (long)Long.valueOf(size.height);
						mSupportedPictureSizesHash.put(lKey, size); //width * height
					}
				}
			}
			catch(Exception ex) {
				Log.e("Common", "Error", ex);
			}
			finally {
				// The camera is released on every path, so other code can open it again after this
				// lookup.
				if(camera != null)
					camera.release();
			}
		}
		return mSupportedPictureSizesHash;
	}
	/**
	 * Scans the camera ids for the first back-facing and the first front-facing lens, prefers the
	 * back one, and fills the cached table with its JPEG output sizes keyed by area. Scanning
	 * stops when a second back-facing id turns up, so ids after it are not looked at. Any
	 * exception is swallowed, and since the table is created first, a failure leaves an empty or
	 * partial table cached for all later calls.
	 */
	@TargetApi(21)
	public static Hashtable<Long, Size> getSupportedPictureSizesCamera2(Activity activity) {
		if(mSupportedPictureSizesCamera2Hash == null) {
			mSupportedPictureSizesCamera2Hash = new Hashtable<Long, Size>();
			String sCameraId = "";
			CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
			try {
				String cameraIds[] = manager.getCameraIdList();
				String sCameraIdFrontFacing = "";
				String sCameraIdBackFacing = "";
				for (String id : cameraIds) {
					CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
					//Order preference is Back, then Front
					if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
						if(sCameraIdBackFacing.length() != 0) {
							break;
						}
						sCameraIdBackFacing = id;
					}
					if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
						if(sCameraIdFrontFacing.length() == 0) {
							sCameraIdFrontFacing = id;
						}
					}
				}
				if(sCameraIdBackFacing.length() > 0) {
					sCameraId = sCameraIdBackFacing;
				}
				else if(sCameraIdFrontFacing.length() > 0) {
					sCameraId = sCameraIdFrontFacing;
				}
				// With no back or front lens the id stays empty and the returned table stays
				// empty.
				if(sCameraId.length() > 0) {
					CameraCharacteristics characteristics = manager.getCameraCharacteristics(sCameraId);
					StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
					Size[] sizes = configs.getOutputSizes(ImageFormat.JPEG);
					for (Size size : sizes) {
						long lKey = (long)Long.valueOf(size.getWidth()) * (long)Long.valueOf(size.getHeight());
						mSupportedPictureSizesCamera2Hash.put(lKey, size); //width * height
					}
				}
			} 
			catch (Exception ex) {}
		}
		return mSupportedPictureSizesCamera2Hash;
	}
	/**
	 * Divides each raw side by its requested side, rounds, and returns the smaller ratio, or 1
	 * when the image already fits. options must already hold outWidth and outHeight. Example: raw
	 * 4000x3000 with 1000x1000 requested gives round(3.0)=3 and round(4.0)=4, so 3 is returned.
	 * Only one side needs to exceed its request, so the other ratio can round to 0: raw 5000x1500
	 * against 1000x4000 returns 0.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = Math.round((float) height / (float) reqHeight);
			final int halfWidth = Math.round((float)width / (float)reqWidth);
			if(halfHeight <= halfWidth) { //Give priority to the smaller value to make sure the image is big enough for its ImageView's LayoutParams.
				return halfHeight;
			} 
			else {
				return halfWidth;
			}
			
		}
		return inSampleSize;
	}
	/**
	 * Masks the size bits out of screenLayout; only XLARGE gives true, so a LARGE screen returns
	 * false.
	 */
	public static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	/**
	 * Snapshot of the active network, taken once in the constructor; each query answers from that
	 * snapshot, so a fresh instance is needed to see a later change.
	 */
	public static class Connectivity {
		private ConnectivityManager connManager;
		private Context context;
		private NetworkInfo network;
		/**
		 * True when an active network existed at construction; the queries below return false when
		 * it did not.
		 */
		private boolean networkInfoAvailable;

		public Connectivity(Context context) {
			this.context = context;
			connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// retrieve the active network information
			network = connManager.getActiveNetworkInfo();

			// getActiveNetworkInfo gives null when no network is active, which is recorded here so
			// network is never dereferenced in that case.
			if(null == network) {
				networkInfoAvailable = false;
			}
			else {
				networkInfoAvailable = true;
			}
		}

		/**
		 * Returns a localized message, not the raw type. Types other than mobile and wifi fall
		 * through to the no-connection text even when a network is up. Lowercasing with Locale.US
		 * keeps the comparison independent of the device language.
		 */
		public String ConnectionType() {
			String connectionType = context.getString(R.string.no_data_connection_available);
			
			if(networkInfoAvailable) {
				if(network.getTypeName().toLowerCase(Locale.US).equals("mobile")) {
					connectionType = context.getString(R.string.mobile_data_connection_available);
				}
				else if(network.getTypeName().toLowerCase(Locale.US).equals("wifi")) {
					connectionType = context.getString(R.string.wifi_connection_available);
				}
			}
			return connectionType;
		}

		/**
		 * Like isConnected and isConnectedOrConnecting, this delegates to the snapshot and answers
		 * false when there was no active network.
		 */
		public boolean isAvailable() {
			if(networkInfoAvailable) {
				return network.isAvailable();
			}
			return false;
		}

		public boolean isConnected() {
			if(networkInfoAvailable) {
				return network.isConnected();
			}
			return false;
		}

		public boolean isConnectedOrConnecting() {
			if(networkInfoAvailable) {
				return network.isConnectedOrConnecting();
			}
			return false;
		}
	}
	/**
	 * File and folder helpers, saving and loading of the settings, XML escaping and SQL IN-clause
	 * building.
	 */
	public static class IO {

		/**
		 * Uses the app's external files folder only when external storage is mounted and the
		 * config asks for the media card; in every other case the internal files folder. The
		 * result always ends with a slash, so callers append names directly. Global.config must be
		 * loaded first, since MediaStorage is read here.
		 */
		public static String getFolderPath(Context context) {

			if(CheckSDCard()) {
				// Open Folder Path (if MediaStorage is SDCard)
				if(Global.config.MediaStorage == ConfigurationValues.StorageType.MediaCard) {
					return context.getExternalFilesDir(null).getAbsolutePath() + "/";
				}

				// Open Folder Path (if MediaStorage is Phone)
				return context.getFilesDir().getPath() + "/";
			}
			else {
				// Open Folder Path (if MediaStorage is Phone) When SDCard Unavailable
				return context.getFilesDir().getPath() + "/";
			}
		}

		/**
		 * True only when all eleven listed keys are present in the private preferences file.
		 * DeviceId, AuthenticationToken and the keys read after them in loadSharedPreferences are
		 * not required, so older files without them still count as existing.
		 */
		public static boolean sharedPreferencesExist(Context context) {
			SharedPreferences sharedPreferences=context.getSharedPreferences("yInspectionsConfig", Context.MODE_PRIVATE);

			return (
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.WebServiceURL.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.ServerAlias.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.ServerName.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.Database.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.Platform.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.Username.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.Password.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.AlwaysSignedIn.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.AutoSyncTime.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.MediaStorage.name()) &&
				sharedPreferences.contains(ConfigurationValues.ConfigurationValueTypes.NumberOfUnits2LoadPerRequest.name())
			);
		}

		/**
		 * Copies every stored setting into Global.config and returns true, or returns false
		 * without touching it when a required key is missing. Password and token pass through
		 * decryptPassword, the reverse of what saveSharedPreferences stores.
		 */
		public static boolean loadSharedPreferences(Context context) {

			// return false, if no shared preferences file exists
			if(!sharedPreferencesExist(context)) {
				return false;
			}

			SharedPreferences sharedPreferences=context.getSharedPreferences("yInspectionsConfig", Context.MODE_PRIVATE);

			Global.config.webServiceURL=sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.WebServiceURL.name(), "");
			Global.config.serverAlias=sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.ServerAlias.name(), "");
			Global.config.serverName=sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.ServerName.name(), "");
			Global.config.database=sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.Database.name(), "");
			// valueOf throws for an empty or unknown name, and nothing here catches it, so a bad
			// stored platform reaches the caller after the earlier fields were already set.
			Global.config.platform= ConfigurationValues.DatabasePlatform.valueOf(sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.Platform.name(), ""));
			Global.config.username=sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.Username.name(), "");
			Global.config.password=Utils.decryptPassword(sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.Password.name(), ""));
			Global.config.staySignedIn=sharedPreferences.getBoolean(ConfigurationValues.ConfigurationValueTypes.AlwaysSignedIn.name(), false);
			// saveSharedPreferences stores this as a long, but an int under the same key makes
			// getLong throw ClassCastException; that case is read with getInt, and any other
			// stored type falls back to the minimum.
			try {
				Global.config.autoSyncTime=sharedPreferences.getLong(ConfigurationValues.ConfigurationValueTypes.AutoSyncTime.name(), Global.minAutoSyncTime);
			} catch(ClassCastException ex) {
				try {
					Global.config.autoSyncTime=sharedPreferences.getInt(ConfigurationValues.ConfigurationValueTypes.AutoSyncTime.name(), Global.minAutoSyncTime);
				}
				catch(ClassCastException ex2) {
					Global.config.autoSyncTime=Global.minAutoSyncTime;
				}
			}
			Global.config.MediaStorage= ConfigurationValues.StorageType.fromString(sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.MediaStorage.name(), ""));
			try {
				// Zero, negative or unreadable counts become 500, so the field is always at least
				// 1 after loading.
				int iNumberOfUnits2Load = sharedPreferences.getInt(ConfigurationValues.ConfigurationValueTypes.NumberOfUnits2LoadPerRequest.name(), 500);
				if(iNumberOfUnits2Load <= 0)
					iNumberOfUnits2Load = 500;
				Global.config.numberOfUnits2LoadPerRequest = iNumberOfUnits2Load;
			}
			catch(Exception ignore) {
				Global.config.numberOfUnits2LoadPerRequest = 500;
			}

			// A missing device id is generated here but kept only in memory until
			// saveSharedPreferences writes it; when generation ends in a random UUID, each load
			// before that save yields a different id.
			Global.config.deviceId = sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.DeviceId.name(), "");
			if(Global.config.deviceId.length() == 0) {
				Global.config.deviceId = Common.Utils.getUniqueIdentifier(context);
			}
			Global.config.authenticationToken = Common.Utils.decryptPassword(sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.AuthenticationToken.name(), ""));
			// A fixed default is used when the version was never stored.
			Global.config.webServiceVersion = sharedPreferences.getFloat(ConfigurationValues.ConfigurationValueTypes.WebServiceVersion.name(), 6.3f);
			Global.config.Pref_Use_YARDICLOUD = sharedPreferences.getBoolean(ConfigurationValues.ConfigurationValueTypes.Pref_Use_YARDICLOUD.name(), false);
			Global.config.EvremexCloudURL = sharedPreferences.getString(ConfigurationValues.ConfigurationValueTypes.EvremexCloudURL.name(), "");
			return true;
		}

		/**
		 * Writes Global.config to the private preferences file and commits synchronously. platform
		 * and MediaStorage must be non-null, because toString is called on them; parseConfigFile
		 * sets both to null when it fails.
		 */
		public static void saveSharedPreferences(Context context) {
			SharedPreferences sharedPreferences=context.getSharedPreferences("yInspectionsConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sharedPreferences.edit(); // get a preference editor  
			editor.putString(ConfigurationValues.ConfigurationValueTypes.WebServiceURL.name(), Global.config.webServiceURL);
			editor.putString(ConfigurationValues.ConfigurationValueTypes.ServerAlias.name(), Global.config.serverAlias);
			editor.putString(ConfigurationValues.ConfigurationValueTypes.ServerName.name(), Global.config.serverName);
			editor.putString(ConfigurationValues.ConfigurationValueTypes.Database.name(), Global.config.database);
			editor.putString(ConfigurationValues.ConfigurationValueTypes.Platform.name(), Global.config.platform.toString());

			// If stay_signed_in is true, then store user and pass values, all others clear username and password
			if(Global.config.staySignedIn)
			{
				// Password and username are kept only while staySignedIn is true; otherwise both
				// keys are overwritten with empty strings, which decryptPassword later turns back
				// into an empty password.
				editor.putString(ConfigurationValues.ConfigurationValueTypes.Username.name(), Global.config.username);
				editor.putString(ConfigurationValues.ConfigurationValueTypes.Password.name(), Utils.encryptPassword(Global.config.password));
			}
			else
			{
				editor.putString(ConfigurationValues.ConfigurationValueTypes.Username.name(), "");
				editor.putString(ConfigurationValues.ConfigurationValueTypes.Password.name(), "");
			}

			editor.putBoolean(ConfigurationValues.ConfigurationValueTypes.AlwaysSignedIn.name(), Global.config.staySignedIn);
			// Always written as a long, the type loadSharedPreferences tries first.
			editor.putLong(ConfigurationValues.ConfigurationValueTypes.AutoSyncTime.name(), Global.config.autoSyncTime);
			editor.putString(ConfigurationValues.ConfigurationValueTypes.MediaStorage.name(), Global.config.MediaStorage.toString());
			editor.putInt(ConfigurationValues.ConfigurationValueTypes.NumberOfUnits2LoadPerRequest.name(), Global.config.numberOfUnits2LoadPerRequest);
			editor.putString(ConfigurationValues.ConfigurationValueTypes.DeviceId.name(), Global.config.deviceId);
			// The token is encoded the same way as the password and is saved whatever staySignedIn
			// says.
			editor.putString(ConfigurationValues.ConfigurationValueTypes.AuthenticationToken.name(), Utils.encryptPassword(Global.config.authenticationToken));
			editor.putFloat(ConfigurationValues.ConfigurationValueTypes.WebServiceVersion.name(), Global.config.webServiceVersion);
			editor.putBoolean(ConfigurationValues.ConfigurationValueTypes.Pref_Use_YARDICLOUD.name(), Global.config.Pref_Use_YARDICLOUD);
			editor.putString(ConfigurationValues.ConfigurationValueTypes.EvremexCloudURL.name(), Global.config.EvremexCloudURL);
			// commit blocks until the file is written; its success flag is not checked here.
			editor.commit();
		}

		/**
		 * Reads each direct child element of the XML root and sets the config field named by the
		 * element. A missing file, an element name that is not a ConfigurationValueTypes constant,
		 * a bad platform name or a non-numeric AutoSyncTime throws, and the catch resets the
		 * listed fields to null or defaults and returns false, undoing values already read.
		 * Constants with no case here, such as ServerAlias, are skipped and keep their value.
		 */
		public static boolean parseConfigFile(String file)
		{
			try
			{
				if(!FileExists(file)) {
					throw new Exception("Configuration file not found");
				}

				org.w3c.dom.Document document = XMLTools.parseXML(file);

				org.w3c.dom.Element configuration = document.getDocumentElement();
				org.w3c.dom.NodeList nodes = configuration.getChildNodes();
				for(int i = 0; i < nodes.getLength(); i++) {
					org.w3c.dom.Node node = nodes.item(i);
					// Text and comment nodes between elements are skipped; only elements reach the
					// switch.
					if(node.getNodeType() == Node.ELEMENT_NODE) {
						switch(ConfigurationValues.ConfigurationValueTypes.valueOf(node.getNodeName())) {
						case WebServiceURL:
							Global.config.webServiceURL = node.getTextContent();
							break;
						case ServerName:
							Global.config.serverName = node.getTextContent();
							break;
						case Database:
							Global.config.database = node.getTextContent();
							break;
						case Platform:
							Global.config.platform = ConfigurationValues.DatabasePlatform.valueOf(node.getTextContent());
							break;
						case Username:
							Global.config.username = node.getTextContent();
							break;
						case Password:
							// The file holds the doubled form produced by encryptPassword, so it
							// is decoded on the way in.
							Global.config.password = Utils.decryptPassword(node.getTextContent());
							break;
						case AlwaysSignedIn:
							// Any text other than true, in any letter case, gives false.
							Global.config.staySignedIn = (node.getTextContent().equalsIgnoreCase("true")) ? true : false;
							break;
						case AutoSyncTime:
							Global.config.autoSyncTime = Integer.parseInt(node.getTextContent());
							break;
						case MediaStorage:
							Global.config.MediaStorage = ConfigurationValues.StorageType.fromString(node.getTextContent());
							break;
						case NumberOfUnits2LoadPerRequest:
							try {
								// Same rule as loadSharedPreferences: zero, negative or
								// non-numeric values become 500, and this error is handled here so
								// it does not reset the whole configuration.
								int iNumberOfUnits2Load = Integer.parseInt(node.getTextContent());
								if(iNumberOfUnits2Load <= 0)
									iNumberOfUnits2Load = 500;
								Global.config.numberOfUnits2LoadPerRequest = iNumberOfUnits2Load;
							}
							catch(Exception ignore) {
								Global.config.numberOfUnits2LoadPerRequest = 500;
							}
							break;
						}
					}
				}
			}
			catch (Exception ex)
			{
				Global.config.webServiceURL = null;
				Global.config.serverName = null;
				Global.config.database = null;
				Global.config.platform = null;
				Global.config.username = null;
				Global.config.password = null;
				Global.config.staySignedIn = false;
				Global.config.autoSyncTime = Global.minAutoSyncTime;
				Global.config.MediaStorage = null;
				Global.config.numberOfUnits2LoadPerRequest = 500;
				return false;
			}

			return true;
		}
		/**
		 * Keeps letters and digits and replaces every other character by its hex code with no
		 * padding or separator, so "my site.db" becomes "my20site2edb". CreateFolders and
		 * getFolderPathToWipe use it as the fallback name when the plain folder name can't be made
		 * or found.
		 */
		private static String escapeFileName(String s) 
		{
		    char[] chArr = s.toCharArray();
		    StringBuffer buffer = new StringBuffer();
		    
		    for(char ch : chArr) 
		    {
		        if(Character.isDigit(ch) || Character.isLetter(ch)) 
		        {
		                buffer.append(ch); 
		        }
		        else 
		        {
		                buffer.append(Integer.toHexString(ch)); 
		        }
		    }
		    return buffer.toString(); 
		}
		/**
		 * Level 3 returns the whole app folder; level 2 returns the sync-date folder inside the
		 * server alias folder, or the database folder when no alias is set; any other level
		 * returns an empty string, which wipeData treats as nothing to delete. At each step the
		 * plain name is tried first and the escaped name is used when the plain folder does not
		 * exist, matching the fallback in CreateFolders.
		 */
		public static String getFolderPathToWipe(Context context, String sSyncDate, int iStorageLevelToWipe) {
			String folderPath = "";
			String serverAliasFolderName = "";
			if(Global.config.serverAlias != null && !Global.config.serverAlias.equals(""))
				serverAliasFolderName = Global.config.serverAlias;
			else
				serverAliasFolderName = Global.config.database;
			if(iStorageLevelToWipe == 3) //Wipe at the application level!
			{
				folderPath = Common.IO.getFolderPath(context);
			}
			else if(iStorageLevelToWipe == 2) //Wipe at the user level!
			{
				String serverAliasFolderPath = Common.IO.getFolderPath(context) + serverAliasFolderName + "/";
				if(!new File(serverAliasFolderPath).exists())
				{
					serverAliasFolderPath = Common.IO.getFolderPath(context) + escapeFileName(serverAliasFolderName) + "/";
				}
				folderPath = serverAliasFolderPath + sSyncDate + "/";
				if(!new File(folderPath).exists())
				{
					folderPath = serverAliasFolderPath + escapeFileName(sSyncDate) + "/";
				}
			}
			return folderPath;
		}
		/**
		 * Deletes depth-first, children before the folder itself, because File.delete fails on a
		 * non-empty directory. folder must be an existing directory: listFiles returns null
		 * otherwise and the loop would throw. Failed deletes are not reported.
		 */
		public static void deleteFolder(File folder)
		{
			for(File child : folder.listFiles())
			{
				if(child.isDirectory())
					deleteFolder(child);
				else
					child.delete(); 
			}
			folder.delete();
		}
		/**
		 * Only an existing folder is deleted. At level 3 that is the folder from getFolderPath
		 * itself, with every server and user folder under it.
		 */
		public static void wipeData(Context context, String sSyncDate, int iStorageLevelToWipe) throws IOException {
			String folderPath = getFolderPathToWipe(context, sSyncDate, iStorageLevelToWipe);
			if(folderPath.length() > 0)
			{
				File folderToWipe = new File(folderPath);
				if(folderToWipe.exists())
				{
					deleteFolder(folderToWipe);
				}
			}
		}
		
		/**
		 * Builds app folder, then server alias (or database) folder, then username folder, then
		 * the pictures, voice notes and template attachment folders inside the user folder,
		 * storing each path in Global. mkdir makes one level only, so each parent must exist
		 * before its child and the order can't change. When a plain name can't be created, the
		 * escaped name from escapeFileName is used, and the stored paths follow whichever name was
		 * chosen.
		 */
		public static void CreateFolders(Context context) throws IOException {
			Global.folderPath = getFolderPath(context);
			String serverAliasFolderName = "";

			//Create Inspection Folder
			if(Global.config.serverAlias != null && !Global.config.serverAlias.equals(""))
				serverAliasFolderName = Global.config.serverAlias;
			else
				serverAliasFolderName = Global.config.database;
			String serverAliasFolderPath = Global.folderPath + serverAliasFolderName + "/";

			File serverAliasFolder = new File(serverAliasFolderPath);
			if(!serverAliasFolder.exists()) {
				// Fall back to an escaped folder name if the plain one can't be created
				if (!serverAliasFolder.mkdir()) {
					serverAliasFolderPath = Global.folderPath + escapeFileName(serverAliasFolderName) + "/";
					serverAliasFolder = new File(serverAliasFolderPath);
					if (!serverAliasFolder.exists())
						serverAliasFolder.mkdir();
				}
			}

			String userFolderPath = serverAliasFolderPath + Global.config.username + "/";

			File userFolder = new File(userFolderPath);
			if(!userFolder.exists()) {
				if (!userFolder.mkdir()) {
					userFolderPath = serverAliasFolderPath + escapeFileName(Global.config.username) + "/";
					userFolder = new File(userFolderPath);
					if (!userFolder.exists())
						userFolder.mkdir();
				}
			}
			// Every folder below hangs off this path, so it decides where pictures and voice notes
			// are stored.
			Global.InspectionFolderPath = userFolderPath;

			//Create Pictures Folder
			Global.picturePath = userFolderPath + "myPictures/";

			File pictureFolder = new File(Global.picturePath);
			if(!pictureFolder.exists())
				pictureFolder.mkdir();

			//Create Voice Notes Folder
			Global.voicePath = userFolderPath + "myVoicenotes/";

			File voiceFolder = new File(Global.voicePath);
			if(!voiceFolder.exists())
				voiceFolder.mkdir();

			//Create Template Attachments Folder
			Global.templateAttachmentPath = userFolderPath + "myTemplateAttachments/";

			File templateVoiceFolder = new File(Global.templateAttachmentPath);
			if(!templateVoiceFolder.exists())
				templateVoiceFolder.mkdir();
		}

		/**
		 * True only for MEDIA_MOUNTED; read-only, removed or shared media all return false.
		 */
		public static boolean CheckSDCard() 
		{
			String status = Environment.getExternalStorageState();
			
			if(status.equals(Environment.MEDIA_MOUNTED))
				return true;
			else
				return false;
		}

		/**
		 * new File(null) throws NullPointerException, which is caught, so a null name reports
		 * false instead of throwing.
		 */
		public static boolean FileExists(String FileName) 
		{
			Boolean Exists = false;
			
			try
			{
				File file = new File(FileName);
				Exists = file.exists();
			}
			catch (Exception ex)
			{
				Exists = false;
			}

			return Exists;
		}

		/**
		 * A missing source file is a no-op, and renameTo's boolean result is not checked, so a
		 * rename that fails leaves no trace.
		 */
		public static void RenameFile(String Directory, String OldName, String NewName) throws Exception
		{
			try
			{
				File file = new File(Directory + OldName);
				if (file.exists()) { 
					file.renameTo(new File(Directory + NewName));
				}
			}
			catch(Exception ex)
			{
				throw ex;
			}
		}
		/**
		 * Picks an unused name of the form sFolder + "0_" + n + sExtension under sParentFolder and
		 * writes data to it. n starts at the number of entries already in the folder, or 1 when
		 * the folder can't be listed or holds 9999 or more, and counts up until the name is free.
		 * Example: with three entries, 0_3 is tried first, then 0_4 and so on. The chosen name,
		 * relative to sParentFolder, is returned even when writing failed, which is only logged.
		 */
		public static String CreateImageOrVoiceFile(byte[] data, String sParentFolder, String sFolder, String sExtension)
		{
			String image = "";
			try
			{
				String[] children = new File(sParentFolder + sFolder).list();

				image = sFolder + "*_" + String.valueOf(1) + sExtension;
				if(children != null && children.length < 9999)
					image = sFolder + "0_" + String.valueOf(children.length) + sExtension;
				else
					image = sFolder + "0_" + String.valueOf(1) + sExtension;
				
				File file = new File(sParentFolder + image);
				// When the count-based name is taken, the search resumes at count + 1, or at 2 in
				// the fallback case, so the number just tried is not checked twice.
				for (int i = (children != null && children.length < 9999) ? children.length + 1 : 2; file.exists(); i++) {
					image = sFolder + "0_" + String.valueOf(i) + sExtension;
					file = new File(sParentFolder + image);
				}
				if (!file.exists()) { 
					file.createNewFile();
				}

				OutputStream out = null;
				out = new FileOutputStream(file);

				out.write(data);
				out.flush();
				out.close();
			}
			catch(Exception ex)
			{
				Log.d("Common", "CreateImageOrVoiceFile() Error: " + ex.getMessage());
			}
			return image;
		}
		/**
		 * Turns the first "_0_" in the name into "_1_", so "a_0_5.jpg" becomes "a_1_5.jpg". The
		 * new name is returned even when the file is missing or renameTo fails; a name without
		 * "_0_" comes back unchanged and nothing is renamed.
		 */
		public static String RenameImageOrVoiceFile(String Directory, String OldName)
		{
			String NewName = OldName;
			int iFind = OldName.indexOf("_0_");
			if(iFind >= 0)
			{
				NewName = OldName.substring(0, iFind) + "_1_" + OldName.substring(iFind + 3);
				File file = new File(Directory, OldName);
				try
				{
					if (file.exists()) { 
						file.renameTo(new File(Directory, NewName));
					}
				}
				catch(Exception ex)
				{
					Log.d("Common", "RenameImageOrVoiceFile() Error: " + ex.getMessage());
				}
			}
			return NewName;
		}

		/**
		 * Turns the five predefined XML entities back into characters. &amp; is replaced after
		 * &lt;, &gt; and &quot;, so "&amp;lt;" becomes the text "&lt;" rather than "<".
		 */
		public static String UnEscapeXML(String xml)
		{
			String escapedXml = xml;

			escapedXml = escapedXml.replace("&quot;", "\"");
			escapedXml = escapedXml.replace("&lt;", "<");
			escapedXml = escapedXml.replace("&gt;", ">");
			escapedXml = escapedXml.replace("&amp;", "&");
			escapedXml = escapedXml.replace("&apos;", "'");

			return escapedXml;
		}

		/**
		 * The ampersand must be replaced first; otherwise the ampersands of entities added by
		 * later steps would be escaped again and "<" would end up as "&amp;lt;".
		 */
		public static String EscapeXML(String xml)
		{
			String escapedXml = xml;

			escapedXml = escapedXml.replace("&", "&amp;");
			escapedXml = escapedXml.replace("\"", "&quot;");
			escapedXml = escapedXml.replace("<", "&lt;");
			escapedXml = escapedXml.replace(">", "&gt;");
			escapedXml = escapedXml.replace("'", "&apos;");

			return escapedXml;
		}
		/**
		 * Same as EscapeXML except that apostrophes are left as they are.
		 */
		public static String EscapeXML_new(String xml)
		{
			String escapedXml = xml;

			escapedXml = escapedXml.replace("&", "&amp;");
			escapedXml = escapedXml.replace("\"", "&quot;");
			escapedXml = escapedXml.replace("<", "&lt;");
			escapedXml = escapedXml.replace(">", "&gt;");

			return escapedXml;
		}

		/**
		 * Splits on ^, trims each value and wraps it in single quotes, so "A^ B ^C" gives
		 * "('A','B','C')". An empty input splits into one empty value and yields "('')".
		 */
		public static String carotDelimitedToInClause(String CarotDelimitedString) {
			StringBuilder inClause = new StringBuilder();
			String[] strs = CarotDelimitedString.split("\\^");
			inClause.append("(");

			for (String str : strs)
				inClause.append("'" + str.trim() + "',");

			// Removes the comma left after the last value.
			inClause.deleteCharAt(inClause.length() - 1);
			inClause.append(")");

			return inClause.toString();
		}

		/**
		 * Builds a list of ? placeholders for bound arguments: numItems 3 gives " col IN (  ?, ?,
		 * ?)". With 0 items the deletion removes the space after the bracket instead of a comma,
		 * giving " col IN ()".
		 */
		public static String inClause(String columnName, int numItems) {
			StringBuilder inClause = new StringBuilder();
			inClause.append(" ").append(columnName).append(" IN ( ");

			for (int i = 0; i < numItems; i++)
				inClause.append(" ?,");

			inClause.deleteCharAt(inClause.length() - 1);
			inClause.append(")");

			return inClause.toString();
		}

		/**
		 * Like carotDelimitedToInClause but with the column prefix and without trimming: "a^b"
		 * gives " col IN (  'a', 'b')".
		 */
		public static String inClauseArray(String columnName, String array) {
			StringBuilder inClause = new StringBuilder();
			inClause.append(" ").append(columnName).append(" IN ( ");
			String[] strs = array.split("\\^");

			for (int i = 0; i < strs.length; i++)
				inClause.append(" '" + strs[i].toString() + "',");

			inClause.deleteCharAt(inClause.length() - 1);
			inClause.append(")");

			return inClause.toString();
		}
	}

	/**
	 * Loads an XML file into a DOM document and writes one back.
	 */
	public static class XMLTools {
		/**
		 * Parses with a factory left at its defaults, so namespaces are not processed; parse
		 * errors and a missing file are thrown to the caller.
		 */
		public static org.w3c.dom.Document parseXML(String file) throws Exception {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			org.w3c.dom.Document doc = docBuilder.parse(new File(file));

			return doc;
		}

		/**
		 * Serializes the whole document over the file with an identity transformer, replacing its
		 * earlier contents.
		 */
		public static void updateXML(org.w3c.dom.Document doc, String file) throws Exception {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(file));
			transformer.transform(source, result);
		}
	}

	public static class Utils {
		// For drop-downs made focusable in touch mode: the tap that gives one the focus hides the
		// keyboard of the field left and opens the list at once.
		public static View.OnFocusChangeListener getFocusChangeListener(final FragmentActivity activity) {
			return new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) return;
					android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.performClick();
				}
			};
		}

		/**
		 * Returns the last position in src holding any character of find, not the last match of
		 * find as a whole, so "a^b^c" with "^" gives 3. With no match it returns 0, which can't be
		 * told apart from a match at position 0.
		 */
		public static int lastIndexOf(String src, String find)
		{
			int last_found = 0;

			for (int i = 0; i < src.length(); i++)
			{
				if (find.indexOf(src.charAt(i)) != -1)
					last_found = i;
			}

			return last_found;
		}

		/**
		 * Splits src on a one-character delimiter and keeps empty pieces. The array is sized from
		 * the count of delimiter characters, so "a^b^c" gets three slots. Each pass cuts off the
		 * text before the first delimiter; when that delimiter is also the last one, the piece
		 * before it and the rest fill the last two slots and the loop ends. "a^" gives ["a", ""],
		 * and text without the delimiter comes back as a one-element array.
		 */
		public static String[] stringtoArray(String src, String delim)
		{
			StringBuffer str = new StringBuffer(src);

			//Get number of delimiters
			int delim_count = 0;
			for (int i = 0; i < str.length(); i++)
			{
				if (delim.indexOf(str.charAt(i)) != -1)
					delim_count += 1;
			}

			String[] strArray = new String[delim_count + 1];
			if (str.toString().indexOf(delim) != -1)
			{
				int index = 0;
				while (str.length() > 0)
				{
					if ((str.toString().indexOf(delim) != -1))
					{
						int char_index = str.toString().indexOf(delim);
						if (char_index != lastIndexOf(str.toString(), delim))
						{
							String temp = str.toString().substring(0, char_index);
							strArray[index] = temp;
							index += 1;
							char_index += 1;
							str.delete(0, char_index);
						}
						else if ((lastIndexOf(str.toString(), delim)) == char_index)
						{
							strArray[index] = str.toString().substring(0, str.toString().indexOf(delim));
							index += 1;
							str.delete(0, str.toString().indexOf(delim) + 1);
							strArray[index] = str.toString();
							index += 1;
							str.delete(0, str.length());

							break;
						}
					}

				}
			}
			else
			{
				strArray[0] = str.toString();
			}

			return strArray;
		}
		/**
		 * Encodes the text's bytes in the platform default charset as Base64 with flags 0, the
		 * default mode, which breaks long output into lines. An empty string is returned unchanged
		 * rather than encoded.
		 */
		public static String convertStringToByteString(String txt) {
			if(txt.equals(""))
				return txt;

			byte[] data = txt.getBytes(); 

			return new String(Base64.encode(data, 0));
		}
		/**
		 * Reverses convertStringToByteString: Base64-decodes and rebuilds the text with the
		 * default charset; an empty string is returned unchanged.
		 */
		public static String convertByteStringToString(String strData) {
			if(strData.equals(""))
				return strData;

			byte[] data = Base64.decode(strData, 0);

			return new String(data);
		}
		
		/**
		 * Reversible encoding used for stored passwords and tokens: for an even length "yadd" goes
		 * in the middle, for an odd length at the end, then every character code is doubled.
		 * Example: "abcd" becomes "abyaddcd" before doubling, and 'a' (97) becomes the char 194.
		 * An empty string becomes the doubled "yadd". decryptPassword undoes it.
		 */
		public static String encryptPassword(String Password)
		{
			// insert 'yadd' into the middle of string
			if(Password.length() % 2 == 0)
			{
				Password = Password.substring(0, Password.length() / 2) + "yadd" + Password.substring(Password.length() / 2);
			}
			else
			{
				Password += "yadd";
			}

			// encode the string
			String EncryptedStr = "";
			for(int i = 0; i <= Password.length() - 1; i++)
			{
				EncryptedStr += (char)(Password.charAt(i) * 2);
			}
			return EncryptedStr;
		}
		/**
		 * Halves each character code with integer division, then drops the first "yadd" through
		 * replaceWord. Example: the doubled form of "abyaddcd" halves back to "abyaddcd" and then
		 * becomes "abcd". An empty input returns an empty string, which is how the blank values
		 * written for signed-out users load.
		 */
		public static String decryptPassword(String EncryptedText)
		{
			// Decrypts the string
			String DecryptedStr = "";
			char CurrentChar;

			for(int i = 0; i <= EncryptedText.length() - 1; i++)
			{
				CurrentChar = EncryptedText.charAt(i);
				CurrentChar = (char)((int)CurrentChar / 2);

				DecryptedStr += CurrentChar;
			}
			// removes the 'yadd' from the middle of the string

			DecryptedStr = Common.Utils.replaceWord(DecryptedStr, "yadd", "");

			return DecryptedStr;
		}
		/**
		 * Replaces only the first occurrence: ("xyadd-yadd", "yadd", "") gives "x-yadd". With no
		 * match the input itself is returned.
		 */
		public static String replaceWord( String originalWord, String findWord, String replaceWord ) 
		{
		    String finalWord = "";
		    int i = originalWord.indexOf( findWord );
		    if (i < 0) // no matches - so return.
		    {
		        return originalWord;
		    }
		    // copy characters up to the matching word
		    finalWord = originalWord.substring( 0, i ) + replaceWord;	

		    // append the rest after the first match
		    finalWord += originalWord.substring( i + findWord.length() );

		    return finalWord;
		}	
		/**
		 * Decodes common URL escapes, then tests the text against three query-string patterns and
		 * finally a broader set, returning true on the first hit. Matching is case-insensitive and
		 * finds a pattern anywhere in the text, not just at the start. The three query-string
		 * patterns need a parameter that starts with &, so text without & can only hit the broader
		 * set.
		 */
		public static boolean hasSQLInjection(String url) {
		    boolean sql_injection = false;
		    
		    //Decode HTTP Request before processing
		    url = SqlInjectionDecode(url);

		    // Pattern 1: a value followed by an "or"/"and" comparison
		    String p1 = "[&][^&=]*[=]((\\s*[0-9.]+)|([^&']*[']))\\s+((or)|(and))\\s+((['][^&']*[']\\s*(%3d)\\s*['][^&']*['])|([0-9.]+\\s*(%3d)\\s*[0-9.]+))";
		    // Pattern 2: a value followed by a chained statement or a comment
		    String pa1 = "[&][^&=]*[=]((\\s*[0-9.]+)|([^&']*[']))\\s*[;]([^&;]*[;])*\\s*((exec)|(drop)|(insert)|(update)|(delete)|(truncate)|(select)|(declare)|(set)|(\\/\\*)|(--))";
		    // Pattern 3: a value followed by a "having" comparison and a comment
		    String pb1 = "[&][^&=]*[=](([^&']*['])|(\\s*[0-9.]+))\\s+having\\s+((['][^&']*['][^&]*(%3d)\\s*['][^&']*['])|([0-9.]+\\s*(%3d)\\s*[0-9.]+))[^&]*(--)";

		    String tempURL = url;

		    // These patterns look for "%3d" literally, because SqlInjectionDecode leaves encoded
		    // equals signs as they are.
		    if (RegexIsMatch(tempURL, p1)) {
		        sql_injection = true;
		    }
		    else if (RegexIsMatch(tempURL, pa1)) {
		        sql_injection = true;
		    }
		    else if (RegexIsMatch(tempURL, pb1)){
		        sql_injection = true;
		    }
		    else if (SymantecPatterns(tempURL)){
		    	sql_injection = true;
		    }
		    
		    return sql_injection;
		}
		
		/**
		 * The first pattern alone flags any apostrophe, %27, double dash, %23 or # anywhere, so
		 * ordinary text such as "O'Brien" counts as a hit. The others look for an equals sign
		 * followed later by a quote, double dash or semicolon, a quote followed by "or", and exec
		 * followed by an sp or xp name.
		 */
		private static boolean SymantecPatterns(String sQueryStringValues){    
			String symantecPattern1 = "(\\%27)|(\\')|(\\-\\-)|(\\%23)|(#)";
			//Common attack    
			if (RegexIsMatch(sQueryStringValues, symantecPattern1))        
				return true;
			String symantecPattern2 = "((\\%3D)|(=))[^\\n]*((\\%27)|(\\')|(\\-\\-)|(\\%3B)|(;))";
			//Common attack    
			if (RegexIsMatch(sQueryStringValues, symantecPattern2))        
				return true;
			String symantecPattern3 = "((\\%27)|(\\'))union/ix";
			//Common attack    
			if (RegexIsMatch(sQueryStringValues, symantecPattern3))        
				return true;
			String symantecPattern4 = "\\w*((\\%27)|(\\'))((\\%6F)|o|(\\%4F))((\\%72)|r|(\\%52))";
			//Common attack    
			if (RegexIsMatch(sQueryStringValues, symantecPattern4))        
				return true;
			String symantecPattern5 = "exec(\\s|\\+)+(s|x)p\\w+";
			//Common attack    
			if (RegexIsMatch(sQueryStringValues, symantecPattern5))        
				return true;
			return false;
		} 
		private static String SqlInjectionDecode(String sQueryString){    
			String sDecodedString = sQueryString;
			sDecodedString = sDecodedString.replace("+", " ");
			//Convert tab char %09 and unicode char %u0009 to space    
			sDecodedString = RegexReplace(sDecodedString, "%09|%u0009", "   ");
			//Convert unicode char %u003b to ;
			sDecodedString = RegexReplace(sDecodedString, "%3b|%u003b", ";");
			//Convert unicode char %u0027 and unicode char %uff07 to '
			sDecodedString = RegexReplace(sDecodedString, "%27|%u0027|%uff07", "'");
			//Convert unicode char %u002f to /
			sDecodedString = RegexReplace(sDecodedString, "%2f|%u002f", "/");
			//Convert /**/ to space    
			sDecodedString = RegexReplace(sDecodedString, "([&][^&=]*[=][^&/]*)([/][*][^&/]*[*][/])", "$1 ");
			return sDecodedString;
		}
		/**
		 * Compiles the pattern case-insensitively on every call and replaces all matches.
		 */
		private static String RegexReplace(String URL, String sPattern, String With) {
			Pattern pattern = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(URL);
			URL = matcher.replaceAll(With);
			return URL;
		}
		/**
		 * find succeeds when the pattern occurs anywhere, so callers need no leading or trailing
		 * wildcard.
		 */
		private static boolean RegexIsMatch(String tempURL, String patterns)
		{
			Pattern pattern = Pattern.compile(patterns, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(tempURL);
			boolean match = matcher.find();
			
			return match;
		}
		
		/**
		 * Stores the message and stack trace as a row in the Exception table of the open data
		 * store, and does nothing when the store is missing or closed. The time uses a 12-hour
		 * clock with an AM/PM marker. Newlines in the trace become "<NewLine />" so the trace is
		 * stored on one line. The transaction is marked successful only when the insert returns a
		 * positive id.
		 */
		public static void logException(String message, Exception ex)
		{
			if(Global.ds != null && Global.ds.isOpen())
			{
				Global.ds.BeginTransaction();
				ContentValues exceptionRow = new ContentValues();

				Calendar today = Calendar.getInstance();
				SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd hh:mmaa", Locale.US);
				exceptionRow.put("Time", dfm.format(today.getTime()).toString());

				exceptionRow.put("Message", message);
				java.io.StringWriter sw = new java.io.StringWriter();
				java.io.PrintWriter pw = new java.io.PrintWriter(sw);
				ex.printStackTrace(pw);
				exceptionRow.put("StackTrace", sw.toString().replace("\n", "<NewLine />"));

				long exceptionID = Global.ds.InsertOrThrow("Exception", exceptionRow);
				if (exceptionID > 0)
				{
					Global.ds.SetTransactionSuccessful();
				}
				else
				{
					Log.d("!!!", "Cannot create the exception record.");
				}
				Global.ds.EndTransaction();
			}
		}
		/**
		 * Pairs the activity's full class name with "_Exiting"; ExitApplication_OKCancel stores
		 * the result in Global.exitingActivityActionName.
		 */
		public static String getActionNameForExitingActivity(Activity activity) {
			return activity.getClass().getName() + "_Exiting";
		}
		
		/**
		 * Removes every character except digits and minus signs.
		 * 
		 * @param sNumberToClean
		 * @return
		 */
		public static String cleanIntegerStr(String sNumberToClean)
		{
			// Example: "-1,234 kg" becomes "-1234". Minus signs anywhere are kept, so "1-2" stays
			// "1-2" and may still fail to parse.
			String cleanedStr = sNumberToClean.replaceAll("[^\\d-]", "");
			return cleanedStr;
		}
		
		/**
		 * Removes every character except digits, minus signs and dots.
		 * 
		 * @param sNumberToClean
		 * @return
		 */
		public static String cleanDoubleStr(String sNumberToClean)
		{
			// Example: "$-3.50" becomes "-3.50"; several dots are all kept.
			String cleanedStr = sNumberToClean.replaceAll("[^\\d-.]", "");
			return cleanedStr;
		}
		
		/**
		 * Takes the leading run of digits of the trimmed text, at least as many as iMinValue has
		 * and at most as many as iMaxValue has, and clamps it into range; no match or any
		 * exception returns iMinValue. Example with 10 and 500: the pattern is ^\d{2,3}, so "750"
		 * gives 500, "42abc" gives 42, and "7" or "-5" give 10.
		 */
		public static long parseStringToLong(String sNumberToClean, long iMinValue, long iMaxValue)
		{
			long iReturnedValue = iMinValue;
			try
			{
				sNumberToClean = sNumberToClean.trim();
				String sMinValue = String.valueOf(iMinValue);
				String sMaxValue = String.valueOf(iMaxValue);
				final String REGEX = "^\\d{" + sMinValue.length() + "," + sMaxValue.length() + "}";
				Pattern pattern = Pattern.compile(REGEX);
				Matcher matcher = pattern.matcher(sNumberToClean);
				if(matcher.find()) {
					String sFoundValue = matcher.group();
					// Digit strings of equal length compare like numbers, so the string test finds
					// values above the maximum without parsing.
					if(sFoundValue.length() > sMaxValue.length() || (sFoundValue.length() == sMaxValue.length() && sFoundValue.compareTo(sMaxValue) > 0)) {
						iReturnedValue = iMaxValue; //positive value out of range!
					}
					else {
						iReturnedValue = Long.parseLong(sFoundValue);
						if(iReturnedValue < iMinValue) //positive value out of range!
							iReturnedValue = iMinValue;
					}
				}
			}
			catch(Exception e) {
			}
			return iReturnedValue;
		}
		
		/**
		 * Disables the view and removes click and focus; nothing here turns them back on.
		 */
		public static void makeViewOnly(View v) {
			v.setEnabled(false);
			v.setClickable(false);
			v.setFocusable(false);
		}
		
		/**
		 * Tries the ANDROID_ID setting, then the Wi-Fi MAC address, then the telephony device id,
		 * keeping the first that is not blank, and falls back to a random UUID. The fallback
		 * differs on every call, so the result must be stored, as loadSharedPreferences and
		 * saveSharedPreferences do with the device id.
		 */
		public static String getUniqueIdentifier(Context context) {
			boolean bIdFound = false;
			String sUniqueIdentifier = "";
			
			// Obtain android_id (unique device id) from the device settings
			sUniqueIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(sUniqueIdentifier == null) {
				sUniqueIdentifier = "";
			}
			if(sUniqueIdentifier.trim().length() > 0) {
				bIdFound = true;
			}
			
			// If there is no android_id, then try to get the MAC Address associated with the Wifi hardware
    		if(!bIdFound) {
				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null){
					WifiInfo info = wifi.getConnectionInfo ();
					if (info != null) {
						sUniqueIdentifier = info.getMacAddress();
					}
		    		if(sUniqueIdentifier == null) {
		    			sUniqueIdentifier = "";
		    		}
		    		if(sUniqueIdentifier.trim().length() > 0) {
		    			bIdFound = true;
		    		}
				}
			}
			
			// Then try to get the device id (IMEI) from the GSM Communications API
    		if(!bIdFound) {
	    		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    		sUniqueIdentifier = tManager.getDeviceId();
	    		if(sUniqueIdentifier == null) {
	    			sUniqueIdentifier = "";
	    		}
	    		if(sUniqueIdentifier.trim().length() > 0) {
	    			bIdFound = true;
	    		}
    		}
    		
			if (!bIdFound) {
				// Fall back to a random identifier
				sUniqueIdentifier = UUID.randomUUID().toString();
			}
			return sUniqueIdentifier;
		}
		/**
		 * Example: " ^^a^^b^ " is trimmed, loses its leading and trailing carets, and each run of
		 * carets becomes ", ", giving "a, b".
		 */
		public static String caret2CommaString(String sCarotZString) {
			String str= sCarotZString.trim();
			// a regex to match carets at start of the string
			str= str.replaceFirst("^\\^+", "");
			// a regex to match carets at end of the string
			str= str.replaceFirst("\\^+$", "");
			// a regex to match remaining each caret or consecutive carets in between the string
			str= str.replaceAll("\\^+", ", ");
			return str;
		}

		/**
		 * Orders the stops into a round trip by nearest insertion: the stop nearest to the trip so far
		 * goes where it lengthens the trip least. The result starts and ends with the origin (see
		 * numberRoute). Entries without inspections, such as the ends of an earlier route, are left out.
		 */
		public static ArrayList<PropertyMarker> SortLocationNearestInsertion(PropertyMarker origin, ArrayList<PropertyMarker> stops) {
			// The route starts as two copies of origin, so the first stop inserted goes between
			// them and the trip always closes at the origin.
			ArrayList<PropertyMarker> route = new ArrayList<PropertyMarker>();
			route.add(origin);
			route.add(origin);
			insertNearest(route, stops, false);
			return numberRoute(route);
		}

		/**
		 * Keeps a saved order: the stops whose property codes are in orderedPropCodes come first, in
		 * that order; the others are new locations, put in by nearest insertion. Codes of stops no
		 * longer on the route are skipped.
		 */
		public static ArrayList<PropertyMarker> AddLocation(PropertyMarker origin, ArrayList<PropertyMarker> stops, ArrayList<String> orderedPropCodes) {
			// Works on a copy, so the caller's list is left unchanged while matched stops are
			// removed.
			ArrayList<PropertyMarker> left = new ArrayList<PropertyMarker>(stops);
			ArrayList<PropertyMarker> route = new ArrayList<PropertyMarker>();
			route.add(origin);
			for (String code : orderedPropCodes) {
				for (PropertyMarker pm : left) {
					// A code listed twice is placed once, since its stop was removed from left at
					// the first match. Stops with no inspections are never placed here, and
					// insertNearest drops them too.
					if (code.equals(pm.getPropCode()) && pm.getInspectionhMys().size() > 0) {
						pm.setIsNewLocation(false);
						route.add(pm);
						// The break right after remove leaves the loop before the iterator is used
						// again, which would otherwise throw ConcurrentModificationException.
						left.remove(pm);
						break;
					}
				}
			}
			route.add(origin);
			// Stops not placed by saved code go in by nearest insertion and are marked as new
			// locations.
			insertNearest(route, left, true);
			return numberRoute(route);
		}

		/**
		 * Each pass picks the remaining stop closest to any entry already on the route, then
		 * inserts it at the gap where d(prev, stop) + d(stop, next) - d(prev, next) is smallest.
		 * Example: with route [O, O], stop A can only go at index 1, giving [O, A, O]. Each pass
		 * removes one stop, so the loop runs once per stop that has inspections.
		 */
		private static void insertNearest(ArrayList<PropertyMarker> route, ArrayList<PropertyMarker> stops, boolean isNew) {
			ArrayList<PropertyMarker> left = new ArrayList<PropertyMarker>();
			for (PropertyMarker pm : stops) {
				if (pm.getInspectionhMys().size() > 0)
					left.add(pm);
			}
			while (left.size() > 0) {
				PropertyMarker next = null;
				double nearest = Double.MAX_VALUE;
				for (PropertyMarker pm : left) {
					for (PropertyMarker onRoute : route) {
						double d = distance(pm, onRoute);
						if (d < nearest) {
							nearest = d;
							next = pm;
						}
					}
				}
				// Of two places that add the same length (within a millimetre), the later one wins, so
				// the second stop follows the first.
				int at = route.size() - 1;
				double least = Double.MAX_VALUE;
				for (int i = route.size() - 1; i > 0; i--) {
					double added = distance(route.get(i - 1), next) + distance(next, route.get(i)) - distance(route.get(i - 1), route.get(i));
					if (added < least - 0.000001) {
						least = added;
						at = i;
					}
				}
				next.setIsNewLocation(isNew);
				route.add(at, next);
				left.remove(next);
			}
		}

		/** Numbers the stops 1..n and gives each entry its distance (km) from the one before. */
		private static ArrayList<PropertyMarker> numberRoute(ArrayList<PropertyMarker> route) {
			// Index 0 is the origin and is skipped. The closing entry is the same origin object,
			// so the origin ends up holding the return-leg distance, while only inner entries get
			// a position and label. Example: [O, A, B, O] labels A as 1 and B as 2.
			for (int i = 1; i < route.size(); i++) {
				PropertyMarker pm = route.get(i);
				pm.setDistance(distance(route.get(i - 1), pm));
				if (i < route.size() - 1) {
					pm.setPosition(i);
					pm.setIndexLabel(String.valueOf(i));
				}
			}
			return route;
		}

		/**
		 * distanceBetween writes metres into the first array slot; dividing by 1000 gives
		 * kilometres, so 1500 m becomes 1.5.
		 */
		private static double distance(PropertyMarker from, PropertyMarker to) {
			float[] metres = new float[1];
			android.location.Location.distanceBetween(from.getLatLng().latitude, from.getLatLng().longitude,
					to.getLatLng().latitude, to.getLatLng().longitude, metres);
			return metres[0] / 1000.0;
		}
	}
	/**
	 * Keeps at most one progress fragment per activity under a fixed tag; show replaces any
	 * existing one, and the setters change it in place or do nothing when none is found.
	 */
	public static class ysiProgressDialog {
		/**
		 * Skipped while the activity is finishing; commitAllowingStateLoss lets it run after state
		 * was saved. The commit is carried out asynchronously, so a setter called right after show
		 * may not find the new fragment yet.
		 */
		public static void show(FragmentActivity activity, String message, int style) {
			if(!activity.isFinishing()) {
				ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment");
				if(progressDialogFragment != null) {
					progressDialogFragment.dismissAllowingStateLoss();
				}
				progressDialogFragment = new ProgressDialogFragment();
				progressDialogFragment.setMessage(message);
				progressDialogFragment.setStyle(style);
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.add(progressDialogFragment, "progress_dialog_fragment");
				ft.commitAllowingStateLoss();
			}
		}
		/**
		 * dismissAllowingStateLoss lets the dismiss run even after the activity's state was saved.
		 */
		public static void dismiss(FragmentActivity activity) {
			ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment");
			if(progressDialogFragment != null) {
				progressDialogFragment.dismissAllowingStateLoss();
			}
		}
		public static void setMessage(FragmentActivity activity, String message) {
			ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment");
			if(progressDialogFragment != null) {
				progressDialogFragment.setMessage(message);
			}
		}
		public static void setProgress(FragmentActivity activity, int progress) {
			ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment");
			if(progressDialogFragment != null) {
				progressDialogFragment.setProgress(progress);
			}
		}
		public static void setMax(FragmentActivity activity, int max) {
			ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment");
			if(progressDialogFragment != null) {
				progressDialogFragment.setMax(max);
			}
		}
	}
	public static class ysiDialog {
		/**
		 * When a sync is running, OK sets the exit flags in Global and shows a notice that can't
		 * be dismissed instead of finishing; otherwise it finishes with result code 10. Cancel
		 * only closes the dialog.
		 */
		public static void ExitApplication_OKCancel(final FragmentActivity context) {
			CustomDialogFragment dlgExit = new CustomDialogFragment();
			dlgExit.setMessage(context.getString(R.string.do_you_want_to_exit_the_application_));
			dlgExit.setPositiveButton(context.getString(R.string.btnOk),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					if (Global.service.syncMonitor.isSynchronizing()){
						Global.exitingActivityActionName = Common.Utils.getActionNameForExitingActivity(context); //Special method to make this activity exit because its child activity is running
						Global.isExit = true;
						// display a dialog stating that it will exit when all uploads are complete
						CustomDialogFragment dlgExiting = new CustomDialogFragment();
						dlgExiting.setMessage(context.getString(R.string.exiting_application_));
						dlgExiting.setCancelable(false);
						dlgExiting.show(context.getSupportFragmentManager(), "exiting_dialog_fragment");
					}
					else {
						// else just exit the app
						context.setResult(10);
						context.finish();
					}
				}
			});
			dlgExit.setNegativeButton(context.getString(R.string.btnCancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {} 
			});
			dlgExit.setCancelable(true);
			dlgExit.show(context.getSupportFragmentManager(), "exit_app_ok_cancel_dialog_fragment");
		}
		/**
		 * On OK, extra-large screens pop a back-stack entry when there is one; otherwise, and on
		 * all smaller screens, the activity finishes with RESULT_OK.
		 */
		public static void OK_Cancel(final FragmentActivity context, String message) {
			CustomDialogFragment dlgInternal = new CustomDialogFragment();
			dlgInternal.setMessage(message);
			dlgInternal.setPositiveButton(context.getString(R.string.btnOk),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					if(Common.isXLargeScreen(context)) {
						FragmentManager fm = context.getSupportFragmentManager();
						if(fm.getBackStackEntryCount() > 0) {
							fm.popBackStackImmediate();
						}
						else {
							context.setResult(android.app.Activity.RESULT_OK);
							context.finish();
						}
					}
					else {
						context.setResult(android.app.Activity.RESULT_OK);
						context.finish();
					}
				}
			});
			dlgInternal.setNegativeButton(context.getString(R.string.btnCancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {} 
			});
			dlgInternal.setCancelable(true);
			dlgInternal.show(context.getSupportFragmentManager(), "ok_cancel_dialog_fragment");
		}

		/**
		 * Uses the same OK handling as OK_Cancel, applied only when bFinishActivityOnOk is set.
		 * Back and outside taps can't dismiss it, and it is added with commitAllowingStateLoss
		 * rather than show, so it can be posted after state was saved.
		 */
		public static void Alert(final FragmentActivity context, String message, final boolean bFinishActivityOnOk) {
			CustomDialogFragment dlgInternal = new CustomDialogFragment();
			dlgInternal.setMessage(message);
			dlgInternal.setPositiveButton(context.getString(R.string.btnOk), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(bFinishActivityOnOk) {
						if(Common.isXLargeScreen(context)) {
							FragmentManager fm = context.getSupportFragmentManager();
							if(fm.getBackStackEntryCount() > 0) {
								fm.popBackStackImmediate();
							}
							else {
								context.setResult(android.app.Activity.RESULT_OK);
								context.finish();
							}
						}
						else {
							context.setResult(android.app.Activity.RESULT_OK);
							context.finish();
						}
					}
				}
			});
			dlgInternal.setCancelable(false);
			FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
			ft.add(dlgInternal, "alert_dialog_fragment");
			ft.commitAllowingStateLoss();
		}

		/**
		 * Replaces any visible results dialog, then shows the sync message, the update report, or
		 * both separated by a blank line. Both globals are cleared before the dialog appears, so
		 * each result is shown once; when both are empty nothing new is shown.
		 */
		public static void showSyncResults(final FragmentActivity activity) {
			// dismiss sync results dialog fragment if already present
			CustomDialogFragment dlgSyncResults = (CustomDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("sync_results_dialog_fragment");
			if(dlgSyncResults != null) {
				dlgSyncResults.dismiss();
			}

			if(Global.updateInspectionsReport.length()>0 || Global.service.syncResultsMessage.length() > 0) {
				String message;
				if(Global.service.syncResultsMessage.length() > 0 && Global.updateInspectionsReport.length() == 0) {
					message = Global.service.syncResultsMessage;
				}
				else if(Global.service.syncResultsMessage.length() == 0 && Global.updateInspectionsReport.length() > 0) {
					message = Global.updateInspectionsReport;
				}
				else {
					message = Global.service.syncResultsMessage + "\n\n" + Global.updateInspectionsReport;	
				}

				// Clear the sync results report and the sync results message
				Global.updateInspectionsReport = "";
				Global.service.syncResultsMessage = "";

				dlgSyncResults = new CustomDialogFragment();
				dlgSyncResults.setMessage(message);
				dlgSyncResults.setPositiveButton(activity.getString(R.string.btnOk),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}  
				});
				dlgSyncResults.setCancelable(false);
				dlgSyncResults.show(activity.getSupportFragmentManager(), "sync_results_dialog_fragment");
			}
		}
	}
}
