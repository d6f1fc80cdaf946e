/*
 * Parses design.vhd with VhdlParserEngine alone through Chain.run, and checks the single CfgModule
 * it produces after the CFG passes: ports, variable types and invariants, the clock-edge switch,
 * the state case statement and the unrolled loop. A second run adds CfgInterfaceEngine to check
 * the port interface and its HDL type strings. find() walks the statement tree recursively in
 * pre-order and collects statements of one type at any depth. descriptor() reads the
 * VariableDescriptor that each variable carries as user data.
 */
package ru.galrivex.retrascope.parser.vhdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.Chain;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.DeclarationContainer;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgStatementType;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.result.cfginterface.CfgInterface;

/**
 * The VHDL parser engine on design.vhd: the model it makes after the CFG passes and its port
 * interface (the start on it and on a syntax error: RetrascopeTest).
 */
public class VhdlParserEngineTest {

    private static CfgModule parseDesign() throws Exception {
        final Collection<ru.galrivex.retrascope.model.basis.Module> modules = ((CfgModel) Chain.run("design.vhd",
                Arrays.asList(new VhdlParserEngine())).get(CfgModel.TYPE)).getModules();
        // The design is expected to give exactly one module, and the first one is returned.
        assertEquals(1, modules.size());
        return (CfgModule) modules.iterator().next();
    }

    private static List<Statement> find(final Statement root, final CfgStatementType type) {
        final List<Statement> found = new ArrayList<>();
        for (int i = 0; i < root.getStatementNum(); i++) {
            // Pre-order: a matching statement is listed before any matches nested inside it.
            if (root.getStatement(i).isType(type)) {
                found.add(root.getStatement(i));
            }
            found.addAll(find(root.getStatement(i), type));
        }
        return found;
    }

    private static List<String> names(final Collection<NodeVariable> variables) {
        final List<String> names = new ArrayList<>();
        for (final NodeVariable variable : variables) {
            names.add(variable.getName());
        }
        return names;
    }

    private static VariableDescriptor descriptor(final NodeVariable variable) {
        return (VariableDescriptor) variable.getUserData();
    }

    @Test
    public void modelHasTheProcessesVariablesAndStatements() throws Exception {
        final CfgModule module = parseDesign();
        assertEquals("design", module.getName());
        assertEquals(3, module.getProcesses().size());
        // The port lists are compared in order: inputs clk, rst, go, level and outputs q, parity.
        assertEquals(Arrays.asList("clk", "rst", "go", "level"), names(module.getInputs()));
        assertEquals(Arrays.asList("q", "parity"), names(module.getOutputs()));

        final NodeVariable clk = module.getVariable("clk");
        final NodeVariable level = module.getVariable("level");
        final NodeVariable state = module.getVariable("state");
        final NodeVariable count = module.getVariable("count");
        // clk is a 1-bit vector, so the '1' it is tested against below is the 1-bit value 1.
        assertEquals(DataType.bitVector(1), clk.getDataType());
        assertEquals(DataType.INTEGER, level.getDataType());
        // The invariant bounds level to 0..5, the same range that the interface test reads back as
        // an HDL type string.
        assertEquals(new Range(NodeValue.newInteger(0), NodeValue.newInteger(5)),
                module.getDeclaration(level).getInvariant());
        assertEquals(DataType.bitVector(2), state.getDataType());
        assertEquals(VariableType.SIGNAL, descriptor(state).getVariableType());
        // state is 2 bits wide and bounded to 0..2, three values.
        assertEquals(new Range(NodeValue.newBitVector(0, 2), NodeValue.newBitVector(2, 2)),
                module.getDeclaration(state).getInvariant());
        assertEquals(DataType.bitVector(4), count.getDataType());
        // A variable declared inside process odd is named with the process name in front, "odd.p",
        // and is a reg.
        assertEquals(VariableType.REG, descriptor(module.getVariable("odd.p")).getVariableType());

        // rising_edge(clk): a switch on clk = '1' whose true case carries the event on clk.
        final ModuleProcess step = Chain.process(module.getProcesses(), "step");
        final CfgSwitchStatement edge = (CfgSwitchStatement) step.getStatement(0);
        assertEquals(Nodes.eq(clk, NodeValue.newBitVector(1, 1)), edge.getCondition());
        assertEquals(Collections.singletonList(new Event(new RangedVariable(clk))),
                ((CfgCaseStatement) edge.getStatement(0)).getEventList().getEvents());

        // The case on the state register: one switch on state with a case per state and a default.
        CfgSwitchStatement onState = null;
        for (final Statement statement : find(step, CfgStatementType.SWITCH)) {
            // Keeps the last switch whose condition is exactly state; if there is none, onState
            // stays null and the loop below fails.
            onState = state.equals(((CfgSwitchStatement) statement).getCondition()) ? (CfgSwitchStatement) statement : onState;
        }
        final List<Object> values = new ArrayList<>();
        for (int i = 0; i < onState.getStatementNum(); i++) {
            final CfgCaseStatement caseStatement = (CfgCaseStatement) onState.getStatement(i);
            // A default case is recorded as the string "default", so the list mixes value sets
            // with that marker.
            values.add(caseStatement.isDefault() ? "default" : caseStatement.getValues());
        }
        assertEquals(Arrays.asList(Collections.singleton(NodeValue.newBitVector(0, 2)),
                Collections.singleton(NodeValue.newBitVector(1, 2)), Collections.singleton(NodeValue.newBitVector(2, 2)),
                "default"), values);

        // RUN: count <= count + level, the integer converted to the width of the register.
        final CfgBlockStatement run = (CfgBlockStatement) onState.getStatement(1).getStatement(0);
        // The integer level is widened to the 4 bits of count by INT2BV before the addition. The
        // assignment is non-blocking.
        assertEquals(new Assignment(count, Nodes.add(count,
                new NodeOperation(StandardOperation.INT2BV, NodeValue.newInteger(4), level))), run.getAssignments().get(0));
        assertFalse(run.blocking());
    }

    @Test
    public void downtoLoopIsUnrolledForEveryIndex() throws Exception {
        final CfgModule module = parseDesign();
        final ModuleProcess odd = Chain.process(module.getProcesses(), "odd");
        // The parser's passes are expected to leave no loop in process odd.
        assertTrue(find(odd, CfgStatementType.LOOP).isEmpty());

        final NodeVariable p = module.getVariable("odd.p");
        final NodeVariable count = module.getVariable("count");
        final List<Node> values = new ArrayList<>();
        for (final Assignment assignment : ((CfgBlockStatement) odd.getStatement(0)).getAssignments()) {
            values.add(assignment.getRight());
        }
        final List<Node> expected = new ArrayList<>();
        // p is first set to '0', then one XOR step follows for each bit of count from 3 down to 0,
        // in the order the downto loop runs.
        expected.add(NodeValue.newBitVector(0, 1));
        for (int bit = 3; bit >= 0; bit--) {
            expected.add(new NodeOperation(StandardOperation.XOR, p, Nodes.bvextract(bit, count)));
        }
        assertEquals(expected, values);
    }

    @Test
    public void interfaceHasThePortsWithTheirHdlTypes() throws Exception {
        final CfgInterface cfgInterface = (CfgInterface) Chain.run("design.vhd", Arrays.asList(new VhdlParserEngine(),
                new CfgInterfaceEngine())).get(CfgInterface.TYPE);

        // The mapping is keyed by module name, and its only key is "design".
        final DeclarationContainer ports = cfgInterface.getMapping().get("design");
        assertEquals(Collections.singleton("design"), cfgInterface.getMapping().keySet());
        final List<String> types = new ArrayList<>();
        for (final NodeVariable port : ports.getOutputs()) {
            types.add(descriptor(port).getStringMetaInfo(MetaInfoType.HDL_TYPE_STR));
        }
        assertEquals(Arrays.asList("unsigned(3 downto 0)", "std_logic"), types);
        // Index 3 of the inputs is level, whose HDL type string keeps the range from the source.
        assertEquals("integer range 0 to 5",
                descriptor(new ArrayList<>(ports.getInputs()).get(3)).getStringMetaInfo(MetaInfoType.HDL_TYPE_STR));
    }
}
