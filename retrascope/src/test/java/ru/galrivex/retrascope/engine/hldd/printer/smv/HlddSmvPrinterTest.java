/*
 * Runs the test designs through the VHDL parser and the CFG to GADD and GADD to HLDD transformers
 * with --smv-file pointing into a temporary folder. It then runs HlddPropertySmvPrinter and reads
 * the written file back as text. Properties, when a test wants them, are built by hand as a
 * PropertyEntity of ModuleProperty and ProcessProperty objects and added to the entities before
 * printing. Most tests assert substrings of the SMV text, such as sections, case branches and
 * specifications. One test calls the clock-assignment helper directly, and two check the printer's
 * failure and empty-output cases.
 */
package ru.galrivex.retrascope.engine.hldd.printer.smv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.Chain;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.FileNames;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.CfgGaddTransformer;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.GaddHlddTransformer;
import ru.galrivex.retrascope.engine.hldd.printer.smv.property.HlddPropertySmvPrinter;
import ru.galrivex.retrascope.engine.hldd.printer.smv.utils.SmvExprPrinter;
import ru.galrivex.retrascope.engine.hldd.printer.smv.utils.SmvPrinterUtils;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.model.hldd.HlddModel;
import ru.galrivex.retrascope.parser.vhdl.VhdlParserEngine;
import ru.galrivex.retrascope.result.property.ModuleProperty;
import ru.galrivex.retrascope.result.property.ProcessProperty;
import ru.galrivex.retrascope.result.property.PropertyEntity;

/**
 * The SMV printer on the parsed test designs, read back as text.
 */
public class HlddSmvPrinterTest {
    /**
     * A fresh folder for each test; both print helpers write out.smv into it, so tests never see
     * each other's output.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Prints the design, with the property that process step reaches state STOP of design.vhd
     * (clocked by clk) if asked, and returns the text, or null if no file is written.
     */
    private String print(final String design, final boolean property, final String... options) throws Exception {
        final File file = new File(folder.getRoot(), "out.smv");
        final Map<EntityType, Entity> entities = Chain.run(design, Arrays.asList(new VhdlParserEngine(),
                new CfgGaddTransformer(), new GaddHlddTransformer()), ArrayUtils.addAll(options, "--smv-file", file.getPath()));
        if (property) {
            final Module module = ((HlddModel) entities.get(HlddModel.TYPE)).getModules().iterator().next();
            final PropertyEntity properties = new PropertyEntity();
            // The property is keyed by the design's name and asks that process step reach state =
            // 2 as a two-bit vector, the STOP state.
            properties.getContainerMap().put("design", reach(module, "step", Nodes.eq(module.getVariable("state"),
                    NodeValue.newBitVector(2, 2))));
            entities.put(PropertyEntity.TYPE, properties);
        }
        final FileNames files = (FileNames) new HlddPropertySmvPrinter().start(entities);
        // Whether the file exists decides the result: with no file the printer must report no
        // names, and otherwise exactly that one path.
        if (!file.exists()) {
            assertTrue(files.getFileNames().isEmpty());
            return null;
        }
        assertEquals(Collections.singletonList(file.getPath()), files.getFileNames());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * @return the properties of a module clocked by clk: the process reaches the condition.
     */
    private static ModuleProperty reach(final Module module, final String process, final Node condition) {
        // The process property is built with TRUE and holds the single condition to reach; the
        // module property is clocked by clk and maps the process name to it.
        final ProcessProperty reach = new ProcessProperty(Nodes.TRUE);
        reach.getProperties().add(condition);
        final ModuleProperty clocked = new ModuleProperty(module.getVariable("clk"));
        clocked.getProcessMap().put(process, reach);
        return clocked;
    }

    /**
     * Prints the HLDD modules of the designs as one model, in their order, with the properties made
     * from the modules, and returns the text.
     */
    private String print(final List<String> designs, final Function<List<Module>, PropertyEntity> properties,
                         final String... options) throws Exception {
        final File file = new File(folder.getRoot(), "out.smv");
        final HlddModel model = new HlddModel();
        Map<EntityType, Entity> entities = null;
        for (final String design : designs) {
            // Each design runs on its own chain with the same options, and only the first HLDD
            // module of each is kept. designs must be non-empty, since the entities of the last
            // run are reused below.
            entities = Chain.run(design, Arrays.asList(new VhdlParserEngine(), new CfgGaddTransformer(),
                    new GaddHlddTransformer()), ArrayUtils.addAll(options, "--smv-file", file.getPath()));
            model.addModule(((HlddModel) entities.get(HlddModel.TYPE)).getModules().iterator().next());
        }
        // The merged model replaces the last run's HLDD model. The function sees the modules in
        // design order, so index 0 is the first design.
        entities.put(HlddModel.TYPE, model);
        entities.put(PropertyEntity.TYPE, properties.apply(new ArrayList<>(model.getModules())));
        new HlddPropertySmvPrinter().start(entities);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void printsTheModelSections() throws Exception {
        final String smv = print("design.vhd", false);
        assertTrue(smv, smv.startsWith("MODULE main\n"));
        // A ranged variable has its invariant; an input has no init: it is free at the start.
        assertTrue(smv, smv.contains("VAR\n  state : unsigned word[2];\n\nINVAR\n  ((state >= 0ud2_0) & (state <= 0ud2_2));\n\n"
                + "ASSIGN\n  init(state) := 0ud2_0;\n"));
        assertTrue(smv.contains("VAR\n  level : integer;\n\nINVAR\n  ((level >= 0) & (level <= 5));\n\nVAR\n"));
        // A registered HLDD keeps its value when no branch is taken; its guards are defined.
        assertTrue(smv.contains("ASSIGN\n  next(state) :=\n    case\n"));
        // With no branch taken, the registered state keeps its own value through the TRUE default.
        assertTrue(smv.contains(" : 0ud2_1;\n      TRUE : state;\n    esac;\n"));
        assertTrue(smv.contains("DEFINE\n  guard4 := (go = 0ud1_1);\n"));
        assertFalse(smv.contains("SPEC"));
        // Without properties, no specification is printed and no next assignment of the clock is
        // printed either.
        assertFalse(smv.contains("next(clk)"));
    }

    @Test
    public void printsClockAndSpecificationOfEachCheckMethod() throws Exception {
        final String ltl = print("design.vhd", true);
        // The clock toggles between the steps of the processes; inputs change only on its edges.
        assertTrue(ltl, ltl.contains("ASSIGN\n  next(clk) :=\n    case\n      ((step_phase = 0ud4_0) & (odd_phase = 0ud2_0)) : !clk;\n"));
        // The input level is held unless the step is at a clock edge, as the TRANS constraint
        // shows.
        assertTrue(ltl.contains("TRANS\n  (clk = 0d1_1 & next(clk) != 0d1_0) -> (next(level) = level)\n"));
        assertTrue(ltl.contains("LTLSPEC  ! (F (state = 0ud2_2));\n"));
        // The method name is matched in either case: CTL-BDD and psl-bdd are both accepted.
        assertTrue(print("design.vhd", true, "--check-method", "CTL-BDD").contains("CTLSPEC  ! (EF (state = 0ud2_2));\n"));
        // PSL is printed as LTL.
        assertTrue(print("design.vhd", true, "--check-method", "psl-bdd").contains("LTLSPEC  ! (F (state = 0ud2_2));\n"));
    }

    @Test
    public void printsTheSpecificationsOfEachModuleInItOnly() throws Exception {
        // Only fsm has properties, of its last process: the processes of design print none.
        final String ltl = print(Arrays.asList("fsm.vhd", "design.vhd"), modules -> {
            final PropertyEntity properties = new PropertyEntity();
            properties.getContainerMap().put("fsm", reach(modules.get(0), "count",
                    Nodes.eq(modules.get(0).getVariable("busy"), NodeValue.newBitVector(1, 1))));
            return properties;
        });
        // fsm is printed first and is the only module with a property, so exactly one LTLSPEC
        // appears.
        assertEquals(ltl, 1, StringUtils.countMatches(ltl, "LTLSPEC"));
        // In CTL, the inputs held until the reset are those of fsm, not of design.
        final String ctl = print(Arrays.asList("design.vhd", "fsm.vhd"), modules -> {
            final Module fsm = modules.get(1);
            final ModuleProperty clocked = reach(fsm, "ctrl", Nodes.eq(fsm.getVariable("busy"), NodeValue.newBitVector(1, 1)));
            // A reset guarded action on go = 1 is added to process ctrl of fsm. The CTL
            // specification is then expected to mention fsm's values and not design's input level.
            clocked.getProcessMap().get("ctrl").getRstGuardedAction().add(new GuardedAction(
                    Nodes.eq(fsm.getVariable("go"), NodeValue.newBitVector(1, 1)), new Action(new ArrayList<>(), true)));
            final PropertyEntity properties = new PropertyEntity();
            properties.getContainerMap().put("fsm", clocked);
            return properties;
        }, "--check-method", "ctl-bdd");
        final String spec = ctl.substring(ctl.indexOf("CTLSPEC"));
        assertTrue(spec, spec.startsWith("CTLSPEC ! E [(") && spec.contains("id = 2") && !spec.contains("level"));
    }

    @Test
    public void clockCaseNamesASinglePhaseVariableAsItsDeclaration() {
        final String clock = SmvPrinterUtils.getClockAssignment(new NodeVariable("clk", DataType.bitVector(1)),
                Collections.singleton(new NodeVariable("p.ph", DataType.bitVector(2))), new SmvExprPrinter());
        // The dot in p.ph becomes an underscore in the printed name, and the case fires when it
        // equals 0.
        assertTrue(clock, clock.contains("(p_ph = 0d2_0) : !clk;"));
    }

    @Test
    public void printsInvariantsOfTheFormulaBasedModel() throws Exception {
        final String smv = print("design.vhd", false, "--formula-based");
        // Phase guards become boolean variables tied by INVAR, and next(parity) is just its
        // version after the last phase of odd.
        assertTrue(smv, smv.contains("VAR\n  guard_step_phase_1 : boolean;\n"));
        assertTrue(smv.contains("INVAR\n  ((guard_step_phase_1 = TRUE) & "));
        assertTrue(smv.contains("ASSIGN\n  next(parity) := parity_odd_phase_3;\n"));
    }

    @Test
    public void rejectsAnUnknownCheckMethod() throws Exception {
        try {
            // The check method is rejected with a RetrascopeException naming it; fail() marks the
            // case where nothing was thrown.
            print("design.vhd", false, "--check-method", "ctl-sat");
            fail();
        } catch (final RetrascopeException e) {
            assertEquals("Unknown model checking method: ctl-sat", e.getMessage());
        }
    }

    @Test
    public void writesNothingForAModuleWithoutProcesses() throws Exception {
        // The design with no processes writes no file, so print returns null after checking that
        // no file names are reported.
        assertEquals(null, print("empty.vhd", false));
    }
}
