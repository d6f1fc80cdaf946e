/*
 * Builds HLDDs from a control-flow graph as a depth-first walk calls its hooks, mirroring modules
 * onto a stack of HLDD modules. Each block records every value assigned to a variable, together
 * with the path condition formed by the enclosing switch cases. At process end each variable
 * becomes a diagram with one edge per distinct value, and every switch condition gets a guard
 * variable with a single-node HLDD. In modules with more than one non-concurrent process, each
 * such process gets a Boolean blocking variable, a blocking HLDD and an extra layer on its phase
 * HLDD. Registered versions that no array assignment used are undeclared at module end.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.hldd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.version.VersionRegistry;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.version.VersionUtils;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.version.Versions;
import ru.galrivex.retrascope.model.basis.DecStatement;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.hldd.Hldd;
import ru.galrivex.retrascope.model.hldd.HlddBuilder;
import ru.galrivex.retrascope.model.hldd.HlddConditionNode;
import ru.galrivex.retrascope.model.hldd.HlddEdge;
import ru.galrivex.retrascope.model.hldd.HlddModel;
import ru.galrivex.retrascope.model.hldd.HlddModule;
import ru.galrivex.retrascope.model.hldd.HlddProcess;
import ru.galrivex.retrascope.model.hldd.HlddTerminalNode;

/**
 *
 * The main visitor for GADD-HLDD conversion.
 * <p>
 * Collects the values assigned to every variable of a process together with their path conditions
 * and builds one HLDD per variable, plus HLDDs for the switch guards. If a module has several
 * non-concurrent processes, blocking variables and blocking HLDDs are created for them.
 */
final class GaddHlddVisitor extends CfgEmptyVisitor implements HlddBuilder
{

    /**
     * Receives each top-level HLDD module when its walk ends; nested modules are added to their
     * parent instead.
     */
    private final HlddModel hlddModel = new HlddModel();

    /**
     * Maps a switch condition node to its guard variable. It is cleared per process, so switches
     * on an equal condition within one process share a guard. The counter is never reset, so the
     * names guard0, guard1 and so on stay distinct across the whole walk.
     */
    private Map<Node, NodeVariable> guardVariables = new HashMap<>();
    private int guardCounter = 0;

    private HlddProcess hlddProcess;
    /**
     * Innermost module on top: pushed at module begin, popped at module end; processes are added
     * to, and phase variables looked up in, the top entry.
     */
    private final LinkedList<Module> moduleStack = new LinkedList<>();

    /**
     * Both are recomputed at every module begin by declareBlockingVariables.
     */
    private boolean needBlock = false;
    private Map<ModuleProcess, NodeVariable> blockingVars = new HashMap<>();

    /**
     * Phase variable of the current process when it is blocked. It is set in createBlockingHldds
     * and cleared only after constructHldds has read it.
     */
    private NodeVariable currentPhaseVar;

    private VersionRegistry versionRegistry = new VersionRegistry();
    /**
     * Arrays seen in assignment targets; never cleared, so it accumulates over every module
     * walked.
     */
    private Collection<NodeVariable> usedVersions = new HashSet<>();

    /**
     * Path conditions of the enclosing cases, innermost on top; re-created for each process.
     */
    private Stack<Node> conditionStack;
    /**
     * Variable, then assigned value, then the list of path conditions under which that value is
     * assigned; re-created for each process.
     */
    private Map<NodeVariable, Map<Node, List<Node>>> assignedValues;

    private static final String PHASE_BLOCK_NAME = "phase_block_";

    public GaddHlddVisitor()
    {
    }

    @Override
    public HlddModel getModel()
    {
        return hlddModel;
    }

    @Override
    public void onModuleBegin(Module module)
    {
        HlddModule hlddModule = new HlddModule(module);
        moduleStack.push(hlddModule);
        declareBlockingVariables(module, hlddModule);
        // Versions are read from the source module and checked against usedVersions when the
        // module ends.
        searchVersions(module);
    }

    @Override
    public void onModuleEnd(Module module)
    {
        Module hlddModule = moduleStack.pop();
        if (moduleStack.isEmpty())
            hlddModel.addModule(hlddModule);
        else
            moduleStack.peek().add(hlddModule);
        // Runs after the module has been attached to its parent or to the model, and undeclares
        // every registered version not recorded by collectUsedArrays.
        removeUnusedVersions(hlddModule);
    }

    @Override
    public void onProcessBegin(ModuleProcess process)
    {
        hlddProcess = new HlddProcess(process);
        // The process is attached and per-process state reset before createBlockingHldds, which
        // adds its blocking HLDD to this process.
        moduleStack.peek().add(hlddProcess);
        conditionStack = new Stack<>();
        assignedValues = new HashMap<>();
        guardVariables = new HashMap<>();
        createBlockingHldds(process);
        versionRegistry.initAllValues();
    }

    @Override
    public void onProcessEnd(ModuleProcess process)
    {
        // Variable HLDDs come before guard HLDDs, and both are built before currentPhaseVar is
        // cleared, because constructHldds reads it.
        constructHldds(process);
        constructGuardHldds();
        currentPhaseVar = null;
    }

    @Override
    public void onCaseBegin(CfgCaseStatement caseNode) {
        CfgSwitchStatement parent = (CfgSwitchStatement) caseNode.getParent();
        Node condition = parent.getCondition();
        // The guard was created by onSwitchBegin for the parent switch. Example: cases {1} and {2,
        // 3} plus a default give the default the path not(guard==1 or guard==2 or guard==3).
        NodeVariable guard = guardVariables.get(condition);
        if (caseNode.isDefault()) {
            // A default case is guarded by no value of the other cases, so that the edges of an
            // HLDD stay exclusive.
            List<Node> others = new LinkedList<>();
            for (int i = 0; i < parent.getStatementNum(); i++) {
                CfgCaseStatement other = (CfgCaseStatement) parent.getStatement(i);
                if (!other.isDefault()) {
                    for (NodeValue value : other.getValues()) {
                        others.add(Nodes.eq(guard, value));
                    }
                }
            }
            // A default that is the switch's only case gets TRUE.
            conditionStack.push(others.isEmpty() ? Nodes.TRUE : Nodes.not(Nodes.or(others)));
        } else {
            // create a path condition for this case
            Set<NodeValue> values = caseNode.getValues();
            if (values.size() > 0) {
                List<Node> conditions = new LinkedList<>();
                for (NodeValue value : values) {
                    conditions.add(Nodes.eq(guard, value));
                }
                // One value yields a bare equality and several yield an OR, e.g. {2, 3} gives
                // guard==2 or guard==3.
                conditionStack.push(conditions.size() > 1 ? Nodes.or(conditions) : conditions.get(0));
            } else {
                throw new RetrascopeException("Non-default case of %s has no values!", condition);
            }
        }
    }

    @Override
    public void onCaseEnd(CfgCaseStatement caseNode) {
        // Every onCaseBegin that returns pushes exactly one condition, so this pop keeps the stack
        // balanced.
        conditionStack.pop();
    }

    @Override
    public void onSwitchBegin(CfgSwitchStatement switchNode) {
        createGuardVariable(switchNode);
    }

    @Override
    public void onBlockBegin(CfgBlockStatement block) {
            Map<NodeVariable, Node> mapping = VersionUtils.getAssignmentMap(block.getAssignments(), versionRegistry, true);
            for (Map.Entry<NodeVariable, Node> entry : mapping.entrySet()) {
                NodeVariable variable = entry.getKey();
                Node value = entry.getValue();
                Map<Node, List<Node>> values = assignedValues.containsKey(variable) ?
                        assignedValues.get(variable) : new HashMap<Node, List<Node>>();
                // Equal value nodes from different blocks share one list, so their paths are later
                // ORed into a single edge.
                List<Node> paths = values.containsKey(value) ? values.get(value) : new LinkedList<Node>();
                // Nested cases give the AND of the whole stack, e.g. case guard0==1 enclosing case
                // guard1==2 gives guard0==1 and guard1==2. Outside any case the path is TRUE.
                if (conditionStack.size() > 1) {
                    paths.add(Nodes.and(conditionStack));
                } else if (conditionStack.size() == 1) {
                    paths.add(conditionStack.peek());
                } else if (conditionStack.empty()) {
                    paths.add(Nodes.TRUE);
                }
                values.put(value, paths);
                assignedValues.put(variable, values);
            }
            collectUsedArrays(mapping.keySet());
            // this is the end of the block
            versionRegistry.initAllValues();
    }

    /**
     * Each variable gets a three-level diagram: a condition root at level 0, one edge per distinct
     * value at level 1 ORing that value's paths, and the assigning terminal at level 2. Example: x
     * = a under p1 and p2 and x = b under p3 give edges (p1 or p2) -> a and p3 -> b.
     */
    private void constructHldds(ModuleProcess process) {
        for (Map.Entry<NodeVariable, Map<Node, List<Node>>> entry : assignedValues.entrySet()) {
            NodeVariable variable = entry.getKey();
            Map<Node, List<Node>> values = entry.getValue();
            Hldd hldd = new Hldd(variable);
            // Variables whose user data is a descriptor with an original variable are made
            // immediate.
            if (GaddHlddUtils.getOriginalVariable(variable) != null) {
                hldd.setImmediate();
            }
            HlddConditionNode root = new HlddConditionNode();
            root.setLevel(0);
            // to complete the Hldd structure, this is not the end of the construction
            hldd.addNode(root);
            hldd.setRootNode(root);
            for (Map.Entry<Node, List<Node>> valuePath : values.entrySet()) {
                HlddEdge edge = new HlddEdge(root);
                edge.addExpression(Nodes.or(valuePath.getValue()));
                edge.setLevel(1);
                root.addChild(edge);
                HlddTerminalNode assignment = new HlddTerminalNode(edge, variable, valuePath.getKey());
                assignment.setLevel(2);
                edge.addChild(assignment);
                hldd.addNode(edge);
                hldd.addNode(assignment);
            }
            // currentPhaseVar is non-null only for a non-concurrent process in a blocked module,
            // so that process has an entry in blockingVars.
            if (needBlock && variable.equals(currentPhaseVar)) {
                // add blocking operations for phase Hldds
                GaddHlddUtils.addBlockingNodes(hldd, blockingVars.get(process));
            }
            hlddProcess.add(hldd);
        }
    }

    private void constructGuardHldds() {
        List<Map.Entry<Node, NodeVariable>> entries = new ArrayList<>(guardVariables.entrySet());
        // Sorting by name fixes an order the HashMap leaves unspecified. The order is
        // lexicographic, so guard10 comes before guard2.
        entries.sort((o1, o2) -> GaddHlddUtils.compareVariablesByName(o1.getValue(), o2.getValue()));

        for (Map.Entry<Node, NodeVariable> entry : entries) {
            hlddProcess.add(GaddHlddUtils.createGuardHldd(entry.getKey(), entry.getValue()));
        }
    }

    private void declareBlockingVariables(Module module, HlddModule hlddModule) {
        // Blocking applies only with more than one non-concurrent process. Blocking variables are
        // numbered phase_block_0, phase_block_1 and so on in process order.
        needBlock = needsBlock(module);
        blockingVars = new HashMap<>();
        if (needBlock) {
            int num = 0;

            for (ModuleProcess process : module.getProcesses()) {
                // Every process is cast to CfgProcess, and only non-concurrent ones get a blocking
                // variable, declared in the HLDD module.
                if (!((CfgProcess)process).isConcurrent()) {
                    NodeVariable blockingVariable = new NodeVariable(PHASE_BLOCK_NAME + num, DataType.BOOLEAN);
                    blockingVars.put(process, blockingVariable);
                    num++;
                    hlddModule.declareVariable(blockingVariable);
                }
            }
        }
    }

    private boolean needsBlock(Module module) {
        int counter = 0;
        for (ModuleProcess process : module.getProcesses()) {
            if (!((CfgProcess)process).isConcurrent()) {
                counter++;
            }
        }
        return counter > 1;
    }

    private void createBlockingHldds(ModuleProcess process) {
        // The blocking HLDD receives the map of all blocking variables, so its conditions can test
        // the phases of the other processes.
        if (needBlock && !((CfgProcess) process).isConcurrent()) {
            currentPhaseVar = GaddHlddUtils.getPhaseVariable(moduleStack.peek(), process);
            // A process without phase metadata has no phase to hold, so it gets no blocking HLDD.
            if (currentPhaseVar != null) {
                NodeVariable blockingVar = blockingVars.get(process);
                Hldd blockingVarHldd = GaddHlddUtils.constructBlockingVarHldd(moduleStack.peek(), blockingVar,
                        currentPhaseVar, blockingVars);
                hlddProcess.add(blockingVarHldd);
            }
        }
    }

    private void createGuardVariable(CfgSwitchStatement switchNode) {
        // Only the first switch on a given condition creates a variable, typed with the
        // condition's data type.
        if (!guardVariables.keySet().contains(switchNode.getCondition())) {
            NodeVariable variable = new NodeVariable("guard" + guardCounter, switchNode.getCondition().getDataType());
            guardVariables.put(switchNode.getCondition(), variable);
            guardCounter++;
        }
    }

    private void collectUsedArrays(Collection<NodeVariable> targets) {
        for (NodeVariable variable : targets) {
            // For a target whose user data is an operation, operand 0 is taken as the array
            // variable and marked used, so removeUnusedVersions keeps it.
            if (variable.getUserData() instanceof NodeOperation) {
                NodeOperation node = (NodeOperation) variable.getUserData();
                NodeVariable array = (NodeVariable) node.getOperand(0);
                usedVersions.add(array);
            }
        }
    }

    private void removeUnusedVersions(DecStatement stmt) {
        // Works on a copy, so the registry itself is unchanged. Example: registered versions {a1,
        // a2} with a1 marked used leave only a2 to be undeclared.
        Collection<NodeVariable> unusedVersions = new ArrayList<>(versionRegistry.getAllVersions());
        unusedVersions.removeAll(usedVersions);
        for (NodeVariable variable : unusedVersions) {
            stmt.removeDeclaration(variable);
        }
    }

    private void searchVersions(DecStatement stmt) {
        addToRegistry(VersionUtils.getVersionMap(stmt));
    }

    private void addToRegistry(Map<NodeVariable, List<NodeVariable>> versionMap) {
        for (Map.Entry<NodeVariable, List<NodeVariable>> entry : versionMap.entrySet()) {
            // Variables with an empty version list are not registered.
            if (!entry.getValue().isEmpty()) {
                versionRegistry.addVersions(new Versions(entry.getKey(), entry.getValue()));
            }
        }
    }

}
