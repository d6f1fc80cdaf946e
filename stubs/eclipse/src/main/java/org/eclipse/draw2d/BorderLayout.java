// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Gives the CENTER child the whole area of its container.
 */
public class BorderLayout implements LayoutManager {
    public static final Integer CENTER = PositionConstants.CENTER;

    private final Map<IFigure, Object> constraints = new HashMap<>();

    @Override
    public void setConstraint(IFigure child, Object constraint) {
        constraints.put(child, constraint);
    }

    @Override
    public void layout(IFigure container) {
        Rectangle area = container.getBounds();
        // Non-CENTER children keep their bounds, unlike draw2d.
        for (IFigure child : container.getChildren())
            if (CENTER.equals(constraints.get(child)))
                child.setBounds(new Rectangle(area.x, area.y, area.width, area.height));
    }
}
