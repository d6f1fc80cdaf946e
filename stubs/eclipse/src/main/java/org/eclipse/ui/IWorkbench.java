// Stand-in for the Eclipse workbench (the host program): a small working replacement written from this project's calls.
package org.eclipse.ui;

public interface IWorkbench {
    ISharedImages getSharedImages();

    IWorkbenchWindow getActiveWorkbenchWindow();
}
