/*
 * Extends the workbench's new-file page with a source-file field, so that the new file's contents
 * come from a file on disk. createAdvancedControls adds the field and a Browse button, and every
 * edit of the field re-runs validatePage. validatePage requires the inherited checks to pass and
 * the path to name an existing regular file. When the wizard finishes, getInitialContents opens
 * the chosen file as the new file's initial stream.
 */
package ru.galrivex.retrascope.ide.importWizard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * New-file page whose contents are copied from a chosen file outside the workspace.
 */
public class FileImportWizardPage extends WizardNewFileCreationPage {
    /**
     * Null until createAdvancedControls runs, which is why validatePage checks it for null.
     */
    private Text sourceText;

    public FileImportWizardPage(String pageName, IStructuredSelection selection) {
        super(pageName, selection);
        setTitle(pageName);
        setDescription("Import a file from the local file system into the workspace.");
    }

    @Override
    protected void createAdvancedControls(Composite parent) {
        new Label(parent, SWT.NONE).setText("Source file:");

        Composite row = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        row.setLayout(layout);
        row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        sourceText = new Text(row, SWT.SINGLE | SWT.BORDER);
        sourceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Completeness is re-evaluated on every change, including text set by Browse.
        sourceText.addModifyListener(e -> setPageComplete(validatePage()));

        Button browse = new Button(row, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> {
            // open() returns null when the dialog is cancelled, and the field is then left as it
            // was.
            String path = new FileDialog(getShell(), SWT.OPEN).open();
            if (path != null) {
                sourceText.setText(path);
                // The new file takes the source's name unless one was typed already.
                if (getFileName().isEmpty())
                    setFileName(new File(path).getName());
            }
        });
    }

    @Override
    protected boolean validatePage() {
        // The inherited checks on folder and file name come first, so their error message takes
        // precedence over the source check's.
        if (!super.validatePage())
            return false;
        // File.isFile is false for directories and for paths that do not exist.
        if (sourceText == null || !new File(sourceText.getText()).isFile()) {
            setErrorMessage("Choose an existing source file.");
            return false;
        }
        return true;
    }

    @Override
    protected InputStream getInitialContents() {
        try {
            // The base page reads this stream to fill the new workspace file.
            return new FileInputStream(sourceText.getText());
        } catch (FileNotFoundException e) {
            setErrorMessage(e.getMessage());
            return null;
        }
    }
}
