// Stand-in for the Eclipse workbench (the host program): a small working replacement written from this project's calls.
package org.eclipse.ui;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;

public interface IImportWizard extends IWizard {
    void init(IWorkbench workbench, IStructuredSelection selection);
}
