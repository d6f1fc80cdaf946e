/*
 * Opens the import wizard in a dialog the way the example does, fills its page's text fields, and
 * checks both the validation and the copied bytes. A TemporaryFolder rule supplies the source file
 * and the target folder and deletes both after the test. Fields are found by a depth-first walk
 * over the page's controls and are told apart by their creation order.
 */
package ru.galrivex.retrascope.ide.importWizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wizard, opened as the host opens it, copies a chosen file into the selected folder; a
 * source that does not exist leaves its page incomplete.
 */
public class FileImportWizardTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesTheSourceFile() throws Exception {
        Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
        // A small source with known content, compared byte for byte at the end.
        File source = folder.newFile("source.vhd");
        Files.write(source.toPath(), "entity e is end;".getBytes());
        File target = folder.newFolder("workspace");

        // JFace needs the display before the wizard is made, as in the example.
        Shell shell = new Shell(Display.getDefault());
        FileImportWizard wizard = new FileImportWizard();
        // The selected folder becomes the page's folder field, checked just below.
        wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(target));
        WizardDialog dialog = new WizardDialog(shell, wizard);
        // create() builds the page controls that the lookups after it need.
        dialog.create();
        IWizardPage page = wizard.getStartingPage();
        // The folder (from the selection), the new file's name and the source.
        List<Text> fields = texts((Composite) page.getControl(), new ArrayList<>());
        assertEquals(target.getAbsolutePath(), fields.get(0).getText());
        fields.get(1).setText("imported.vhd");

        // A path inside the temporary folder that is never created.
        fields.get(2).setText(new File(folder.getRoot(), "missing.vhd").getPath());
        assertFalse(page.isPageComplete());
        // The inherited checks pass here, so the error shown is the source check's message.
        assertEquals("Choose an existing source file.", page.getErrorMessage());

        fields.get(2).setText(source.getPath());
        assertTrue(page.isPageComplete());
        // performFinish creates the file in the selected folder with the source's bytes as its
        // contents.
        assertTrue(wizard.performFinish());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(target, "imported.vhd").toPath()));
        shell.dispose();
    }

    /**
     * Adds to the given list and returns it, so every recursive call fills the same list.
     */
    private static List<Text> texts(Composite composite, List<Text> texts) {
        for (Control control : composite.getChildren())
            if (control instanceof Text)
                texts.add((Text) control);
            else if (control instanceof Composite)
                texts((Composite) control, texts);
        return texts;
    }
}
