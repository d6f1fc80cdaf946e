/*
 * Checks the exit codes and messages of the command-line entry point: 0 for help and for a parsed
 * design, 1 for a refused command line, and 2 for a design that fails to parse. Standard output
 * and error are swapped for in-memory buffers before each test and put back after it, so the
 * assertions read what the run printed.
 */
package ru.galrivex.retrascope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RetrascopeTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private PrintStream stdout;
	private PrintStream stderr;

	@Before
	public void capture() {
		// The real streams are saved first; restore needs them, and without it later tests would
		// print into these buffers.
		stdout = System.out;
		stderr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restore() {
		System.setOut(stdout);
		System.setErr(stderr);
	}

	@Test
	public void helpPrintsOptionsAndTargets() {
		assertEquals(0, Retrascope.run(new String[] {"--help"}));
		assertTrue(out.toString().contains("--target"));
		assertTrue(out.toString().contains("Targets:"));
	}

	@Test
	public void unknownTargetAndMissingFilesAreRefused() {
		// The IDE passes free-form words as one --arguments value; they join the command line.
		assertEquals(1, Retrascope.run(new String[] {"design.vhd", "--arguments", " --target  no-such-type"}));
		assertTrue(err.toString().contains("unknown target 'no-such-type'"));
		// A command line with a target but no design path is refused.
		assertEquals(1, Retrascope.run(new String[] {"--target", "smv"}));
		assertTrue(err.toString().contains("no input files"));
	}

	@Test
	public void startParsesTheDesignAndReportsASyntaxError() throws Exception {
		assertEquals(0, Retrascope.run(new String[] {Chain.design("design.vhd"), "--target", "cfg"}));
		// Both runs write into the same buffers, so the cfg summary checked below is still there
		// after the failing run.
		assertEquals(2, Retrascope.run(new String[] {Chain.design("syntax_error.vhd"), "--target", "cfg"}));
		assertTrue(out.toString(), out.toString().contains("cfg: module design: 3 processes, 10 variables"));
		assertTrue(err.toString(), err.toString().contains("Error: Can't parse: "));
		assertTrue(err.toString(), err.toString().contains("syntax_error.vhd:9: syntax error"));
	}
}
