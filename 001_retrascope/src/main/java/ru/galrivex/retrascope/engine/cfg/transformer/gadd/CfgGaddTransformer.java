package ru.galrivex.retrascope.engine.cfg.transformer.gadd;

import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgWaitStatement;
import ru.galrivex.retrascope.model.gadd.GaddModel;
import ru.galrivex.retrascope.model.gadd.Phase;
import ru.galrivex.retrascope.util.Log;

/**
 * Transforms a {@link CfgModel} into a {@link GaddModel} (phase insertion).
 * <p>
 * Each sequential process (one with wait statements, see CfgProcess.isConcurrent) is cut at its
 * waits. Phase 0 is the start of its body, phase k is the process suspended at its k-th wait (in
 * text order). The body becomes one tool-added switch on a new phase variable
 * ({@code <process>_phase}, a bit vector starting at 0) without a default case: case 0 holds the
 * code from the start of the body, case k the code after the k-th wait, each up to the next wait
 * (the path then assigns the phase of that wait) or to the end of the body (it assigns 0). Case k
 * carries the events of its wait and begins with the wait; a wait condition becomes a switch whose
 * false case keeps phase k. The wait events are added to the sensitivity list of the process.
 * Concurrent processes stay as they are and have the one-phase graph 0 -> 0. The clock of a module
 * is the signal most often used as an event in its processes, their cases and waits.
 */
public final class CfgGaddTransformer extends Engine {
    public static final String ENGINE_ID = "cfg-gadd-transformer";

    private static final String PHASE_VAR_SUFFIX = "_phase";

    public CfgGaddTransformer() {
        super(ENGINE_ID, CfgModel.TYPE, GaddModel.TYPE);
    }

    @Override
    public Entity start(final Map<EntityType, Entity> inputs) {
        final CfgModel model = getInputEntity(inputs, CfgModel.class, CfgModel.TYPE).deepCopy();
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
        for (final Module subModule : module.getModules()) {
            transformModule((CfgModule) subModule, phaseMap, clockMap);
        }

        final Map<NodeVariable, Integer> clockVotes = new LinkedHashMap<>();

        for (final ModuleProcess process : new ArrayList<>(module.getProcesses())) {
            final CfgProcess cfgProcess = (CfgProcess) process;

            for (final Event event : cfgProcess.getEventList()) {
                if (event.getType() != Event.Type.ANY_EDGE) {
                    vote(clockVotes, event);
                }
            }
            countEvents(cfgProcess, clockVotes);

            if (cfgProcess.isConcurrent()) {
                final Graph<Phase, PhaseSeqEdge> graph = new DirectedSparseGraph<>();
                graph.addEdge(new PhaseSeqEdge(), new Phase(0), new Phase(0));
                phaseMap.put(process, graph);
            } else {
                phaseMap.put(process, new ProcessPhaser(module, cfgProcess).run());
            }
        }

        NodeVariable clock = null;
        for (final Map.Entry<NodeVariable, Integer> entry : clockVotes.entrySet()) {
            if (clock == null || entry.getValue() > clockVotes.get(clock)) {
                clock = entry.getKey();
            }
        }
        if (clock != null) {
            clockMap.put(module.getName(), clock);
        }
        Log.debug("Module '%s': clock %s", module.getName(), clock);
    }

    private static void countEvents(final Statement statement, final Map<NodeVariable, Integer> votes) {
        for (int i = 0; i < statement.getStatementNum(); i++) {
            final Statement child = statement.getStatement(i);
            final EventList events = child instanceof CfgCaseStatement
                    ? ((CfgCaseStatement) child).getEventList()
                    : child instanceof CfgWaitStatement ? ((CfgWaitStatement) child).getEventList() : null;
            if (events != null) {
                for (final Event event : events) {
                    vote(votes, event);
                }
            }
            countEvents(child, votes);
        }
    }

    private static void vote(final Map<NodeVariable, Integer> votes, final Event event) {
        final NodeVariable variable = event.getRangedVariable().getVariable();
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

    /**
     * A point of a statement list: the statements of {@code list} from {@code index} on, then the
     * rest of the enclosing lists ({@code next}); null is the end of the process body.
     */
    private static final class Frame {
        private final Statement list;
        private final int index;
        private final Frame next;

        Frame(final Statement list, final int index, final Frame next) {
            this.list = list;
            this.index = index;
            this.next = next;
        }
    }

    /**
     * Inserts the phases into one sequential process.
     */
    private static final class ProcessPhaser {
        private final CfgModule module;
        private final CfgProcess process;
        /**
         * Wait statements in text order; the phase of a wait is its position plus one.
         */
        private final Map<Statement, Integer> waitPhases = new IdentityHashMap<>();
        private final List<CfgWaitStatement> waits = new ArrayList<>();
        private final List<Frame> waitContinuations = new ArrayList<>();
        private final Graph<Phase, PhaseSeqEdge> graph = new DirectedSparseGraph<>();
        private NodeVariable phaseVar;
        private int width;

        ProcessPhaser(final CfgModule module, final CfgProcess process) {
            this.module = module;
            this.process = process;
        }

        Graph<Phase, PhaseSeqEdge> run() {
            numberWaits(process, null);
            width = Math.max(1, Integer.SIZE - Integer.numberOfLeadingZeros(waits.size()));
            declarePhaseVariable();

            final CfgSwitchStatement phaseSwitch = toolAdded(new CfgSwitchStatement(phaseVar));
            final CfgCaseStatement startCase = toolAdded(new CfgCaseStatement(phaseValue(0)));
            graph.addVertex(new Phase(0));
            startCase.addAll(segment(new Frame(process, 0, null), 0));
            phaseSwitch.add(startCase);

            for (int k = 1; k <= waits.size(); k++) {
                phaseSwitch.add(waitCase(k));
            }

            for (final CfgWaitStatement wait : waits) {
                for (final Event event : wait.getEventList()) {
                    if (!process.hasEvent(event.getRangedVariable().getVariable())) {
                        process.addEvent(event);
                    }
                }
            }

            process.removeAllStatements();
            process.add(phaseSwitch);
            return graph;
        }

        private void numberWaits(final Statement list, final Frame outer) {
            for (int i = 0; i < list.getStatementNum(); i++) {
                final Statement statement = list.getStatement(i);
                final Frame after = new Frame(list, i + 1, outer);

                if (statement instanceof CfgWaitStatement) {
                    waits.add((CfgWaitStatement) statement);
                    waitContinuations.add(after);
                    waitPhases.put(statement, waits.size());
                } else if (statement instanceof CfgSwitchStatement) {
                    for (int j = 0; j < statement.getStatementNum(); j++) {
                        numberWaits(statement.getStatement(j), after);
                    }
                } else if (containsWait(statement)) {
                    throw new RetrascopeException("Wait statement inside %s of process '%s' is not supported",
                            statement.getDescription(), process.getName());
                }
            }
        }

        private void declarePhaseVariable() {
            String name = process.getName().replaceAll("\\W", "_") + PHASE_VAR_SUFFIX;
            while (module.declares(name)) {
                name += "_";
            }
            phaseVar = new NodeVariable(name, phaseValue(0).getDataType());
            phaseVar.setUserData(new VariableDescriptor(VariableType.REG));
            module.declareVariable(phaseVar, phaseValue(0));
            process.addMetaInfo(MetaInfoType.PHASE_VAR_NAME, name);
        }

        private NodeValue phaseValue(final int phase) {
            return NodeValue.newBitVector(phase, width);
        }

        /**
         * The case of phase k: it has the events of the k-th wait and begins with (a copy of) the
         * wait, which keeps the process a sequential one (see CfgProcess.isConcurrent); then come
         * the condition of the wait (when there is one) and the code after the wait.
         */
        private CfgCaseStatement waitCase(final int k) {
            final CfgWaitStatement wait = waits.get(k - 1);
            final CfgCaseStatement phaseCase = toolAdded(wait.getEventList().isEmpty()
                    ? new CfgCaseStatement(phaseValue(k))
                    : new CfgCaseStatement(wait.getEventList(), phaseValue(k)));
            graph.addVertex(new Phase(k));
            phaseCase.add(wait.deepCopy());

            final List<Statement> code = segment(waitContinuations.get(k - 1), k);
            final Node condition = wait.getCondition();

            if (condition == null || Nodes.TRUE.equals(condition)) {
                phaseCase.addAll(code);
            } else {
                final CfgSwitchStatement conditionSwitch = new CfgSwitchStatement(condition);
                final CfgCaseStatement resumeCase = new CfgCaseStatement(Nodes.TRUE);
                final CfgCaseStatement waitingCase = new CfgCaseStatement(Nodes.FALSE);

                resumeCase.addAll(code);
                waitingCase.add(phaseBlock(k, k));
                conditionSwitch.add(resumeCase);
                conditionSwitch.add(waitingCase);
                phaseCase.add(conditionSwitch);
            }
            return phaseCase;
        }

        /**
         * Copies the code from the point up to the next wait or the end of the body, and ends every
         * path of it with the assignment of the next phase. A switch with a wait inside gets the rest
         * of the code in each of its cases.
         */
        private List<Statement> segment(final Frame start, final int phase) {
            final List<Statement> code = new ArrayList<>();
            Frame point = start;

            while (point != null) {
                if (point.index >= point.list.getStatementNum()) {
                    point = point.next;
                    continue;
                }

                final Statement statement = point.list.getStatement(point.index);
                final Frame after = new Frame(point.list, point.index + 1, point.next);

                if (statement instanceof CfgWaitStatement) {
                    code.add(phaseBlock(phase, waitPhases.get(statement)));
                    return code;
                }

                if (!containsWait(statement)) {
                    code.add(statement.deepCopy());
                    point = after;
                    continue;
                }

                // A switch with a wait inside (numberWaits accepts no other statement with one).
                final Statement switchCopy = emptyCopy(statement);
                for (int i = 0; i < statement.getStatementNum(); i++) {
                    final Statement caseStatement = statement.getStatement(i);
                    final Statement caseCopy = emptyCopy(caseStatement);

                    caseCopy.addAll(segment(new Frame(caseStatement, 0, after), phase));
                    switchCopy.add(caseCopy);
                }
                code.add(switchCopy);
                return code;
            }

            code.add(phaseBlock(phase, 0));
            return code;
        }

        private Statement emptyCopy(final Statement statement) {
            final Statement copy = statement.deepCopy();
            copy.removeAllStatements();
            return copy;
        }

        private CfgBlockStatement phaseBlock(final int from, final int to) {
            final Phase source = new Phase(from);
            final Phase target = new Phase(to);
            if (graph.findEdge(source, target) == null) {
                graph.addEdge(new PhaseSeqEdge(), source, target);
            }
            return toolAdded(new CfgBlockStatement(phaseVar, phaseValue(to)));
        }
    }
}
