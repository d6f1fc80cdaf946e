package ru.galrivex.retrascope.engine.cfg.transformer.gadd;

/**
 * An edge of a phase-sequence graph: the process may go from the source phase to the target phase
 * in one step. Each edge is a distinct object, as the graph requires.
 */
public final class PhaseSeqEdge {
}
