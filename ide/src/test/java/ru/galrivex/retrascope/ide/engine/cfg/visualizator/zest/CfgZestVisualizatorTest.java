/*
 * Checks the CFG visualizator end to end on an example VHDL design. The expected nodes and edges
 * are computed from the parsed model by walking successors from every process. The drawn ones are
 * read from the tool-tip labels of the Zest graph in the view the run opens. That view is found by
 * comparing the display's shells before and after the run.
 */
package ru.galrivex.retrascope.ide.engine.cfg.visualizator.zest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.DefaultParser;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.junit.Assume;
import org.junit.Test;

import ru.galrivex.retrascope.Retrascope;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.parser.vhdl.VhdlParserEngine;

/**
 * The visualizator draws a parsed design's CFG: a node per statement, labelled with its text
 * (processes are drawn without one), and a connection from each statement to each successor.
 */
public class CfgZestVisualizatorTest {
    @Test
    public void drawsStatementsAndSuccessors() throws Exception {
        Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
        // The visualizator has to be registered as a service so that Retrascope.getEngines returns
        // it.
        assertTrue(Retrascope.getEngines().stream().anyMatch(e -> e instanceof CfgZestVisualizator));

        String[] args = { "../examples/counter.vhd" };
        Map<EntityType, Entity> inputs = new HashMap<>();
        // The parser takes its input file names from Arguments, so the command line is parsed with
        // the tool's full option set.
        inputs.put(Arguments.TYPE, new Arguments(args, new DefaultParser().parse(Retrascope.getOptions(), args)));
        CfgModel model = (CfgModel) new VhdlParserEngine().start(inputs);
        // The model is stored under its own type so the visualizator finds it among its inputs.
        inputs.put(CfgModel.TYPE, model);

        // An identity set: each statement object counts once, however many predecessors reach it.
        Set<Statement> statements = Collections.newSetFromMap(new IdentityHashMap<>());
        List<String> edges = new ArrayList<>();
        Deque<Statement> todo = new ArrayDeque<>();
        for (Module module : model.getModules())
            todo.addAll(module.getProcesses());
        // Depth-first; edges are recorded only on the first visit of their source, so each
        // statement's edges are listed once even when the graph loops.
        while (!todo.isEmpty()) {
            Statement statement = todo.pop();
            if (statements.add(statement))
                for (Statement successor : StatementUtils.getSuccessors(statement)) {
                    // Both sides give processes an empty label, since text() finds no tool tip on
                    // their nodes.
                    edges.add(label(statement) + " -> " + label(successor));
                    todo.push(successor);
                }
        }

        // Snapshot of the open shells; the view opened by start is the shell missing from this
        // list.
        List<Shell> before = Arrays.asList(Display.getDefault().getShells());
        assertEquals(CfgZestVisualizator.OUTPUT_TYPE, new CfgZestVisualizator().start(inputs).getType());

        for (Shell shell : Display.getDefault().getShells())
            if (!before.contains(shell)) {
                // The graph is expected as the new shell's first child.
                Graph graph = (Graph) shell.getChildren()[0];
                // One node per distinct statement, so a successor shared by several statements was
                // drawn once.
                assertEquals(statements.size(), graph.getNodes().size());
                List<String> drawn = new ArrayList<>();
                for (GraphConnection connection : graph.getConnections())
                    drawn.add(text(connection.getSource()) + " -> " + text(connection.getDestination()));
                // Sorting both lists makes the comparison independent of walk order and drawing
                // order while still counting repeated edges.
                Collections.sort(edges);
                Collections.sort(drawn);
                assertEquals(edges, drawn);
                // Also requires a switch over the state signal with a case successor, so the
                // comparison covers real branching.
                assertTrue(edges.stream().anyMatch(e -> e.matches("switch_\\d+ \\(.*state.*\\) -> case_.*")));
                shell.dispose();
                return;
            }
        // Reached only when start opened no new shell.
        throw new AssertionError("no view opened");
    }

    private static String label(Statement statement) {
        return statement instanceof ModuleProcess ? "" : statement.toString();
    }

    private static String text(GraphNode node) {
        // A node's text is read from its figure's tool tip; a figure without one counts as empty.
        Label toolTip = (Label) node.getNodeFigure().getToolTip();
        return toolTip == null ? "" : toolTip.getText();
    }
}
