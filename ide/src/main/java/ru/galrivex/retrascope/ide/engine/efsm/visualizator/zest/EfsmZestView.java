/*
 * An Eclipse view that holds the Zest Graph that EfsmZestVisitor draws on.
 */
package ru.galrivex.retrascope.ide.engine.efsm.visualizator.zest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.zest.core.widgets.Graph;

public class EfsmZestView extends ViewPart {
    public static final String ID = "retrascope.ide.engine.efsm.vizualizator.zest.view";

    private Graph graph;

    public EfsmZestView() {
    }

    /**
     * Returns null until createPartControl has run, because the graph is created there.
     */
    public Graph getGraph() {
        return graph;
    }

    public void createPartControl(Composite parent) {
        graph = new Graph(parent, SWT.NONE);
    }
    
    @Override
    public void setFocus() {
    }
}
