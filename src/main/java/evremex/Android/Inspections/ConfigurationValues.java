package evremex.Android.Inspections;

/**
 * The settings of the web service and of the signed-in user, held once for the whole process
 * (Global.config). Common.IO loads and saves them under the ConfigurationValueTypes names.
 */
public class ConfigurationValues {

	// The names are the SharedPreferences keys and the element names of the XML config file.
	public enum ConfigurationValueTypes {
		/**
		 * Renaming a constant changes its stored key, so values saved under the old name are no
		 * longer read.
		 */
		WebServiceURL, ServerAlias, ServerName, Database, Platform, Username, Password, AlwaysSignedIn,
		AutoSyncTime, MediaStorage, NumberOfUnits2LoadPerRequest, DeviceId, AuthenticationToken,
		WebServiceVersion, Pref_Use_YARDICLOUD, EvremexCloudURL, EvremexCloudAccessToken
	}

	// The names match the platform spinner texts of the Configuration screen.
	public enum DatabasePlatform { SqlServer, Oracle }

	public enum StorageType {
		MediaCard;

		// Reverses toString(); MediaCard is the only storage type there is.
		public static StorageType fromString(String value) {
			for (StorageType type : values()) {
				if (type.toString().equals(value)) {
					return type;
				}
			}
			// A null or unknown value falls back to MediaCard.
			return MediaCard;
		}
	}

	private static ConfigurationValues instance;

	public String webServiceURL = "";
	public String serverAlias = "";
	public String serverName = "";
	public String database = "";
	public DatabasePlatform platform = DatabasePlatform.SqlServer;
	public String username = "";
	public String password = "";
	public boolean staySignedIn = false;
	public long autoSyncTime = 120000;	// Global.minAutoSyncTime
	public StorageType MediaStorage = StorageType.MediaCard;
	public int numberOfUnits2LoadPerRequest = 500;
	public String deviceId = "";
	public String authenticationToken = "";
	public float webServiceVersion = 6.3f;
	public boolean Pref_Use_YARDICLOUD = false;
	public String EvremexCloudURL = "";
	public String EvremexCloudAccessToken = "";
	public String evremexCloudUserName = "";

	private ConfigurationValues() {
	}

	/**
	 * synchronized so that two threads cannot each create an instance.
	 */
	public static synchronized ConfigurationValues getInstance() {
		if (instance == null) {
			instance = new ConfigurationValues();
		}
		return instance;
	}
}
