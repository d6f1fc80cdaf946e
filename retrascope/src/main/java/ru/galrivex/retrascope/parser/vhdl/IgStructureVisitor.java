/*
 * Converts a zamia instantiation-graph design into a control-flow model. visit(IGStructure,
 * PathName) walks a structure, turns each process into a CfgProcess added to the top-level
 * CfgModule, and declares each container's non-constant objects as module variables. Before any
 * process is visited, it records, for every instantiation, which formal port objects map to which
 * actual objects. It also queues the instantiation's id against each process of the instantiated
 * module, so visitProcess can select the matching mapping. Sequential statements are dispatched by
 * the inherited visitor to the visitX methods, which append to a shared statement list; nested
 * bodies and inlined subprogram calls are built by copy visitors that collect into their own
 * lists. Expressions are translated by the paired IgOperationVisitor and variables by the
 * VariableBuilder, and both are handed a reference back to this visitor.
 */
package ru.galrivex.retrascope.parser.vhdl;

import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.zamia.SourceLocation;
import org.zamia.ZamiaException;
import org.zamia.instgraph.IGConcurrentStatement;
import org.zamia.instgraph.IGContainer;
import org.zamia.instgraph.IGContainerItem;
import org.zamia.instgraph.IGDefaultSequentialStatementVisitor;
import org.zamia.instgraph.IGInstantiation;
import org.zamia.instgraph.IGItem;
import org.zamia.instgraph.IGManager;
import org.zamia.instgraph.IGMapping;
import org.zamia.instgraph.IGModule;
import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationArrayAggregate;
import org.zamia.instgraph.IGOperationAttribute;
import org.zamia.instgraph.IGOperationInvokeSubprogram;
import org.zamia.instgraph.IGOperationObject;
import org.zamia.instgraph.IGProcess;
import org.zamia.instgraph.IGRange;
import org.zamia.instgraph.IGRecordField;
import org.zamia.instgraph.IGSequenceOfStatements;
import org.zamia.instgraph.IGSequentialAssert;
import org.zamia.instgraph.IGSequentialAssignment;
import org.zamia.instgraph.IGSequentialExit;
import org.zamia.instgraph.IGSequentialIf;
import org.zamia.instgraph.IGSequentialLoop;
import org.zamia.instgraph.IGSequentialNext;
import org.zamia.instgraph.IGSequentialProcedureCall;
import org.zamia.instgraph.IGSequentialReport;
import org.zamia.instgraph.IGSequentialReturn;
import org.zamia.instgraph.IGSequentialStatement;
import org.zamia.instgraph.IGSequentialWait;
import org.zamia.instgraph.IGStaticValue;
import org.zamia.instgraph.IGStructure;
import org.zamia.instgraph.IGSubProgram;
import org.zamia.instgraph.IGType;
import org.zamia.instgraph.IGTypeStatic;
import org.zamia.instgraph.interpreter.IGInterpreterRuntimeEnv;
import org.zamia.util.PathName;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.CfgAssertStatement;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgLoopStatement;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgWaitStatement;
import ru.galrivex.retrascope.parser.vhdl.mapper.IgSubprogramMapper;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogMessage;

/**
 * Each instance owns one statement list and one current process. A copy made by the private
 * constructor gets shallow copies of the mapping maps: top-level entries it adds or removes stay
 * local, but the inner deques and maps are the same objects as the original's.
 */
final class IgStructureVisitor extends IGDefaultSequentialStatementVisitor {

    private final IGManager manager;

    /**
     * Used to compute static types and their bounds when a declaration needs a default initial
     * value.
     */
    private final IGInterpreterRuntimeEnv runtimeEnv;

    private final CfgModule topLevel;

    /**
     * Statements built by the visitX methods land here in visit order. visitProcess moves them
     * into a process and then empties the list, so the list must be empty whenever a process
     * starts.
     */
    private final List<Statement> statements;

    /**
     * Process whose body is being built, or null between processes; copies made for nested bodies
     * take it over from their parent.
     */
    private CfgProcess process;

    private VariableBuilder builder;

    /**
     * Maps a process DBID to a queue of instantiation DBIDs. The queue is filled by
     * collectMappings(IGInstantiation) in the order instantiations are met and consumed from the
     * head by visitProcess, so the n-th visit of a shared process uses the n-th instantiation's
     * mappings.
     */
    private Map<Long, Deque<Long>> processInstMap;

    /**
     * DBID of the instantiation whose port mappings apply to the process now being visited, or
     * null when there is none; every mapping lookup below goes through it.
     */
    private Long instanceId;

    /**
     * Per instantiation DBID, maps each formal port object to its actual object, after resolution
     * by getActual.
     */
    private Map<Long, Map<IGObject, IGObject>> instIgObjMap;

    /**
     * Per instantiation DBID, maps both the formal and the actual port objects to the operation
     * that names them in the port map.
     */
    private Map<Long, Map<IGObject, IGOperation>> instIgOperationMap;

    /**
     * Used as a stack: push adds to the front, so getPathPrefix lists the innermost name first.
     */
    private LinkedList<String> namePath;

    private Map<IGObject, String> namePrefixMap;

    /**
     * Maps a subprogram tag to the variable that receives its return value; only subprograms with
     * a return type get an entry.
     */
    private final Map<String, NodeVariable> progReturnMap;

    /**
     * Tags of the subprogram calls being inlined, innermost on top; visitReturn reads the top one.
     */
    private final Deque<String> progTags;

    /**
     * Maps a formal parameter's human-readable text to the actual argument of the call being
     * inlined; emptied after each call.
     */
    private Map<String, IGOperation> progParams;

    /**
     * The three severity texts are matched case-insensitively in getSeverity; any other text falls
     * back to ERROR.
     */
    private static final String SEVERITY_NOTE = "NOTE";

    private static final String SEVERITY_WARN = "WARNING";

    private static final String SEVERITY_FAIL = "FAILURE";

    IgStructureVisitor(IGManager manager, IGInterpreterRuntimeEnv runtimeEnv, CfgModule module) {
        // Java forbids using this before the superclass constructor returns, so the operation
        // visitor is created here without a parent and is linked back to this visitor in the step
        // after the null check.
        super(new IgOperationVisitor());
        InvariantChecks.checkNotNull(module);
        getOperationCfgVisitor().setParentVisitor(this);
        // The builder receives this visitor while manager, runtimeEnv and topLevel are still
        // unassigned.
        setBuilder(new VariableBuilder(this));
        this.manager = manager;
        this.runtimeEnv = runtimeEnv;
        this.topLevel = module;
        this.statements = new LinkedList<>();
        this.progReturnMap = new LinkedHashMap<>();
        this.progTags = new LinkedList<>();
        this.progParams = new LinkedHashMap<>();
        this.processInstMap = new LinkedHashMap<>();
        this.instIgObjMap = new LinkedHashMap<>();
        this.instIgOperationMap = new LinkedHashMap<>();
        this.namePath = new LinkedList<>();
        this.namePrefixMap = new LinkedHashMap<>();
    }

    private IgStructureVisitor(IgStructureVisitor visitor) {
        // Delegating to the package constructor gives the copy a fresh statement list,
        // return-variable map and tag stack, plus its own operation visitor and builder. Only the
        // fields assigned below carry over.
        this(visitor.getManager(), visitor.getRuntimeEnv(), visitor.getTopLevelModule());
        this.process = visitor.getProcess();
        // new LinkedHashMap copies only the outer map: the copy can add or remove entries on its
        // own, but the inner deques and maps are shared with the original.
        this.progParams = new LinkedHashMap<>(visitor.progParams);
        this.processInstMap = new LinkedHashMap<>(visitor.processInstMap);
        this.instIgObjMap = new LinkedHashMap<>(visitor.instIgObjMap);
        this.instIgOperationMap = new LinkedHashMap<>(visitor.instIgOperationMap);
        this.instanceId = visitor.instanceId;
        this.namePath = new LinkedList<>(visitor.namePath);
        this.namePrefixMap = new LinkedHashMap<>(visitor.namePrefixMap);
    }

    IgOperationVisitor getOperationCfgVisitor() {
        return (IgOperationVisitor) this.fOperationVisitor;
    }

    CfgModule getTopLevelModule() {
        return this.topLevel;
    }

    public List<Statement> getStatements() {
        return statements;
    }

    IGInterpreterRuntimeEnv getRuntimeEnv() {
        return this.runtimeEnv;
    }

    public IGManager getManager() {
        return this.manager;
    }

    public CfgProcess getProcess() {
        return process;
    }

    private void setProcess(CfgProcess process) {
        this.process = process;
    }

    public VariableBuilder getBuilder() {
        return this.builder;
    }

    private void setBuilder(VariableBuilder builder) {
        this.builder = builder;
    }

    private void registerMapping(IGMapping mapping) {
        // Keyed by the formal's human-readable text, as looked up by hasFormalArg and
        // getActualArg; a later mapping with the same text replaces the earlier one.
        this.progParams.put(mapping.getFormal().toHRString(), mapping.getActual());
    }

    void clearMappings() {
        this.progParams.clear();
    }

    String getPathPrefix() {
        // If "top" is pushed and then "u1", the prefix is "u1_top"; an empty path gives an empty
        // string.
        return StringUtils.join(namePath, "_");
    }

    private void putToNamePath(String name) {
        namePath.push(name);
    }

    private void popPrefix() {
        // poll removes the most recently pushed name and does nothing on an empty path.
        namePath.poll();
    }

    void storeNamePrefix(IGObject igObject, String prefix) {
        namePrefixMap.put(igObject, prefix);
    }

    boolean hasNamePrefix(IGObject igObject) {
        return namePrefixMap.containsKey(igObject);
    }

    String getNamePrefix(IGObject igObject) {
        return namePrefixMap.get(igObject);
    }

    boolean hasFormalArg(String formalArg) {
        return progParams.containsKey(formalArg);
    }

    IGOperation getActualArg(String formalArg) {
        return progParams.get(formalArg);
    }

    boolean hasProgramElaborated(String subProgramTag) {
        return progReturnMap.containsKey(subProgramTag);
    }

    NodeVariable getReturnVar(String subProgramTag) {
        return progReturnMap.get(subProgramTag);
    }

    private void registerReturnVar(String subProgramTag, NodeVariable returnVar) {
        progReturnMap.put(subProgramTag, returnVar);
    }

    private void addSubProgramTag(String subProgramTag) {
        progTags.push(subProgramTag);
    }

    private void removeSubProgramTag() {
        progTags.pop();
    }

    private String getCurrentSubProgramTag() {
        return progTags.peek();
    }

    /**
     * Whenever instanceId is set, instIgObjMap has an entry for it, because both are filled with
     * the same DBID in collectMappings(IGInstantiation).
     */
    boolean hasMapping(IGObject object) {
        if (this.instanceId == null) {
            return false;
        }
        return this.instIgObjMap.get(this.instanceId).containsKey(object);
    }

    /**
     * Checks the actual side of the current instantiation's formal-to-actual map, whereas
     * hasMapping checks the formal side.
     */
    boolean hasMapped(IGObject object) {
        if (this.instanceId == null) {
            return false;
        }
        return this.instIgObjMap.get(this.instanceId).containsValue(object);
    }

    IGObject getMapping(IGObject object) {
        // Unlike the checks above, this does not test instanceId for null, so call it only after
        // hasMapping has returned true.
        return this.instIgObjMap.get(this.instanceId).get(object);
    }

    boolean hasIgMapping(IGObject object) {
        if (this.instanceId == null) {
            return false;
        }
        return this.instIgOperationMap.get(this.instanceId).containsKey(object);
    }

    /**
     * Same precondition as getMapping: call it only after hasIgMapping has returned true.
     */
    IGOperation getIgMapping(IGObject object) {
        return this.instIgOperationMap.get(this.instanceId).get(object);
    }

//region Process

    private void visitProcess(IGProcess igProcess) {
        long processId = igProcess.getDBID();
        // Selects the instantiation for this visit: the head of the process's queue, or none if
        // the process was never queued. For a queue [5, 9], the first visit uses 5, the second
        // uses 9, and a third drops the emptied entry and runs with null.
        if (this.processInstMap.containsKey(processId)) {
            Deque<Long> instIds = this.processInstMap.get(processId);
            if (instIds.isEmpty()) {
                this.processInstMap.remove(processId);
                instanceId = null;
            } else {
                instanceId = instIds.pop();
            }
        } else {
            instanceId = null;
        }

        EventList sensList = getBuilder().getProcessEventList(igProcess);
        CfgProcess newProcess = new CfgProcess(igProcess.getLabel(), sensList, false);
        setProcess(newProcess);
        IGSequenceOfStatements sos = igProcess.getSequenceOfStatements();
        // Visiting the body appends its statements to the shared list; the list is then copied, so
        // clearing it later does not touch the process.
        visit(sos);
        List<Statement> processNodes = new LinkedList<>(statements);
        newProcess.addAll(processNodes);

        IGContainer container = igProcess.getContainer();
        // Process-local objects are lifted to module level under a process-qualified name. The
        // body is then rewritten through bindings keyed by each local name, so references to the
        // local name now point at the module variable.
        Map<NodeVariable, Declaration> declarations = getDeclarations(container);
        if (!declarations.isEmpty()) {
            Map<String, Node> bindings = new LinkedHashMap<>();
            for (Map.Entry<NodeVariable, Declaration> entry : declarations.entrySet()) {
                NodeVariable variable = entry.getKey();
                String name = variable.getName();
                DataType type = variable.getDataType();
                Declaration declaration = entry.getValue();
                // A variable cnt in a process labelled p becomes p.cnt. An unlabelled process uses
                // process_N, where N is the module's statement count taken before this process is
                // added.
                NodeVariable global = new NodeVariable(getProcessVarName(name, igProcess, getTopLevelModule()), type);
                // User data is carried over so the module variable keeps the local variable's
                // descriptor, which isSignal reads from assignment targets.
                global.setUserData(variable.getUserData());
                getTopLevelModule().declareVariable(global, declaration);
                bindings.put(name, global);
            }

            newProcess.apply(bindings);
        }

        getTopLevelModule().add(newProcess);
        // Emptying the list after the process is added leaves it ready for the next process, and
        // resetting the process marks that no process is open.
        statements.clear();
        setProcess(null);
    }

    private String getProcessVarName(String varName, IGProcess process, CfgModule module) {
        String processPrefix = (process.getLabel() != null) ?
                process.getLabel() :
                String.format("process_%s", module.getStatementNum());
        return String.format("%s.%s", processPrefix, varName);
    }

    /**
     * Constants are skipped. A record object becomes one variable per field, with no initial
     * value. If reading a record's fields fails, parsing stops.
     */
    Map<NodeVariable, Declaration> getDeclarations(IGContainer container) {
        Map<NodeVariable, Declaration> map = new LinkedHashMap<>();
        for (int i = 0; i < container.getNumLocalItems(); i++) {
            IGContainerItem item = container.getLocalItem(i);
            // Only non-constant objects become declarations; other container items are ignored.
            if (item instanceof IGObject && !IgUtils.isConstant((IGObject)item)) {
                if (((IGObject)item).getType().isRecord()) {
                    SourceLocation src = item.computeSourceLocation();
                    IGType type = ((IGObject) item).getType();
                    try {
                        // Every field becomes a register variable named from the object's id and
                        // the field, with a range invariant taken from the field's type.
                        for (int fieldIndex = 0; fieldIndex < type.getNumRecordFields(src); fieldIndex++) {
                            String name = item.getId();
                            IGRecordField recField = type.getRecordField(fieldIndex, src);
                            NodeVariable var = getBuilder().getRecordField(name, recField, VariableType.REG);
                            Range invariant = getBuilder().getInvariant(var, recField.getType());
                            map.put(var, new Declaration(null, invariant));
                        }
                    } catch (ZamiaException e) {
                        throw new RetrascopeException(e);
                    }
                } else {
                    NodeVariable variable = getBuilder().getObjectVariable((IGObject) item);
                    addDeclaration(map, (IGObject)item, variable);
                }
            }
        }
        return map;
    }

    private void addDeclaration(Map<NodeVariable, Declaration> map, IGObject item, NodeVariable variable) {
        // A null variable means the builder produced none for this object, so no declaration is
        // made for it.
        if (variable == null) {
            return;
        }
        Node initValue = getInitialValue(item);
        Range invariant = getBuilder().getInvariant(variable, item.getType());
        map.put(variable, new Declaration(initValue, invariant));
    }

    private Node getInitialValue(IGObject igObject) {
        IGOperation igValue = igObject.getInitialValue();
        Node initValue;
        // Without an explicit initial value, the default is the static type's left bound: a range
        // 3 downto 0 gives 3, a range 0 to 15 gives 0. If the type has no static range, the value
        // from generateZ is used instead.
        if (igValue == null) {
            try {
                IGType type = igObject.getType();
                IGTypeStatic stType = type.computeStaticType(getRuntimeEnv(), null, null);
                SourceLocation srcLoc = igObject.computeSourceLocation();
                IGStaticValue left = (stType.getStaticRange() == null) ? null : stType.getStaticLeft(srcLoc);
                IGStaticValue leftVal = (left == null) ? IGStaticValue.generateZ(stType, srcLoc) : left;
                initValue = (leftVal == null) ? null : getOperationNode(leftVal);
            } catch (ZamiaException e) {
                throw new RetrascopeException(e);
            }
        } else {
            initValue = getOperationNode(igValue);
        }

        // A value the operation visitor cannot translate stops parsing instead of leaving the
        // declaration without an initial value.
        if (initValue == null) {
            throw new RetrascopeException("Can't calculate initial value of: " + igObject);
        }
        return initValue;
    }

//endregion

//region Create Statements

    @Override
    public void visit(IGSequentialStatement statement) {
        // Null and statement sequences go straight to the inherited dispatch, without a subprogram
        // scan.
        if (statement == null || statement instanceof IGSequenceOfStatements) {
            super.visit(statement);
            return;
        }

        // Register subprogram parameters (actual arguments) and create return variable for subprograms
        IGOperationInvokeSubprogram[] subPrograms = getSubPrograms(statement);
        // Each call is inlined ahead of the statement that uses it. Its body statements go into
        // the list first, with any result held in a variable named by the call's tag.
        for (IGOperationInvokeSubprogram program : subPrograms) {
            for (int i = 0; i < program.getNumMappings(); i++) {
            	registerMapping(program.getMapping(i));
            }
            String tagName = IgUtils.getTag(program);
            addSubProgramTag(tagName);
            IGSubProgram programCode = program.getSub();
            IGType returnIgType = programCode.getReturnType();
            // A subprogram without a return type gets no return variable, so hasProgramElaborated
            // stays false for its tag.
            if (returnIgType != null) {
                DataType returnType = getBuilder().getDataType(returnIgType);
                NodeVariable returnVar = new NodeVariable(tagName, returnType);
                registerReturnVar(tagName, returnVar);
            }
            // The copy visitor carries the parameter mappings just registered and the current
            // instance, but collects into its own statement list; the statements returned by the
            // builder are then appended here.
            IgSubprogramBuilder subprogramBuilder = new IgSubprogramBuilder(new IgStructureVisitor(this));
            Statement[] bodyStatements = subprogramBuilder.build(program, tagName);
            // The tag is popped after the body is built, so the tag stack holds it only while this
            // call's body is being built.
            removeSubProgramTag();
            addToThis(bodyStatements);
            // Mappings are emptied after each call, before the next call and before the statement
            // itself is visited.
            clearMappings();
        }
        // Dispatches to the visitX method for the statement, after the bodies of any inlined calls
        // are already in the list.
        super.visit(statement);
    }

    public void visit(IGStructure igStructure, PathName pathName) {
        IGContainer igContainer = igStructure.getContainer();
		String prefix = pathName.toString();
        putToNamePath(prefix);
        // Mappings must be collected before any process of this structure is visited, because
        // visitProcess consumes the instance queues filled here.
        collectMappings(igStructure);
        for(int i = 0; i < igStructure.getNumStatements(); i++) {
            IGConcurrentStatement stmt = igStructure.getStatement(i);
            if (stmt instanceof IGProcess) {
                visitProcess((IGProcess) stmt);
            } else if (stmt instanceof IGStructure) {
                // Nested structures receive the same pathName, so each level pushes the same text
                // onto the name path.
                visit((IGStructure) stmt, pathName);
            }
        }
        // Container objects are declared only after all processes and nested structures have been
        // visited, and the path entry is popped last.
        Map<NodeVariable, Declaration> declarations = getDeclarations(igContainer);
        getTopLevelModule().declareVariables(declarations);
        popPrefix();
    }

    private void collectMappings(IGStructure igStructure) {
        // Only instantiations are handled here; the processes and nested structures of this
        // structure are handled by visit.
        for(int i = 0; i < igStructure.getNumStatements(); i++) {
            IGConcurrentStatement stmt = igStructure.getStatement(i);
            if (stmt instanceof IGInstantiation) {
                collectMappings((IGInstantiation) stmt);
            }
        }
    }

    private void collectMappings(IGInstantiation igInstance) {
        Map<IGObject, IGObject>  igMap = new LinkedHashMap<>();
        Map<IGObject, IGOperation> operationMap = new LinkedHashMap<>();
        for (int mapIdx = 0; mapIdx < igInstance.getNumMappings(); mapIdx++) {
            IGMapping igMapping = igInstance.getMapping(mapIdx);
            IGOperation formal = igMapping.getFormal();
            IGOperation actual = igMapping.getActual();
            // Only ports mapped object-to-object are recorded; a mapping whose formal or actual is
            // any other kind of operation is logged and skipped.
            if (!(formal instanceof IGOperationObject)) {
                Log.warn(LogMessage.UNSUPPORTED_TYPE + formal.getClass().toString());
            } else if (!(actual instanceof IGOperationObject)) {
                Log.warn(LogMessage.UNSUPPORTED_TYPE + actual.getClass().toString());
            } else {
                IGOperationObject formalObj = (IGOperationObject) formal;
                IGObject formalIgObj = formalObj.getObject();
                IGOperationObject actualObj = (IGOperationObject) actual;
                IGObject actualIgObj = actualObj.getObject();
                // The actual is first resolved by getActual through the map of the instantiation
                // that is current at collection time.
                igMap.put(formalIgObj, getActual(actualIgObj));
                operationMap.put(formalIgObj, formalObj);
                operationMap.put(actualIgObj, actualObj);
            }
        }
        // The same DBID keys both maps and is queued below for each process, which is what keeps
        // hasMapping's lookup non-null whenever instanceId is set.
        Long instId = igInstance.getDBID();
        this.instIgObjMap.put(instId, igMap);
        this.instIgOperationMap.put(instId, operationMap);

        // The cast assumes findChild(null) yields the instantiated module. Its processes are
        // queued against this instantiation, and nested structures and instantiations are
        // collected recursively.
        IGModule instModule = (IGModule) igInstance.findChild(null);
        IGStructure instStructure = instModule.getStructure();
        for (int j = 0; j < instStructure.getNumStatements(); j++) {
            IGConcurrentStatement subStmt = instStructure.getStatement(j);
            if (subStmt instanceof IGProcess) {
                long subProcessId = subStmt.getDBID();
                if (this.processInstMap.containsKey(subProcessId)) {
                    // add appends at the tail while visitProcess pops from the head, so
                    // instantiations are used in the order they are collected.
                    this.processInstMap.get(subProcessId).add(instId);
                } else {
                    Deque<Long> instIds = new LinkedList<>();
                    instIds.add(instId);
                    this.processInstMap.put(subProcessId, instIds);
                }
            } else if (subStmt instanceof IGStructure) {
                collectMappings((IGStructure) subStmt);
            } else if (subStmt instanceof IGInstantiation) {
                collectMappings((IGInstantiation) subStmt);
            } else {
                // Any other kind of concurrent statement inside an instantiated module stops
                // parsing.
                throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, subStmt.getClass().toString());
            }
        }
    }

    private IGObject getActual(IGObject actual) {
    	IGObject result = actual;
        if (this.instanceId == null) {
            return result;
        }
    	// With a→b and b→c in the current map, a resolves to c; an object that is not a key
    	// resolves to itself, as does every object when no instantiation is current.
    	while (this.instIgObjMap.get(this.instanceId).containsKey(result)) {
            result = this.instIgObjMap.get(this.instanceId).get(result);
    	}
    	return result;
    }

    private IGOperationInvokeSubprogram[] getSubPrograms(IGSequentialStatement statement) {
        List<IGOperationInvokeSubprogram> subPrograms = new LinkedList<>();
        int childNum = statement.getNumChildren();
        for (int i = 0; i < childNum; i++) {
            IGItem child = statement.getChild(i);
            // Null children are skipped, both here and in the recursive helper.
            if (child != null) {
                getSubPrograms(subPrograms, child);
            }
        }
        return subPrograms.toArray(new IGOperationInvokeSubprogram[0]);
    }

    private void getSubPrograms(List<IGOperationInvokeSubprogram> subPrograms, IGItem item) {
        // The search stops at an invocation, so calls nested inside its arguments are not
        // collected by this search.
        if (item instanceof IGOperationInvokeSubprogram) {
            String name = IgUtils.getName((IGOperationInvokeSubprogram)item);
        	// Store subprogram only if don't have a direct mapping
        	if (!IgSubprogramMapper.hasOperation(name) && !IgSubprogramMapper.hasMacro(name)) {
                subPrograms.add((IGOperationInvokeSubprogram)item);
        	}
        }
        else {
            int itemChildNum = item.getNumChildren();
            for (int i = 0; i < itemChildNum; i++) {
                IGItem itemChild = item.getChild(i);
                if (itemChild != null) {
                    getSubPrograms(subPrograms, itemChild);
                }
            }
        }
    }

//endregion

//region Implement Statements

    public void visitWait(IGSequentialWait igWait) {
        IGOperation clause = igWait.getConditionClause();
        // A wait without a condition clause builds the statement from the event list alone.
        Node condition = (clause == null) ? null : getOperationNode(clause);
        EventList list = getBuilder().getEventList(igWait);
        CfgWaitStatement waitNode = (condition == null) ? new CfgWaitStatement(list) :
                                                          new CfgWaitStatement(list, condition);
        addToThis(waitNode);
    }

    public void visitReturn(IGSequentialReturn igReturn) {
        // The returned expression is child 0; it is stored into the return variable of the
        // innermost call being inlined.
        IGItem igReturnValue = igReturn.getChild(0);
        Node returnNode = getOperationNode((IGOperation)igReturnValue);
        NodeVariable returnVar = getReturnVar(getCurrentSubProgramTag());
        CfgBlockStatement returnBlock = new CfgBlockStatement(returnVar, returnNode);
        addToThis(returnBlock);
    }

    public void visitReport(IGSequentialReport igReport) {
        // Report statements, like procedure calls, next and exit statements below, stop parsing
        // with the statement's text.
        throw new RetrascopeException(LogMessage.CANT_PARSE, igReport.toHRString());
    }

    public void visitCall(IGSequentialProcedureCall igCall) {
        throw new RetrascopeException(LogMessage.CANT_PARSE, igCall.toHRString());
    }

    public void visitNext(IGSequentialNext igNext) {
        throw new RetrascopeException(LogMessage.CANT_PARSE, igNext.toHRString());
    }

    public void visitLoop(IGSequentialLoop igLoop) {
        IGItem child0 = igLoop.getChild(0);
        Node left;
        Node right;
        boolean isAscending;

        // Bounds come either from a 'RANGE attribute whose type is static or from an explicit
        // range; any other first child stops parsing.
        if (child0 instanceof IGOperationAttribute) {
            IGOperationAttribute.AttrOp attrOp = ((IGOperationAttribute) child0).getAttrOp();
            if (!attrOp.equals(IGOperationAttribute.AttrOp.RANGE)) {
                throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, attrOp);
            }
            IGType type = ((IGOperationAttribute) child0).getType();
            if (!(type instanceof IGTypeStatic)) {
                throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, type.getClass());
            }
            IGTypeStatic staticType = (IGTypeStatic)type;
            SourceLocation srcLoc = child0.computeSourceLocation();
            // A type without a static range of its own takes its bounds from its element type.
            if (staticType.getStaticRange() == null) {
                IGType igElemType = staticType.getElementType();
                if (!(igElemType instanceof IGTypeStatic)) {
                    throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, igElemType.getClass());
                }
                IGTypeStatic elemType = (IGTypeStatic)igElemType;
                // For a universal element type the bounds are the indices of a constant's array
                // aggregate: a constant with four elements gives 0 to 3, ascending.
                if (elemType.isUniversal()) {
                    IGItem item = ((IGOperationAttribute) child0).getItem();
                    if (!(item instanceof IGOperationObject)) {
                        throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, item.getClass());
                    }
                    IGOperationObject igOpObject = (IGOperationObject)item;
                    IGObject igObject = igOpObject.getObject();
                    IGObject.IGObjectCat category = igObject.getCat();
                    if (!category.equals(IGObject.IGObjectCat.CONSTANT)) {
                        throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, category);
                    }
                    IGOperation initValue = igObject.getInitialValue();
                    if (!(initValue instanceof IGOperationArrayAggregate)) {
                        throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, initValue);
                    }
                    IGOperationArrayAggregate initArray = (IGOperationArrayAggregate)initValue;
                    int itemNum = initArray.getNumOperands();
                    left = NodeValue.newInteger(0);
                    right = NodeValue.newInteger(itemNum - 1);
                    isAscending = true;
                } else {
                    try {
                        left = getOperationCfgVisitor().getNode(elemType.getStaticLeft(srcLoc));
                        right = getOperationCfgVisitor().getNode(elemType.getStaticRight(srcLoc));
                        isAscending = elemType.isAscending();
                    } catch (ZamiaException e) {
                        throw new RetrascopeException(e);
                    }
                }
            } else {
                try {
                    left = getOperationCfgVisitor().getNode(staticType.getStaticLeft(srcLoc));
                    right = getOperationCfgVisitor().getNode(staticType.getStaticRight(srcLoc));
                    isAscending = staticType.isAscending();
                } catch (ZamiaException e) {
                    throw new RetrascopeException(e);
                }
            }
        } else if (child0 instanceof IGRange) {
                IGRange loopRange = ((IGRange) child0);
                left = getOperationNode(loopRange.getLeft());
                right = getOperationNode(loopRange.getRight());
                Node ascending = getOperationNode(loopRange.getAscending());
                // The loop counts up only when the translated flag equals Nodes.TRUE; any other
                // node, including a non-constant one, counts as descending.
                isAscending = ascending.equals(Nodes.TRUE);
        } else {
            throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, child0.getClass());
        }

        // Child 1 is the loop counter object and child 4 is the body; the children in between are
        // not read here.
        IGItem loopCounter = igLoop.getChild(1);
        IGSequenceOfStatements loopBody = (IGSequenceOfStatements) igLoop.getChild(4);
        NodeVariable rangeVariable = getBuilder().getObjectVariable((IGObject) loopCounter);
        if (rangeVariable == null) {
            throw new RetrascopeException(LogMessage.UNEXPECTED, loopCounter.toString() + " is not found.");
        }
        // For i in 7 downto 0, the loop gets i = 7 as its start, i <= 7 and i >= 0 as its
        // condition, and i - 1 as its step.
        Node range = createRange(rangeVariable, left, right, isAscending);
        Assignment init = new Assignment(rangeVariable, left);
        // The counter must be a logic integer. The check runs after the range and start assignment
        // are built but before anything is added to the list.
        checkRangeParam(rangeVariable);
        StandardOperation addOp = isAscending ? StandardOperation.ADD : StandardOperation.SUB;
        NodeValue one = NodeValue.newInteger(1);
        // The step is +1, or -1 for a downto range, and continues while the range condition holds.
        NodeOperation incrementNode = new NodeOperation(addOp, rangeVariable, one);
        Assignment increment = new Assignment(rangeVariable, incrementNode);
        CfgLoopStatement loopStatement = new CfgLoopStatement(CfgLoopStatement.Type.FOR, range, init, increment);
        loopStatement.addAll(getSubGraph(loopBody));
        addToThis(loopStatement);
    }

    private void checkRangeParam(NodeVariable rangeVariable) {
        if (!rangeVariable.isType(DataTypeId.LOGIC_INTEGER)) {
            DataType dataType = rangeVariable.getDataType();
            throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, dataType);
        }
    }

    public void visitIf(IGSequentialIf igIf) {
        IGOperation ifCondition = igIf.getCond();
        IGSequenceOfStatements elseSos = igIf.getElseSOS();
        IGSequenceOfStatements thenSos = igIf.getThenSOS();
        // The if becomes a switch on the condition with a TRUE case and a FALSE case. The FALSE
        // case is added even when there is no else branch, in which case it stays empty.
        Node condition = getOperationNode(ifCondition);
        EventList events = getEvents(ifCondition);
        CfgSwitchStatement switchStatement = new CfgSwitchStatement(condition);
        // 'EVENT attributes among the condition's direct operands are attached to the TRUE case
        // only.
        CfgCaseStatement trueCase = new CfgCaseStatement(events, Nodes.TRUE);
        switchStatement.add(trueCase);
        if (thenSos != null) {
            trueCase.addAll(getSubGraph(thenSos));
        }
        CfgCaseStatement falseCase = new CfgCaseStatement(Nodes.FALSE);
        switchStatement.add(falseCase);
        if (elseSos != null) {
            falseCase.addAll(getSubGraph(elseSos));
        }
        addToThis(switchStatement);
    }

    private EventList getEvents(IGOperation ifCondition) {
        EventList list = new EventList();
        // Only direct operands are scanned, so an 'EVENT nested deeper, for example under an and
        // that sits inside an or, is not found.
        for (int i = 0; i < ifCondition.getNumOperands(); i++) {
            IGOperation operand = ifCondition.getOperand(i);
            if (isEvent(operand)) {
                Event event = getOperationCfgVisitor().getEvent(operand);
                list.add(event);
            }
        }
        return list;
    }

    static boolean isEvent(IGOperation operand) {
        return (operand instanceof IGOperationAttribute) &&
               (((IGOperationAttribute) operand).getAttrOp().equals(IGOperationAttribute.AttrOp.EVENT));
    }

    public void visitExit(IGSequentialExit igExit) {
        throw new RetrascopeException(LogMessage.CANT_PARSE, igExit.toHRString());
    }

    public void visitAssert(IGSequentialAssert igAssert) {
        IGOperation assertOp = igAssert.getOp();
        Node condition = getOperationNode(assertOp);
        CfgAssertStatement.Severity severity = getSeverity(igAssert);
        CfgAssertStatement assertStatement = new CfgAssertStatement(condition, severity);
        addToThis(assertStatement);
    }

    private CfgAssertStatement.Severity getSeverity(IGSequentialAssert igAssert) {
        // Any severity text other than note, warning or failure, in any letter case, maps to
        // ERROR.
        String sevString = igAssert.getSeverity().toHRString();
        if (SEVERITY_NOTE.equalsIgnoreCase(sevString)) {
            return CfgAssertStatement.Severity.NOTE;
        } else if (SEVERITY_WARN.equalsIgnoreCase(sevString)) {
            return CfgAssertStatement.Severity.WARNING;
        } else if (SEVERITY_FAIL.equalsIgnoreCase(sevString)) {
            return CfgAssertStatement.Severity.FAILURE;
        }
        return CfgAssertStatement.Severity.ERROR;
    }

    public void visitAssignment(IGSequentialAssignment igAssignment) {
        IGOperation target = igAssignment.getTarget();
        IGOperation value = igAssignment.getValue();
        // The assignment is split per field only when both sides are records; otherwise it goes
        // through the single-assignment path.
        if (target.getType().isRecord() && value.getType().isRecord()) {
            addRecordAssignments(target, value);
        } else {
            addAssignment(target, value);
        }
    }

    private void addAssignment(IGOperation target, IGOperation value) {
        addToThis(getBlock(target, getOperationNode(value)));
    }

    private Node getOperationNode(IGOperation node) {
        return getOperationCfgVisitor().getNode(node);
    }

    private void addRecordAssignments(IGOperation target, IGOperation value) {
        SourceLocation srcTar = target.computeSourceLocation();
        SourceLocation srcVal = value.computeSourceLocation();
        IGType tarType = target.getType();
        IGType valType = value.getType();
        // Mismatched record types are logged and produce no assignment at all, and parsing
        // continues.
        if (!tarType.equals(valType)) {
            Log.error("Different record types");
            return;
        }
        // The variable types are derived once and reused for every field.
        VariableType targetVarType = VariableBuilderUtils.getVariableType(target);
        VariableType valueVarType = VariableBuilderUtils.getVariableType(value);

        try {
            for (int i = 0; i < tarType.getNumRecordFields(srcTar); i++) {
                String valId = value.getId();
                String tarId = target.getId();
                // An operation without an id is cast as an object reference, and the referenced
                // object's id names the record.
                String nameVal = (valId == null) ?
                        ((IGOperationObject) value).getObject().getId() : value.getId();
                String nameTar = (tarId == null) ?
                        ((IGOperationObject) target).getObject().getId() : target.getId();
                IGRecordField recordFieldTar = tarType.getRecordField(i, srcTar);
                IGRecordField recordFieldVal = valType.getRecordField(i, srcVal);
                NodeVariable tarVar = getBuilder().getRecordField(nameTar, recordFieldTar, targetVarType);
                NodeVariable valVar = getBuilder().getRecordField(nameVal, recordFieldVal, valueVarType);
                // Field i of the target is assigned field i of the value, so a two-field record
                // yields two block statements in field order.
                addToThis(new CfgBlockStatement(tarVar, valVar));
            }
        } catch (ZamiaException zamiaExc) {
            throw new RetrascopeException(zamiaExc);
        }
    }

    private CfgBlockStatement getBlock(IGOperation target, Node valueExpr) {
        RangedVariable rangedVariable = getBuilder().getRangedVariable(target);
        Assignment assignment = new Assignment(rangedVariable, valueExpr);

        // Signal targets make the second constructor argument false; variable targets make it
        // true.
        boolean isConcurrent = isSignal(rangedVariable);
        return new CfgBlockStatement(assignment, !isConcurrent);
    }

    private boolean isSignal(RangedVariable rangedVariable) {
        NodeVariable variable = rangedVariable.getVariable();
        Object userData = variable.getUserData();
        // The cast requires the variable's user data to be a VariableDescriptor.
        return VariableType.isSignal(((VariableDescriptor)userData).getVariableType());
    }

    private List<Statement> getSubGraph(IGSequenceOfStatements stmt) {
        // A fresh copy gathers the nested body into its own statement list, leaving this visitor's
        // list untouched.
        IgStructureVisitor visitor = new IgStructureVisitor(this);
        visitor.setProcess(this.getProcess());
        visitor.visit(stmt);
        return visitor.getStatements();
    }

    private Node createRange(NodeVariable var, Node left, Node right, boolean isAscending) {
        // Bit-vector bounds use the unsigned bit-vector comparisons; any other bounds use the
        // ordinary ones.
        boolean areBitVector = ExprUtils.isType(DataTypeId.BIT_VECTOR, left, right);

        StandardOperation gtId = areBitVector ? StandardOperation.BVUGE : StandardOperation.GREATEREQ;
        StandardOperation lessId = areBitVector ? StandardOperation.BVULE : StandardOperation.LESSEQ;

        Node expr;
        // Ascending ranges require left <= var <= right; descending ranges require right <= var <=
        // left.
        if (isAscending) {
            expr = Nodes.and(
                    new NodeOperation(gtId, var, left),
                    new NodeOperation(lessId, var, right)
            );
        } else {
            expr = Nodes.and(
                    new NodeOperation(lessId, var, left),
                    new NodeOperation(gtId, var, right)
            );
        }

        return expr;
    }

//endregion

//region Utils

    private void addToThis(Statement statement) {
        // Statements keep the order in which they are added, which becomes their order in the
        // process or nested body.
        this.statements.add(statement);
    }

    private void addToThis(Statement... statements) {
        for (Statement statement : statements) {
            this.addToThis(statement);
        }
    }

//endregion

}
