/*
 * An import wizard with a single FileImportWizardPage. Finishing succeeds only when that page's
 * createNewFile returns a non-null result.
 */
package ru.galrivex.retrascope.ide.importWizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class FileImportWizard extends Wizard implements IImportWizard {
    private FileImportWizardPage mainPage;
    
    public FileImportWizard() {
    }

    @Override
    public boolean performFinish() {
        return mainPage.createNewFile() != null;
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setWindowTitle("File Import Wizard");
        setNeedsProgressMonitor(true);
        // The page is created here, so init must run before addPages, or addPages would add a null
        // page.
        mainPage = new FileImportWizardPage("Import File", selection);
    }

    @Override
    public void addPages() {
        super.addPages();
        addPage(mainPage);
    }
}
