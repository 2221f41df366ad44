/*
 * Reads the template's detail rows in iTreeOrder and adds each to an in-memory tree state manager
 * under its parent, tracking the deepest level. It then shows the tree in a ListView made in code,
 * through TemplateTreeAdapter. The adapter fills one row per node, hides the rating part, widens
 * the expand/collapse icon by level and lets only nodes with children toggle. Loading happens once
 * per view creation, and nothing is kept in fields.
 */
package evremex.Android.Inspections;

import TreeController.AbstractTreeViewAdapter;
import TreeController.InMemoryTreeStateManager;
import TreeController.TreeNodeInfo;
import TreeController.TreeStateManager;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Read-only preview of a template (argument "hTemplate" long, the template's root detail): the
 * tree of its TemplateDetail rows by hParent, in iTreeOrder, with their names.
 */
public class TreeControlFragment extends Fragment {

	private static final String TAG = "evremex.Android.Inspections.TreeControlFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView treeView = new ListView(getActivity());
		// Missing arguments give 0, which the query then uses as the template key.
		long hTemplate = getArguments() == null ? 0L : getArguments().getLong("hTemplate");
		TreeStateManager<Long, String> treeStateManager = new InMemoryTreeStateManager<Long, String>();
		// At least 1 so the adapter gets a level count even when no row loads.
		int numberOfLevels = 1;
		Cursor c = null;

		try {
			c = Global.ds.Read("SELECT hMy, hParent, Name FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL.getName()
					+ " WHERE hTemplate = ? ORDER BY iTreeOrder", new String[] { String.valueOf(hTemplate) });
			while (c.moveToNext()) {
				treeStateManager.addNode(c.getLong(1), c.getLong(0), c.getString(2));
				// Levels start at 0, so the deepest level plus one is the count: a row at level 2
				// gives 3.
				numberOfLevels = Math.max(numberOfLevels, treeStateManager.getNodeInfo(c.getLong(0)).getLevel() + 1);
			}
		} catch (Exception ex) {
			String error = "Unable to load the template: " + ex.getMessage();
			Common.Utils.logException(error, ex);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(getActivity(), error, false);
		} finally {
			if (c != null)
				c.close();
		}

		treeView.setAdapter(new TemplateTreeAdapter(getActivity(), treeStateManager, numberOfLevels));
		return treeView;
	}

	/** demo_list_item rows with the detail's name, indented by level, and no ratings. */
	private static class TemplateTreeAdapter extends AbstractTreeViewAdapter<Long, String> {
		/**
		 * Width in pixels of one indent step, the plus icon's intrinsic width.
		 */
		private final int mIndent;

		@SuppressWarnings("deprecation")
		TemplateTreeAdapter(Activity activity, TreeStateManager<Long, String> treeStateManager, int numberOfLevels) {
			super(activity, treeStateManager, numberOfLevels);
			mIndent = activity.getResources().getDrawable(R.drawable.plus_icon).getIntrinsicWidth();
		}

		@Override
		public View getNewChildView(TreeNodeInfo<Long, String> treeNodeInfo) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.demo_list_item, null);
			// Template rows carry no rating, so the tally block of the shared row layout is
			// hidden.
			view.findViewById(R.id.tblTallyRating).setVisibility(View.GONE);
			return updateView(view, treeNodeInfo);
		}

		@Override
		public View updateView(View view, TreeNodeInfo<Long, String> treeNodeInfo) {
			final Long id = treeNodeInfo.getId();
			((TextView) view.findViewById(R.id.demo_list_item_description)).setText(treeNodeInfo.getNodeData());

			ImageView ivTreeExpandCollapse = (ImageView) view.findViewById(R.id.tree_expandCollapse);
			ivTreeExpandCollapse.setImageDrawable(getDrawable(treeNodeInfo));
			ViewGroup.LayoutParams params = ivTreeExpandCollapse.getLayoutParams();
			// The icon's box widens by one step per level so children sit right of their parent:
			// level 0 is one icon wide, level 2 three.
			params.width = mIndent * (treeNodeInfo.getLevel() + 1);
			ivTreeExpandCollapse.setLayoutParams(params);
			// Leaves get no click listener, so tapping their icon does nothing; id is final so the
			// listener can use it.
			ivTreeExpandCollapse.setOnClickListener(!treeNodeInfo.isWithChildren() ? null : new View.OnClickListener() {
				public void onClick(View v) {
					expandCollapse(id);
				}
			});
			return view;
		}

		@Override
		public long getItemId(int position) {
			// Returns the tree id rather than the position, so the id a row reports is its node
			// id, the hMy given to addNode.
			return getTreeId(position);
		}
	}
}
