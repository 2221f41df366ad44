/*
 * Robolectric tests of the checklist screen TemplateMain, and of the TreeControl activity, against
 * a local DataStore seeded with three InspDetail rows for inspection 1001. setUp resets the app,
 * opens the store and seeds the rows. Each test then builds the activity with open, and for the
 * tally row it expands the tree through openTallyRow. storedValue reads the Outlets row straight
 * from the database, so the tally assertions check what was persisted, not only what is shown.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataClasses.InspDetail;
import DataClasses.InspectionTemplateDetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateMainTest {

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		Global.config.username = "jdoe";
		// The folders are made before the DataStore is opened on ReviewScreen's database name, and
		// the store must be open before detail writes rows.
		Common.IO.CreateFolders(RuntimeEnvironment.getApplication());
		Global.ds = new DataStore(RuntimeEnvironment.getApplication(), ReviewScreen.DATABASE_NAME);
		Global.ds.Open();
		// Inspection 1001 as synced: root > Kitchen > Outlets (tally, one count of two stored).
		detail(100101, 0, "Annual Unit Inspection", "", "", "", 1);
		detail(100102, 100101, "Kitchen", "", "", "", 2);
		// The list has two items and the stored value "2" holds only the first count; the first
		// test expects one press of + on the second item to turn it into "2^1".
		detail(100103, 100102, "Outlets", "tally", "Working^Broken", "2", 3);
	}

	@After
	public void tearDown() {
		AppRunner.reset();
	}

	/**
	 * Only the constructor runs here, with inspection 1001 fixed; the tests later read these rows
	 * back with no other save step.
	 */
	private static void detail(int hMy, int hParent, String name, String type, String list, String value, int order) throws Exception {
		new InspDetail(hMy, hParent, 1001, 0, name, "", list, "", "", value, type, "", "", "", "", order, 0, 0, "", 0);
	}

	/**
	 * setup() carries the activity through create, start and resume, so its list is filled before
	 * the test looks at it.
	 */
	private static TemplateMain open(int hInspection) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateMain.class).putExtra("hMy", hInspection);
		return Robolectric.buildActivity(TemplateMain.class, intent).setup().get();
	}

	/**
	 * With a null convertView each call builds a fresh row, showing the adapter's state at that
	 * moment; rows are therefore fetched again after every click.
	 */
	private static View row(ListAdapter adapter, int position) {
		return adapter.getView(position, null, null);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.demo_list_item_description)).getText().toString();
	}

	/** Opens the checklist with root and Kitchen expanded and returns the Outlets tally row. */
	private static View openTallyRow(TemplateMain screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.mainTreeView)).getAdapter();
		// Expanding the root inserts Kitchen at position 1, so this click must come before the
		// next one, which expands Kitchen and puts Outlets at 2.
		row(adapter, 0).findViewById(R.id.tree_expandCollapse).performClick();
		row(adapter, 1).findViewById(R.id.tree_expandCollapse).performClick();
		return row(adapter, 2);
	}

	private static String storedValue() throws Exception {
		return Global.ds.getString("SELECT sValue FROM InspectionDetail WHERE hMy = ?", new String[] { "100103" });
	}

	@Test
	public void showsRootsExpandsToChildrenAndStoresTallyPlus() throws Exception {
		TemplateMain screen = open(1001);
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.mainTreeView)).getAdapter();
		// Before any expansion only the root row is listed.
		assertEquals(1, adapter.getCount());
		assertEquals("Annual Unit Inspection", name(row(adapter, 0)));

		View tally = openTallyRow(screen);
		assertEquals(3, adapter.getCount());
		assertEquals("Kitchen", name(row(adapter, 1)));
		assertEquals("Outlets", name(tally));

		TableLayout items = tally.findViewById(R.id.tblTallyRating);
		// One table row for each list item, Working and Broken.
		assertEquals(2, items.getChildCount());
		items.getChildAt(1).findViewById(R.id.btnIncrease).performClick();
		// Child 1 is Broken: its count goes from missing to 1, so "2" becomes "2^1".
		assertEquals("2^1", storedValue());
		assertEquals("1", ((TextView) items.getChildAt(1).findViewById(R.id.lblTallyRatingItemValue)).getText().toString());
	}

	@Test
	public void inspectionWithoutDetailsShowsTheEmptyText() {
		// No detail rows were seeded for 999.
		TemplateMain screen = open(999);
		assertEquals(0, ((ListView) screen.findViewById(R.id.mainTreeView)).getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lblNoDetails).getVisibility());
	}

	@Test
	public void tallyMinusBelowZeroWarnsAndStoresNothing() throws Exception {
		TemplateMain screen = open(1001);
		TableLayout items = openTallyRow(screen).findViewById(R.id.tblTallyRating);
		items.getChildAt(1).findViewById(R.id.btnDecrease).performClick();
		// Runs the posted main-thread work so the warning fragment is committed before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// Broken has no count to decrease, so the stored value stays "2".
		assertEquals("2", storedValue());
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment"));
	}

	@Test
	public void treeControlShowsTheTemplateTree() throws Exception {
		new InspectionTemplateDetail(500, 0, 500, "Annual Unit Inspection", "", 0, 0, 0, "", 0, 1, "", "", "");
		new InspectionTemplateDetail(501, 500, 500, "Kitchen", "", 0, 0, 0, "", 0, 2, "", "", "");
		// Walls is given 600 where the others have 500, and the tree for template 500 is expected
		// to show only the root and Kitchen.
		new InspectionTemplateDetail(601, 600, 600, "Walls", "", 0, 0, 0, "", 0, 2, "", "", "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TreeControl.class).putExtra("hTemplate", 500L);
		Activity screen = Robolectric.buildActivity(TreeControl.class, intent).setup().get();

		// The tree's ListView is taken as the first child of the fragment container.
		ListView tree = (ListView) ((ViewGroup) screen.findViewById(R.id.treeControlFragment)).getChildAt(0);
		assertEquals(1, tree.getAdapter().getCount());
		row(tree.getAdapter(), 0).findViewById(R.id.tree_expandCollapse).performClick();
		assertEquals(2, tree.getAdapter().getCount());
		assertEquals("Kitchen", name(row(tree.getAdapter(), 1)));
		assertTrue(AppRunner.visibleTexts(screen).contains("Annual Unit Inspection"));
	}
}
