/*
 * Drives the three configurator types on a real SWT shell and compares their getArguments with the
 * expected token lists. Each test builds one configurator under a fresh shell, which tearDown
 * disposes, and tests are skipped when no DISPLAY is set. Widgets are found by a depth-first
 * search in creation order. Tree and button clicks are simulated by sending Selection events,
 * because setChecked and setSelection raise none.
 */
package ru.galrivex.retrascope.ide.composite;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;

/**
 * The command-line tokens the configurators build from what a user chooses in them.
 */
public class ConfiguratorsTest {
    private Shell shell;

    @Before
    public void setUp() {
        // A failed assumption marks the test as skipped rather than failed on machines without an
        // X display.
        Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
        shell = new Shell(Display.getDefault());
    }

    @After
    public void tearDown() {
        if (shell != null)
            shell.dispose();
    }

    /**
     * Depth-first, each child before its own descendants, in child order; the indexes the tests
     * use depend on this order.
     */
    private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Composite)
                found.addAll(find((Composite) child, type));
        }
        return found;
    }

    /**
     * SWT.CHECK in detail tells the tree's listener that the check box changed; a null item, as
     * for a plain button, gets detail 0.
     */
    private static void click(Control control, TreeItem item) {
        Event event = new Event();
        event.item = item;
        event.detail = item == null ? 0 : SWT.CHECK;
        control.notifyListeners(SWT.Selection, event);
    }

    @Test
    public void engineParametersGiveFlagValueAndChoice() {
        // An anonymous engine with one parameter of each kind: a boolean flag, an option that
        // takes a value, and a choice among fixed values.
        Engine engine = new Engine("e") {
            {
                addParameter(new Parameter("walk-debug", false, "a flag"));
                addParameter(new Parameter("top-level", true, "a value"));
                addParameter(new Parameter("check-method", new String[] {"bmc", "ctl"}, "a choice"));
            }

            @Override
            public Entity start(Map<EntityType, Entity> inputs) {
                return null;
            }
        };
        EngineConfigurator configurator = new EngineConfigurator(engine, shell);
        // The drop-down starts at its first value; nothing else is chosen yet.
        assertEquals(Arrays.asList("--check-method", "bmc"), configurator.getArguments());

        // setSelection raises no event, so getArguments has to read the widgets' state directly
        // for this to count.
        for (Button button : find(configurator, Button.class))
            if ((button.getStyle() & SWT.CHECK) != 0)
                button.setSelection(true);
        // The first text field is the engine's free "arguments" field.
        find(configurator, Text.class).get(1).setText("counter");
        // Index 1 selects ctl, the second value of the choice.
        find(configurator, Combo.class).get(0).select(1);
        // Tokens follow the parameter order: the flag, the value option with its text, then the
        // choice with its selected value.
        assertEquals(Arrays.asList("--walk-debug", "--top-level", "counter", "--check-method", "ctl"),
            configurator.getArguments());
    }

    @Test
    public void checkedTargetsAreJoined() {
        // Targets are given unsorted, and the expected value lists efsm before efsm-zest.
        TargetConfigurator configurator = new TargetConfigurator(Arrays.asList(EntityType.get("hldd"),
            EntityType.get("efsm-zest"), EntityType.get("efsm")), shell);
        Tree tree = find(configurator, Tree.class).get(0);
        assertEquals(Collections.emptyList(), configurator.getArguments());

        // Checking the group "Efsm" checks both of its targets.
        TreeItem efsmGroup = tree.getItem(0).getItem(0);
        // setChecked raises no event, so the click that follows lets the configurator carry the
        // group's check over to its children.
        efsmGroup.setChecked(true);
        click(tree, efsmGroup);
        // Checked targets are joined with File.pathSeparator into one value, the separator
        // Retrascope.run splits the target option on.
        assertEquals(Arrays.asList("--target", "efsm" + File.pathSeparator + "efsm-zest"), configurator.getArguments());

        // Unchecking one child leaves only its sibling in the value.
        TreeItem efsm = efsmGroup.getItem(0);
        efsm.setChecked(false);
        click(tree, efsm);
        assertEquals(Arrays.asList("--target", "efsm-zest"), configurator.getArguments());
    }

    @Test
    public void noTargetsGiveNoOption() {
        // With no targets the tree still has a first item; checking it yields no target option at
        // all, not one with an empty value.
        TargetConfigurator configurator = new TargetConfigurator(Collections.emptyList(), shell);
        Tree tree = find(configurator, Tree.class).get(0);
        tree.getItem(0).setChecked(true);
        click(tree, tree.getItem(0));
        assertEquals(Collections.emptyList(), configurator.getArguments());
    }

    @Test
    public void filesArePositionalAndRemovable() {
        // Files become plain positional tokens, in the given order.
        FilesConfigurator configurator = new FilesConfigurator(Arrays.asList("/d/a.vhd", "/d/b.vhd", "/d/c.vhd"), shell);
        assertEquals(Arrays.asList("/d/a.vhd", "/d/b.vhd", "/d/c.vhd"), configurator.getArguments());

        // Rows 2 and 0 are selected, so removing them leaves only b.
        find(configurator, Table.class).get(0).setSelection(new int[] {2, 0});
        for (Button button : find(configurator, Button.class))
            if (button.getText().equals("Remove"))
                click(button, null);
        assertEquals(Arrays.asList("/d/b.vhd"), configurator.getArguments());
    }
}
