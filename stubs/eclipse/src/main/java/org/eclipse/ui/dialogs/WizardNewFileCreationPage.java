// Stand-in for the Eclipse workbench (the host program): a small working replacement written from this project's calls.
package org.eclipse.ui.dialogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page that creates a new file in a folder. The workspace is the file system here: the folder
 * starts as the selected java.io.File (its parent if it is a file).
 */
public class WizardNewFileCreationPage extends WizardPage {
    private final IStructuredSelection selection;
    private Text folderText;
    private Text nameText;

    public WizardNewFileCreationPage(String pageName, IStructuredSelection selection) {
        super(pageName);
        this.selection = selection;
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        Object selected = selection == null ? null : selection.getFirstElement();
        File folder = selected instanceof File ? (File) selected : null;
        if (folder != null && !folder.isDirectory())
            folder = folder.getParentFile();

        new Label(composite, SWT.NONE).setText("Folder:");
        folderText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        folderText.setText(folder == null ? "" : folder.getAbsolutePath());
        folderText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(composite, SWT.NONE).setText("File name:");
        nameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        folderText.addModifyListener(e -> setPageComplete(validatePage()));
        nameText.addModifyListener(e -> setPageComplete(validatePage()));

        createAdvancedControls(composite);
        setControl(composite);
    }

    /**
     * Adds a subclass's own controls below the name field.
     */
    protected void createAdvancedControls(Composite parent) {
    }

    /**
     * Contents of the new file; null gives an empty file.
     */
    protected InputStream getInitialContents() {
        return null;
    }

    protected boolean validatePage() {
        if (folderText.getText().isEmpty() || nameText.getText().isEmpty()) {
            setErrorMessage(null);
            return false;
        }
        if (getFile().exists()) {
            setErrorMessage(String.format("'%s' already exists.", getFile()));
            return false;
        }
        setErrorMessage(null);
        return true;
    }

    public String getFileName() {
        // Fails before createControl here, where Eclipse returns the stored name.
        return nameText.getText();
    }

    public void setFileName(String value) {
        // Fails before createControl here; Eclipse's page keeps the name until its controls exist.
        nameText.setText(value);
    }

    /**
     * Returns null, with the reason as the error message, if the file cannot be created.
     */
    public IFile createNewFile() {
        File file = getFile();
        try (InputStream contents = getInitialContents()) {
            Files.createDirectories(file.getParentFile().toPath());
            if (contents == null)
                Files.createFile(file.toPath());
            else
                Files.copy(contents, file.toPath());
        } catch (IOException e) {
            setErrorMessage(String.format("Cannot create '%s': %s", file, e.getMessage()));
            return null;
        }
        return file::toURI;
    }

    private File getFile() {
        return new File(folderText.getText(), nameText.getText());
    }
}
