package TreeController;

/**
 * What the tree adapter needs to draw one node: its id, depth, whether it has children and is
 * expanded, and the data the screen stored with it.
 */
public class TreeNodeInfo<T, D> {
	private final T mId;
	private final int mLevel;
	private final boolean mWithChildren;
	private final boolean mExpanded;
	private final D mNodeData;

	/**
	 * A snapshot: it does not follow later changes to the node.
	 */
	public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded, D nodeData) {
		mId = id;
		mLevel = level;
		mWithChildren = withChildren;
		mExpanded = expanded;
		mNodeData = nodeData;
	}

	public T getId() {
		return mId;
	}

	// 0 for a top-level node
	public int getLevel() {
		return mLevel;
	}

	public boolean isWithChildren() {
		return mWithChildren;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public D getNodeData() {
		return mNodeData;
	}
}
