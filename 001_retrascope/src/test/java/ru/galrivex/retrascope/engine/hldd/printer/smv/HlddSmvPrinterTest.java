package ru.galrivex.retrascope.engine.hldd.printer.smv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.Chain;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.FileNames;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.CfgGaddTransformer;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.GaddHlddTransformer;
import ru.galrivex.retrascope.engine.hldd.printer.smv.property.HlddPropertySmvPrinter;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.hldd.HlddModel;
import ru.galrivex.retrascope.parser.vhdl.VhdlParserEngine;
import ru.galrivex.retrascope.result.property.ModuleProperty;
import ru.galrivex.retrascope.result.property.ProcessProperty;
import ru.galrivex.retrascope.result.property.PropertyEntity;

/**
 * The SMV printer on the parsed test designs, read back as text.
 */
public class HlddSmvPrinterTest {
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
            final ProcessProperty step = new ProcessProperty(Nodes.TRUE);
            step.getProperties().add(Nodes.eq(module.getVariable("state"), NodeValue.newBitVector(2, 2)));
            final ModuleProperty clocked = new ModuleProperty(module.getVariable("clk"));
            clocked.getProcessMap().put("step", step);
            final PropertyEntity properties = new PropertyEntity();
            properties.getContainerMap().put("design", clocked);
            entities.put(PropertyEntity.TYPE, properties);
        }
        final FileNames files = (FileNames) new HlddPropertySmvPrinter().start(entities);
        if (!file.exists()) {
            assertTrue(files.getFileNames().isEmpty());
            return null;
        }
        assertEquals(Collections.singletonList(file.getPath()), files.getFileNames());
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
        assertTrue(smv.contains(" : 0ud2_1;\n      TRUE : state;\n    esac;\n"));
        assertTrue(smv.contains("DEFINE\n  guard4 := (go = 0ud1_1);\n"));
        assertFalse(smv.contains("SPEC"));
        assertFalse(smv.contains("next(clk)"));
    }

    @Test
    public void printsClockAndSpecificationOfEachCheckMethod() throws Exception {
        final String ltl = print("design.vhd", true);
        // The clock toggles between the steps of the processes; inputs change only on its edges.
        assertTrue(ltl, ltl.contains("ASSIGN\n  next(clk) :=\n    case\n      ((step_phase = 0ud4_0) & (odd_phase = 0ud2_0)) : !clk;\n"));
        assertTrue(ltl.contains("TRANS\n  (clk = 0d1_1 & next(clk) != 0d1_0) -> (next(level) = level)\n"));
        assertTrue(ltl.contains("LTLSPEC  ! (F (state = 0ud2_2));\n"));
        assertTrue(print("design.vhd", true, "--check-method", "CTL-BDD").contains("CTLSPEC  ! (EF (state = 0ud2_2));\n"));
        // PSL is printed as LTL.
        assertTrue(print("design.vhd", true, "--check-method", "psl-bdd").contains("LTLSPEC  ! (F (state = 0ud2_2));\n"));
    }

    @Test
    public void printsInvariantsOfTheFormulaBasedModel() throws Exception {
        final String smv = print("design.vhd", false, "--formula-based");
        assertTrue(smv, smv.contains("VAR\n  guard_step_phase_1 : boolean;\n"));
        assertTrue(smv.contains("INVAR\n  ((guard_step_phase_1 = TRUE) & "));
        assertTrue(smv.contains("ASSIGN\n  next(parity) := parity_odd_phase_3;\n"));
    }

    @Test
    public void rejectsAnUnknownCheckMethod() throws Exception {
        try {
            print("design.vhd", false, "--check-method", "ctl-sat");
            fail();
        } catch (final RetrascopeException e) {
            assertEquals("Unknown model checking method: ctl-sat", e.getMessage());
        }
    }

    @Test
    public void writesNothingForAModuleWithoutProcesses() throws Exception {
        assertEquals(null, print("empty.vhd", false));
    }
}
