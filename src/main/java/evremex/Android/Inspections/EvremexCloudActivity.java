/*
 * Signs the user in to the cloud service through an embedded WebView, then loads the user's
 * profile and opens the review screen. onCreate clears cookies and saved WebView credentials and
 * loads a sign-in URL built from the "yAuthName" extra. When the page redirects to the app's
 * sign-in prefix, the token in the URL fragment is saved to shared preferences and Global.config,
 * and LoginTask runs. LoginTask fetches the welcome text off the UI thread, takes the user name
 * and sync interval from it, and then starts ReviewScreen. Result codes 10 and 20 from that screen
 * are passed on to this activity's caller.
 */
package evremex.Android.Inspections;

import DataClasses.EvremexCloud;

import XML.SAX;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;

public class EvremexCloudActivity extends Activity
{
    private static final String TAG = "EvremexCloudActivity";

    /**
     * Set once in onCreate and used again by the HTTP auth dialog, which stores the entered
     * credentials on it.
     */
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evremex_cloud);

        try {
            mWebView = (WebView)findViewById(R.id.wvEvremexCloud);

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setBuiltInZoomControls(false);
            webSettings.setJavaScriptEnabled(true);

            // The client handles certificate errors, the sign-in redirect and HTTP authentication
            // challenges for every page the WebView loads.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // The superclass default cancels the load, so the dialog below only tells the
                    // user why the page stopped; its OK button does nothing else.
                    super.onReceivedSslError(view, handler, error);

                    AlertDialog.Builder builder = new AlertDialog.Builder(EvremexCloudActivity.this);
                    String message = "SSL Certificate error.";

                    // Maps the primary error code to readable text; any code not listed keeps the
                    // generic "SSL Certificate error." message.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_DATE_INVALID:
                            message = "The date of the certificate is invalid";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "Hostname mismatch";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;
                        case SslError.SSL_INVALID:
                            message = "A generic error occurred";
                            break;
                        default:
                            break;
                    }

                    builder.setTitle("SSL Certificate Error");
                    // Adds the closing period, so "Hostname mismatch" is shown as "Hostname
                    // mismatch.".
                    builder.setMessage(String.format("%s.", message));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // A URL under Global.EvremexOne_URI is the sign-in redirect that carries the
                    // token in its fragment. Returning true for it stops the WebView from loading
                    // that page itself; other URLs load normally.
                    boolean isEvremexUrl = (url != null && url.startsWith(Global.EvremexOne_URI));
                    Log.d(Global.DEBUG_TAG, String.format("ShouldOverride: %s", isEvremexUrl));

                    // Both the token and the cloud flag go to shared preferences and to the
                    // in-memory Global.config, so this session and later launches both see the
                    // sign-in.
                    if (url != null && url.startsWith(Global.EvremexOne_URI)) {
                        Uri uri = Uri.parse(url);
                        // Only the part after '#' is passed in, and Uri.getFragment returns null
                        // when the URL has no fragment.
                        String authToken = EvremexCloud.parseUrlFragment(EvremexCloudActivity.this, uri.getFragment());

                        SharedPreferences prefs = getSharedPreferences("yInspectionsConfig", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString(ConfigurationValues.ConfigurationValueTypes.EvremexCloudAccessToken.name(), authToken);
                        editor.putBoolean(ConfigurationValues.ConfigurationValueTypes.Pref_Use_YARDICLOUD.name(), true);

                        Global.config.Pref_Use_YARDICLOUD = true;
                        Global.config.EvremexCloudAccessToken = authToken;
                        Global.config.authenticationToken = authToken;

                        // commit writes synchronously, so the token is stored before the login
                        // task starts below.
                        editor.commit();

                        // Runs the login request off the UI thread; the redirect page itself is
                        // never loaded because this method returns true.
                        new LoginTask().execute();
                    }

                    return isEvremexUrl;
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Shows a username and password prompt, which either answers or cancels this
                    // challenge.
                    showHttpAuthenticationDialog(handler, host, realm);
                }
            });

            // Clearing cookies, saved HTTP auth and form data before the first load makes each
            // visit start at a signed-out page instead of reusing an earlier account.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();

            // API 21 and later use the asynchronous call, here with no callback; older devices use
            // the deprecated synchronous one.
            if (Build.VERSION.SDK_INT >= 21)
                cookieManager.removeAllCookies(null);
            else
                cookieManager.removeAllCookie();

            WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
            WebViewDatabase.getInstance(this).clearUsernamePassword();
            WebViewDatabase.getInstance(this).clearFormData();

            Bundle extras = getIntent().getExtras();
            String authName = "";

            // Without extras the name stays empty; Bundle.getString returns null when the key is
            // absent.
            if (extras != null)
                authName = extras.getString("yAuthName");

            Log.d(Global.DEBUG_TAG, String.format("EvremexCloudActivity: onCreate(): yAuthName = {0}", authName));

            // The sign-in URL that is loaded depends on the authentication name passed by the
            // caller.
            EvremexCloud yc = new EvremexCloud(authName);

            mWebView.loadUrl(yc.getEvremexCloudUrl());
        } catch (Exception ex) {
            Log.d(Global.DEBUG_TAG, String.format("Exception in EvremexCloudActivity: onCreate(): {0}", ex.toString()));
        }

    }

    /**
     * Builds the sign-in dialog for an HTTP auth challenge from host and realm. Each way of
     * closing it answers the handler: Login proceeds, while Cancel and a back-press or outside-tap
     * both cancel, so the request is never left waiting.
     */
    private void showHttpAuthenticationDialog(final HttpAuthHandler handler, final String host, final String realm)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_signin, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(host);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.btnLogin, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userName = ((EditText) dialogView.findViewById(R.id.etUsername)).getText().toString();
                String password = ((EditText) dialogView.findViewById(R.id.etPassword)).getText().toString();

                Log.d(Global.DEBUG_TAG, String.format("EvremexOne Username: %s", Global.config.username));

                // Saving the credentials on the WebView for this host and realm lets later
                // challenges from the same realm reuse them.
                mWebView.setHttpAuthUsernamePassword(host, realm, userName, password);
                handler.proceed(userName, password);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                handler.cancel();
            }});

        AlertDialog dialog = builder.create();
        // Opens the keyboard with the dialog so the user can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            Log.d(TAG, "Activity state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);
            // Codes 20 and 10 from ReviewScreen are passed up unchanged and close this screen; any
            // other code keeps it open.
            if (resultCode == 20)
            {
                setResult(20);
                finish();
            }
            else if (resultCode == 10)
            {
                setResult(10);
                finish();
    	    }
        } catch (Exception ex) {
            Log.d(Global.DEBUG_TAG, String.format("Exception in EvremexCloudActivity: onActivityResult(): {0}", ex.getMessage()));
        }
    }

    /**
     * Runs the login request after the token has been stored. The progress dialog is shown in
     * onPreExecute and closed at the end of doInBackground, and the returned text decides whether
     * onPostExecute opens ReviewScreen or finishes the activity.
     */
    private class LoginTask extends AsyncTask<String, String, String> {

        /**
         * Created in the constructor, which runs on the UI thread from the WebView callback.
         */
        private final ProgressDialog _pd;

        public LoginTask() {
            super();
            _pd = new ProgressDialog(EvremexCloudActivity.this);
        }

        @Override
        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.logging_in));
            // Not cancelable, so the user cannot dismiss it while the login is still running.
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected String doInBackground(String... args)
        {
            // Stays "Offline" when there is no connection, which makes onPostExecute finish the
            // activity.
            String retVal = "Offline";

            try {
                Common.Connectivity cnx = new Common.Connectivity(getApplicationContext());

                if (cnx.isConnected())
                {
                    retVal = SAX.LoginRequest();

                    // For "Welcome, Ann!,x,300" this gives "Ann!,x,300" and then "Ann". Text
                    // without "Welcome, " leaves one element, so index 1 throws and the catch puts
                    // the exception text in retVal.
                    String[] welcomeArray = retVal.split("Welcome, ");
                    String[] nameArray = welcomeArray[1].split("!");
                    Global.config.username = nameArray[0];
                    Global.config.evremexCloudUserName = nameArray[0];

                    Log.d(Global.DEBUG_TAG, String.format("EvremexOne Username: %s", Global.config.username));
                }
            } catch (Exception ex) {
                // The exception text never starts with "Welcome, ", so a failed login also ends in
                // finish().
                retVal = ex.toString();
            }

            if (_pd != null && _pd.isShowing()) {
                _pd.dismiss();
            }

            Log.d(Global.DEBUG_TAG, String.format("EvremexCloudActivity: LoginTask: doInBackground(): {0}", retVal));

            return retVal;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Only a welcome reply counts as success; "Offline", exception text and any other
                // reply close this activity.
                if (result.startsWith("Welcome, ")) {
                    String[] resultArray = Common.Utils.stringtoArray(result, ",");

                    // With fewer than three entries the sync interval falls back to
                    // Global.minAutoSyncTime; otherwise the third entry is parsed with the minimum
                    // and Long.MAX_VALUE as bounds.
                    if (resultArray.length < 3)
                        Global.config.autoSyncTime = Global.minAutoSyncTime;
                    else
                        Global.config.autoSyncTime = Common.Utils.parseStringToLong(resultArray[2], Global.minAutoSyncTime, Long.MAX_VALUE);

                    // Persists the updated config and creates the app folders before the review
                    // screen opens.
                    Common.IO.saveSharedPreferences(EvremexCloudActivity.this);
                    Common.IO.CreateFolders(EvremexCloudActivity.this.getApplicationContext());

                    // Hide the keyboard
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard may still be open from the sign-in page; it is hidden only if a
                    // focused view with a window token exists.
                    View v = getCurrentFocus();

                    if (v != null) {
                        IBinder binder = v.getWindowToken();

                        if (binder != null)
                            mgr.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // Request code 0; when ReviewScreen finishes, onActivityResult decides whether
                    // to pass on its result.
                    Intent reviewIntent = new Intent(EvremexCloudActivity.this, ReviewScreen.class);
                    EvremexCloudActivity.this.startActivityForResult(reviewIntent, 0);
                } else
                    EvremexCloudActivity.this.finish();
            } catch (Exception ex) {
                Log.d(Global.DEBUG_TAG, String.format("Exception in EvremexCloudActivity: LoginTask: onPostExecute(): {0}", ex.getMessage()));
            }
        }
    }
}
