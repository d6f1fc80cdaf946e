package ru.galrivex.retrascope.model.cfg.walker;

public enum CfgWalkerMode {

    BFS, // Breadth First Search
    DFS, // Depth First Search
    /**
     * Each statement id is visited at most once.
     */
    DFS_NO_RPT // Depth First Search without duplicates

}
