package ru.galrivex.retrascope.ide.engine.cfg.visualizator.zest;

import ru.galrivex.retrascope.ide.engine.efsm.visualizator.zest.EfsmZestView;

/**
 * Eclipse view holding one Zest graph, filled by CfgZestVisitor.
 */
public class CfgZestView extends EfsmZestView {
    /**
     * The visitor opens this view by this id, so it must equal the id the view is registered
     * under.
     */
    public static final String ID = "retrascope.ide.engine.cfg.vizualizator.zest.view";
}
