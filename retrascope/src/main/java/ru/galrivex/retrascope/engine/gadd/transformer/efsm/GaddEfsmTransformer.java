/*
 * Converts a GADD model, which is a CFG model plus a phase graph for each process, into an EFSM
 * model with one EFSM for each process that has extracted paths. initialize takes out the GADD
 * model, puts its CFG model under the same input key and installs three DFS walkers: a
 * state-variable detector, a statistics keeper and a path extractor, which receive the same
 * state-variable map. getOutput builds the EFSM module tree, then for each process creates states
 * and explores transitions from a worklist of source states, adding destination states as they are
 * found. The fields efsm, srcPathMap, canBeSrcStates and visited describe only the process being
 * converted and are reset between processes.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import edu.uci.ics.jung.graph.Graph;

import java.io.File;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.transformer.TypeConversion;
import ru.galrivex.fortress.util.CollectionUtils;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.Retrascope;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.basis.ModelWalkerEngine;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.PhaseSeqEdge;
import ru.galrivex.retrascope.model.basis.DecStatement;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.basis.walker.ModelWalker;
import ru.galrivex.retrascope.model.basis.walker.WalkerMode;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgDfsWalker;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModule;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.model.gadd.GaddModel;
import ru.galrivex.retrascope.model.gadd.Phase;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogMessage;
import ru.galrivex.retrascope.util.NodeOrthogonalizer;
import ru.galrivex.retrascope.util.NodeUtils;
import ru.galrivex.retrascope.util.SolverUtils;
import ru.galrivex.retrascope.util.TransformerUtils;

/**
 * {@link GaddEfsmTransformer} transforms an input {@link GaddModel} to an {@link EfsmModel}.
 */
public final class GaddEfsmTransformer extends ModelWalkerEngine {
    /**
     * A format for 'debug' representation of GADD transformation:
     * Engine, modules, number of states, number of transitions, number of EFSMs.
     */
    private static final String DEBUG_PRINT_STAT_FMT
        = "engine=%s modules=%s states=%d transitions=%d efsms=%d\n";

    /**
     * Stores an {@link GaddModel}.
     */
    private GaddModel gaddModel;

    /**
     * Phase graph of each process, read from the GADD model in initialize and handed to the state
     * detector in initWalkers, so it must be set first.
     */
    private Map<ModuleProcess, Graph<Phase, PhaseSeqEdge>> processToGraph;

    /**
     * This is a CFG walker collecting the variables that are probably states of models.
     */
    private GaddStateVarDetector stateDetector;

    /**
     * This is a CFG walker collecting process statistics.
     */
    private GaddStatisticsKeeper statKeeper;

    /**
     * This is a CFG walker extracting paths in a model partition graph.
     */
    private GaddPathExtractor pathExtractor;

    /**
     * Maps EFSM unique name to corresponding {@link ModuleProcess}.
     */
    private final Map<String, ModuleProcess> efsmProcessMap = new LinkedHashMap<>();

    /**
     * This is a back end, which simplifies initial EFSM skeleton retrieving.
     */
    private final EfsmInitStateBackend initStateBackend;

    /**
     * Cap on the number of enumerated states, from the state-max-num option. Any value of zero or
     * less, including the default -1, turns enumeration off, so states are then built from path
     * predicates.
     */
    private int stateMaxNum;

    /**
     * The least value of each enumerable state variable (the low bound of its invariant or of its
     * type), filled by createStateContainer.
     */
    private final Map<NodeVariable, BigInteger> minValueMap = new LinkedHashMap<>();

    /**
     * The EFSM being built.
     */
    private Efsm efsm;

    /**
     * Maps source phases of the current process to GADD paths starting from them.
     */
    private final Map<Integer, LinkedHashSet<GaddPath>> srcPathMap;

    /**
     * Constructs an engine instance.
     */
    public GaddEfsmTransformer() {
        // getOutput reads results only from the walkers that initialize installs through
        // initWalkers, because it calls the getters for those instances.
        super(
                ENGINE_ID,
                GaddModel.TYPE,
                EfsmModel.TYPE,
                new CfgDfsWalker(new GaddStateVarDetector(), WalkerMode.DFS),
                new CfgDfsWalker(new GaddStatisticsKeeper(), WalkerMode.DFS),
                new CfgDfsWalker(new GaddPathExtractor(), WalkerMode.DFS)
        );

        // These three options are the ones parseCommandLine recognises in initialize: the debug
        // flag, the state variable names and the state cap.
        addParameter(Retrascope.TOOL_DEBUG_PARAM);
        addParameter(STATE_VARIABLES);
        addParameter(STATE_NUM);

        // srcPathMap stays empty between processes, because getOutput fills it for one process and
        // clears it afterwards.
        srcPathMap = new LinkedHashMap<>();
        initStateBackend = new EfsmInitStateBackend();

        // getOutput fills efsmProcessMap as each EFSM is created, so the backend is given the map
        // that maps an EFSM name to its source process.
        getInitStateBackend().setEfsmCfgProcessMap(efsmProcessMap);

        addBackend(getInitStateBackend());
    }

    private EfsmInitStateBackend getInitStateBackend() {
        return initStateBackend;
    }

    /**
     * Valid only after initialize has called setGaddModel; before that gaddModel is null.
     */
    private CfgModel getCfgModel() {
        return gaddModel.getModel();
    }

    private void setGaddModel(GaddModel model) {
        InvariantChecks.checkNotNull(model);
        this.gaddModel = model;
    }

    private GaddStateVarDetector getStateDetector() {
        return stateDetector;
    }

    private void setStateDetector(GaddStateVarDetector stateDetector) {
        InvariantChecks.checkNotNull(stateDetector);
        this.stateDetector = stateDetector;
    }

    private GaddStatisticsKeeper getStatKeeper() {
        return statKeeper;
    }

    private void setStatKeeper(GaddStatisticsKeeper statKeeper) {
        InvariantChecks.checkNotNull(statKeeper);
        this.statKeeper = statKeeper;
    }

    private GaddPathExtractor getPathExtractor() {
        return pathExtractor;
    }

    private void setPathExtractor(GaddPathExtractor pathExtractor) {
        InvariantChecks.checkNotNull(pathExtractor);
        this.pathExtractor = pathExtractor;
    }

    private int getStateMaxNum() {
        return stateMaxNum;
    }

    private void setStateMaxNum(int num) {
        stateMaxNum = num;
    }

    @Override
    public void initialize(Map<EntityType, Entity> inputs) {
        // The GADD model is taken out and the CFG model goes back under the same key, because the
        // walkers here are CfgDfsWalker instances.
        final GaddModel gaddModel = (GaddModel) inputs.get(GaddModel.TYPE);
        inputs.remove(GaddModel.TYPE);
        setGaddModel(gaddModel);

        // Read before initWalkers, which passes this map to the new state detector.
        processToGraph = gaddModel.getProcessPhaseMap();

        inputs.put(GaddModel.TYPE, getCfgModel());
        // Walkers are rebuilt on every initialize, so no state collected by a previous run is
        // reused.
        initWalkers();

        final Arguments arguments = (Arguments) inputs.get(Arguments.TYPE);

        try {
            // A command-line parse failure is wrapped into a RetrascopeException below.
            final Arguments engineArgs = parseCommandLine(arguments.getCommandLine());

            if (engineArgs.contains(STATE_VARIABLES)) {
                // Names are split on the platform path separator; on Unix "state:mode" gives two
                // names.
                final String[] stateNames = engineArgs.getValue(STATE_VARIABLES).split(File.pathSeparator);
                getStateDetector().setStateNames(stateNames);

            }

            // Without the option the default -1 is parsed, which disables enumeration in
            // createStates. A value that is not a number throws NumberFormatException, which the
            // catch below does not wrap.
            setStateMaxNum(Integer.parseInt(engineArgs.getValue(STATE_NUM, Integer.toString(STATE_MAX_NUM))));
        } catch (ParseException e) {
            throw new RetrascopeException(e);
        }
    }

    /**
     * The walkers must be created before the shared maps are made, so that the setters in
     * createClockMap and createStateMap reach the new instances.
     */
    private void initWalkers() {
        setStateDetector(new GaddStateVarDetector());
        setStatKeeper(new GaddStatisticsKeeper());
        setPathExtractor(new GaddPathExtractor());

        // The path extractor runs in DFS_NO_RPT mode while the other two use DFS.
        setWalkers(
                new CfgDfsWalker(getStateDetector(), WalkerMode.DFS),
                new CfgDfsWalker(getStatKeeper(), WalkerMode.DFS),
                new CfgDfsWalker(getPathExtractor(), WalkerMode.DFS_NO_RPT)
        );

        // The clock map goes only to the path extractor, and the phase graphs only to the state
        // detector.
        createClockMap();
        createStateMap();
        getStateDetector().setPhaseSeqMap(processToGraph);
    }

    /**
     * Creates an empty state variable map.
     */
    private void createStateMap() {
        // The same map instance is handed to all three walkers.
        final Map<ModuleProcess, Set<NodeVariable>> map = new LinkedHashMap<>();
        getStateDetector().setStateMap(map);
        getStatKeeper().setStateMap(map);
        getPathExtractor().setStateMap(map);
    }

    /**
     * Creates an empty clock map.
     */
    private void createClockMap() {
        final Map<ModuleProcess, Set<NodeVariable>> map = new LinkedHashMap<>();
        getPathExtractor().setClockMap(map);
    }

    @Override
    public Entity getOutput() {
        // A fresh model is built on each call; the module visitor fills it with one EfsmModule for
        // each CFG module it walks.
        final EfsmModel model = new EfsmModel();

        final GaddModuleVisitor moduleVisitor = new GaddModuleVisitor(model);
        final ModelWalker walker = new CfgDfsWalker(moduleVisitor, WalkerMode.DFS_NO_RPT);

        walker.start(getCfgModel());

        // The three maps below are the walker results gathered during initialize, keyed by
        // process.
        final Map<CfgModule, EfsmModule> moduleEfsmMap = moduleVisitor.getModuleMap();
        final Map<ModuleProcess, Map<Integer, LinkedHashSet<GaddPath>>> pathMap
                = getPathExtractor().getProcessDataMap();
        final Map<ModuleProcess, Set<NodeVariable>> stateVariableMap = getStateDetector().getStateLikeVarMap();

        Log.info("======================================");

        int efsmCount = 0;
        int efsmStateNum = 0;
        int efsmTransNum = 0;

        // Only processes for which the path extractor recorded paths get an EFSM.
        for (Map.Entry<ModuleProcess, Map<Integer, LinkedHashSet<GaddPath>>> entry : pathMap.entrySet()) {
            final ModuleProcess keyProcess = entry.getKey();
            final Statement keyParent = keyProcess.getParent();

            // Checked only when assertions are enabled; the casts to CfgModule below rely on it.
            assert (keyParent instanceof CfgModule) : LogMessage.makeMessage(LogMessage.WRONG_TYPE,
                    keyParent.getClass().getName());

            final EfsmModule parentContainer = moduleEfsmMap.get(keyParent);

            Log.info("Transforming the process '%s'.", keyProcess.getName());

            // srcPathMap now holds only this process's paths, keyed by source phase; createStates
            // and createTransitions read it through the field.
            srcPathMap.putAll(entry.getValue());

            // efsm must be set before createEfsm, because createStateContainer,
            // getNodeVarInvariants and the transition code all work on this field.
            efsm = new Efsm(parentContainer, keyProcess.getId());

            efsm.addMetaInfo(MetaInfoType.PHASE_VAR_NAME,
                    keyProcess.getMetaInfo(MetaInfoType.PHASE_VAR_NAME.name()));

            // Registering the name now lets getNodeVarInvariants find this process, and so its
            // variable invariants, while states and transitions are built.
            efsmProcessMap.put(efsm.getName(), keyProcess);

            // A clock is attached only when the module has one and this process has an event on
            // it.
            if (gaddModel.hasClock(((CfgModule) keyParent).getName())) {
                final NodeVariable moduleClock = gaddModel.getClock(((CfgModule) keyParent).getName());
                if (keyProcess.hasEvent(moduleClock)) {
                    efsm.addClock(moduleClock);
                }
            }

            final Set<NodeVariable> stateVariables = stateVariableMap.get(keyProcess);

            // Builds states and transitions into efsm before it is filed as an initial or
            // non-initial EFSM of its module.
            createEfsm(stateVariables);

            if (keyProcess.isInitial()) {
                parentContainer.addInitialEfsm(efsm);
            } else {
                parentContainer.addNonInitialEfsm(efsm);
            }

            // Runs after all transitions exist, so it drops exactly the states that are neither a
            // source nor a target of any transition, for example an enumerated state from which no
            // path is satisfiable.
            removeIsolatedStates();

            Log.info("Model states number: %d.", efsm.getStateNum());
            Log.info("Model transitions number: %d.", efsm.getTransitionNum());
            Log.info("======================================");

            // Running totals over all processes, logged after the loop.
            efsmCount++;
            efsmStateNum += efsm.getStateNum();
            efsmTransNum += efsm.getTransitionNum();

            // Cleared so the next process does not see this process's paths.
            srcPathMap.clear();
        }

        Log.info("The number of extracted models: %d.", efsmCount);
        Log.info("The total number of states: %d.", efsmStateNum);
        Log.info("The total number of transitions: %d.", efsmTransNum);

        if (isDebugMode()) {
            // In debug mode the counts are worked out again by walking the finished module tree,
            // so they cover every EFSM reachable from the top modules.
            final EfsmDebugInfo debugInfo = new EfsmDebugInfo(0, 0, 0);
            final List<String> topNames = new LinkedList<>();

            for (Module efsmModule : model.getModules()) {
                getModuleInfo(efsmModule, debugInfo);

                topNames.add(efsmModule.getName());
            }

            // The top module names are joined with the path separator, the same separator used to
            // parse state-var names.
            debugWrite(String.format(
                    DEBUG_PRINT_STAT_FMT,
                    getId(),
                    StringUtils.join(topNames, File.pathSeparator),
                    debugInfo.getStateNum(),
                    debugInfo.getTransitionNum(),
                    debugInfo.getModelNum())
            );
        }

        return model;
    }

    /**
     * Isolated states are collected first and removed in a second loop, so the state collection is
     * not changed while it is being iterated.
     */
    private void removeIsolatedStates() {
        final Set<EfsmState> isolated = new LinkedHashSet<>();

        for (EfsmState state: efsm.getStates()) {
            final Collection<EfsmTransition> incoming = efsm.getIncoming(state);
            final Collection<EfsmTransition> outgoing = efsm.getOutgoing(state);

            if (incoming.isEmpty() && outgoing.isEmpty()) {
                isolated.add(state);
            }
        }

        for (EfsmState isolatedState: isolated) {
            efsm.remove(isolatedState);
        }
    }

    /**
     * Recurses into nested modules before counting the module's own processes; each process is
     * cast to Efsm, which holds for models built by getOutput.
     */
    private void getModuleInfo(Module efsmModule, EfsmDebugInfo info) {
        final Collection<Module> nestedModules = efsmModule.getModules();

        for (Module subModule : nestedModules) {
            getModuleInfo(subModule, info);
        }

        final Set<ModuleProcess> efsms = new LinkedHashSet<>(efsmModule.getProcesses());

        for (ModuleProcess efsm : efsms) {
            info.setModelNum(info.getModelNum() + 1);
            info.setStateNum(info.getStateNum() + ((Efsm) efsm).getStateNum());
            info.setTransitionNum(info.getTransitionNum() + ((Efsm) efsm).getTransitionNum());
        }
    }

    /**
     * printStateVarInfo adds the state nodes to efsm, so it must run before createTransitions,
     * which seeds its worklist from those states.
     */
    private void createEfsm(Set<NodeVariable> stateVariables) {
        debugWrite("EFSM building...");

        final List<Node> states = createStates(stateVariables);

        // An empty list, for example when no product passes the compatibility check, becomes a
        // single unconstrained TRUE state, so every EFSM has at least one starting state.
        if (states.isEmpty()) {
            states.add(Nodes.TRUE);
        }

        // Besides logging the variable names, this adds every node as an EFSM state.
        printStateVarInfo(states);

        createTransitions();

        debugWrite("done.\n");
    }

    private void printStateVarInfo(List<Node> states) {
        final Collection<String> names = new LinkedHashSet<>();

        for (Node state: states) {
            efsm.addState(state);
            // Names are gathered in a LinkedHashSet, so a variable shared by many state nodes is
            // listed once, in first-seen order.
            names.addAll(NodeUtils.getVariableNames(ExprUtils.getVariables(state)));
        }

        Log.info("State-like variables: %s.", names.isEmpty() ? "<none>" : names);
    }

    private void createTransitions() {
        // Sorting the initial states by their string form gives a fixed exploration order, so the
        // result does not depend on how efsm stores its states.
        canBeSrcStates = new LinkedList<>(efsm.getStates());

        Collections.sort(canBeSrcStates, Comparator.comparing(EfsmState::toString));

        // visited and canBeSrcStates together stop a state from being queued twice;
        // createNewPhaseState checks both.
        visited = new LinkedHashSet<>();

        // States found later are appended at the tail by createNewPhaseState, so the loop ends
        // only when no path leads to a state that is not yet in the EFSM.
        while (!canBeSrcStates.isEmpty()) {
            final EfsmState src = canBeSrcStates.poll();

            visited.add(src);

            // Paths are keyed by source phase, so the state's phase selects the candidate paths.
            final Integer srcPhase = src.getPhase();

            if (srcPathMap.containsKey(srcPhase)) {
                final LinkedHashSet<GaddPath> phasePaths = srcPathMap.get(srcPhase);

                createTransitionsFrom(src, phasePaths);
            } else {
                // A phase with no outgoing paths leaves the state without outgoing transitions.
                Log.warn("No execution GADD paths for phase='%s'", srcPhase);
            }
        }

        // Only visited is cleared here; the loop has already emptied canBeSrcStates.
        visited.clear();
    }

    /**
     * Worklist fields shared by createTransitions and createNewPhaseState; they are valid only
     * during a createTransitions call.
     */
    private LinkedList<EfsmState> canBeSrcStates;
    private Set<EfsmState> visited;

    /**
     * Adds transitions from srcState along each path whose guard, clock, state precondition and
     * variable invariants can all hold together with the source state node.
     */
    private void createTransitionsFrom(EfsmState srcState, Set<GaddPath> paths) {
        for (GaddPath path: paths) {
            // Stops at once if the source state is no longer part of the EFSM.
            if (!efsm.containsState(srcState)) {
                break;
            }

            // The path's state predicates are conjoined into one precondition that the source
            // state must be able to satisfy.
            final Node preCond = Nodes.and(path.getState());

            final Node pathGuardNode = Nodes.and(path.getGuardNode(), preCond);
            final Node clockNode = path.getClockNode();
            final Node srcNode = srcState.getNode();

            final Node guardSatCond = getNodesWithInvariants(pathGuardNode, clockNode, srcNode);

            // An unsatisfiable conjunction means the path cannot fire from this state; for a
            // source x == 0 and a path requiring x == 1, the path is skipped.
            if (!SolverUtils.isSat(guardSatCond)) {
                continue;
            }

            addTransitionsFromSrc(srcState, path);
        }
    }

    /**
     * A null clock is left out of the conjunction; otherwise it is conjoined and its variables'
     * invariants are added too.
     */
    private Node getNodesWithInvariants(Node pathGuard, Node clock, Node srcState) {
        return (clock == null)
                ? ExprUtils.getConjunction(pathGuard, srcState, getNodeVarInvariants(pathGuard, srcState))
                : ExprUtils.getConjunction(clock, pathGuard, srcState,
                getNodeVarInvariants(clock, pathGuard, srcState));
    }

    /**
     * With several destinations, each transition's guard is strengthened by the weakest
     * precondition of that destination over the action, which splits the transitions by where the
     * action leads. For destinations x == 1 and x == 2 and action x := x + 1, the added conditions
     * are x == 0 and x == 1. With one destination the path's guarded action is used unchanged.
     */
    private void addTransitionsFromSrc(EfsmState src, GaddPath path) {
        final GuardedAction guardedAction = path.getGuardedAction();
        final Action action = guardedAction.getAction();
        final Set<EfsmState> dstStates = getDstStates(src, path);

        if (dstStates.size() > 1) {
            for (EfsmState dst : dstStates) {
                final CfgBlockStatement block = action.toBlock();
                final Node wpCond = CfgUtils.getWeakestPreCondition(dst.getNode(), block);
                final Node guard = Nodes.and(guardedAction.getGuardNode(), TransformerUtils.standardize(wpCond));
                // The clocks of the path's guarded action are kept on every split transition.
                final GuardedAction transitionData = new GuardedAction(guard, action, guardedAction.getClocks());

                efsm.addTransition(src, dst, transitionData);
            }
        } else if (dstStates.size() == 1) {
            final EfsmState dst = dstStates.iterator().next();

            efsm.addTransition(src, dst, guardedAction);
        }
    }

    /**
     * Creates state nodes either by enumerating values of state-like variables
     * or by orthogonalizing GADD path predicates split among state variables.
     *
     * @param stateVariables state-like variables.
     * @return a list of state nodes.
     */
    private List<Node> createStates(Set<NodeVariable> stateVariables) {
        // Value counts and least values are gathered first; minValueMap is filled here and read
        // later by createVarEquations.
        final StateVariableContainer container = createStateContainer(stateVariables);

        // Enumeration needs every variable to be bounded, a positive cap and a value product
        // within it. With cap 16, a boolean and a 3-bit vector give 2 * 8 = 16 and are enumerated;
        // with the default cap of -1 the code always falls through to path predicates.
        if (container.isComplete() && getStateMaxNum() > 0
                && container.getStateMaxNum().compareTo(BigInteger.valueOf(getStateMaxNum())) <= 0) {
            final List<List<Node>> states = new LinkedList<>();

            // Each enumerated variable adds one list of equations, one for each value, and the
            // product then picks one value per variable.
            for (NodeVariable stateVariable: stateVariables) {
                if (container.hasVariable(stateVariable)) {
                    final Integer varValueNum = container.getNum(stateVariable);

                    states.add(createVarEquations(stateVariable, varValueNum));
                }
            }

            // A product over no variables is one empty list, which conjunctions skips, so
            // createEfsm then adds the TRUE state.
            return conjunctions(cartesianProduct(states));
        }

        // Fallback: all paths of the current process from every source phase, with duplicates
        // dropped by the LinkedHashSet.
        final Collection<GaddPath> gaddPaths = new LinkedHashSet<>();
        final Collection<LinkedHashSet<GaddPath>> paths = srcPathMap.values();

        for (Set<GaddPath> pathSet: paths) {
            gaddPaths.addAll(pathSet);
        }

        // For each state variable, the groups of predicates on it, one group for each path that
        // has any.
        final Map<NodeVariable, Collection<Collection<Node>>> stateVarNodes = splitByVars(gaddPaths);
        final List<List<Node>> ortNodes = new LinkedList<>();
        final LinkedList<Collection<Collection<Node>>> preStates = new LinkedList<>(stateVarNodes.values());

        preStates.sort(
                Comparator.comparing(
                        l -> l.iterator().next().iterator().next().toString()
                )
        );

        // Each variable's predicate groups become one list of nodes, and the product then combines
        // one node per variable into a state.
        for (Collection<Collection<Node>> nodes: stateVarNodes.values()) {
            ortNodes.add(NodeOrthogonalizer.orthogonalizeNodes(nodes));
        }

        return conjunctions(cartesianProduct(ortNodes));
    }

    /**
     * minValueMap must already hold the variable, which createStateContainer ensures for every
     * variable it counts.
     */
    private List<Node> createVarEquations(NodeVariable variable, Integer valueNum) {
        final List<Node> equations = new LinkedList<>();

        // The candidate values run from the least value up, valueNum of them, each coerced to the
        // variable's type. A variable with invariant [2, 5] yields 2 through 5.
        for (int i = 0; i < valueNum; ++i) {
            final int intValue = minValueMap.get(variable).intValue() + i;
            final Node value = TypeConversion.coerce(NodeValue.newInteger(intValue), variable.getDataType());

            // Each equation fixes the variable to one candidate value and becomes one factor of
            // the state product.
            equations.add(Nodes.eq(variable, value));
        }

        return equations;
    }

    private StateVariableContainer createStateContainer(Set<NodeVariable> stateVariables) {
        // The counts are read only when their product does not exceed the int cap, so each fits.
        final Map<NodeVariable, Integer> valueNumMap = new LinkedHashMap<>();
        // The product of per-variable value counts, starting at 1 for the empty product. For
        // example, a boolean (2 values) and a 3-bit vector (8 values) give 16.
        BigInteger stateMaxNum = BigInteger.ONE;
        // Turns false on the first variable that has neither constant invariant bounds nor a
        // boolean or bit-vector type; the loop then stops with the maps partly filled.
        boolean complete = true;

        for (NodeVariable variable: stateVariables) {
            // The declaration is looked up from the root statement above the current EFSM, so efsm
            // must be set before this runs.
            final Statement topParent = StatementUtils.getTopParent(efsm);
            final DecStatement decStatement = StatementUtils.getVariableContainer(topParent, variable);
            final Declaration declaration = decStatement.getDeclaration(variable);

            if (declaration.containsInvariant()) {
                final Range invariant = declaration.getInvariant();

                final Node maxNode = invariant.getHigh();
                final Node minNode = invariant.getLow();

                // Both bounds must be constant values to be counted; an invariant such as [0, n]
                // falls through to the data type.
                if (ExprUtils.isKind(Node.Kind.VALUE, maxNode, minNode)) {
                    final NodeValue maxValue = (NodeValue) maxNode;
                    final NodeValue minValue = (NodeValue) minNode;

                    final BigInteger maxInt = maxValue.getInteger();
                    final BigInteger minInt = minValue.getInteger();

                    final BigInteger valueNum = getValueNum(maxInt, minInt);

                    valueNumMap.put(variable, valueNum.intValue());
                    minValueMap.put(variable, minInt);

                    stateMaxNum = stateMaxNum.multiply(valueNum);

                    // A declared invariant takes precedence over the data type. If either bound
                    // is not a constant value, the data type decides, as without an invariant.
                    continue;
                }
            }

            // An unsupported type, for example an integer variable without constant invariant
            // bounds, makes enumeration impossible, and createStates then uses path predicates.
            if (!constrainedDataType(variable)) {
                complete = false;
                break;
            }

            final DataType dataType = variable.getDataType();
            // These two calls throw only for other types, which constrainedDataType has already
            // excluded.
            final BigInteger maxInt = getMaxInt(dataType);
            final BigInteger minInt = getMinInt(dataType);

            final BigInteger valueNum = getValueNum(maxInt, minInt);

            valueNumMap.put(variable, valueNum.intValue());
            minValueMap.put(variable, minInt);

            stateMaxNum = stateMaxNum.multiply(valueNum);
        }

        return new StateVariableContainer(valueNumMap, stateMaxNum, complete);
    }

    private BigInteger getValueNum(BigInteger max, BigInteger min) {
        // The range is inclusive, so [0, 7] gives 8 values.
        return max.subtract(min).add(BigInteger.ONE);
    }

    /**
     * Only booleans and bit vectors have bounds here; any other type ends in an exception.
     */
    private BigInteger getMinInt(DataType dataType) {
        final DataTypeId typeId = dataType.getTypeId();

        switch (typeId) {
            case LOGIC_BOOLEAN:
                return BigInteger.ZERO;
            case BIT_VECTOR:
                final BitVector minVector = BitVector.newEmpty(dataType.getSize());

                // With every bit cleared the vector reads as 0 whatever its width, so a bit
                // vector's least value is 0.
                minVector.reset();

                return new BigInteger(minVector.toByteArray());
        }

        throw RetrascopeException.exception(LogMessage.UNSUPPORTED_TYPE, typeId);
    }

    private BigInteger getMaxInt(DataType dataType) {
        final DataTypeId typeId = dataType.getTypeId();

        switch (typeId) {
            case LOGIC_BOOLEAN:
                return BigInteger.ONE;
            case BIT_VECTOR:
                final BitVector maxVector = BitVector.newEmpty(dataType.getSize());

                // With every bit set, a 3-bit vector gives 7 and an 8-bit one gives 255 instead of
                // -1, since the sign argument of 1 keeps the top bit from being read as a sign.
                maxVector.setAll();

                // The bits are an unsigned value.
                return new BigInteger(1, maxVector.toByteArray());
        }

        throw RetrascopeException.exception(LogMessage.UNSUPPORTED_TYPE, typeId);
    }

    /**
     * Accepts exactly the two kinds getMinInt and getMaxInt handle, so a variable that passes
     * never triggers their exception.
     */
    private boolean constrainedDataType(NodeVariable variable) {
        return variable.isType(DataType.BOOLEAN) || variable.isType(DataTypeId.BIT_VECTOR);
    }

    /**
     * Creates conjunctions of nodes in lists skipping incompatible ones.
     *
     * @param lists lists of nodes (will be collapsed to single nodes).
     * @return conjunction nodes.
     */
    private List<Node> conjunctions(List<List<Node>> lists) {
        // Empty inner lists are skipped, so an empty product yields no nodes.
        final List<Node> conjunctions = new LinkedList<>();

        for (List<Node> list: lists) {
            if (!list.isEmpty()) {
                final Node conjunction = Nodes.and(list);

                // Combinations that contradict the invariants of their own variables are dropped;
                // for example, an equation x == 7 under an invariant limiting x to [0, 5] does not
                // become a state.
                if (SolverUtils.areCompatible(conjunction, getNodeVarInvariants(conjunction))) {
                    conjunctions.add(conjunction);
                }
            }
        }

        return conjunctions;
    }

    /**
     * Performs cartesian product of all lists of predicates.
     *
     * @param lists lists.
     * @return a list of lists to create a conjunction out of.
     */
    private List<List<Node>> cartesianProduct(List<List<Node>> lists) {
        // Recursive: the first list's elements are paired with every product of the rest, so [[a,
        // b], [c]] gives [[a, c], [b, c]]. If any list is empty, the whole result is empty.
        final List<List<Node>> resultLists = new LinkedList<>();

        // The product of no lists is one empty list; returning an empty result here would make the
        // recursion above return nothing.
        if (lists.isEmpty()) {
            resultLists.add(new LinkedList<>());
            return resultLists;
        }

        final List<Node> firstList = lists.get(0);
        final List<List<Node>> remainingLists = cartesianProduct(lists.subList(1, lists.size()));

        for (Node firstListElem : firstList) {
            for (List<Node> remainingList : remainingLists) {
                final List<Node> resultList = new LinkedList<>();

                resultList.add(firstListElem);
                resultList.addAll(remainingList);

                resultLists.add(resultList);
            }
        }

        return resultLists;
    }

    /**
     * Groups each path's state predicates by the single variable each one mentions. For paths {x
     * == 0, y == 1} and {x == 0}, x gets {{x == 0}} and y gets {{y == 1}}, because an equal group
     * from another path is dropped by the outer LinkedHashSet.
     */
    private Map<NodeVariable, Collection<Collection<Node>>> splitByVars(Collection<GaddPath> paths) {
        final Map<NodeVariable, Collection<Collection<Node>>> varNodeMap = new LinkedHashMap<>();

        for (GaddPath path : paths) {
            final Set<Node> state = path.getState();
            final Map<NodeVariable, Collection<Node>> varDepNodeMap = new LinkedHashMap<>();

            for (Node node : state) {
                final Collection<NodeVariable> variables = ExprUtils.getVariables(node);

                // Predicates without variables carry no state information and are left out.
                if (variables.isEmpty()) {
                    continue;
                }

                // Each remaining predicate must mention exactly one variable, so it can be filed
                // under that variable.
                InvariantChecks.checkTrue(variables.size() == 1);

                final NodeVariable variable = variables.iterator().next();

                if (varDepNodeMap.containsKey(variable)) {
                    varDepNodeMap.get(variable).add(node);
                } else {
                    final Collection<Node> set = new LinkedHashSet<>();

                    set.add(node);
                    varDepNodeMap.put(variable, set);
                }
            }

            for (Map.Entry<NodeVariable, Collection<Node>> varEntry : varDepNodeMap.entrySet()) {
                final NodeVariable stateVar = varEntry.getKey();
                final Collection<Node> stateDepNodes = varEntry.getValue();

                if (varNodeMap.containsKey(stateVar)) {
                    varNodeMap.get(stateVar).add(stateDepNodes);
                } else {
                    final Collection<Collection<Node>> pathCollections = new LinkedHashSet<>();

                    pathCollections.add(stateDepNodes);
                    varNodeMap.put(stateVar, pathCollections);
                }
            }
        }

        return varNodeMap;
    }

    /**
     * Extracts variable invariants from input node.
     *
     * @param nodes nodes to extract variable invariants from.
     * @return invariant node.
     */
    private Node getNodeVarInvariants(Node... nodes) {
        // When the current EFSM has no recorded process, no invariants are found and the result is
        // TRUE.
        final ModuleProcess process = efsmProcessMap.get(efsm.getName());
        final Map<NodeVariable, Node> invariants = new LinkedHashMap<>();

        for (Node node: nodes) {
            final Collection<NodeVariable> variables = ExprUtils.getVariables(node);

            for (NodeVariable variable: variables) {
                // Each variable's invariant is looked up once, even if it appears in several of
                // the given nodes.
                if (!invariants.containsKey(variable)) {
                    final Node invariant = process == null ? null : GaddEfsmTransformerUtils
                            .getInvariant(process, variable);

                    if (invariant != null) {
                        invariants.put(variable, invariant);
                    }
                }
            }
        }

        // TRUE for no invariants lets callers always conjoin the result.
        return invariants.isEmpty() ? Nodes.TRUE : Nodes.and(invariants.values());
    }

    /**
     * Extracts destination states from a state and a path.
     *
     * @param src source state.
     * @param path path.
     * @return set of destination state.
     */
    private Set<EfsmState> getDstStates(EfsmState src, GaddPath path) {
        // Finds where the path leads from src, always returning at least one state. If the action
        // writes a variable of the source node, existing states in the destination phase are
        // tested, and a new state is made when none fits. Otherwise the source node carries over
        // unchanged into the destination phase.
        final Integer dst = path.getDstPhase();
        final Node guard = path.getGuardNode();
        final Action action = path.getGuardedAction().getAction();

        final Node srcNode = src.getNode();
        final Set<EfsmState> destinations = new LinkedHashSet<>();

        final Set<NodeVariable> stateVars = new LinkedHashSet<>(ExprUtils.getVariables(srcNode));
        // The dependency test compares the variables the action defines with the variables in the
        // source state node.
        final boolean dependency = CollectionUtils.areIntersectedSets(action.getDefines(), stateVars);

        if (dependency) {
            // The precondition joins the source state, the path guard and their invariants, and is
            // shared by every candidate destination.
            final Node preCond = Nodes.and(srcNode, guard, getNodeVarInvariants(srcNode, guard));
            final CfgBlockStatement block = action.toBlock();

            for (EfsmState dstState : efsm.getStates()) {
                // Only states already in the destination phase are candidates.
                if (dstState.getPhase().equals(dst)) {
                    final Node dstNode = dstState.getNode();
                    final Node postCond = Nodes.and(dstNode, getNodeVarInvariants(dstNode));

                    final CfgBlockStatement actionBlock = action.toBlock();
                    final Node spCond = CfgUtils.getStrongestPostCondition(preCond, postCond, actionBlock);

                    // A satisfiable strongest postcondition means that some run of the action from
                    // the precondition can end in this destination state.
                    if (SolverUtils.isSat(spCond)) {
                        destinations.add(dstState);
                    }
                }
            }

            // No existing state fits, so a new one is made from the action's postcondition.
            if (destinations.isEmpty()) {
                final Node postCond = CfgUtils.getPostCondition(block);
                final Set<NodeVariable> currentEfsmVars = efsm.getStateVariables();

                final Pair<Node, Node> stateOtherPair = NodeUtils.splitByVar(postCond, currentEfsmVars);
                final Node stateDep = stateOtherPair.getLeft();
                final Node stateFreeOrAll = stateOtherPair.getRight();
                // When the postcondition has no part that depends on the EFSM's state variables,
                // the remaining part is used as the state node instead.
                final Node stateVarPart = (stateDep == null) ? stateFreeOrAll : stateDep;
                final EfsmState nextPhaseState = createNewPhaseState(dst, stateVarPart);

                destinations.add(nextPhaseState);
            }
        } else {
            // The action writes no state variable, so the state is kept. A source x == 1 in phase
            // 2 on a path to phase 3 that writes only y gives the state x == 1 in phase 3.
            final EfsmState nextPhaseState = createNewPhaseState(dst, srcNode);

            destinations.add(nextPhaseState);
        }

        return destinations;
    }

    /**
     * Creates a next phase state.
     *
     * @param dst destination phase number.
     * @param srcNode source state node.
     * @return created destination state or found dubbed state.
     */
    private EfsmState createNewPhaseState(Integer dst, Node srcNode) {
        // The new object is returned even when an equal state already exists; callers then add
        // transitions to the state that the EFSM considers equal.
        final EfsmState nextPhaseState = new EfsmState(srcNode, dst);

        // A state is added and queued only once, because containsState detects an equal state that
        // is already present.
        if (!efsm.containsState(nextPhaseState)) {
            efsm.addState(nextPhaseState);
            // A state that is already queued or already explored is not queued again, which stops
            // the worklist from cycling.
            if (!canBeSrcStates.contains(nextPhaseState) && !visited.contains(nextPhaseState)) {
                canBeSrcStates.add(nextPhaseState);
            }
        }

        return nextPhaseState;
    }

    /**
     * This is a container storing some state variable data.
     */
    static class StateVariableContainer {
        /**
         * Maps state-like variables to number of their equations.
         */
        final Map<NodeVariable, Integer> stateNumMap;
        /**
         * A state-like variables product.
         */
        final BigInteger stateMaxNum;
        /**
         * Indicates all state variables are complete.
         */
        final boolean complete;

        StateVariableContainer(
            Map<NodeVariable, Integer> stateNumMap,
            BigInteger stateMaxNum,
            boolean complete
        ) {
            this.stateNumMap = stateNumMap;
            this.stateMaxNum = stateMaxNum;
            this.complete = complete;
        }

        /**
         * Returns null for a variable that was never counted; createStates checks hasVariable
         * before calling it.
         */
        Integer getNum(NodeVariable variable) {
            return stateNumMap.get(variable);
        }

        BigInteger getStateMaxNum() {
            return stateMaxNum;
        }

        boolean hasVariable(NodeVariable variable) {
            return stateNumMap.containsKey(variable);
        }

        boolean isComplete() {
            return complete;
        }

        @Override
        public String toString() {
            return "StateVariableContainer{" +
                    "stateNumMap=" + stateNumMap +
                    ", stateMaxNum=" + stateMaxNum +
                    ", complete=" + complete +
                    '}';
        }
    }

    /**
     * A unique engine id.
     */
    public static final String ENGINE_ID = "gadd-efsm-transformer";

    /**
     * A state-like variable information string.
     */
    private static final String STATE_VAR_INFO = "Names of state-like variables";

    /**
     * A state-like variables engine parameter. Names are separated by the path separator.
     */
    public static final Parameter STATE_VARIABLES
        = new Parameter("state-vars", true, STATE_VAR_INFO);

    /**
     * State maximum number info message.
     */
    private static final String STATE_MAX_INFO = "Maximum number of EFSM states.";

    /**
     * Maximum number of EFSM states.
     */
    public static final Parameter STATE_NUM = new Parameter("state-max-num", true, STATE_MAX_INFO);

    /**
     * Default state maximum number value.
     */
    private static final int STATE_MAX_NUM = -1;
}
