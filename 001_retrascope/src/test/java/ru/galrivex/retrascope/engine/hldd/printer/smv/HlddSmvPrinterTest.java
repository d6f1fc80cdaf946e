package ru.galrivex.retrascope.engine.hldd.printer.smv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.FileNames;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.GaddHlddTransformer;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.GaddHlddTransformerTest;
import ru.galrivex.retrascope.engine.hldd.printer.smv.property.HlddPropertySmvPrinter;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.hldd.HlddModel;
import ru.galrivex.retrascope.result.property.ModuleProperty;
import ru.galrivex.retrascope.result.property.ProcessProperty;
import ru.galrivex.retrascope.result.property.PropertyEntity;

/**
 * The SMV printer on the counter design of {@link GaddHlddTransformerTest}, read back as text.
 */
public class HlddSmvPrinterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String print(final CfgModel design, final PropertyEntity properties, final String... args)
            throws Exception {
        final Map<EntityType, Entity> inputs = GaddHlddTransformerTest.inputs(design, args);
        final HlddModel model = (HlddModel) new GaddHlddTransformer().start(inputs);
        inputs.put(HlddModel.TYPE, model);
        if (properties != null) {
            inputs.put(PropertyEntity.TYPE, properties);
        }
        final FileNames files = (FileNames) new HlddPropertySmvPrinter().start(inputs);
        if (files.getFileNames().isEmpty()) {
            return null;
        }
        assertEquals(Collections.singletonList(args[1]), files.getFileNames());
        return new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
    }

    private String file() {
        return new File(folder.getRoot(), "out.smv").getPath();
    }

    /** Properties of the counter: reach q = 5, with clk as the clock of module top. */
    private static PropertyEntity properties(final CfgModel design) {
        final Module top = design.getModules().iterator().next();
        final ProcessProperty process = new ProcessProperty(Nodes.TRUE);
        process.getProperties().add(Nodes.eq(top.getVariable("q"), NodeValue.newBitVector(5, 4)));
        final ModuleProperty module = new ModuleProperty(top.getVariable("clk"));
        module.getProcessMap().put("p", process);
        final PropertyEntity properties = new PropertyEntity();
        properties.getContainerMap().put("top", module);
        return properties;
    }

    @Test
    public void printsTheModelSections() throws Exception {
        final String smv = print(GaddHlddTransformerTest.counter(), null, "--smv-file", file());
        assertTrue(smv, smv.startsWith("MODULE main\n"));
        assertTrue(smv, smv.contains("VAR\n  q : unsigned word[4];\n\nASSIGN\n  init(q) := 0ud4_0;\n"));
        assertTrue(smv.contains("VAR\n  rst : unsigned word[1];\n"));
        // Registered HLDDs keep their value when no branch is taken; guards are defined.
        assertTrue(smv, smv.contains("ASSIGN\n  next(q) :=\n    case\n"));
        assertTrue(smv.contains(" : (q + 0ud4_1);\n") && smv.contains(" : 0ud4_0;\n      TRUE : q;\n    esac;\n")
                || smv.contains(" : 0ud4_0;\n") && smv.contains(" : (q + 0ud4_1);\n      TRUE : q;\n    esac;\n"));
        assertTrue(smv.contains("DEFINE\n  guard0 := ph;\n"));
        assertTrue(smv.contains("ASSIGN\n  next(y) :=\n    case\n      TRUE : (rst & en);\n"));
        assertFalse(smv.contains("SPEC"));
        assertFalse(smv.contains("next(clk)"));
    }

    @Test
    public void printsClockAndSpecificationsOfProperties() throws Exception {
        final CfgModel design = GaddHlddTransformerTest.counter();
        final String ltl = print(design, properties(design), "--smv-file", file());
        assertTrue(ltl, ltl.contains("ASSIGN\n  next(clk) :=\n    case\n      (ph = 0d1_0) : !clk;\n"));
        assertTrue(ltl.contains("TRANS\n  (clk = 0d1_1 & next(clk) != 0d1_0) -> (next(rst) = rst)\n"));
        assertFalse(ltl.contains("next(clk) = clk"));
        // Inputs get no init: they are free at the start.
        assertFalse(ltl.contains("init(rst)"));
        assertTrue(ltl.contains("LTLSPEC  ! (F (q = 0ud4_5));\n"));

        final String ctl = print(design, properties(design), "--smv-file", file(), "--check-method", "CTL-BDD");
        assertTrue(ctl, ctl.contains("CTLSPEC  ! (EF (q = 0ud4_5));\n"));
    }

    @Test
    public void printsInvariantsOfTheFormulaBasedModel() throws Exception {
        final String smv = print(GaddHlddTransformerTest.phased(false), null, "--smv-file", file(), "--formula-based");
        assertTrue(smv, smv.contains("INVAR\n  (y = !rst);\n"));
        assertTrue(smv.contains("VAR\n  guard_ph_1 : boolean;\n"));
        assertTrue(smv.contains("ASSIGN\n  next(c) := c_ph_4;\n"));
        assertTrue(smv.contains("INVAR\n  ((guard_ph_2 = "));
    }

    @Test
    public void rejectsAnUnknownCheckMethod() throws Exception {
        try {
            print(GaddHlddTransformerTest.counter(), null, "--smv-file", file(), "--check-method", "ctl-sat");
            fail();
        } catch (final RetrascopeException e) {
            assertEquals("Unknown model checking method: ctl-sat", e.getMessage());
        }
    }

    @Test
    public void writesNothingForAnEmptyModule() throws Exception {
        final CfgModel design = new CfgModel();
        design.addModule(new CfgModule("empty"));
        assertEquals(null, print(design, null, "--smv-file", file()));
        assertFalse(new File(file()).exists());
    }
}
