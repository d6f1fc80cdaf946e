// Stand-in for the Eclipse workbench (the host program): a small working replacement written from this project's calls.
package org.eclipse.ui.part;

import org.eclipse.swt.widgets.Composite;

public abstract class ViewPart {
    public abstract void createPartControl(Composite parent);

    public abstract void setFocus();
}
