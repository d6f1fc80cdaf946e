/*
 * Builds the Draw2D figures that stand for EFSM parts in a Zest graph, each 100 by 30 and labelled
 * with the object's toString: guards as light-blue diamonds, actions as green rectangles and
 * states as yellow ellipses. EfsmZestVisitor calls these methods when it adds nodes.
 */
package ru.galrivex.retrascope.ide.engine.efsm.visualizator.zest;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.ide.results.zest.ZestFigure;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.EfsmState;

public class EfsmZestNode {
    public static final int NODE_WIDTH = 100;
    public static final int NODE_HEIGHT = 30;
    
    public static IFigure getFigure(Node guard) {
        return ZestFigure.DIAMOND.create(NODE_WIDTH, NODE_HEIGHT, ColorConstants.lightBlue, guard.toString());
    }
    
    public static IFigure getFigure(Action action) {
        return ZestFigure.RECTANGLE.create(NODE_WIDTH, NODE_HEIGHT, ColorConstants.green, action.toString());
    }
    
    public static IFigure getFigure(EfsmState state) {
        return ZestFigure.ELLIPSE.create(NODE_WIDTH, NODE_HEIGHT, ColorConstants.yellow, state.toString());
    }
}
