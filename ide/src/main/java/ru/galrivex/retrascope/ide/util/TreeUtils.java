package ru.galrivex.retrascope.ide.util;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public final class TreeUtils {

	/**
	 * Gets all leaf items from a {@link Tree} control.
	 */
	public static TreeItem[] getLeafItems(final Tree tree) {
		List<TreeItem> items = new LinkedList<TreeItem>();
		List<TreeItem> leafs = new LinkedList<TreeItem>();

		for (TreeItem item : tree.getItems())
			items.add(item);

		// Breadth-first walk, so leaves come back level by level, top levels first.
		while (items.isEmpty() == false) {
			TreeItem item = items.remove(0);
			TreeItem children[] = item.getItems();

			if (children.length == 0)
				leafs.add(item);

			else
				for (TreeItem child : children)
					items.add(child);
		}

		return leafs.toArray(new TreeItem[0]);
	}

	/**
	 * Updates children's check and grey (grayed) state recursively.
	 * 
	 * @param item
	 *          Tree item.
	 */
	public static void setCheckedForward(final TreeItem item) {
		TreeItem[] children = item.getItems();

		// Any checked item can't have grayed state.
		item.setGrayed(false);

		for (int i = 0; i < children.length; ++i) {
			children[i].setChecked(item.getChecked());
			setCheckedForward(children[i]);
		}
	}

	/**
	 * Updates parents of the tree item, taking into account it's state and status
	 * of its siblings.
	 * 
	 * @param item
	 *          Tree item.
	 */
	public static void setCheckedBackward(final TreeItem item) {
		TreeItem parent = item.getParentItem();

		if (parent == null)
			// End - parent doesn't exist.
			return;

		TreeItem[] siblings = parent.getItems();
		// The list always holds at least item itself, so index 0 exists.
		boolean grayed = siblings[0].getGrayed();
		boolean checked = siblings[0].getChecked();

		for (int i = 1; i < siblings.length; ++i) {
			// The parent is grayed if any child is grayed or the children disagree on checked.
			grayed |= siblings[i].getGrayed() || siblings[i].getChecked() != checked;
			// The parent is checked if any child is checked.
			checked |= siblings[i].getChecked();
		}

		// Stop climbing once a parent is unchanged; its ancestors already match.
		if (parent.getGrayed() != grayed || parent.getChecked() != checked) {
			parent.setGrayed(grayed);
			parent.setChecked(checked);

			setCheckedBackward(parent);
		}
	}

	/**
	 * Updates check and grey (grayed) state of a tree item taking into account
	 * state of its children and parents.
	 * 
	 * @param item
	 *          Tree element.
	 */
	public static void setChecked(final TreeItem item) {
		// Forward runs first so the item's grayed flag is cleared before the parents are
		// recomputed from it.
		setCheckedForward(item);
		setCheckedBackward(item);
	}

	/**
	 * Updates check and grey (grayed) state of a tree item taking into account
	 * state of its children and parents.
	 * 
	 * @param item
	 *          Tree element.
	 */
	public static void setChecked(final TreeItem item, boolean checked) {
		item.setChecked(checked);
		setChecked(item);
	}
}
