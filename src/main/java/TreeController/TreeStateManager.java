package TreeController;

import java.util.List;

/**
 * Holds a tree of nodes, each with an id and data, and which of them are expanded.
 */
public interface TreeStateManager<T, D> {

	/**
	 * Adds a node as the last child of parent, or as the last top-level node when parent is null or
	 * not in the tree.
	 */
	void addNode(T parent, T id, D data);

	/**
	 * Returns the node's state at the time of the call; a later change needs a new call.
	 */
	TreeNodeInfo<T, D> getNodeInfo(T id);

	void updateNode(T id, D data);

	void setExpanded(T id, boolean expanded);

	/** The ids of the nodes shown: top-level nodes and the children of expanded nodes, in tree order. */
	List<T> getVisibleList();
}
