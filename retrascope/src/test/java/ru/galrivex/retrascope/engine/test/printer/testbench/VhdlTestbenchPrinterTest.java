/*
 * Runs the tool chain on fsm.vhd, from parsing through Fate test generation, and checks the VHDL
 * testbench files that VhdlTestbenchPrinter writes for the tests. tests() builds a new entity map
 * for each test and points the testbench directory at the rule's temporary folder. print() hands
 * the map to a new printer and returns the written file names. The last stage runs the testbench
 * under GHDL through run(), and is skipped when ghdl cannot be started. The only state the tests
 * share is the temporary folder, which the rule creates anew for each test.
 */
package ru.galrivex.retrascope.engine.test.printer.testbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.retrascope.Chain;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.FileNames;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.CfgGaddTransformer;
import ru.galrivex.retrascope.engine.efsm.generator.test.fate.EfsmFateTestGenerator;
import ru.galrivex.retrascope.engine.gadd.transformer.efsm.GaddEfsmTransformer;
import ru.galrivex.retrascope.parser.vhdl.CfgInterfaceEngine;
import ru.galrivex.retrascope.parser.vhdl.VhdlParserEngine;
import ru.galrivex.retrascope.result.test.TestModel;

/**
 * The testbench printer on the tests Fate makes for fsm.vhd, with GHDL running the testbench.
 */
public class VhdlTestbenchPrinterTest {
    /**
     * JUnit creates a new empty directory for each test method and deletes it afterwards, so every
     * test, the overwrite test included, starts with no files on disk.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * @return the entities of the chain up to the tests of fsm.vhd, random sequences included.
     */
    private Map<EntityType, Entity> tests(final String... options) throws Exception {
        // ArrayUtils.addAll puts the caller's options first, so "--overwrite" comes before the
        // fixed ones. Three steps per sequence and two sequences keep the pattern files short.
        return Chain.run("fsm.vhd", Arrays.asList(new VhdlParserEngine(), new CfgInterfaceEngine(),
                new CfgGaddTransformer(), new GaddEfsmTransformer(), new EfsmFateTestGenerator()),
                ArrayUtils.addAll(options, "--testbench-dir", folder.getRoot().toString(),
                        "--sequence-length", "3", "--sequences-number", "2"));
    }

    private static List<String> print(final Map<EntityType, Entity> entities) {
        // The printer gets a new HashMap holding the same entries. The cast assumes that a printer
        // run always returns a FileNames.
        return ((FileNames) new VhdlTestbenchPrinter().start(new HashMap<>(entities))).getFileNames();
    }

    @Test
    public void printsTestbenchThatGhdlRuns() throws Exception {
        final Map<EntityType, Entity> entities = tests();
        final List<String> files = print(entities);
        // The testbench, a pattern file per sequence, and the pattern parser.
        final Path dir = folder.getRoot().toPath().resolve("fsm");
        // The count is read from the first test rather than assumed. For 2 sequences, 4 files are
        // expected: the testbench at index 0, the pattern files at 1 and 2, and the parser at 3.
        final int sequences = ((TestModel) entities.get(TestModel.TYPE)).getTests().get(0).getSequences().size();
        assertEquals(sequences + 2, files.size());
        assertEquals(dir.resolve("fsm_testbench.vhd").toString(), files.get(0));
        assertEquals(dir.resolve("fsm_tst_parser.vhd").toString(), files.get(sequences + 1));

        // Every input has a column, the clock too; every value is given.
        final List<String> reports = new ArrayList<>();
        // Indices 1 to sequences inclusive are the pattern files only, between the testbench and
        // the parser.
        for (final String file : files.subList(1, sequences + 1)) {
            final List<String> lines = Files.readAllLines(Paths.get(file));
            assertEquals(Arrays.asList("#Pattern: clk go id ", "#New sequence"), lines.subList(0, 2));
            for (final String line : lines.subList(2, lines.size())) {
                // Each pattern line has one bit each for clk and go, then the id value 2, with a
                // trailing space as in the header.
                assertTrue(line, line.matches("[01] [01] 2 "));
            }
            // This is the line the testbench must print for each file. The two header lines are
            // not patterns: a file of 5 lines reports 3 applied.
            reports.add(String.format("fsm_testbench: %s: %d pattern lines applied",
                    Paths.get(file).getFileName(), lines.size() - 2));
        }

        // run() returns null only when the process cannot be started, so a machine without ghdl
        // skips the GHDL part instead of failing.
        Assume.assumeTrue("ghdl is not installed", run(dir, "ghdl", "--version") != null);
        // The design is copied next to the generated files so that ghdl finds every source in one
        // working directory.
        Files.copy(Paths.get(Chain.design("fsm.vhd")), dir.resolve("fsm.vhd"));
        // The design and the parser are analysed before the testbench, which refers to both.
        run(dir, "ghdl", "-a", "fsm.vhd", "fsm_tst_parser.vhd", "fsm_testbench.vhd");
        run(dir, "ghdl", "-e", "fsm_testbench");
        final String output = run(dir, "ghdl", "-r", "fsm_testbench");
        // Each pattern file drives a design instance of its own.
        for (final String report : reports) {
            assertTrue(output, output.contains(report));
        }
    }

    @Test
    public void existingFilesAreReplacedOnlyWithOverwrite() throws Exception {
        final Map<EntityType, Entity> entities = tests();
        final int files = print(entities).size();
        try {
            // The folder already holds the first print's files, so this second print without
            // --overwrite must throw.
            print(entities);
            fail("an existing pattern file was replaced");
        } catch (final RetrascopeException e) {
            // The printer is expected to wrap the I/O failure in a RetrascopeException, with the
            // original exception as its cause.
            assertTrue(e.getCause() instanceof FileAlreadyExistsException);
        }
        // A new chain run supplies the --overwrite option, and the first run's TestModel replaces
        // its own, so exactly the same tests are printed over the existing files.
        final Map<EntityType, Entity> overwriting = tests("--overwrite");
        overwriting.put(TestModel.TYPE, entities.get(TestModel.TYPE));
        assertEquals(files, print(overwriting).size());
    }

    @Test
    public void noTestsGiveNoTestbench() throws Exception {
        final Map<EntityType, Entity> entities = tests();
        // An empty TestModel is expected to give no files at all, and not even the fsm directory.
        entities.put(TestModel.TYPE, new TestModel());
        assertTrue(print(entities).isEmpty());
        assertFalse(Files.exists(folder.getRoot().toPath().resolve("fsm")));
    }

    /**
     * Runs a command in the directory and returns its output, or null if it cannot be started;
     * a failing command fails the test.
     */
    private static String run(final Path dir, final String... command) throws InterruptedException {
        final Process process;
        try {
            // Merging stderr into stdout lets ghdl's error messages appear in the assertion
            // message.
            process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        } catch (final IOException e) {
            return null;
        }
        final String output;
        try {
            // The whole output is read before waitFor, so the child cannot block on a full pipe
            // while the test waits for it to exit.
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new AssertionError(e);
        }
        // The message holds the command line and its output, and any non-zero exit code fails the
        // test.
        assertEquals(String.join(" ", command) + ":\n" + output, 0, process.waitFor());
        return output;
    }
}
