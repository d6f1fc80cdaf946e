package ru.galrivex.retrascope.engine.test.printer.testbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.DefaultParser;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.FileNames;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.DeclarationContainer;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.result.cfginterface.CfgInterface;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.TestModel;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.result.test.Transaction;

public class VhdlTestbenchPrinterTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final VhdlTestbenchPrinter printer = new VhdlTestbenchPrinter();

    // The ports of the test design (src/test/resources/testbench/counter.vhd).
    private final NodeVariable clk = new NodeVariable("clk", DataType.BOOLEAN);
    private final NodeVariable rst = typed(new NodeVariable("rst", DataType.BOOLEAN), "std_logic");
    private final NodeVariable d = new NodeVariable("d", DataType.bitVector(4));
    private final NodeVariable mode = typed(new NodeVariable("mode", DataType.INTEGER), "integer range 0 to 3");
    private final NodeVariable q = new NodeVariable("q", DataType.bitVector(4));

    private static NodeVariable typed(final NodeVariable variable, final String hdlType) {
        final VariableDescriptor descriptor = new VariableDescriptor(VariableType.INPUT_SIGNAL);
        descriptor.addMetaInfo(MetaInfoType.HDL_TYPE_STR, hdlType);
        variable.setUserData(descriptor);
        return variable;
    }

    private TestVector vector(final Object... values) {
        final Transaction transaction = new Transaction();
        for (int i = 0; i < values.length; i += 2) {
            transaction.addVariable((String) values[i], (NodeValue) values[i + 1]);
        }
        final TestVector vector = new TestVector();
        vector.addTransaction(transaction);
        vector.addEvent(new Event(new RangedVariable(clk), Event.Type.POSITIVE_EDGE));
        return vector;
    }

    private Map<EntityType, Entity> inputs(final boolean withTests, final String... options) throws Exception {
        final Sequence reset = new Sequence();
        reset.addVector(vector("rst", NodeValue.newBoolean(true)));
        // Load 5, count twice: the design notes that it reaches 7.
        reset.addVector(vector("rst", NodeValue.newBoolean(false), "d", NodeValue.newBitVector(5, 4),
                "mode", NodeValue.newInteger(1)));
        reset.addVector(vector("mode", NodeValue.newInteger(2)));
        reset.addVector(vector());
        // A change event on clk takes its level from the vector, so the clock rises even if it
        // is high already.
        final Transaction high = new Transaction();
        high.addVariable("clk", NodeValue.newBoolean(true));
        high.addVariable("rst", NodeValue.newBoolean(true));
        final TestVector change = new TestVector();
        change.addTransaction(high);
        change.addEvent(new Event(new RangedVariable(clk)));
        final Sequence second = new Sequence();
        second.addVector(change);

        final TestModel testModel = new TestModel();
        if (withTests) {
            testModel.addTest(new ru.galrivex.retrascope.result.test.Test(Arrays.asList(reset, second)));
        }
        final CfgInterface cfgInterface = new CfgInterface();
        cfgInterface.addModule("work.counter(rtl)", new DeclarationContainer() {
            @Override
            public Collection<NodeVariable> getInputs() {
                return Arrays.asList(clk, rst, d, mode);
            }

            @Override
            public Collection<NodeVariable> getOutputs() {
                return Arrays.asList(q);
            }
        });

        final String[] commandLine = new String[options.length + 2];
        commandLine[0] = "--testbench-dir";
        commandLine[1] = folder.getRoot() + File.separator;
        System.arraycopy(options, 0, commandLine, 2, options.length);

        final Map<EntityType, Entity> inputs = new HashMap<>();
        inputs.put(TestModel.TYPE, testModel);
        inputs.put(CfgInterface.TYPE, cfgInterface);
        inputs.put(Arguments.TYPE, new Arguments(commandLine,
                new DefaultParser().parse(printer.getParameters().getOptions(), commandLine)));
        return inputs;
    }

    @Test
    public void printsTestbenchThatGhdlRuns() throws Exception {
        final FileNames files = (FileNames) printer.start(inputs(true));
        final Path dir = folder.getRoot().toPath().resolve("counter");
        assertEquals(Arrays.asList(dir.resolve("counter_testbench.vhd").toString(),
                dir.resolve("counter_test.tst").toString(), dir.resolve("counter_test_1.tst").toString(),
                dir.resolve("counter_tst_parser.vhd").toString()), files.getFileNames());

        // Every input has a column, the clock too; a clocked vector takes a line before the edge
        // and one after it.
        assertEquals(Arrays.asList("#Pattern: clk rst d mode ", "#New sequence",
                "0 true X X ", "1 true X X ", "0 false 0101 1 ", "1 false 0101 1 ",
                "0 X X 2 ", "1 X X 2 ", "0 X X X ", "1 X X X "),
                Files.readAllLines(dir.resolve("counter_test.tst")));
        assertEquals(Arrays.asList("#Pattern: clk rst d mode ", "#New sequence", "0 true X X ", "1 true X X "),
                Files.readAllLines(dir.resolve("counter_test_1.tst")));

        Assume.assumeTrue("ghdl is not installed", run(dir, "ghdl", "--version") != null);
        try (InputStream design = getClass().getResourceAsStream("/testbench/counter.vhd")) {
            Files.copy(design, dir.resolve("counter.vhd"));
        }
        run(dir, "ghdl", "-a", "counter.vhd", "counter_tst_parser.vhd", "counter_testbench.vhd");
        run(dir, "ghdl", "-e", "counter_testbench");
        final String output = run(dir, "ghdl", "-r", "counter_testbench");
        assertTrue(output, output.contains("counter reached 7"));
        // Each pattern file drives a design instance of its own, one file after another.
        assertTrue(output, output.contains("@40ns:(report note): counter_testbench: counter_test.tst: 8 pattern lines applied"));
        assertTrue(output, output.contains("@50ns:(report note): counter_testbench: counter_test_1.tst: 2 pattern lines applied"));
    }

    @Test
    public void existingFilesAreReplacedOnlyWithOverwrite() throws Exception {
        printer.start(inputs(true));
        try {
            printer.start(inputs(true));
            fail("an existing pattern file was replaced");
        } catch (final RetrascopeException e) {
            assertTrue(e.getCause() instanceof FileAlreadyExistsException);
        }
        assertEquals(4, ((FileNames) printer.start(inputs(true, "--overwrite"))).getFileNames().size());
    }

    @Test
    public void emptyTestModelGivesNoTestbench() throws Exception {
        assertTrue(((FileNames) printer.start(inputs(false))).getFileNames().isEmpty());
        assertFalse(Files.exists(folder.getRoot().toPath().resolve("counter")));
    }

    /**
     * Runs a command in the directory and returns its output, or null if it cannot be started;
     * a failing command fails the test.
     */
    private static String run(final Path dir, final String... command) throws InterruptedException {
        final Process process;
        try {
            process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        } catch (final IOException e) {
            return null;
        }
        final String output;
        try {
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new AssertionError(e);
        }
        assertEquals(String.join(" ", command) + ":\n" + output, 0, process.waitFor());
        return output;
    }
}
