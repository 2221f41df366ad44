/*
 * Shows and edits the connection settings held in Global.config. Settings are loaded from shared
 * preferences when the screen is created and written back by Save. onCreate wires up the fields,
 * fills the platform and units-per-request spinners, and hides the database, server and platform
 * rows when the launching intent sets UseCloudLogin; onResume then reloads the text fields and
 * platform from Global.config. The Save button validates the input, copies the fields into
 * Global.config, clears the sign-in values, writes the preferences, and shows either a success
 * alert or the validation message. The Scan button checks camera permission and starts QRActivity
 * once it is granted, either immediately or through onRequestPermissionsResult.
 */
package evremex.Android.Inspections;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

/**
 * Application Configuration Screen.
 */
public class Configuration extends AppCompatActivity
{
    private static final String TAG  = "evremex.Android.Inspections.Configuration";

    private TextView lblAppVersion;
    private TextView lblDeviceIdValue;

    /**
     * Set from the intent extra in onCreate. It picks the alias label, which rows are visible, and
     * which validation Save applies.
     */
    private boolean useCloudLogin;

    private EditText txtWebServiceURL;
    private TextView lblServerAlias;
    private EditText txtServerAlias;
    private EditText txtDBName;
    private EditText txtServerName;
    private Spinner ddPlatform;
    private Spinner ddNumberOfUnits2LoadPerRequest;
    private CheckBox cbDisableInitialSync;

    /**
     * These three rows are hidden when useCloudLogin is true.
     */
    private TableRow trDatabaseName;
    private TableRow trServerName;
    private TableRow trDebugConfig;
    private TableRow trPlatform;

    private Button btnScanButton;
    private Button btnSaveButton;

    // Permission requested when user presses QR config button
    private static final int CAMERA_PERMISSION_REQUEST = 1000;

    // Options offered for the number of units loaded per request
    private static final int[] NumberOfUnits2LoadPerRequest = {
            25,
            100,
            250,
            500,
            750,
            1000
    };

    // Capture the Back in Android to notify user that settings will not be saved
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so pressing Back alone never closes this screen; what
        // happens next depends on the dialog.
        Common.ysiDialog.OK_Cancel(this,
                getString(R.string.proceed_without_making_changes_));
    }

    /**
     * Load Configuration into the screen
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            Log.d(TAG, "Activity State: onCreate()");
            
            super.onCreate(savedInstanceState);
            setContentView(R.layout.configuration);

            Toolbar actionBar =  findViewById(R.id.actionBar);
            setSupportActionBar(actionBar);

            lblAppVersion = findViewById(R.id.lblAppVersion);
            lblAppVersion.setText(Global.appVersion);

            lblDeviceIdValue = findViewById(R.id.lblDeviceIdValue);
            lblDeviceIdValue.setText(Global.config.deviceId);

            //  URL field accepts multiline URI input; Enter key presses are consumed
            txtWebServiceURL = findViewById(R.id.txtWebServiceURL);
            // The multi-line URI input lets long URLs wrap across lines.
            txtWebServiceURL.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            txtWebServiceURL.setSingleLine(false);
            
            txtWebServiceURL.setOnKeyListener(new View.OnKeyListener() 
	    	{
		    	public boolean onKey(View v, int keyCode, KeyEvent event)
		    	{
					// Returning true for Enter consumes both its down and up events, so no newline
					// is ever inserted; all other keys pass through to the field.
					return (keyCode == KeyEvent.KEYCODE_ENTER); 
				}
			});
			
            lblServerAlias = findViewById(R.id.lblServerAlias);

            txtServerAlias = findViewById(R.id.txtServerAlias);
            // Uses the same Enter-blocking listener as the URL field, as do the database and
            // server name fields below.
            txtServerAlias.setOnKeyListener(new View.OnKeyListener() 
	    	{
		    	public boolean onKey(View v, int keyCode, KeyEvent event)
		    	{
					return (keyCode == KeyEvent.KEYCODE_ENTER); 
				}
			});

            txtDBName = findViewById(R.id.txtDBName);
            txtDBName.setOnKeyListener(new View.OnKeyListener()
            {
                public boolean onKey(View v, int keyCode, KeyEvent event)
                { return (keyCode == KeyEvent.KEYCODE_ENTER); }
            });

            txtServerName = findViewById(R.id.txtServerName);
            txtServerName.setOnKeyListener(new View.OnKeyListener()
            {
                public boolean onKey(View v, int keyCode, KeyEvent event)
                { return (keyCode == KeyEvent.KEYCODE_ENTER);  }
            });

            ddPlatform = findViewById(R.id.txtPlatform);
            // The order matters: index 0 is SqlServer and index 1 is Oracle, matching the
            // setSelection calls below. The strings must equal the enum constant names exactly,
            // because Save passes them to valueOf.
            String []aPlatform = {"SqlServer", "Oracle"};
            ArrayAdapter adapterPlatform = new ArrayAdapter(this, R.layout.spinner_item, aPlatform);
            adapterPlatform.setDropDownViewResource(R.layout.spinner_dropdown_item);
            ddPlatform.setAdapter(adapterPlatform);

            ddNumberOfUnits2LoadPerRequest = findViewById(R.id.txtNumberOfUnits2LoadPerRequest);
            String []aNumberOfUnits2Load = new String[NumberOfUnits2LoadPerRequest.length];
            // Each position in the spinner holds the text of the same position in the int array,
            // so Save can map the selected position straight back to the number.
            for (int i = 0; i < NumberOfUnits2LoadPerRequest.length; ++i)
            {
                // Prepare options to be displayed on the screen
                aNumberOfUnits2Load[i] = String.format("%d", NumberOfUnits2LoadPerRequest[i]);
            }
            ArrayAdapter adapterLoadPerRequest = new ArrayAdapter(this, R.layout.spinner_item, aNumberOfUnits2Load);
            adapterLoadPerRequest.setDropDownViewResource(R.layout.spinner_dropdown_item);
            ddNumberOfUnits2LoadPerRequest.setAdapter(adapterLoadPerRequest);

            btnScanButton = findViewById(R.id.btnScan);
            btnScanButton.setOnClickListener(new View.OnClickListener() 
    		{public void onClick(View v) { goToCamera(); }});

            btnSaveButton = findViewById(R.id.btnSave);
            btnSaveButton.setOnClickListener(new View.OnClickListener() 
    		{		
    			public void onClick(View v)
                {
    			    try
                    {
                        // An empty string means validation passed and the preferences were saved;
                        // any other string is the first problem found.
                        String message = Save();
                        if (message.length() == 0)
                        {
                            Common.ysiDialog.Alert(Configuration.this, getString(R.string.configuration_settings_have_been_saved_), true);
                        }
                        else
                        {
                            Common.ysiDialog.Alert(Configuration.this, message, false);
                        }
                    }
                    catch(Exception ex)
                    {
                        String errMsg = "Error: " + ex.getMessage();
                        Common.Utils.logException(errMsg, ex);
                        Common.ysiDialog.Alert(Configuration.this, errMsg, false);
                    }
    	         }
            });

            // This must run before the fields below are filled, because it loads the preferences
            // into the Global.config values they read.
            Common.IO.loadSharedPreferences(this);

            // The field is cleared first so that a null URL leaves it empty.
            txtWebServiceURL.setText("");
            if (Global.config.webServiceURL != null)
                txtWebServiceURL.setText(Global.config.webServiceURL);

            trDatabaseName = findViewById(R.id.trDatabaseName);
            trServerName = findViewById(R.id.trServerName);
            trPlatform = findViewById(R.id.trPlatform);

            useCloudLogin = false;
            
            Bundle extra = getIntent().getExtras();
            if (extra != null)
            {
            	// The default is false when the extra is missing.
            	useCloudLogin = extra.getBoolean("UseCloudLogin", false);
            }
            
            if (useCloudLogin)
            {
            	// In cloud mode, the same alias field is relabelled as the credential name; both
            	// branches load serverAlias.
            	lblServerAlias.setText(R.string.lblCredentialName);
                txtServerAlias.setText(Global.config.serverAlias);
        		trDatabaseName.setVisibility(View.GONE);
        		trServerName.setVisibility(View.GONE);
        		trPlatform.setVisibility(View.GONE);
            }
            else
            {
            	lblServerAlias.setText(R.string.lblServerAlias);
                txtServerAlias.setText(Global.config.serverAlias);
        		trDatabaseName.setVisibility(View.VISIBLE);
        		trServerName.setVisibility(View.VISIBLE);
        		trPlatform.setVisibility(View.VISIBLE);
            }

            // The server and database fields are filled even when their rows are hidden, and Save
            // writes them back in either mode.
            txtServerName.setText(Global.config.serverName);
            txtDBName.setText(Global.config.database);

            if (Global.config.platform != null)
            {
            	if (Global.config.platform == ConfigurationValues.DatabasePlatform.Oracle)
            		ddPlatform.setSelection(1);
            	else
            		ddPlatform.setSelection(0);
            }

            boolean bLoadPerRequestValue_Set = false;
            // The configured count is formatted the same way as the spinner items, so plain text
            // matching works; for example, 250 matches index 2.
            String unitsText = String.format(Locale.getDefault(), "%d",
                    Global.config.numberOfUnits2LoadPerRequest);
            int idx = 0;
            for(; idx < ddNumberOfUnits2LoadPerRequest.getCount(); ++idx)
            {
                if (unitsText.equals(ddNumberOfUnits2LoadPerRequest.getItemAtPosition(idx)))
                {
                    bLoadPerRequestValue_Set = true;
                    break;
                }
            }
            if (bLoadPerRequestValue_Set)
            {
                ddNumberOfUnits2LoadPerRequest.setSelection(idx);
            }
            else
            {
                // If not found, just set it to 500
                ddNumberOfUnits2LoadPerRequest.setSelection(3); // Index 3 has value 500
            }
            
	        // Keeps the soft keyboard closed when the screen opens.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        catch (Exception e)
        {
            String errMsg = "Error loading the Configuration screen: " + e.getMessage();
            Common.Utils.logException(errMsg, e);
            Log.e(TAG, errMsg);
            Common.ysiDialog.Alert(Configuration.this, errMsg, true);
        }
    }

    /**
     * Refresh data
     */
    @Override
    protected void onResume()
    {
        // Called first so that a failure in the steps below cannot skip it.
        super.onResume();
    	try 
    	{
            // Reloads from Global.config, so values changed there while this screen was paused
            // appear when it returns.
            txtServerAlias.setText(Global.config.serverAlias);
            txtWebServiceURL.setText(Global.config.webServiceURL);
            
        	// As in onCreate, a null platform selects SqlServer here, and this runs after onCreate,
        	// so it decides the selection shown.
        	if (Global.config.platform != ConfigurationValues.DatabasePlatform.Oracle)
        		ddPlatform.setSelection(0);
        	else
        		ddPlatform.setSelection(1);
        	
            txtDBName.setText(Global.config.database);
            txtServerName.setText(Global.config.serverName);

    	} catch (Exception e) {
            // Failures here are only logged, with no alert, unlike in onCreate.
            String errMsg = "Error refreshing the Configuration screen: " + e.getMessage();
            Common.Utils.logException(errMsg, e);
            Log.e(TAG, errMsg);
    	}
    }

    private void goToCamera()
    {
        boolean userGrantedCameraPermission = false;
        // Below API 23, permissions are granted at install time, so the QR screen opens directly.
        if (Build.VERSION.SDK_INT >= 23)
        {
            // When the permission is not yet granted, the request is sent and this method returns;
            // the QR screen is then started from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA))
                {
                    // When a rationale is due, the message is shown and the permission is
                    // requested again.
                    Common.ysiDialog.Alert(this, "Please, give permission to use the device Camera to read a QR code.", false);
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.CAMERA },
                            CAMERA_PERMISSION_REQUEST);
                }
                else
                {
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.CAMERA },
                            CAMERA_PERMISSION_REQUEST);
                }
            }
            else
            {
                userGrantedCameraPermission = true;
            }
        }
        else
        {
            userGrantedCameraPermission = true;
        }
        if (userGrantedCameraPermission)
        {
            startQRActivity();
        }
    }

    private void startQRActivity()
    {
        try
        {
            Intent intent = new Intent(Configuration.this, QRActivity.class);
            int qrActivityRequestCode = 1;
            startActivityForResult(intent, qrActivityRequestCode);
        }
        catch (Exception ex)
        {
            String errMsg = "Error going to QR screen: " + ex.getMessage();
        }
    }
    /**
     * Full validation of the configuration screen
     * Save everything to the shared preferences
     * @return Validation Message
     */
    private String Save() throws Exception
    {
    	Log.d(TAG, "Save() called.");
    	// Checks run in order and stop at the first failure, so only one message is ever returned.
    	String validationMessage = "";

		if (txtWebServiceURL.getText().toString().equals(""))
		{
			validationMessage = getString(R.string.please_fill_in_a_web_service_url);
		}

		if (validationMessage.length() == 0)
		{
			if (!useCloudLogin)
			{
				// Outside cloud mode, a server alias alone is enough; otherwise both the database
				// name and the server are required. For example, with the alias and server empty
				// but the database filled, the server message is returned.
				if (txtServerAlias.getText().toString().equals("")) {

					boolean blnDBEmpty = txtDBName.getText().toString().equals("");
					boolean blnSrvEmpty = txtServerName.getText().toString().equals("");

					if (blnDBEmpty && blnSrvEmpty)
						validationMessage = getString(R.string.please_fill_in_a_server_alias_or_a_database_name_and_a_database_server);

					else if (blnDBEmpty)
						validationMessage = getString(R.string.please_fill_in_a_server_alias_or_a_database_name);

					else if (blnSrvEmpty)
						validationMessage = getString(R.string.please_fill_in_a_server_alias_or_a_database_server);

				}
			}
			else
			{
				// In cloud mode, the alias field holds the credential name and must not be empty.
				if (txtServerAlias.getText().toString().equals(""))
					validationMessage = getString(R.string.please_fill_in_a_credential_name);
			}
		}

		if (validationMessage.length() == 0)
		{ 
    		//  Saving all yielded information    	            
            Global.config.webServiceURL = txtWebServiceURL.getText().toString();
            if (!useCloudLogin)
            {
	            Global.config.serverAlias = txtServerAlias.getText().toString();
	            Global.config.serverName = txtServerName.getText().toString();
	            Global.config.database = txtDBName.getText().toString();
	            // valueOf throws IllegalArgumentException if the spinner text is not a constant
	            // name; the button handler catches it and shows it as an error.
	            Global.config.platform = ConfigurationValues.DatabasePlatform
                        .valueOf(ddPlatform.getSelectedItem().toString());
            }
            else
	        {
	            Global.config.serverAlias = txtServerAlias.getText().toString();
	            Global.config.serverName = txtServerName.getText().toString();
	            Global.config.database = txtDBName.getText().toString();
	            Global.config.platform = ConfigurationValues.DatabasePlatform
                        .valueOf(ddPlatform.getSelectedItem().toString());
	        }
            
            // Every successful save clears the stored user name and password and turns off
            // stay-signed-in.
            Global.config.username = "";
            Global.config.password = "";
            Global.config.staySignedIn = false;
            Global.config.Pref_Use_YARDICLOUD = false;
            // The cloud requests of XML/SAX are built on EvremexCloudURL; a cloud sign-in turns
            // the cloud mode on.
            Global.config.EvremexCloudURL = useCloudLogin ? Global.config.webServiceURL : "";
        
            // Every save also resets the auto-sync time to Global.minAutoSyncTime and the media
            // storage to MediaCard.
            Global.config.autoSyncTime = Global.minAutoSyncTime;
            Global.config.MediaStorage = ConfigurationValues.StorageType.MediaCard;

            // The selected position indexes the same array that filled the spinner; for example,
            // position 1 gives 100.
            Global.config.numberOfUnits2LoadPerRequest =
                    NumberOfUnits2LoadPerRequest[ddNumberOfUnits2LoadPerRequest.getSelectedItemPosition()];

        	// This runs only after every Global.config field above has been set, so the
        	// preferences hold one consistent set of values.
        	Common.IO.saveSharedPreferences(this);
		}

        return validationMessage;
    }

    /**
     * Capture permission response for the QR Activity
     * @param requestCode Identifies the request that launched the permission message
     * @param permissions Permissions requested
     * @param grantResults Result of the permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Only the camera request code is handled; results for any other code are ignored.
        switch (requestCode)
        {
            case CAMERA_PERMISSION_REQUEST:
            {
                // If request is cancelled, grantResults is an empty array
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The QR screen opens only when the first permission is granted; a denial or a
                    // cancelled request does nothing.
                    startQRActivity();
                }
                break;
            }
        }
    }
}
