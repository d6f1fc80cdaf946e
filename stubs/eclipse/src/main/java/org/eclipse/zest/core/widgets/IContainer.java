// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.zest.core.widgets;

public interface IContainer {
    Graph getGraph();
}
