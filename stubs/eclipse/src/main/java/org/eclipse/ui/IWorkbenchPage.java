// Stand-in for the Eclipse workbench (the host program): a small working replacement written from this project's calls.
package org.eclipse.ui;

import org.eclipse.ui.part.ViewPart;

public interface IWorkbenchPage {
    int VIEW_ACTIVATE = 1;

    /**
     * Opens the view registered under viewId in a plugin.xml on the class path, in a Shell of its
     * own; the same viewId and secondaryId give back the open view.
     */
    ViewPart showView(String viewId, String secondaryId, int mode);
}
