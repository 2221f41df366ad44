package TreeController;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import evremex.Android.Inspections.R;

/**
 * List adapter over the visible nodes of a tree. Subclasses build a node's row in getNewChildView
 * and refill a reused row in updateView; expandCollapse opens or closes a node.
 */
public abstract class AbstractTreeViewAdapter<T, D> extends BaseAdapter {

	private final Activity mActivity;
	private final TreeStateManager<T, D> mTreeStateManager;
	private final int mNumberOfLevels;

	public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T, D> treeStateManager, int numberOfLevels) {
		mActivity = activity;
		mTreeStateManager = treeStateManager;
		// At least one view type is kept, since a list needs getViewTypeCount of 1 or more.
		mNumberOfLevels = Math.max(1, numberOfLevels);
	}

	public abstract View getNewChildView(TreeNodeInfo<T, D> treeNodeInfo);

	public abstract View updateView(View view, TreeNodeInfo<T, D> treeNodeInfo);

	public Activity getActivity() {
		return mActivity;
	}

	public T getTreeId(int position) {
		return mTreeStateManager.getVisibleList().get(position);
	}

	@Override
	public int getCount() {
		return mTreeStateManager.getVisibleList().size();
	}

	@Override
	public Object getItem(int position) {
		return getTreeId(position);
	}

	// Rows of one level are reused only for nodes of that level.
	@Override
	public int getViewTypeCount() {
		return mNumberOfLevels;
	}

	@Override
	public int getItemViewType(int position) {
		// Nodes deeper than the last level share its type, so the type stays below
		// getViewTypeCount as the list requires. With 3 levels, a node at level 5 gets type 2.
		return Math.min(mTreeStateManager.getNodeInfo(getTreeId(position)).getLevel(), mNumberOfLevels - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T, D> treeNodeInfo = mTreeStateManager.getNodeInfo(getTreeId(position));
		// A reused row comes from a node of the same view type, so updateView only refills rows of
		// that level, or of the deepest level.
		return convertView == null ? getNewChildView(treeNodeInfo) : updateView(convertView, treeNodeInfo);
	}

	/** The expanded or collapsed icon of a node with children; null for a leaf. */
	@SuppressWarnings("deprecation")
	public Drawable getDrawable(TreeNodeInfo<T, D> treeNodeInfo) {
		if (!treeNodeInfo.isWithChildren())
			return null;
		return mActivity.getResources().getDrawable(treeNodeInfo.isExpanded() ? R.drawable.tree_expanded : R.drawable.tree_collapsed);
	}

	public void expandCollapse(T id) {
		TreeNodeInfo<T, D> treeNodeInfo = mTreeStateManager.getNodeInfo(id);
		// Toggling a leaf does nothing.
		if (treeNodeInfo.isWithChildren()) {
			mTreeStateManager.setExpanded(id, !treeNodeInfo.isExpanded());
			// The visible list has changed, so the list must reread its count and rows.
			notifyDataSetChanged();
		}
	}
}
