/*
 * Keeps a tree of nodes in memory: a map from id to node, and child lists in the order the nodes
 * were added. It also derives the ids currently shown. Adding a node or changing a node's
 * expansion drops the cached visible list, and getVisibleList rebuilds it depth-first on its next
 * call.
 */
package TreeController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tree state kept in memory. Nodes start collapsed.
 */
public class InMemoryTreeStateManager<T, D> implements TreeStateManager<T, D> {

	private static class Node<T, D> {
		T id;
		int level;
		boolean expanded;
		D data;
		final List<Node<T, D>> children = new ArrayList<Node<T, D>>();
	}

	private final HashMap<T, Node<T, D>> mNodes = new HashMap<T, Node<T, D>>();
	private final List<Node<T, D>> mTopNodes = new ArrayList<Node<T, D>>();
	private List<T> mVisibleList = null;

	public void addNode(T parent, T id, D data) {
		Node<T, D> parentNode = parent == null ? null : mNodes.get(parent);
		Node<T, D> node = new Node<T, D>();
		node.id = id;
		node.data = data;
		// A node whose parent is null or unknown goes to level 0. A child goes one level below its
		// parent.
		node.level = parentNode == null ? 0 : parentNode.level + 1;
		(parentNode == null ? mTopNodes : parentNode.children).add(node);
		mNodes.put(id, node);
		mVisibleList = null;
	}

	public TreeNodeInfo<T, D> getNodeInfo(T id) {
		Node<T, D> node = mNodes.get(id);
		// The id must be in the tree. Whether a node has children is read from its child list on
		// each call, so adding a first child changes the answer.
		return new TreeNodeInfo<T, D>(node.id, node.level, !node.children.isEmpty(), node.expanded, node.data);
	}

	public void updateNode(T id, D data) {
		mNodes.get(id).data = data;
	}

	public void setExpanded(T id, boolean expanded) {
		mNodes.get(id).expanded = expanded;
		mVisibleList = null;
	}

	public List<T> getVisibleList() {
		if (mVisibleList == null) {
			mVisibleList = new ArrayList<T>();
			addVisible(mTopNodes);
		}
		return mVisibleList;
	}

	private void addVisible(List<Node<T, D>> nodes) {
		for (Node<T, D> node : nodes) {
			mVisibleList.add(node.id);
			// A collapsed node hides all of its descendants, including any that are themselves
			// marked expanded.
			if (node.expanded)
				addVisible(node.children);
		}
	}
}
