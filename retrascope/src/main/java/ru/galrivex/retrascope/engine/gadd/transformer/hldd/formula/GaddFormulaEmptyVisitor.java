/*
 * Builds an HLDD model while a CFG is walked. Module begin and end events keep a stack: a nested
 * module is attached to its enclosing module, and only an outermost module goes into the model,
 * reusing a model module of the same name. Each process begin adds a new HlddProcess to the
 * current module and resets the per-process containers. Subclasses fill variableValueMap while
 * visiting blocks, and process end turns that map into a conjunction of equalities that becomes
 * the process invariant. When use-def collection is on, each finished process goes to the
 * collector, and its map is stored in the model at model end.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.hldd.formula;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.hldd.Hldd;
import ru.galrivex.retrascope.model.hldd.HlddBuilder;
import ru.galrivex.retrascope.model.hldd.HlddModel;
import ru.galrivex.retrascope.model.hldd.HlddModule;
import ru.galrivex.retrascope.model.hldd.HlddProcess;
import ru.galrivex.retrascope.model.hldd.HlddTerminalNode;

/*
* General interaction with HLDD model
* */
public abstract class GaddFormulaEmptyVisitor extends CfgEmptyVisitor implements HlddBuilder {

    protected final HlddModel hlddModel;
    /**
     * Modules under construction; the top of the stack is the current module.
     */
    protected final LinkedList<Module> moduleStack;
    protected HlddProcess hlddProcess;
    /**
     * False unless setCollectUseDef is called, which must happen before the walk to take effect.
     */
    protected boolean collectUseDef;
    protected final UseDefCollector collector;
    /*
    * Set of variables defined within current process.
    * */
    protected Set<NodeVariable> definedVariables;
    /**
     * Maps each assigned left-hand node to its value; the last value put for a key wins.
     */
    protected Map<Node, Node> variableValueMap;
    protected Node currentCase;

    public GaddFormulaEmptyVisitor(HlddModel model) {
        this.hlddModel = model;
        this.moduleStack = new LinkedList<>();
        this.collectUseDef = false;
        this.collector = new UseDefCollector();
        this.definedVariables = new HashSet<>();
        this.variableValueMap = new HashMap<>();
    }

    public void setCollectUseDef(boolean collectUseDef) {
        this.collectUseDef = collectUseDef;
    }

    @Override
    public HlddModel getModel() {
        return hlddModel;
    }

    @Override
    public void onModelEnd(Model model) {
        if (collectUseDef) {
            hlddModel.setUseDefMap(collector.getUseDefMap());
        }
    }

    @Override
    public void onModuleBegin(Module module) {
        // A top-level model module with the same name is reused instead of being created, and
        // because it is already in the model, onModuleEnd does not add it again.
        HlddModule hlddModule = get(module);
        if (hlddModule == null) {
            hlddModule = new HlddModule(module);
        }
        moduleStack.push(hlddModule);
    }

    @Override
    public void onModuleEnd(Module module) {
        // Each end must match an earlier begin; popping an empty LinkedList throws
        // NoSuchElementException.
        Module hlddModule = moduleStack.pop();
        if (moduleStack.isEmpty()) {
            if (!contains(module)) {
                hlddModel.addModule(hlddModule);
            }
        } else {
            // After the pop, the top of the stack is the enclosing module, which takes the nested
            // one.
            getCurrentModule().add(hlddModule);
        }
    }

    private boolean contains(Module module) {
        return get(module) != null;
    }

    private HlddModule get(Module module) {
        for (Module hlddModule: hlddModel.getModules()) {
            // Matches by name only and searches only the model's top-level modules; the first
            // match wins.
            if (hlddModule.getName().equals(module.getName())) {
                return (HlddModule) hlddModule;
            }
        }
        return null;
    }

    @Override
    public void onProcessBegin(ModuleProcess process) {
        hlddProcess = new HlddProcess(process);
        getCurrentModule().add(hlddProcess);
        // Fresh containers keep one process's assignments out of the next process's invariant.
        definedVariables = new HashSet<>();
        variableValueMap = new HashMap<>();
    }

    @Override
    public void onProcessEnd(ModuleProcess process) {
        // Relies on onProcessBegin having set hlddProcess for this process.
        hlddProcess.setInvariant(getInvariant());
        if (collectUseDef) {
            collector.updateContainer(process);
        }
    }

    /*
    * variableValueMap is modified by onBlockBegin visitor
    * when block of cfg is processed.
    * */
    protected Node getInvariant() {
        Collection<Node> assignments = new LinkedList<>();
        // Iteration follows HashMap order, so the order of the conjuncts is not fixed; {x->1,
        // y->z} gives and(x==1, y==z) in either order.
        for (Map.Entry<Node, Node> entry: variableValueMap.entrySet()) {
            assignments.add(Nodes.eq(entry.getKey(), entry.getValue()));
        }
        return Nodes.and(assignments);
    }

    protected Module getCurrentModule() {
        Module module = moduleStack.peek();
        // LinkedList.peek returns null on an empty stack, which is turned into a
        // RetrascopeException here.
        if (module == null) {
            throw new RetrascopeException("Module stack is empty!");
        }
        return module;
    }
    
    protected Map<NodeVariable, Node> getAssignmentMap(Collection<Assignment> assignments) {
        InvariantChecks.checkNotNull(assignments);
        // LinkedHashMap keeps the assignments in order; a later assignment to the same variable
        // replaces the value but keeps the first position.
        Map<NodeVariable, Node> mapping = new LinkedHashMap<>();
        for (Assignment assignment: assignments) {
            mapping.put(assignment.getVariable(), assignment.getRight());
        }
        return mapping;
    }

    /*
    * Default case condition is the negation of all
    * non-default case conditions of the switch.
    * */
    protected Node getDefaultCaseCondition(CfgCaseStatement defCase) {
        CfgSwitchStatement parent = (CfgSwitchStatement) defCase.getParent();
        List<Node> cases = new LinkedList<>();
        for (int i = 0; i < parent.getStatementNum(); ++i) {
            // Assumes every child of the switch is a case statement; any other child causes a
            // ClassCastException.
            CfgCaseStatement caseStatement = (CfgCaseStatement) parent.getStatement(i);
            if (!caseStatement.isDefault()) {
                // Example: for cases {1} and {2,3} on s, the result is not(or(s==1, or(s==2,
                // s==3))).
                cases.add(getCaseCondition(caseStatement));
            }
        }
        return Nodes.not(Nodes.or(cases));
    }

    protected Node getCaseCondition(CfgCaseStatement caseNode) {
        Set<NodeValue> values = caseNode.getValues();
        Node condition = ((CfgSwitchStatement) caseNode.getParent()).getCondition();
        if (values.size() > 0) {
            List<Node> conditions = new LinkedList<>();
            for (NodeValue value: values) {
                conditions.add(Nodes.eq(condition, value));
            }
            // A single value is returned as a bare equality; values {1,2} on s give or(s==1,
            // s==2).
            return conditions.size() > 1 ? Nodes.or(conditions) : conditions.get(0);
        }
        // Reached when a case has no values, for example a default case passed here instead of to
        // getDefaultCaseCondition.
        throw new RetrascopeException("Non-default case of %s has no values!", condition);
    }

    protected void addHldd(NodeVariable variable, Node value, boolean isImmediate) {
        // Builds a one-node HLDD whose root is a terminal holding the value, and adds it to the
        // current process.
        Hldd hldd = new Hldd(variable);
        HlddTerminalNode node = new HlddTerminalNode(variable, value);
        hldd.addNode(node);
        hldd.setRootNode(node);
        if (isImmediate) {
            hldd.setImmediate();
        }
        hlddProcess.add(hldd);
    }

}
