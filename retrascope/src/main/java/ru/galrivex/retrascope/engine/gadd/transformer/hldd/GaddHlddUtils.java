package ru.galrivex.retrascope.engine.gadd.transformer.hldd;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.hldd.Hldd;
import ru.galrivex.retrascope.model.hldd.HlddConditionNode;
import ru.galrivex.retrascope.model.hldd.HlddEdge;
import ru.galrivex.retrascope.model.hldd.HlddNode;
import ru.galrivex.retrascope.model.hldd.HlddTerminalNode;

/**
 * Utility class for GADD-HLDD conversion.
 */
public final class GaddHlddUtils {

    private GaddHlddUtils() {}

    /**
     * Returns phase variable for a Process. It is presumed that process has
     * {@code MetaInfoType.PHASE_VAR_NAME} metainfo.
     * @param module module containing the process.
     * @param process the process for which the phase variable is required.
     * @return the phase variable for the process, or {@code null} if the process has no such metainfo.
     */
    public static NodeVariable getPhaseVariable(Module module, ModuleProcess process)
    {
        InvariantChecks.checkNotNull(process);
        InvariantChecks.checkNotNull(module);
        if (process.hasMetaInfo(MetaInfoType.PHASE_VAR_NAME))
        {
            String phaseVarName = process.getStringMetaInfo(MetaInfoType.PHASE_VAR_NAME);
            return module.getVariable(phaseVarName);
        }
        return null;
    }

    /**
     * Constructs Hldd which keeps blocking variable values.
     * @param module module containing the processes;
     * @param blockingVariable corresponding blocking variable;
     * @param phaseVar phase variable of current process
     * @param blockingVars collection of all blocking vars to be able to block the current process.
     * @return ready Hldd with blocking variable conditions, immediate.
     */
    public static Hldd constructBlockingVarHldd(Module module, NodeVariable blockingVariable,
                                                NodeVariable phaseVar,
                                                 Map<ModuleProcess, NodeVariable> blockingVars)
    {
        // The result is a three-level tree: a condition root at level 0, two edges at level 1 and
        // boolean terminals at level 2. Take processes A, B and C with phase variables pa, pb and
        // pc. For A, the variable becomes true on pa == 0 && (pb != 0 || pc != 0). It becomes
        // false on pa == 0 && pb == 0 && pc == 0.
        Hldd hldd = new Hldd(blockingVariable);
        HlddConditionNode rootNode = new HlddConditionNode();
        rootNode.setLevel(0);
        hldd.addNode(rootNode);
        hldd.setRootNode(rootNode);
        HlddEdge trueValEdge = new HlddEdge(rootNode);
        rootNode.addChild(trueValEdge);
        trueValEdge.addExpression(constructTrueEdgeCondition(module, phaseVar, blockingVars));
        trueValEdge.setLevel(1);
        hldd.addNode(trueValEdge);
        HlddTerminalNode trueNode = new HlddTerminalNode(trueValEdge, blockingVariable, NodeValue.newBoolean(true));
        trueValEdge.addChild(trueNode);
        trueNode.setLevel(2);
        hldd.addNode(trueNode);
        HlddEdge falseValEdge = new HlddEdge(rootNode);
        rootNode.addChild(falseValEdge);
        falseValEdge.addExpression(constructFalseEdgeCondition(module, blockingVars));
        falseValEdge.setLevel(1);
        hldd.addNode(falseValEdge);
        HlddTerminalNode falseNode = new HlddTerminalNode(falseValEdge, blockingVariable, NodeValue.newBoolean(false));
        falseValEdge.addChild(falseNode);
        falseNode.setLevel(2);
        hldd.addNode(falseNode);
        // Immediate, so that a process back in phase 0 is held at once (false otherwise).
        hldd.setImmediate();
        return hldd;
    }

    private static Node constructTrueEdgeCondition(Module module, NodeVariable phaseVariable,
                                                        Map<ModuleProcess, NodeVariable> blockingVars) {

        // preparation:
        ArrayList<NodeVariable> otherPhaseVars = new ArrayList<>();
        for (ModuleProcess process : blockingVars.keySet()) {
            NodeVariable otherVar = getPhaseVariable(module, process);
            // Comparison is by equality, so the current process never appears in the disjunction
            // of other phases. Processes without phase metadata add no condition.
            if (otherVar != null && !Objects.equals(otherVar, phaseVariable)) {
                otherPhaseVars.add(otherVar);
            }
        }

        // block cond
        int size = phaseVariable.getDataType().getSize();
        // The zero literal takes the phase variable's own bit width, so both sides of the
        // comparison have the same type.
        Node blockCond = Nodes.eq(phaseVariable, new NodeValue(Data.newBitVector(0, size)));

        // other cond:
        ArrayList<Node> otherCond =
                new ArrayList<>();
        for (NodeVariable var : otherPhaseVars) {
            int otherSize = var.getDataType().getSize();
            otherCond.add(Nodes.noteq(var, NodeValue.newBitVector(0, otherSize)));
        }
        // This disjunction holds when at least one other process is in a nonzero phase.
        Node otherCondDisj = ExprUtils.getDisjunction(otherCond.toArray(new Node[0]));

        // result
        return ExprUtils.getConjunction(blockCond, otherCondDisj);
    }

    private static Node constructFalseEdgeCondition(Module module, Map<ModuleProcess, NodeVariable> blockingVars) {
        ArrayList<Node> conditions = new ArrayList<>();
        // block cond
        for (ModuleProcess process : blockingVars.keySet()) {
            NodeVariable phaseVar = getPhaseVariable(module,process);
            // Processes without phase metadata add no condition.
            if (phaseVar != null) {
                int size = phaseVar.getDataType().getSize();
                conditions.add(Nodes.eq(phaseVar, new NodeValue(Data.newBitVector(0, size))));
            }
        }
        return ExprUtils.getConjunction(conditions.toArray(new Node[0]));
    }

    /**
     * Adds nodes for blocking conditions in Hldds which are added from blocking processes.
     * <p>
     * @param hldd Constructed from a non-concurrent process,
     *             which is affected by possible process blocking;
     * @param blockVar a variable, which manages the current variable across the module.
     */
    public static void addBlockingNodes(Hldd hldd, NodeVariable blockVar) {
        // This wraps the existing tree under a new root that tests blockVar. The false edge leads
        // to the old tree. The true edge is the default and assigns the phase variable to itself,
        // so the phase holds while the process is blocked.
        HlddConditionNode rootNode = new HlddConditionNode(null, blockVar);
        HlddEdge falseEdge = new HlddEdge(rootNode);
        falseEdge.addExpression(NodeValue.newBoolean(false));
        rootNode.addChild(falseEdge);
        falseEdge.addChild(hldd.getRootNode());
        // The old root is re-parented so that walking upward from it reaches the new root.
        hldd.getRootNode().setParent(falseEdge);
        HlddEdge trueEdge = new HlddEdge(rootNode);
        trueEdge.setDefault();
        trueEdge.addExpression(NodeValue.newBoolean(true));
        rootNode.addChild(trueEdge);
        NodeVariable currentPhaseVar = hldd.getVariable();
        HlddTerminalNode assignment = new HlddTerminalNode(trueEdge, currentPhaseVar, currentPhaseVar);
        trueEdge.addChild(assignment);

        // recalculating levels
        falseEdge.setLevel(hldd.getRootNode().getLevel() - 1);
        trueEdge.setLevel(falseEdge.getLevel());
        rootNode.setLevel(falseEdge.getLevel() - 1);
        assignment.setLevel(falseEdge.getLevel() + 1);

        hldd.addNode(rootNode);
        hldd.addNode(falseEdge);
        hldd.addNode(trueEdge);
        hldd.addNode(assignment);
        hldd.setRootNode(rootNode);
    }

    /**
     * Creates an Hldd for guards which are present in switch statements. The Hldd must have one result - Terminal node.
     * The guard variable will be equal to the switched variable.
     * <p>
     * @param switchNode corresponding switch which is switched by the target variable;
     *                   will be assigned to the result node as an assignment;
     * @param guardVariable variable, corresponding to the switched variable.
     * @return ready Hldd with all needed node types.
     */
    public static Hldd createGuardHldd(Node switchNode, NodeVariable guardVariable) {
        // The HLDD has a single terminal node that serves as both root and result, and it is
        // marked immediate.
        Hldd result = new Hldd(guardVariable);
        HlddTerminalNode singleNode = new HlddTerminalNode(guardVariable, switchNode);
        singleNode.setLevel(0);
        result.addNode(singleNode);
        result.setRootNode(singleNode);
        result.setImmediate();
        return result;
    }

    /**
     * Search for nodes of Hldd, assigning values different from current assignment target, and remove them.
     * @param newHldd an Hldd to be corrected;
     * @param variable current assignment target, all nodes, assigning another variables should be removed.
     * @return corrected Hldd.
     */
    public static Hldd removeWrongVariableNodes(Hldd newHldd, NodeVariable variable) {
        // Any terminal assigning a different target variable is dropped. Surviving terminals are
        // attached again to their parent edge.
        newHldd.setVariable(variable);
        for (HlddNode node : newHldd.getNodes()) {
            if (node.isTerminal()) {
                if (!((HlddTerminalNode)node).getTargetVariable().equals(variable)) {
                    newHldd.removeNode(node);
                } else {
                    HlddEdge parent = (HlddEdge)node.getParent();
                    if (parent != null) {
                        // re-attach the kept node to its parent edge
                        parent.addChild(node);
                    }
                }
            }
        }
        // this is for very simple Hldd's
        if (newHldd.getNodes().size() == 1) {
            newHldd.setRootNode(newHldd.getNodes().iterator().next());
        }
        return newHldd;
    }

    public static int getVersionNumber(NodeVariable variable) {
        VariableDescriptor descriptor = getDescriptor(variable);
        if (descriptor != null && descriptor.getOriginalVariable() != null) {
            // -1 means the variable is not a version: it has no descriptor or no original
            // variable.
            return descriptor.getVersionNumber();
        }
        return -1;
    }

    public static NodeVariable getOriginalVariable(NodeVariable variable) {
        VariableDescriptor descriptor = getDescriptor(variable);
        if (descriptor != null) {
            return descriptor.getOriginalVariable();
        }
        return null;
    }

    private static VariableDescriptor getDescriptor(NodeVariable variable) {
        // User data can also hold other objects, such as the NodeOperation read in
        // collectUsedArrays. Those yield no descriptor.
        if (variable.getUserData() instanceof VariableDescriptor) {
            return ((VariableDescriptor) variable.getUserData());
        }
        return null;
    }

    public static boolean isStore(Node node) {
        return node instanceof NodeOperation && ((NodeOperation)node).getOperationId() == StandardOperation.STORE;
    }

    public static boolean isSelect(Node node) {
        return node instanceof NodeOperation && ((NodeOperation)node).getOperationId() == StandardOperation.SELECT;
    }

    /**
     * This is a lexicographic comparison, so "guard10" orders before "guard2".
     */
    public static int compareVariablesByName(NodeVariable first, NodeVariable second) {
        return first.getName().compareTo(second.getName());
    }

}
