/*
 * An enum of Draw2D shape factories used as Zest node figures; each constant builds one shape at
 * the given size and fill colour. RECTANGLE, ELLIPSE and DIAMOND also pass the text to
 * addLabelAndToolTip. DOUBLE_ELLIPSE draws a gray outer ellipse around a coloured inner one and
 * does not use the text.
 */
package ru.galrivex.retrascope.ide.results.zest;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonShape;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public enum ZestFigure {
    RECTANGLE {
        @Override
        public IFigure create(int width, int height, Color color, String text) {
            PolygonShape figure = new PolygonShape();
            figure.setSize(width, height);

            // Corners sit at width-1 and height-1 so the outline stays inside the figure's bounds,
            // and repeating (0,0) closes the path. For 100 by 30 the corners are (0,0), (0,29),
            // (99,29) and (99,0).
            PointList points = new PointList();
            points.addPoint(0, 0);
            points.addPoint(0, height - 1);
            points.addPoint(width - 1, height - 1);
            points.addPoint(width - 1, 0);
            points.addPoint(0, 0);

            figure.setPoints(points);

            figure.setBackgroundColor(color);
            addLabelAndToolTip(figure, text);

            return figure;
        }
    },
    ELLIPSE {
        @Override
        public IFigure create(int width, int height, Color color, String text) {
            IFigure figure = new Ellipse();
            figure.setSize(width, height);

            figure.setBackgroundColor(color);
            addLabelAndToolTip(figure, text);

            return figure;
        }
    },
    DOUBLE_ELLIPSE {
        @Override
        public IFigure create(int width, int height, Color color, String text) {
            // The border is a sixth of each side using integer division. For 100 by 30 that gives
            // 16 and 5, so the inner ellipse starts at (16,5) and measures 68 by 20.
            int borderWidth = width / 6, borderHeight = height / 6;
            
            IFigure innerEllipse = new Ellipse();
            innerEllipse.setBounds(new Rectangle(borderWidth, borderHeight,
                    width - 2 * borderWidth, height - 2 * borderHeight));
            innerEllipse.setBackgroundColor(color);

            IFigure outerEllipse = new Ellipse();
            outerEllipse.setSize(width, height);
            outerEllipse.setBackgroundColor(COLOR_BORDER);
            // The inner ellipse becomes a child of the outer one, whose gray fill shows as the
            // ring around it.
            outerEllipse.add(innerEllipse);

            return outerEllipse;
        }
    },
    DIAMOND {
        @Override
        public IFigure create(int width, int height, Color color, String text) {
            PolygonShape figure = new PolygonShape();
            figure.setSize(width, height);

            PointList points = new PointList();
            // The vertices are the midpoints of the left, bottom, right and top sides. For 100 by
            // 30 they are (0,15), (50,29), (99,15) and (50,0), with the path closed back at
            // (0,15).
            points.addPoint(0, height / 2);
            points.addPoint(width / 2, height - 1);
            points.addPoint(width - 1, height / 2);
            points.addPoint(width / 2, 0);
            points.addPoint(0, height / 2);

            figure.setPoints(points);

            figure.setBackgroundColor(color);
            addLabelAndToolTip(figure, text);

            return figure;
        }
    };
    
    private final static Color COLOR_BORDER = ColorConstants.gray;
    
    public abstract IFigure create(int width, int height, Color color, String text);
    
    
    private static void addLabelAndToolTip(IFigure figure, String text) {
        // Null or empty text leaves the figure bare, with no layout, label or tooltip.
        if (text != null && !text.isEmpty()) {
            // Only the text up to the first newline goes into the label, so a two-line text shows
            // its first line while the tooltip shows both.
            int index = text.indexOf('\n');
            String line = (index == -1 ? text : text.substring(0, index));

            // BorderLayout lets the label placed at CENTER fill the middle of the shape.
            figure.setLayoutManager(new BorderLayout());
            Label label = new Label(line);
            label.setTextAlignment(PositionConstants.CENTER);
            figure.add(label, BorderLayout.CENTER);

            figure.setToolTip(new Label(text));
        }
    }
}
