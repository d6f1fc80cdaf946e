/*
 * Builds a standalone SWT window that turns choices in configurator widgets into a Retrascope
 * command line and runs it in the same process. A files configurator seeded with the program
 * arguments, a target configurator over every type the engines make, and one tab per engine each
 * supply tokens through getArguments. The update runnable joins these tokens into the shared
 * arguments list and the read-only text. Display-wide filters keep that text current, and Run
 * rebuilds the list before calling Retrascope.run. The method then blocks in the SWT event loop
 * until the shell is closed.
 */
package ru.galrivex.retrascope.ide.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

import ru.galrivex.retrascope.Retrascope;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.ide.composite.Configurator;
import ru.galrivex.retrascope.ide.composite.EngineConfigurator;
import ru.galrivex.retrascope.ide.composite.FilesConfigurator;
import ru.galrivex.retrascope.ide.composite.TargetConfigurator;
import ru.galrivex.retrascope.ide.importWizard.FileImportWizard;

/**
 * Does the host's part: one window with the input files (the arguments), the targets of the
 * program's registered engines and each engine's parameters; it shows the command line they build
 * and runs the program on it (target efsm-zest opens the EFSM graph view); Import... opens the
 * import wizard.
 */
public final class RetrascopeExample {
    public static void main(String[] files) {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setText("Retrascope");
        shell.setLayout(new GridLayout(2, true));

        // Engines are fetched once and shared by the target list and the tabs, so every target
        // offered is the output of an engine that also has a tab.
        List<Engine> engines = Retrascope.getEngines();
        Set<EntityType> targets = Retrascope.getTargets(engines);

        // The order of this list fixes the token order: files first, then the target option, then
        // each engine's options in the order getEngines returns them.
        List<Configurator> configurators = new ArrayList<>();
        FilesConfigurator filesConfigurator = new FilesConfigurator(Arrays.asList(files), shell);
        TargetConfigurator targetConfigurator = new TargetConfigurator(targets, shell);
        filesConfigurator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        targetConfigurator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        configurators.add(filesConfigurator);
        configurators.add(targetConfigurator);

        TabFolder tabs = new TabFolder(shell, SWT.NONE);
        tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // The configurator is created as a child of the tab folder, which TabItem.setControl
        // requires of the control it shows.
        for (Engine engine : engines) {
            EngineConfigurator configurator = new EngineConfigurator(engine, tabs);
            TabItem tab = new TabItem(tabs, SWT.NONE);
            tab.setText(engine.getId());
            tab.setControl(configurator);
            configurators.add(configurator);
        }

        Text commandLine = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
        commandLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        Button run = new Button(shell, SWT.PUSH);
        run.setText("Run");
        Label status = new Label(shell, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Shared by update and the Run listener; update clears and refills it, so it always holds
        // the tokens of the latest rebuild.
        List<String> arguments = new ArrayList<>();
        Runnable update = () -> {
            // An update queued by asyncExec may run after the window closed; this guard keeps it
            // from touching a disposed widget.
            if (commandLine.isDisposed())
                return;
            arguments.clear();
            for (Configurator configurator : configurators)
                arguments.addAll(configurator.getArguments());
            commandLine.setText(String.join(" ", arguments));
        };
        // Any choice in the window rebuilds the command line, once the widgets' own listeners ran.
        Listener later = e -> {
            // The command line's own Modify events are skipped, because setText raises Modify and
            // would otherwise keep queuing further updates.
            if (e.widget != commandLine)
                display.asyncExec(update);
        };
        // Display filters receive these events from every widget in the application, not only from
        // this shell, before the widgets' listeners do.
        display.addFilter(SWT.Selection, later);
        display.addFilter(SWT.Modify, later);
        // Adding files gets its own listener, which rebuilds at once instead of through a queued
        // update.
        filesConfigurator.addFileAddListener(SWT.Selection, e -> update.run());
        // Fills the text once before any event arrives, so the files passed to main show at start.
        update.run();

        run.addListener(SWT.Selection, e -> {
            // Rebuilds synchronously first, since a queued update may not have run yet when Run is
            // pressed.
            update.run();
            // Runs on the UI thread, so the window does not repaint until it returns;
            // Retrascope.run returns 1 for usage or input errors, 2 when an engine throws, 0
            // otherwise.
            int code = Retrascope.run(arguments.toArray(new String[0]));
            status.setText("Exit code " + code);
        });

        // As the host's File > Import does; the workspace is the file system, so the current folder.
        Button importFile = new Button(shell, SWT.PUSH);
        importFile.setText("Import...");
        importFile.addListener(SWT.Selection, e -> {
            FileImportWizard wizard = new FileImportWizard();
            wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(new File(System.getProperty("user.dir"))));
            new WizardDialog(shell, wizard).open();
        });

        shell.setSize(900, 700);
        shell.open();
        // Dispatches pending events and sleeps when none are left, until the shell is closed.
        while (!shell.isDisposed())
            if (!display.readAndDispatch())
                display.sleep();
        // After this the default Display is gone and cannot be used again in this process.
        display.dispose();
    }
}
