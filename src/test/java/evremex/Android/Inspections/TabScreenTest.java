/*
 * Robolectric tests that drive the inspection rating screens against a local stub server seeded
 * from an XML file, then check results in three places: the views, rows in the app's database
 * through Global.ds, and files under the picture and voice folders. Before each test the app is
 * reset, a fresh server is started, a user logs in and one sync completes, so every test starts
 * from the same synced data. The helpers open a TabScreen for an inspection and a detail handle,
 * switch its tabs, read the message of a tagged dialog and query single stored values.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Random;

import javax.imageio.ImageIO;

import server.StubServer;

/** Rating a checklist item: TabScreen and its tabs, Observations, FullScreenImage. Data of jdoe's synced inspections. */
@RunWith(RobolectricTestRunner.class)
public class TabScreenTest {

	/**
	 * Started anew for each test and stopped in tearDown, so no test sees another's server-side
	 * changes.
	 */
	private StubServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The order matters: the service URL must point at the new server before logging in, and the
	 * wait for one sync ensures the seeded inspections are stored before any screen reads them.
	 */
	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		Global.config.webServiceURL = server.url();
		AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);
	}

	/**
	 * The app is reset before the server stops, presumably so that app work still in flight is
	 * ended before the server is gone.
	 */
	@After
	public void tearDown() {
		AppRunner.reset();
		server.stop();
	}

	/**
	 * The extras name the inspection (hMy) and the checklist item (hSingle), and Rating starts
	 * empty; setup() runs the activity through to resumed and visible, so its views are ready to
	 * use.
	 */
	private TabScreen open(int hInspection, int hDetail) {
		Intent intent = new Intent(app, TabScreen.class).putExtra("hMy", hInspection).putExtra("hSingle", hDetail).putExtra("Rating", "");
		return Robolectric.buildActivity(TabScreen.class, intent).setup().get();
	}

	/**
	 * The main looper is idled after switching so that the tab's fragment is attached and its
	 * views can be found.
	 */
	private static void showTab(Activity screen, String tag) {
		((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first, because showing a dialog fragment is committed through the main looper. Returns
	 * null when no fragment holds the tag; otherwise reads the message of its AlertDialog through
	 * the shadow.
	 */
	private static String alertMessage(FragmentActivity screen, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment alert = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
		return alert == null ? null : shadowOf((AlertDialog) alert.getDialog()).getMessage().toString();
	}

	/**
	 * Returns one value from the app's local database as text, for example "1" for an integer
	 * column.
	 */
	private static String stored(String sql) throws Exception {
		return Global.ds.getString(sql, null);
	}

	/**
	 * A small all-black 64 x 48 JPEG, enough to count as a stored image file.
	 */
	private static void writeJpeg(File file) throws Exception {
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	@Test
	public void aListRatingSavedFromTheTreeIsStoredAndShownThere() throws Exception {
		// Row 0 and then row 1 are expanded, which makes the item reachable as row 2; clicking it
		// starts TabScreen.
		TemplateMain tree = Robolectric.buildActivity(TemplateMain.class, new Intent(app, TemplateMain.class).putExtra("hMy", 1001)).setup().get();
		ListView list = tree.findViewById(R.id.mainTreeView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.tree_expandCollapse).performClick();
		list.getAdapter().getView(1, null, list).findViewById(R.id.tree_expandCollapse).performClick();
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		TabScreen screen = (TabScreen) AppRunner.startNextActivity(tree);
		assertTrue(AppRunner.visibleTexts(screen).contains("Smoke detector"));

		// Index 1 of the rating drop-down is expected to store "Pass", and saving then marks the
		// whole inspection as completed.
		Ratings.ddRatings.setSelection(1);
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals("Pass", stored("SELECT sValue FROM InspectionDetail WHERE hMy = 100103"));
		assertEquals("1", stored("SELECT Completed FROM Inspection WHERE hMy = 1001"));

		// Passing the screen's result back to the tree makes it redraw row 2 with the icon for a
		// passing rating.
		shadowOf(tree).receiveResult(screen.getIntent(), 1, shadowOf(screen).getResultIntent());
		ImageView result = list.getAdapter().getView(2, null, list).findViewById(R.id.treeview_list_node_image);
		assertEquals(R.drawable.yes_icon, shadowOf(result.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aNumberOutsideTheRatingsRangeIsRefused() throws Exception {
		String before = stored("SELECT sValue FROM InspectionDetail WHERE hMy = 100204");
		TabScreen screen = open(1002, 100204);
		// 2,000,000,000 still fits in an int, whose maximum is 2,147,483,647, so it is refused by
		// the range check, not by a failed parse.
		Ratings.txtIntegerRating.setText("2000000000");
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals(screen.getString(R.string.expecting_rating_number_in_range, "-1,000,000,000", "1,000,000,000"), alertMessage(screen, "alert_dialog_fragment"));
		assertEquals(before, stored("SELECT sValue FROM InspectionDetail WHERE hMy = 100204"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void observationsSelectedAreStoredAndTheirNoteAndImageAreRequiredOnSave() throws Exception {
		TabScreen screen = open(1002, 100202);
		screen.findViewById(R.id.btnObservations).performClick();
		Observations observations = (Observations) AppRunner.startNextActivity(screen);
		ListView list = observations.findViewById(R.id.listviewObservations);
		// The observation list fills in asynchronously, so the test idles for up to 5,000 ms until
		// both rows are present.
		assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getCount() == 2, 5000));
		list.getAdapter().getView(0, null, list).findViewById(R.id.chkSelect).performClick();
		observations.findViewById(R.id.btnSubmit).performClick();
		assertTrue(observations.isFinishing());
		// A selected observation is stored as -1 and an unselected one as 0.
		assertEquals("-1", stored("SELECT iSelected FROM Observation WHERE hDetail = 100202 AND sObservation = 'Holes'"));
		assertEquals("0", stored("SELECT iSelected FROM Observation WHERE hDetail = 100202 AND sObservation = 'Stains'"));

		// Only after the RESULT_OK from Observations does saving require more. Notes are checked
		// before the image, so the second save, with a note entered, moves on to the image alert.
		shadowOf(screen).receiveResult(observations.getIntent(), Activity.RESULT_OK, null);
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals(screen.getString(R.string.notes_required), alertMessage(screen, "alert_dialog_fragment"));
		Ratings.txtNotes.setText("Patch and paint");
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals(screen.getString(R.string.image_required), alertMessage(screen, "alert_dialog_fragment"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aPhotoTakenIsSavedUnderTheItemAndCanBeDeletedInFullScreen() throws Exception {
		// The device is given a camera feature, an activity that resolves the capture intent and
		// the CAMERA permission, so the picture button will launch a capture.
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.applicationInfo = new ApplicationInfo();
		camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Shoot";
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		TabScreen screen = open(1001, 100103);
		showTab(screen, "image");

		screen.findViewById(R.id.btnPicture).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The camera app writes the photo where the app asked it to.
		File[] output = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.startsWith("MI_1001_100103_0"));
		// A grainy 1600 x 1200 shot, over 1,000,000 bytes even at low JPEG quality.
		BufferedImage shotImage = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		// A fixed seed keeps the noise, and so the file size, the same on every run; each
		// nextInt(0x1000000) call gives one 24-bit RGB value.
		Random grain = new Random(1);
		for (int y = 0; y < 1200; y++)
			for (int x = 0; x < 1600; x++)
				shotImage.setRGB(x, y, grain.nextInt(0x1000000));
		ImageIO.write(shotImage, "jpg", output[0]);
		assertTrue(output[0].length() > 1000000);
		shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);

		// On a RESULT_OK the app stores the photo under the picture path as
		// inspection_item_index.jpg at no more than 1,000,000 bytes, removes the camera's output
		// file and adds a Media row for inspection 1001.
		File photo = new File(Global.picturePath + "1001_100103_0.jpg");
		assertTrue(photo.exists());
		assertTrue(photo.length() <= 1000000);
		assertFalse(output[0].exists());
		assertEquals("1001", stored("SELECT hInspection FROM Media WHERE FileName = '1001_100103_0.jpg'"));
		FullScreenImage full = (FullScreenImage) AppRunner.startNextActivity(screen);
		// Deleting in full screen returns ACTIVITY_RESULT_DELETE_PHOTO and removes both the file
		// and its Media row.
		full.findViewById(R.id.btnDelete).performClick();
		assertEquals(Global.ACTIVITY_RESULT_DELETE_PHOTO, shadowOf(full).getResultCode());
		assertFalse(photo.exists());
		assertEquals(0, Global.ds.getLong("SELECT count(*) FROM Media WHERE FileName = '1001_100103_0.jpg'", null));
	}

	@Test
	public void theEleventhPhotoIsRefused() throws Exception {
		// Files 0 to Global.ImageCount - 1 are written directly, and the label is expected to
		// count them as 10.
		for (int i = 0; i < Global.ImageCount; i++)
			writeJpeg(new File(Global.picturePath + "1001_100103_" + i + ".jpg"));
		Intent intent = new Intent(app, TabScreen.class).putExtra("hMy", 1001).putExtra("hSingle", 100103).putExtra("Rating", "");
		// The controller is kept so the activity can be recreated later in the test.
		ActivityController<TabScreen> controller = Robolectric.buildActivity(TabScreen.class, intent).setup();
		TabScreen screen = controller.get();
		showTab(screen, "image");
		assertEquals("10", ((TextView) screen.findViewById(R.id.lblNumberOfImages)).getText().toString());

		screen.findViewById(R.id.btnPicture).performClick();
		assertEquals(screen.getString(R.string.you_have_reached_the_limit_of_ten_images_please_delete_an_existing_image_to_add_another_), alertMessage(screen, "images_limit_dialog_fragment"));
		// At the limit the camera intent is never launched.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		// Turned while the message shows, the screen does not bring the dialog back empty.
		controller.recreate();
		// After recreation alertMessage finds no fragment under the tag, so no empty dialog is
		// left showing.
		assertNull(alertMessage(controller.get(), "images_limit_dialog_fragment"));
	}

	@Test
	public void aVoiceNoteRecordedIsStoredAndItsLengthShown() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Every media source reports a length of 65,000 ms, which the screen shows as 01:05 (65
		// seconds is 1 minute and 5 seconds).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		TabScreen screen = open(1001, 100103);
		showTab(screen, "voice");

		// The first click starts recording into the _temp file; the second click, after the file
		// is written, stops it and shows the length.
		screen.findViewById(R.id.btnRecordVoice).performClick();
		assertNotNull(TabAudio.recorder);
		// What the microphone recorded.
		try (FileOutputStream out = new FileOutputStream(Global.voicePath + "1001_100103_temp.amr")) {
			out.write("#!AMR\n voice".getBytes());
		}
		screen.findViewById(R.id.btnRecordVoice).performClick();
		assertEquals("01:05", ((TextView) screen.findViewById(R.id.lblVoiceBytes)).getText().toString().trim());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnPlay).getVisibility());

		// Saving replaces the temporary recording with inspection_item.amr.
		screen.findViewById(R.id.btnSave).performClick();
		assertTrue(new File(Global.voicePath + "1001_100103.amr").exists());
		assertFalse(new File(Global.voicePath + "1001_100103_temp.amr").exists());
	}

	@Test
	public void originalImagesAndMediaFetchedFromTheStandInAreSaved() throws Exception {
		TabScreen screen = open(1001, 100103);
		showTab(screen, "image");
		screen.findViewById(R.id.btnSyncOriginalImages).performClick();
		File image = new File(Global.picturePath + "1001_oi_100103_0.jpg");
		// The wait also requires the sync to have finished, since the first file can appear before
		// the rest of the download is done. It gives up after 10,000 ms.
		assertTrue(AppRunner.idleUntil(() -> image.exists() && !Global.service.syncMonitor.isSynchronizing(), 10000));

		// Inspection 1003, a reinspection of 950, is tomorrow's.
		app.sendBroadcast(new Intent("evremex.Android.Inspections.ScheduledDate").putExtra("ScheduledDate", LocalDate.now().plusDays(1).toString()));
		// The count is taken before the timed sync starts, so the wait below ends only on a sync
		// finished after the broadcast.
		int synced = AppRunner.syncsCompleted();
		Global.service.DoTimedSync(0L);
		AppRunner.awaitSync(synced + 1);
		// The original inspection's rating, Fail, is shown on the originalInspections tab, and its
		// media are fetched into files named for inspection 950 and item 95003.
		TabScreen reinspection = open(1003, 100303);
		showTab(reinspection, "originalInspections");
		assertEquals("Fail", ((TextView) reinspection.findViewById(R.id.lblOldInspRating)).getText().toString());
		reinspection.findViewById(R.id.btnOriginalInspectionSyncOriginalMedias).performClick();
		File voice = new File(Global.voicePath + "950_oi_95003_0.amr");
		assertTrue(AppRunner.idleUntil(() -> voice.exists() && !Global.service.syncMonitor.isSynchronizing(), 10000));
		assertTrue(new File(Global.picturePath + "950_oi_95003_0.jpg").exists());
		assertEquals(View.VISIBLE, reinspection.findViewById(R.id.btnPlay).getVisibility());
	}
}
