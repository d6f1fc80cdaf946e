package ru.galrivex.retrascope.model.basis.walker;

/**
 * CfgDfsWalker accepts only DFS and DFS_NO_RPT and rejects BFS.
 */
public enum WalkerMode {

    BFS, // Breadth First Search
    DFS, // Depth First Search
    /**
     * Each statement id is visited at most once.
     */
    DFS_NO_RPT // Depth First Search without duplicates

}
