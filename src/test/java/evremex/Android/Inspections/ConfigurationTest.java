/*
 * Tests each way the server settings reach the app: a save on the Configuration screen (including
 * a refused empty URL), scanned QR text, a launch link handed to Splash, and cloud sign-in through
 * a web view redirect. Each test starts from AppRunner.reset and a new StubServer seeded from the
 * same file. The cloud test adds an HTTP front that forwards to that server and records
 * Authorization headers. Assertions read back the app's shared preferences file and Global.config.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	private StubServer server;
	/**
	 * Created only by the cloud sign-in test, so it is null in the others and tearDown checks it.
	 */
	private HttpServer front;

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
	}

	@After
	public void tearDown() {
		// reset waits for any running sync to finish, so it runs before the servers are stopped
		// under it.
		AppRunner.reset();
		if (front != null) {
			front.stop(0);
		}
		server.stop();
	}

	private static SharedPreferences prefs() {
		// The same preferences file the app writes, opened on the test's application.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Global.sharedPreferencesFileName, Context.MODE_PRIVATE);
	}

	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown; otherwise the latest one's message, whether or not
		// it is still showing.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens Configuration from the login screen's menu item. */
	private static Configuration openConfiguration(LoginScreen login, int menuItem) {
		// The click goes through the screen's menu handling. The started intent is only recorded,
		// and startNextActivity builds the Configuration it names.
		shadowOf(login).clickMenuItem(menuItem);
		return (Configuration) AppRunner.startNextActivity(login);
	}

	@Test
	public void configurationSavedFromTheScreenGoesToTheSettings() {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		Configuration config = openConfiguration(login, R.id.configure);
		type(config, R.id.txtWebServiceURL, server.url());
		type(config, R.id.txtDBName, "Inspections");
		type(config, R.id.txtServerName, "db01");
		((Spinner) config.findViewById(R.id.txtPlatform)).setSelection(1);
		((Spinner) config.findViewById(R.id.txtNumberOfUnits2LoadPerRequest)).setSelection(1);
		config.findViewById(R.id.btnSave).performClick();

		// The save's confirmation is awaited on the looper for up to 2 s before the preferences
		// are checked.
		assertTrue(AppRunner.idleUntil(() -> alertMessage() != null, 2000));
		assertEquals(config.getString(R.string.configuration_settings_have_been_saved_), alertMessage());
		assertEquals(server.url(), prefs().getString("WebServiceURL", null));
		assertEquals("Inspections", prefs().getString("Database", null));
		assertEquals("db01", prefs().getString("ServerName", null));
		assertEquals("Oracle", prefs().getString("Platform", null));
		assertEquals(100, prefs().getInt("NumberOfUnits2LoadPerRequest", 0));
		// A save through the standard configure item stores an empty cloud URL.
		assertEquals("", prefs().getString("EvremexCloudURL", null));
	}

	@Test
	public void emptyWebServiceUrlIsRefusedWithItsMessage() {
		Configuration config = Robolectric.buildActivity(Configuration.class).setup().get();
		type(config, R.id.txtWebServiceURL, "");
		type(config, R.id.txtServerAlias, "Main");
		config.findViewById(R.id.btnSave).performClick();

		assertTrue(AppRunner.idleUntil(() -> alertMessage() != null, 2000));
		assertEquals(config.getString(R.string.please_fill_in_a_web_service_url), alertMessage());
		// The absent key shows that nothing was written when the URL was refused.
		assertFalse(prefs().contains("WebServiceURL"));
	}

	@Test
	public void qrTextScannedFromConfigurationIsSavedAsTheConfiguration() {
		// CAMERA is granted before the click; the test then expects the scan button to start
		// QRActivity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Configuration config = Robolectric.buildActivity(Configuration.class).setup().get();
		config.findViewById(R.id.btnScan).performClick();
		QRActivity qr = (QRActivity) AppRunner.startNextActivity(config);

		// The device's detector would hand the decoded QR code to the processor the screen set.
		Detector<Barcode> detector = ReflectionHelpers.getField(qr, "barcodeDetector");
		Detector.Processor<Barcode> processor = ReflectionHelpers.getField(detector, "processor");
		Barcode barcode = new Barcode();
		// The text has query form. In "Main+Office" the plus is read back as a space, giving "Main
		// Office" at the last assertion.
		barcode.displayValue = "Webservice=" + server.url() + "&ServerAlias=Main+Office";
		SparseArray<Barcode> items = new SparseArray<>();
		items.put(0, barcode);
		// Calling the processor directly does what the camera detector would do after decoding a
		// code.
		processor.receiveDetections(new Detector.Detections<>(items));
		// Runs the main-thread posts through which the scan result is saved and the screen
		// finishes.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(qr.isFinishing());
		assertEquals(1, shadowOf(qr).getResultCode());
		assertEquals(server.url(), prefs().getString("WebServiceURL", null));
		assertEquals("Main Office", prefs().getString("ServerAlias", null));
	}

	@Test
	public void launchLinkIsAppliedToTheConfiguration() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.EvremexOne_URI
				+ "?WebService=" + Uri.encode(server.url()) + "&DBServer=db01&DBName=Inspections&Platform=Oracle"));
		Splash splash = Robolectric.buildActivity(Splash.class, link).setup().get();
		// 3.1 s of looper time lets the splash's delayed move to the next screen fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		LoginScreen login = (LoginScreen) AppRunner.startNextActivity(splash);

		assertTrue(login.findViewById(R.id.btnLogin).isShown());
		assertEquals(server.url(), prefs().getString("WebServiceURL", null));
		assertEquals("db01", prefs().getString("ServerName", null));
		assertEquals("Inspections", prefs().getString("Database", null));
		// The platform is checked on the in-memory configuration rather than in the preferences.
		assertEquals(ConfigurationValues.DatabasePlatform.Oracle, Global.config.platform);
	}

	@Test
	public void cloudSignInGoesFromTheRedirectToReviewScreenWithTheBearerToken() throws Exception {
		// The front's handler thread appends while the test thread reads, so the list is a
		// concurrent one.
		List<String> authorizations = new CopyOnWriteArrayList<>();
		startRecordingFront(authorizations);
		// The front listens on loopback at an ephemeral port; its URL becomes the cloud URL the
		// app calls.
		String cloudUrl = "http://127.0.0.1:" + front.getAddress().getPort() + "/";

		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		Configuration config = openConfiguration(login, R.id.configureCloud);
		type(config, R.id.txtWebServiceURL, cloudUrl);
		type(config, R.id.txtServerAlias, "Main");
		config.findViewById(R.id.btnSave).performClick();
		// Saving from the configureCloud item puts the URL in EvremexCloudURL.
		assertEquals(cloudUrl, Global.config.EvremexCloudURL);

		shadowOf(login).clickMenuItem(R.id.cloudSignIn);
		EvremexCloudActivity cloud = (EvremexCloudActivity) AppRunner.startNextActivity(login);
		WebView web = cloud.findViewById(R.id.wvEvremexCloud);
		// With alias "Main" saved, the sign-in URL carries client_id=Main_inspection.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("client_id=Main_inspection"));
		// The state the screen sent is copied into the redirect, so the reply matches its own
		// request.
		String state = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state");
		// The tokens ride in the fragment after '#'. true means the client took over the
		// navigation instead of loading the page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				Global.EvremexOne_URI + "#id_token=x&access_token=tok-jdoe&token_type=Bearer&state=" + state));

		// Sign-in continues on background work, so this polls the looper for up to 20 s until the
		// next screen is requested.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(cloud).peekNextStartedActivityForResult() != null, 20000));
		assertTrue(AppRunner.startNextActivity(cloud) instanceof ReviewScreen);
		// The first request through the front carried "Bearer " followed by the access_token from
		// the redirect.
		assertEquals("Bearer tok-jdoe", authorizations.get(0));
		assertEquals("jdoe", Global.config.username);
		assertTrue(prefs().getBoolean("Pref_Use_YARDICLOUD", false));
	}

	@Test
	public void redirectWithoutATokenDoesNotOpenReviewScreen() {
		// The cloud URL points straight at the server, with no recording front.
		Global.config.EvremexCloudURL = server.url();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvremexCloudActivity.class).putExtra("yAuthName", "Main");
		EvremexCloudActivity cloud = Robolectric.buildActivity(EvremexCloudActivity.class, intent).setup().get();
		WebView web = cloud.findViewById(R.id.wvEvremexCloud);
		// The redirect carries only an error and no access_token.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Global.EvremexOne_URI + "#error=access_denied");

		// The screen is expected to finish on its own within 20 s without requesting another
		// screen.
		assertTrue(AppRunner.idleUntil(cloud::isFinishing, 20000));
		assertNull(shadowOf(cloud).peekNextStartedActivityForResult());
	}

	/** A front for the stand-in server that notes the Authorization header of each request. */
	private void startRecordingFront(List<String> authorizations) throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 means the system default.
		front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front.createContext("/", ex -> {
			String authorization = ex.getRequestHeaders().getFirst("Authorization");
			// String.valueOf records a missing header as "null", so the list never holds a null
			// entry.
			authorizations.add(String.valueOf(authorization));
			// The request path loses its leading '/' and is appended to the server URL: "/svc" is
			// forwarded as server.url() + "svc".
			HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + ex.getRequestURI().toString().substring(1)).openConnection();
			// Every forwarded request gets a body, so HttpURLConnection sends it as POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
			// The header is forwarded only when the client sent one.
			if (authorization != null) {
				conn.setRequestProperty("Authorization", authorization);
			}
			conn.getOutputStream().write(ex.getRequestBody().readAllBytes());
			byte[] reply = conn.getInputStream().readAllBytes();
			// The status and exact length of the server's reply are set before the body is
			// written.
			ex.sendResponseHeaders(conn.getResponseCode(), reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		front.start();
	}
}
