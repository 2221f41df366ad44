package evremex.Android.Inspections;

import DataClasses.TimeLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide static state shared by every screen. Nothing here is synchronized.
 */
public final class Global {
	
	// Activity result codes
	public static final int ACTIVITY_RESULT_EXIT_APP = 10;
	public static final int ACTIVITY_RESULT_LOGOUT = 20;
	public static final int ACTIVITY_RESULT_DELETE_PHOTO = 30;
	
	public static ConfigurationValues config = ConfigurationValues.getInstance();
	
	public static DataStore ds = null;
	public static String appVersion = "";
	/**
	 * Taken from the configuration once, when the class loads. FullScreenImage compares it with
	 * 5.0 to decide whether the notes feature is shown.
	 */
	public static Float webVersion = config.webServiceVersion;
	public static SyncService service = null;
	
	// used to disable all the controls when viewing finalization inspection
	public static boolean viewFinalizedInspection = false;			
	
	public static String folderPath = "";
	public static String picturePath = "";
	public static String voicePath = "";
	public static String templateAttachmentPath = "";
	public static String InspectionFolderPath = ""; 				
	public static int NodePositionInList = -1;
	/**
	 * FullScreenImage uses this minus one as the highest photo index when shifting files after a
	 * delete.
	 */
	public static int ImageCount = 10;
	public static boolean isLogout = false;
	public static boolean isExit = false;
	public static String exitingActivityActionName = "";					// used to get the name of the activity which calls logout or ExitApplication
	public static String updateInspectionsReport = "";						// string used during inspection finalize to hold the xml spdetails
	public static boolean isInitialOrManualSync = true;	
	
	// Shared Preferences PREF_FILENAME
	public static final String sharedPreferencesFileName = "yInspectionsConfig";
	
	// Media file extensions
	public static final String imageExtension = ".jpg";
	public static final String signatureExtension = ".png";
	public static final String voiceExtension = ".amr";
	public static TimeLogger timeLog;
	/**
	 * Values for wipeAction. WIPE_NOTHING means no wipe is pending.
	 */
	public static final int WIPE_NOTHING = 1;
	public static final int WIPE_USER = 2;
	public static final int WIPE_ALL_DATA = 3;
	
	// This is the Evremex One intent uri used to authenticate this device.
	public static String EvremexOne_URI = "yardiinspections://yardione";

	// Evremex One authentication parameters
	public static final String URL_DBSERVER = "DBServer";
	public static final String URL_DBNAME = "DBName";
	public static final String URL_WEBSERVICE = "WebService";
	public static final String URL_AUTHENTICATION_TOKEN = "AuthenticationToken";
	public static final String URL_SERVER_ALIAS = "ServerAlias";
	public static final String URL_CREDENTIAL_NAME = "CredentialName";
	public static final String URL_PLATFORM = "Platform";
	
	// Pending data wipe action and first sync flag.
	public static int wipeAction = WIPE_NOTHING;
	public static boolean DEBUG_FIRST_SYNC = true;
	
	// Debugging flag to skip a sync.
	public static boolean DEBUG_SKIP_SYNC = false;
	
	// Debug tag used to filter by application
	public static String DEBUG_TAG = "InspMobile"; 			
	
	// Locations provider class
	public static MyLocationProvider locationProvider = null;
	
	// Current user name for the application
	public static String username = "";
	
	// Whether attachments can be viewed
	public static Boolean bViewAttachments = true;
	
	// Used for asynchronous processing
	public static HashMap<String, ArrayList<Object>> asyncHelper = new HashMap<String, ArrayList<Object>>(); 
	
	// Initial value of the automatic sync interval
	public static int minAutoSyncTime = 120000;
}
