/*
 * Shows the available targets as a checkable tree (root, then groups, then targets) and turns the
 * checked targets into a single target argument. Targets are sorted, grouped by the first word of
 * their GUI name, and each target leaf carries its EntityType as item data. Check events go
 * through TreeUtils and are then passed on to one optional outside listener. getArguments later
 * reads the leaves back from the tree.
 */
package ru.galrivex.retrascope.ide.composite;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

import ru.galrivex.retrascope.Retrascope;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.ide.util.TextUtils;
import ru.galrivex.retrascope.ide.util.TreeUtils;

public class TargetConfigurator extends Composite implements Configurator
{
	private static final Image IMG_TARGET_TREE_ROOT =
		PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_REDO);
	
	private static final Image IMG_TARGET_TREE_ROOT_DISABLED =
			PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
	
	private static final Image IMG_TARGET_TREE_GROUP =
		PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
	
	private static final Image IMG_TARGET_TREE_ITEM =
		PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);

	private Tree tree;
	private Listener listener;

	public TargetConfigurator(Collection<EntityType> targets, Composite parent)
	{
		super(parent, SWT.NULL);

		FillLayout fillLayout = new FillLayout();

		fillLayout.marginHeight = 0;
		fillLayout.marginWidth = 0;

		setLayout(fillLayout);

		tree = new Tree(this, SWT.BORDER | SWT.CHECK);

		List<EntityType> sortedTargets = new ArrayList<EntityType>();
		sortedTargets.addAll(targets);
		// Sorting before grouping puts groups in order of their first member, and targets within
		// each group in sorted order.
		Collections.sort(sortedTargets);
		
		// Targets are grouped by the first word of their GUI names
		Map<String, Collection<EntityType>> groups = new LinkedHashMap<String, Collection<EntityType>>();
		for (EntityType target: sortedTargets)
		{
			String targetName = TextUtils.toGuiName(target.getId());
			// The group key is the text before the first space. For example, GUI names "Foo Bar",
			// "Foo Baz" and "Qux" give the groups Foo, holding two targets, and Qux, holding one.
			String groupName = targetName.split(" ")[0];

			Collection<EntityType> group = groups.get(groupName);

			if (group == null)
				group = new ArrayList<EntityType>();

			group.add(target);

			// put is repeated for a group that already exists, but LinkedHashMap keeps a key's
			// original insertion position, so group order is still set by first appearance.
			groups.put(groupName, group);
		}

		// The root is always created, so even with no targets the tree shows one item, marked with
		// the disabled image.
		TreeItem rootItem = new TreeItem(tree, 0);
        
        if (targets == null || targets.isEmpty())
        {
        	rootItem.setText("No Targets");
        	rootItem.setImage(IMG_TARGET_TREE_ROOT_DISABLED);
        }
		else
		{
			rootItem.setText("Targets");
			rootItem.setImage(IMG_TARGET_TREE_ROOT);
		}
			
        
        for (Entry<String, Collection<EntityType>> entry: groups.entrySet())
		{
			String groupName = entry.getKey();
			Collection<EntityType> group = entry.getValue();
        	
			TreeItem groupItem = new TreeItem(rootItem, 0);
			
			groupItem.setText(groupName);
			groupItem.setImage(IMG_TARGET_TREE_GROUP);
			
			for (EntityType target: group)
			{
				String targetName = TextUtils.toGuiName(target.getId());

				TreeItem treeItem = new TreeItem(groupItem, 0);

				treeItem.setText(targetName);
				treeItem.setImage(IMG_TARGET_TREE_ITEM);

				// Only target leaves get data; root and group items have none, and getArguments
				// uses that to tell them apart.
				treeItem.setData(target);
			}

			groupItem.setExpanded(true);
		}

		rootItem.setExpanded(true);

		tree.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				// Selection events also fire on plain clicks, so only those whose detail is CHECK,
				// meaning a check box toggle, are handled here.
				if (event.detail == SWT.CHECK)
				{
					TreeItem treeItem = (TreeItem) event.item;
					
					TreeUtils.setChecked(treeItem);
					
					if (listener != null)
						listener.handleEvent(event);
				}
			}
		});
	}
	
	/**
	 * Keeps one listener, and a later call replaces it; it is called from the tree's check handler
	 * after TreeUtils has processed the toggled item.
	 */
	public void addTargetSelectListener(int eventType, Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public List<String> getArguments()
	{
		List<String> arguments = new ArrayList<String>();
		
		StringBuffer buffer = new StringBuffer();

		// The data check below filters out the root, which is itself a leaf when there are no
		// targets.
		TreeItem[] items = TreeUtils.getLeafItems(tree);
		
		boolean delimiter = false;
		for (TreeItem item: items)
			if (item.getChecked() && item.getData() != null)
			{
				// The separator goes before every item except the first. For example, checked
				// targets A and B give "A:B" where the path separator is a colon.
				if (delimiter)
					buffer.append(File.pathSeparator);

				delimiter = true;

			    buffer.append(item.getData());
			}
		
		// delimiter is true only if at least one target was added, so with nothing checked the
		// list stays empty and no target flag is emitted.
		if (delimiter)
		{
			arguments.add(String.format("--%s", Retrascope.TARGET_PARAM.getLongName()));
			arguments.add(buffer.toString());
		}
		
		return arguments;
	}
}
