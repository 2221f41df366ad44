/*
 * Tests the two-pane layouts under the xlarge-land qualifier. setUp logs in as jdoe and waits for
 * the first sync. Each test opens a screen in right_pane and checks that saving or submitting
 * there closes the pane and refreshes the view beside it. pane idles the main looper before
 * reading the fragment, so pending fragment transactions have run.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataClasses.Inspection;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;

import server.StubServer;

/** Extra-large screens: ReviewScreen and TemplateMain show the opened screen beside their list, in right_pane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest {

	private StubServer server;
	/**
	 * The ReviewScreen from setUp's login, used by listed and the tests.
	 */
	private ReviewScreen review;

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		Global.config.webServiceURL = server.url();
		review = AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);
	}

	@After
	public void tearDown() {
		AppRunner.reset();
		server.stop();
	}

	private static Fragment pane(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.right_pane);
	}

	/** The inspections ReviewScreen lists, by hMy. */
	private String listed() {
		// Joins each adapter item's hMy with spaces, e.g. "1001 1002"; an empty list gives an
		// empty string.
		ListView list = review.findViewById(R.id.listview);
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.append(((Inspection) list.getAdapter().getItem(i)).gethMy()).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void aTappedInspectionShowsBesideTheListAndAFinalizedChecklistClosesIt() {
		// Tapping the first row fills the pane instead of starting an activity.
		shadowOf((ListView) review.findViewById(R.id.listview)).performItemClick(0);
		assertTrue(pane(review) instanceof InspectionDetailFragment);
		assertNull(shadowOf(review).peekNextStartedActivityForResult());
		String texts = AppRunner.visibleTexts(review);
		// Each expected text ends with a newline, so it must end a line of the visible text, not
		// sit inside a longer one.
		assertTrue(texts, texts.contains("Pat Doe\n") && texts.contains("555-0100\n") && texts.contains("Main Street Owners LLC\n"));

		// Next still starts TemplateMain as an activity, for result with request code 100; its
		// RESULT_OK empties the pane.
		review.findViewById(R.id.btnNext).performClick();
		ShadowActivity.IntentForResult template = shadowOf(review).getNextStartedActivityForResult();
		assertEquals(TemplateMain.class.getName(), template.intent.getComponent().getClassName());
		assertEquals(100, template.requestCode);
		shadowOf(review).receiveResult(template.intent, Activity.RESULT_OK, null);
		assertNull(pane(review));
	}

	@Test
	public void aRatingSavedInThePaneUpdatesTheTree() throws Exception {
		// Built directly for inspection 1001 in the logged-in session.
		TemplateMain tree = Robolectric.buildActivity(TemplateMain.class, new Intent(review, TemplateMain.class).putExtra("hMy", 1001)).setup().get();
		ListView list = tree.findViewById(R.id.mainTreeView);
		// Expands rows 0 and 1 so that row 2 is a checklist item, then taps it into the pane.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tree_expandCollapse).performClick();
		list.getAdapter().getView(1, null, list).findViewById(R.id.tree_expandCollapse).performClick();
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		assertTrue(pane(tree) instanceof TabScreenFragment);
		assertTrue(AppRunner.visibleTexts(tree).contains("Smoke detector"));

		// Selection 1 on the static Ratings spinner is saved as Pass for detail 100103, and the
		// tree row then shows yes_icon.
		Ratings.ddRatings.setSelection(1);
		tree.findViewById(R.id.btnSave).performClick();
		assertNull(pane(tree));
		assertEquals("Pass", Global.ds.getString("SELECT sValue FROM InspectionDetail WHERE hMy = 100103", null));
		ImageView result = list.getAdapter().getView(2, null, list).findViewById(R.id.treeview_list_node_image);
		assertEquals(R.drawable.yes_icon, shadowOf(result.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aFilterAppliedInThePaneRefreshesTheList() {
		assertEquals("1001 1002", listed());
		assertTrue(shadowOf(review).clickMenuItem(R.id.filter));
		assertTrue(pane(review) instanceof fts_InspectionFragment);

		((EditText) review.findViewById(R.id.txtUnit)).setText("101");
		review.findViewById(R.id.btnSubmit).performClick();
		assertNull(pane(review));
		assertEquals("1001", listed());
	}
}
