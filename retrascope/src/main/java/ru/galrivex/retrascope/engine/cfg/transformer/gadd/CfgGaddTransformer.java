package ru.galrivex.retrascope.engine.cfg.transformer.gadd;

import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.CfgAssertStatement;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.model.cfg.CfgWaitStatement;
import ru.galrivex.retrascope.model.gadd.GaddModel;
import ru.galrivex.retrascope.model.gadd.Phase;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.NodeUtils;

/**
 * Transforms a {@link CfgModel} into a {@link GaddModel} (phase insertion).
 * <p>
 * A concurrent process (one block, see CfgProcess.isConcurrent) stays as it is and has the
 * one-phase graph 0 -> 0. Every other process is sequential: it runs its whole body once per
 * activation, one level of it per phase, and phase 0 is the only point where it rests (the SMV
 * clock changes only when every phase variable is 0). Its body becomes one tool-added switch on a
 * new phase variable ({@code <process>_phase}, a bit vector starting at 0) without a default
 * case. Case 0 only moves to phase 1. Every other case holds one level of the body: one block, or
 * one switch each of whose cases holds one block; every such block assigns its own new phase,
 * numbered in the order of the body, and the next level is the case listing the phases of all
 * blocks before it. The last case, of all the phases the body can end in, moves back to phase 0.
 * A block is rewritten to one assignment of a whole variable per target, with its values in terms
 * of the values before the block. These are the forms the formula-based HLDD visitor reads.
 * <p>
 * A process with waits first gets a register {@code <process>_wait} for the wait it rests at
 * (0 before the first activation, k at the k-th wait in text order) and its body becomes a switch
 * on it: case 0 is the code from the start of the body, case k checks the condition of the k-th
 * wait (the process stays when it is false) and goes on with the code after it; each path runs to
 * the next wait (through the start of the body again at its end) and assigns its number. The
 * events of the waits go to the sensitivity list and to the cases that resume.
 * <p>
 * The clock of a module is the signal most often used as an event in its processes, their cases
 * and waits.
 */
public final class CfgGaddTransformer extends Engine {
    public static final String ENGINE_ID = "cfg-gadd-transformer";

    private static final String PHASE_VAR_SUFFIX = "_phase";
    private static final String WAIT_VAR_SUFFIX = "_wait";

    public CfgGaddTransformer() {
        super(ENGINE_ID, CfgModel.TYPE, GaddModel.TYPE);
    }

    @Override
    public Entity start(final Map<EntityType, Entity> inputs) {
        // Works on a deep copy, because the processes are rewritten in place and the input model
        // must stay as it was.
        final CfgModel model = getInputEntity(inputs, CfgModel.class, CfgModel.TYPE).deepCopy();
        // Insertion order keeps sub-modules' processes ahead of their parent's.
        final Map<ModuleProcess, Graph<Phase, PhaseSeqEdge>> phaseMap = new LinkedHashMap<>();
        final Map<String, NodeVariable> clockMap = new LinkedHashMap<>();

        for (final Module module : model.getModules()) {
            transformModule((CfgModule) module, phaseMap, clockMap);
        }

        return new GaddModel(model, phaseMap, clockMap);
    }

    private void transformModule(final CfgModule module,
            final Map<ModuleProcess, Graph<Phase, PhaseSeqEdge>> phaseMap,
            final Map<String, NodeVariable> clockMap) {
        // Sub-modules come first, so their entries precede the parent's in both maps.
        for (final Module subModule : module.getModules()) {
            transformModule((CfgModule) subModule, phaseMap, clockMap);
        }

        // Votes are per module. Insertion order decides ties, see the selection below.
        final Map<NodeVariable, Integer> clockVotes = new LinkedHashMap<>();

        // Iterates over a copy so that changes to the module while processes are transformed
        // cannot disturb the loop.
        for (final ModuleProcess process : new ArrayList<>(module.getProcesses())) {
            final CfgProcess cfgProcess = (CfgProcess) process;

            for (final Event event : cfgProcess.getEventList()) {
                // ANY_EDGE events of the sensitivity list do not vote. Case and wait events vote
                // whatever their type.
                if (event.getType() != Event.Type.ANY_EDGE) {
                    vote(clockVotes, event);
                }
            }
            // Votes are counted before WaitRemover copies wait events into the sensitivity list,
            // so each such event counts once.
            countEvents(cfgProcess, clockVotes);

            if (cfgProcess.isConcurrent()) {
                final Graph<Phase, PhaseSeqEdge> graph = new DirectedSparseGraph<>();
                // A concurrent process keeps its body, and its graph is a single self-loop on
                // phase 0.
                graph.addEdge(new PhaseSeqEdge(), new Phase(0), new Phase(0));
                phaseMap.put(process, graph);
            } else {
                if (containsWait(cfgProcess)) {
                    // Waits must go first: ProcessPhaser rejects any statement that is not a
                    // block, a switch or an assert.
                    new WaitRemover(module, cfgProcess).run();
                }
                phaseMap.put(process, new ProcessPhaser(module, cfgProcess).run());
            }
        }

        NodeVariable clock = null;
        for (final Map.Entry<NodeVariable, Integer> entry : clockVotes.entrySet()) {
            // The strict comparison keeps the first-seen signal on a tie, e.g. {clk: 3, rst: 3}
            // gives clk.
            if (clock == null || entry.getValue() > clockVotes.get(clock)) {
                clock = entry.getKey();
            }
        }
        // A module with no voting event gets no entry in the clock map.
        if (clock != null) {
            clockMap.put(module.getName(), clock);
        }
        Log.debug("Module '%s': clock %s", module.getName(), clock);
    }

    private static void countEvents(final Statement statement, final Map<NodeVariable, Integer> votes) {
        for (int i = 0; i < statement.getStatementNum(); i++) {
            final Statement child = statement.getStatement(i);
            // Only case and wait statements carry events among the nested statements.
            final EventList events = child instanceof CfgCaseStatement
                    ? ((CfgCaseStatement) child).getEventList()
                    : child instanceof CfgWaitStatement ? ((CfgWaitStatement) child).getEventList() : null;
            if (events != null) {
                for (final Event event : events) {
                    vote(votes, event);
                }
            }
            // Recurses into every child, so events at any depth vote.
            countEvents(child, votes);
        }
    }

    private static void vote(final Map<NodeVariable, Integer> votes, final Event event) {
        final NodeVariable variable = event.getRangedVariable().getVariable();
        // Votes go by variable, so different edges of one signal add up and the range is ignored.
        votes.put(variable, votes.getOrDefault(variable, 0) + 1);
    }

    private static boolean containsWait(final Statement statement) {
        if (statement instanceof CfgWaitStatement) {
            return true;
        }
        for (int i = 0; i < statement.getStatementNum(); i++) {
            if (containsWait(statement.getStatement(i))) {
                return true;
            }
        }
        return false;
    }

    private static <T extends Statement> T toolAdded(final T statement) {
        statement.addMetaInfo(MetaInfoType.TOOL_ADDED, Boolean.TRUE);
        return statement;
    }

    private static Statement emptyCopy(final Statement statement) {
        // Keeps the statement's own values, condition and events but none of its children.
        final Statement copy = statement.deepCopy();
        copy.removeAllStatements();
        return copy;
    }

    /**
     * @return a new register of the module, named after the process with the suffix, wide enough
     * for the values 0 to max and starting at 0.
     */
    private static NodeVariable declareRegister(final CfgModule module, final CfgProcess process,
            final String suffix, final int max) {
        // Non-word characters become '_'. '_' is appended until the name is free, e.g. "p_wait"
        // taken gives "p_wait_".
        String name = process.getName().replaceAll("\\W", "_") + suffix;
        while (module.declares(name)) {
            name += "_";
        }
        // Bits needed for max, at least one: max 0 gives 1, max 5 gives 3, max 8 gives 4.
        final int width = Math.max(1, Integer.SIZE - Integer.numberOfLeadingZeros(max));
        final NodeValue zero = NodeValue.newBitVector(0, width);
        final NodeVariable variable = new NodeVariable(name, zero.getDataType());
        variable.setUserData(new VariableDescriptor(VariableType.REG));
        module.declareVariable(variable, zero);
        return variable;
    }

    private static NodeValue valueOf(final NodeVariable variable, final int value) {
        // The number is converted to the variable's data type.
        return NodeUtils.getValue(value, variable.getDataType());
    }

    /**
     * Replaces the waits of a process by a switch on the wait it rests at.
     */
    private static final class WaitRemover {
        private final CfgModule module;
        private final CfgProcess process;
        /**
         * Wait statements in text order; the number of a wait is its position plus one.
         */
        private final Map<Statement, Integer> waitNumbers = new IdentityHashMap<>();
        private final List<CfgWaitStatement> waits = new ArrayList<>();
        private final List<StatementPoint> waitContinuations = new ArrayList<>();
        private NodeVariable waitVar;

        WaitRemover(final CfgModule module, final CfgProcess process) {
            this.module = module;
            this.process = process;
        }

        void run() {
            // Numbering must come first, because the register width depends on the number of
            // waits.
            numberWaits(process, null);
            waitVar = declareRegister(module, process, WAIT_VAR_SUFFIX, waits.size());

            final CfgSwitchStatement waitSwitch = new CfgSwitchStatement(waitVar);
            final CfgCaseStatement startCase = new CfgCaseStatement(valueOf(waitVar, 0));
            // restarted is true: the start of the body has already been passed, so reaching the
            // end again rests at 0 instead of looping.
            startCase.addAll(segment(new StatementPoint(process, 0, null), true));
            waitSwitch.add(startCase);

            // One case per wait, k from 1 in text order, after the start case 0.
            for (int k = 1; k <= waits.size(); k++) {
                waitSwitch.add(waitCase(k));
            }

            for (final CfgWaitStatement wait : waits) {
                for (final Event event : wait.getEventList()) {
                    // Checked by variable only, so an event on a signal already in the list is
                    // skipped even with another edge.
                    if (!process.hasEvent(event.getRangedVariable().getVariable())) {
                        process.addEvent(event);
                    }
                }
            }

            // The body is replaced only after every segment has been copied, since the segments
            // read the original statements.
            process.removeAllStatements();
            process.add(waitSwitch);
        }

        private void numberWaits(final Statement list, final StatementPoint outer) {
            for (int i = 0; i < list.getStatementNum(); i++) {
                final Statement statement = list.getStatement(i);
                // The continuation after this statement. At the end of a nested list it falls
                // through to outer, the point after the enclosing switch.
                final StatementPoint after = new StatementPoint(list, i + 1, outer);

                if (statement instanceof CfgWaitStatement) {
                    waits.add((CfgWaitStatement) statement);
                    waitContinuations.add(after);
                    // Numbers start at 1; 0 means "before the first activation".
                    waitNumbers.put(statement, waits.size());
                } else if (statement instanceof CfgSwitchStatement) {
                    // Each case of a switch is numbered with the code after the switch as its
                    // continuation.
                    for (int j = 0; j < statement.getStatementNum(); j++) {
                        numberWaits(statement.getStatement(j), after);
                    }
                } else if (containsWait(statement)) {
                    throw new RetrascopeException("Wait statement inside %s of process '%s' is not supported",
                            statement.getDescription(), process.getName());
                }
            }
        }

        /**
         * Ends the code with the assignment of the wait number, in its last block if it ends with
         * one.
         */
        private void rest(final List<Statement> code, final int number) {
            final Assignment assignment = new Assignment(waitVar, valueOf(waitVar, number));
            final Statement last = code.isEmpty() ? null : code.get(code.size() - 1);
            // Joins the last block whatever its kind (blocking or not), so the wait number is set
            // in the same step as that block.
            if (last instanceof CfgBlockStatement) {
                ((CfgBlockStatement) last).addAssignments(Collections.singletonList(assignment));
            } else {
                code.add(new CfgBlockStatement(assignment, true));
            }
        }

        /**
         * The case of the k-th wait: when the wait has a condition, a switch on it whose true case
         * (with the events of the wait) goes on with the code after the wait and whose false case
         * stays; otherwise the case itself has the events and goes on.
         */
        private CfgCaseStatement waitCase(final int k) {
            final CfgWaitStatement wait = waits.get(k - 1);
            final Node condition = wait.getCondition();
            // The code after the wait may run past the end of the body and start it once more.
            final List<Statement> code = segment(waitContinuations.get(k - 1), false);

            if (condition == null || Nodes.TRUE.equals(condition)) {
                // A wait without events gives a case without events.
                final CfgCaseStatement waitCase = wait.getEventList().isEmpty()
                        ? new CfgCaseStatement(valueOf(waitVar, k))
                        : new CfgCaseStatement(wait.getEventList(), valueOf(waitVar, k));
                waitCase.addAll(code);
                return waitCase;
            }

            final CfgSwitchStatement conditionSwitch = new CfgSwitchStatement(condition);
            // The false case is empty, so the wait register keeps k and the process rests at the
            // same wait.
            final CfgCaseStatement resumeCase = new CfgCaseStatement(wait.getEventList(), Nodes.TRUE);
            resumeCase.addAll(code);
            conditionSwitch.add(resumeCase);
            conditionSwitch.add(new CfgCaseStatement(Nodes.FALSE));

            final CfgCaseStatement waitCase = new CfgCaseStatement(valueOf(waitVar, k));
            waitCase.add(conditionSwitch);
            return waitCase;
        }

        /**
         * Copies the code from the point up to the next wait, through the start of the body once
         * more at its end, and ends every path of it with the assignment of the number of that
         * wait. A path that comes to the end of the body again (it has no wait) rests at its start
         * (number 0). A switch with a wait inside gets the rest of the code in each of its cases.
         */
        private List<Statement> segment(final StatementPoint start, final boolean restarted) {
            final List<Statement> code = new ArrayList<>();
            StatementPoint point = start;
            boolean again = restarted;

            while (true) {
                // First time past the end of the body: continue from its start.
                if (point == null && !again) {
                    again = true;
                    point = new StatementPoint(process, 0, null);
                    continue;
                }
                // Second time past the end: the path has no wait, so it rests at 0 and the next
                // activation starts from case 0.
                if (point == null) {
                    Log.warn("A path of process '%s' runs through its body without a wait", process.getName());
                    rest(code, 0);
                    return code;
                }
                // End of a case's list: go on after the enclosing switch.
                if (point.isAtEnd()) {
                    point = point.getNext();
                    continue;
                }

                final Statement statement = point.getStatement();
                final StatementPoint after = point.after();

                if (statement instanceof CfgWaitStatement) {
                    rest(code, waitNumbers.get(statement));
                    return code;
                }

                if (!containsWait(statement)) {
                    // Statements without waits are copied whole.
                    code.add(statement.deepCopy());
                    point = after;
                    continue;
                }

                // A switch with a wait inside (numberWaits accepts no other statement with one).
                final Statement switchCopy = emptyCopy(statement);
                for (int i = 0; i < statement.getStatementNum(); i++) {
                    final Statement caseStatement = statement.getStatement(i);
                    final Statement caseCopy = emptyCopy(caseStatement);

                    // Each case continues into the code after the switch, which is therefore
                    // copied once per case. again is passed on, so a path that has already
                    // restarted does not restart twice.
                    caseCopy.addAll(segment(new StatementPoint(caseStatement, 0, after), again));
                    switchCopy.add(caseCopy);
                }
                code.add(switchCopy);
                // The switch ends the segment, because its cases already hold everything after it.
                return code;
            }
        }
    }

    /**
     * Inserts the phases into one sequential process (without waits).
     */
    private static final class ProcessPhaser {
        private final CfgModule module;
        private final CfgProcess process;
        private final Graph<Phase, PhaseSeqEdge> graph = new DirectedSparseGraph<>();
        private final List<CfgCaseStatement> phaseCases = new ArrayList<>();
        private NodeVariable phaseVar;
        /**
         * Phase 0 is the rest phase and 1 is the target of case 0, so the body's phases start at
         * 2.
         */
        private int nextPhase = 2;

        ProcessPhaser(final CfgModule module, final CfgProcess process) {
            this.module = module;
            this.process = process;
        }

        Graph<Phase, PhaseSeqEdge> run() {
            // Phases run from 0 to 1 + levels. E.g. one run of blocks and then a two-case switch
            // give 3 levels, a maximum of 4 and a 3-bit register.
            phaseVar = declareRegister(module, process, PHASE_VAR_SUFFIX, 1 + countLevels(process, 0));
            // Records the name so that later steps can find the phase variable by it.
            process.addMetaInfo(MetaInfoType.PHASE_VAR_NAME, phaseVar.getName());

            final CfgCaseStatement startCase = phaseCase(Collections.singleton(0));
            // Case 0 only moves to phase 1 (edge 0 -> 1).
            startCase.add(block(null, Collections.singleton(0), 1));
            // The start case is the first tail, so an assert before any block goes into case 0. An
            // empty body gives last = {1}.
            final Set<Integer> last = emit(process, 0, Collections.singleton(1), startCase);
            // emit creates a switch's case after the cases of its nested levels, so the cases are
            // sorted by their smallest phase.
            phaseCases.sort(Comparator.comparingInt(phaseCase -> firstValue(phaseCase)));
            // Created after the sort, so the case that returns to phase 0 is always last in the
            // switch.
            phaseCase(last).add(block(null, last, 0));

            // No default case is added.
            final CfgSwitchStatement phaseSwitch = toolAdded(new CfgSwitchStatement(phaseVar));
            for (final CfgCaseStatement phaseCase : phaseCases) {
                phaseSwitch.add(phaseCase);
            }

            process.removeAllStatements();
            process.add(phaseSwitch);
            return graph;
        }

        /**
         * @return the number of phases the statements of the list from the index on take: one per
         * run of blocks and one per case of a switch, plus those of the rest of the case.
         */
        private static int countLevels(final Statement list, final int from) {
            int count = 0;
            for (int i = from; i < list.getStatementNum(); i++) {
                final Statement statement = list.getStatement(i);
                if (statement instanceof CfgBlockStatement) {
                    count++;
                    // Skips the rest of the run; the loop's increment then reaches its end.
                    i = runEnd(list, i) - 1;
                } else if (statement instanceof CfgSwitchStatement) {
                    for (int j = 0; j < statement.getStatementNum(); j++) {
                        final Statement caseStatement = statement.getStatement(j);
                        // Each case takes a phase for its leading run even when it has none, plus
                        // the levels of the rest of the case. Asserts take none.
                        count += 1 + countLevels(caseStatement, runEnd(caseStatement, 0));
                    }
                }
            }
            return count;
        }

        /**
         * @return the end of the run of blocks of one kind (blocking or not) that starts at the
         * index; the index itself when no block is there.
         */
        private static int runEnd(final Statement list, final int from) {
            int end = from;
            // A run stops where the block kind changes, e.g. [blocking, blocking, non-blocking]
            // from 0 ends at 2, so the two kinds never share a phase.
            while (end < list.getStatementNum() && list.getStatement(end) instanceof CfgBlockStatement
                    && ((CfgBlockStatement) list.getStatement(end)).blocking()
                    == ((CfgBlockStatement) list.getStatement(from)).blocking()) {
                end++;
            }
            return end;
        }

        /**
         * @return one block with the assignments of the blocks from the index to the end, or null
         * when there are none.
         */
        private static CfgBlockStatement join(final Statement list, final int from, final int to) {
            if (from == to) {
                return null;
            }
            // The merged block takes the first block's kind, which runEnd makes common to the
            // whole run.
            final CfgBlockStatement first = (CfgBlockStatement) list.getStatement(from);
            final List<Assignment> assignments = new ArrayList<>();
            // Assignments are concatenated in statement order.
            for (int i = from; i < to; i++) {
                assignments.addAll(((CfgBlockStatement) list.getStatement(i)).getAssignments());
            }
            final CfgBlockStatement result = new CfgBlockStatement(assignments.get(0), first.blocking());
            result.addAssignments(assignments.subList(1, assignments.size()));
            return result;
        }

        /**
         * Puts the statements of the list from the index on into phase cases, the first level into
         * the case of the given phases. An assert goes to the case of the level before it.
         *
         * @return the phases of the last level.
         */
        private Set<Integer> emit(final Statement list, final int from, final Set<Integer> phases,
                final Statement previous) {
            Set<Integer> current = phases;
            Statement tail = previous;

            for (int i = from; i < list.getStatementNum(); i++) {
                final Statement statement = list.getStatement(i);

                if (statement instanceof CfgBlockStatement) {
                    // A run of blocks takes the next phase and becomes the only current phase.
                    final int phase = nextPhase++;
                    final int end = runEnd(list, i);
                    // Remembered so that an assert following the run lands in this level's case.
                    tail = phaseCase(current);
                    tail.add(block(join(list, i, end), current, phase));
                    current = Collections.singleton(phase);
                    i = end - 1;
                } else if (statement instanceof CfgSwitchStatement) {
                    final Statement switchCopy = emptyCopy(statement);
                    final int first = nextPhase;
                    // Reserves consecutive phases for the cases before recursing, so nested levels
                    // are numbered after them. E.g. with nextPhase 3 and two cases, the cases get
                    // 3 and 4 and nested levels start at 5.
                    nextPhase += statement.getStatementNum();
                    final Set<Integer> next = new TreeSet<>();

                    for (int j = 0; j < statement.getStatementNum(); j++) {
                        final Statement caseStatement = statement.getStatement(j);
                        final Statement caseCopy = emptyCopy(caseStatement);
                        final int end = runEnd(caseStatement, 0);

                        // A case without a leading block still gets a block that assigns its
                        // phase.
                        caseCopy.add(block(join(caseStatement, 0, end), current, first + j));
                        switchCopy.add(caseCopy);
                        // The case copy is the tail of the rest of the case, so an assert right
                        // after its leading run goes into it.
                        next.addAll(emit(caseStatement, end, Collections.singleton(first + j), caseCopy));
                    }
                    tail = phaseCase(current);
                    tail.add(switchCopy);
                    // The next level starts from every phase in which any case can end.
                    current = next;
                } else if (statement instanceof CfgAssertStatement) {
                    // An assert takes no phase of its own.
                    tail.add(statement.deepCopy());
                } else {
                    throw new RetrascopeException("%s of process '%s' is not supported in a GADD",
                            statement.getDescription(), process.getName());
                }
            }
            return current;
        }

        private CfgCaseStatement phaseCase(final Set<Integer> phases) {
            final List<NodeValue> values = new ArrayList<>();
            // Values are listed in ascending order. Every call adds a new case, even for a set of
            // phases seen before.
            for (final int phase : new TreeSet<>(phases)) {
                values.add(valueOf(phaseVar, phase));
            }
            final CfgCaseStatement phaseCase = toolAdded(new CfgCaseStatement(values));
            phaseCases.add(phaseCase);
            return phaseCase;
        }

        private static int firstValue(final CfgCaseStatement phaseCase) {
            int result = Integer.MAX_VALUE;
            for (final NodeValue value : phaseCase.getValues()) {
                // Phase values are read unsigned. A case without values sorts last.
                result = Math.min(result, value.getBitVector().bigIntegerValue(false).intValue());
            }
            return result;
        }

        /**
         * @return a block doing what the given one does (nothing for null), as one assignment of
         * a whole variable per target with the values before the block, and then assigning the
         * phase.
         */
        private CfgBlockStatement block(final CfgBlockStatement original, final Set<Integer> from, final int to) {
            for (final int source : from) {
                // Adds an edge from each source unless findEdge already finds one.
                if (graph.findEdge(new Phase(source), new Phase(to)) == null) {
                    graph.addEdge(new PhaseSeqEdge(), new Phase(source), new Phase(to));
                }
            }

            // Goes after the block's own assignments.
            final Assignment next = new Assignment(phaseVar, valueOf(phaseVar, to));
            if (original == null) {
                // No original block: a blocking block that only moves the phase.
                return toolAdded(new CfgBlockStatement(next, true));
            }
            final List<Assignment> assignments = new ArrayList<>();
            // One assignment per target with its value in terms of the values before the block, as
            // the class comment requires.
            for (final Map.Entry<NodeVariable, Node> entry : CfgUtils.getNewValues(original).entrySet()) {
                assignments.add(new Assignment(entry.getKey(), entry.getValue()));
            }
            assignments.add(next);

            // Keeps the original block's kind.
            final CfgBlockStatement result = new CfgBlockStatement(assignments.get(0), original.blocking());
            result.addAssignments(assignments.subList(1, assignments.size()));
            return result;
        }
    }
}
