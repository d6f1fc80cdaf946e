/*
 * Lets the user build a list of file paths in a one-column table, with Add and Remove buttons, and
 * passes that list on as arguments. The table viewer reads directly from the fileNames list. The
 * button handlers change that list and then refresh the viewer, so the list stays the single
 * source of what is shown and returned. Outside code can hook extra listeners onto both buttons to
 * react to changes.
 */
package ru.galrivex.retrascope.ide.composite;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public final class FilesConfigurator extends Composite implements Configurator
{
	/**
	 * Shared workbench images are owned by the platform, and this one is used as the icon for
	 * every row.
	 */
	private static final Image IMG_FILES_CONFIGURATOR =
		PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
	
	private TableViewer table;
	private Button addButton;
	private Button removeButton;
	/**
	 * Starts with the files passed to the constructor and is edited in place by add and remove, so
	 * its order is the table's row order.
	 */
	private ArrayList<String> fileNames = new ArrayList<String>();

	public FilesConfigurator(Collection<String> selectedFiles, Composite parent)
	{
		super(parent, SWT.NULL);
		
		fileNames.addAll(selectedFiles);
		
		FillLayout fillLayout = new FillLayout();

		fillLayout.marginHeight = 5;
		fillLayout.marginWidth = 5;

		setLayout(fillLayout);
		
		Group group = new Group(this, SWT.NULL);
		group.setText("Selected Files");
		
		GridLayout groupLayout = new GridLayout();
		
		groupLayout.numColumns = 1;

		groupLayout.horizontalSpacing = 1;
		groupLayout.verticalSpacing = 1;

		group.setLayout(groupLayout);

		Composite comp = new Composite(group, 0);
		
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		final TableColumnLayout columnLayout = new TableColumnLayout();
		
		comp.setLayout(columnLayout);
		
		table = new TableViewer(comp, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		
		table.getTable().setLinesVisible(true);
		table.getTable().setHeaderVisible(true);
		
		// The viewer input is the fileNames list itself, so the provider only converts it to an
		// array on each refresh.
		table.setContentProvider(new IStructuredContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                return ((ArrayList<?>) inputElement).toArray();
            }
            @Override
            public void dispose() {
            }
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }
        });
		
		// Because the input is the live list, later changes appear after table.refresh() without
		// calling setInput again.
		table.setInput(fileNames);
		
		GridData tableData;

		tableData = new GridData();

		tableData.horizontalAlignment = GridData.FILL;
		tableData.grabExcessHorizontalSpace = true;

		tableData.verticalAlignment = GridData.FILL;
		tableData.grabExcessVerticalSpace = true;

		table.getTable().setLayoutData(tableData);
		
		TableViewerColumn column = new TableViewerColumn(table, SWT.NONE);
		
		// A weight of 100 makes the only column take the full table width, with a minimum of 20
		// pixels, and the true flag lets the user resize it.
		columnLayout.setColumnData(column.getColumn(), new ColumnWeightData(100, 20, true));
		column.getColumn().setText("File Name");
		
		// Only the image is overridden; the text comes from ColumnLabelProvider's default, which
		// shows the element's string, here the path itself.
		column.setLabelProvider(new ColumnLabelProvider(){
	        @Override
	        public Image getImage(Object element)   {
	            return IMG_FILES_CONFIGURATOR;
	        }  
	    });
		
		// The buttons sit in their own two-column composite so they stay together at the bottom
		// right, below the table, which takes the remaining space.
		Composite bComposite = new Composite(group, 0);

		GridData bCompositeData = new GridData();

		bCompositeData.verticalIndent = 10;

		bCompositeData.horizontalAlignment = SWT.RIGHT;
		bCompositeData.grabExcessHorizontalSpace = false;

		bCompositeData.verticalAlignment = SWT.BOTTOM;
		bCompositeData.grabExcessVerticalSpace = false;

		bComposite.setLayoutData(bCompositeData);

		GridLayout buttonLayout = new GridLayout();

		buttonLayout.numColumns = 2;

		bComposite.setLayout(buttonLayout);
		
		addButton = new Button(bComposite, SWT.PUSH);
		addButton.setText("Add...");

		GridData addButtonData;

		addButtonData = new GridData();

		addButtonData.heightHint = 23;
		addButtonData.widthHint = 75;

		addButtonData.horizontalAlignment = SWT.RIGHT;
		addButtonData.grabExcessHorizontalSpace = false;

		addButtonData.verticalAlignment = SWT.BOTTOM;
		addButtonData.grabExcessVerticalSpace = false;

		addButton.setLayoutData(addButtonData);

		removeButton = new Button(bComposite, SWT.PUSH);
		removeButton.setText("Remove");

		GridData removeButtonData;

		removeButtonData = new GridData();

		removeButtonData.heightHint = 23;
		removeButtonData.widthHint = 75;

		removeButtonData.horizontalAlignment = SWT.RIGHT;
		removeButtonData.grabExcessHorizontalSpace = false;

		removeButtonData.verticalAlignment = SWT.BOTTOM;
		removeButtonData.grabExcessVerticalSpace = false;

		removeButton.setLayoutData(removeButtonData);
		
		addButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
				fileDialog.open();
				
			    // The dialog reports a shared folder plus bare names, so each name is joined with
			    // that folder to build an absolute path. For example, folder /data with a.v and
			    // b.v gives /data/a.v and /data/b.v.
			    String path = fileDialog.getFilterPath();
			    String[] names = fileDialog.getFileNames();
			    
			    for (String item: names)
			    {
			        File realFile = new File(path, item);
			        addTableItem(realFile.getAbsolutePath());
			    }
			}
		});
		
		removeButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				removeTableItems(table.getTable().getSelectionIndices());
			}
		});
	}
	
	/**
	 * Appends the path to the backing list and refreshes, so the new row appears at the end; a
	 * path already in the list is added again.
	 */
	private void addTableItem(String absolutePath)
	{
		fileNames.add(absolutePath);
        table.refresh();
	}
	
	/**
	 * Removes by position, so indices must refer to the list as it was when the selection was
	 * read.
	 */
	private void removeTableItems(int[] selectionIndices)
    {
	    // Each removal shifts the following items one position up
	    int count = 0;
	    // Sorting ascending makes the count offset correct. With selection [3, 1], sorted to [1,
	    // 3], the first removal takes index 1, and the second takes 3 − 1 = 2, which is where the
	    // original item 3 has moved to.
	    java.util.Arrays.sort(selectionIndices);
        for (int index: selectionIndices)
            fileNames.remove(index - count++);
        
        table.refresh();
        
        // After removal, the selection moves to the lowest removed index, so the row that slid
        // into that position is selected; this is skipped when nothing was selected or the table
        // is now empty.
        if (selectionIndices.length > 0 && table.getTable().getItemCount() > 0)
            table.getTable().setSelection(selectionIndices[0]);
    }
	
	/**
	 * Adds the listener alongside the built-in Add handler rather than replacing it; Remove works
	 * the same way below.
	 */
	public void addFileAddListener(int eventType, Listener listener)
	{
		addButton.addListener(eventType, listener);
	}

	public void addFileRemoveListener(int eventType, Listener listener)
	{
		removeButton.addListener(eventType, listener);
	}
	
	/**
	 * Returns the backing list that the table edits, so its contents follow later Add and Remove
	 * actions.
	 */
	@Override
    public List<String> getArguments()
    {
        return fileNames;
    }
}
