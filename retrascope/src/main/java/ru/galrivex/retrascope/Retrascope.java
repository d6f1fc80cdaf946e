package ru.galrivex.retrascope;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import ru.galrivex.fortress.expression.printer.ExprTreePrinter;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.CfgGaddTransformer;
import ru.galrivex.retrascope.engine.efsm.generator.test.fate.EfsmFatePlusTestGenerator;
import ru.galrivex.retrascope.engine.efsm.generator.test.fate.EfsmFateTestGenerator;
import ru.galrivex.retrascope.engine.gadd.transformer.efsm.GaddEfsmTransformer;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.GaddHlddTransformer;
import ru.galrivex.retrascope.engine.hldd.printer.smv.property.HlddPropertySmvPrinter;
import ru.galrivex.retrascope.engine.test.printer.testbench.VhdlTestbenchPrinter;
import ru.galrivex.retrascope.parser.vhdl.CfgInterfaceEngine;
import ru.galrivex.retrascope.parser.vhdl.VhdlParserEngine;
import ru.galrivex.retrascope.util.Log;

/**
 * The start of the tool: it reads HDL files, finds the engines that make the requested targets,
 * runs them in order and reports what they made.
 */
public final class Retrascope {
	/**
	 * Several targets come as one value split on File.pathSeparator, which is ':' on Unix and ';'
	 * on Windows.
	 */
	public static final Parameter TARGET_PARAM = new Parameter("target", true,
			"Entity types to make, joined by '" + File.pathSeparator + "'");
	public static final Parameter TOOL_DEBUG_PARAM = new Parameter("debug", false, "Print debug statistics");
	private static final Parameter HELP_PARAM = new Parameter("help", false, "Print this usage");
	/** The IDE's engine configurators pass free-form arguments as the value of this option. */
	private static final Parameter ARGUMENTS_PARAM = new Parameter("arguments", true,
			"Further arguments, separated by spaces");

	private static final Configuration CONFIGURATION = new Configuration();

	/**
	 * The global settings of the tool.
	 */
	public static final class Configuration {
		private final ExprTreePrinter stylePrinter = new ExprTreePrinter();

		public ExprTreePrinter getStylePrinter() {
			return stylePrinter;
		}
	}

	private Retrascope() {
	}

	public static Configuration getConfiguration() {
		return CONFIGURATION;
	}

	/**
	 * @return a new instance of every engine of the tool, and of every engine that a plug-in on the
	 *         class path registers as a service (the IDE's visualizators).
	 */
	public static List<Engine> getEngines() {
		// New instances on every call, so state kept in an engine does not carry over between
		// calls.
		final List<Engine> engines = new ArrayList<>(Arrays.<Engine>asList(
				new VhdlParserEngine(),
				new CfgInterfaceEngine(),
				new CfgGaddTransformer(),
				new GaddEfsmTransformer(),
				new EfsmFateTestGenerator(),
				new EfsmFatePlusTestGenerator(),
				new GaddHlddTransformer(),
				new VhdlTestbenchPrinter(),
				new HlddPropertySmvPrinter()));
		// Service engines come after the built-in ones; this order decides which option wins in
		// getOptions and which producer plan tries first.
		ServiceLoader.load(Engine.class).forEach(engines::add);
		return engines;
	}

	/**
	 * @return the options of the start and of every engine.
	 */
	public static Options getOptions() {
		return getOptions(getEngines());
	}

	/**
	 * @param engines the engines whose options to add.
	 * @return the options of the start and of the engines.
	 */
	public static Options getOptions(final List<Engine> engines) {
		final Options options = new Options();
		// The start's own options go in first, so an engine option with the same long name is
		// dropped.
		for (final Parameter parameter : Arrays.asList(TARGET_PARAM, TOOL_DEBUG_PARAM, HELP_PARAM, ARGUMENTS_PARAM)) {
			options.addOption(parameter.getOption());
		}
		for (final Engine engine : engines) {
			for (final Option option : engine.getParameters().getOptions().getOptions()) {
				// The first option with a long name wins, and later ones with that name are
				// ignored.
				if (!options.hasLongOption(option.getLongOpt())) {
					options.addOption(option);
				}
			}
		}
		return options;
	}

	public static void main(final String[] args) {
		System.exit(run(args));
	}

	/**
	 * Runs the tool.
	 *
	 * @param commandLine the command line.
	 * @return the exit code: 0 on success.
	 */
	public static int run(final String[] commandLine) {
		// Expanded before parsing, so the words inside --arguments are parsed as options and files
		// of their own; Arguments keeps this expanded array.
		final String[] args = expandArguments(commandLine);
		final List<Engine> engines = getEngines();
		final CommandLine line;
		try {
			line = new DefaultParser().parse(getOptions(engines), args);
		} catch (final ParseException e) {
			System.err.println("Error: " + e.getMessage());
			printUsage(engines);
			return 1;
		}
		// With no arguments the usage is printed and the exit code is 1; --help prints it and
		// exits with 0.
		if (args.length == 0 || line.hasOption(HELP_PARAM.getLongName())) {
			printUsage(engines);
			return args.length == 0 ? 1 : 0;
		}
		// Set before any engine runs, so a later failure can print its stack trace.
		Log.setDebug(line.hasOption(TOOL_DEBUG_PARAM.getLongName()));
		// The arguments left over after the options are the HDL files.
		if (line.getArgList().isEmpty()) {
			System.err.println("Error: no input files");
			return 1;
		}
		if (!line.hasOption(TARGET_PARAM.getLongName())) {
			System.err.println("Error: no target; use --" + TARGET_PARAM.getLongName() + " with one of " + getTargets(engines));
			return 1;
		}
		final Map<EntityType, List<Engine>> producers = new HashMap<>();
		for (final Engine engine : engines) {
			// Several engines can make the same type, and plan runs all of them.
			producers.computeIfAbsent(engine.getOutputType(), type -> new ArrayList<>()).add(engine);
		}
		final List<EntityType> targets = new ArrayList<>();
		for (final String id : line.getOptionValue(TARGET_PARAM.getLongName()).split(File.pathSeparator)) {
			final EntityType target = EntityType.get(id);
			// One unknown id stops the run with exit code 1 before any engine runs.
			if (!producers.containsKey(target)) {
				System.err.println("Error: unknown target '" + id + "'; targets: " + getTargets(engines));
				return 1;
			}
			targets.add(target);
		}

		final Map<EntityType, Entity> entities = new HashMap<>();
		// Arguments is the only entity present before the plan runs.
		entities.put(Arguments.TYPE, new Arguments(args, line));
		final List<Engine> plan = new ArrayList<>();
		// Shared across targets, so an engine needed by two targets is planned and run only once.
		final Set<Engine> seen = new HashSet<>();
		for (final EntityType target : targets) {
			plan(target, producers, entities, seen, plan);
		}
		try {
			for (final Engine engine : plan) {
				Log.info("Running %s", engine.getId());
				// Each engine gets its own copy of the map, so it cannot change what the next one sees.
				final Entity output = engine.start(new HashMap<>(entities));
				// A later engine with the same output type is merged into the first result with
				// add. An engine that returns the entity already present is not added to itself.
				final Entity present = entities.get(engine.getOutputType());
				if (present != null && present != output) {
					present.add(output);
				} else if (output != null) {
					// A null output leaves the map unchanged.
					entities.put(engine.getOutputType(), output);
				}
			}
		} catch (final RuntimeException e) {
			System.err.println("Error: " + e.getMessage());
			if (Log.isDebug()) {
				e.printStackTrace();
			}
			return 2;
		}
		for (final EntityType target : targets) {
			// A target whose engines all returned null prints as null.
			System.out.printf("%s: %s%n", target, entities.get(target));
		}
		return 0;
	}

	/**
	 * Adds the engines that make the type to the plan, after the engines that make their inputs;
	 * their results are merged. An input that no engine makes is left to the engine (it may be
	 * optional).
	 */
	private static void plan(final EntityType type, final Map<EntityType, List<Engine>> producers,
			final Map<EntityType, Entity> entities, final Set<Engine> seen, final List<Engine> plan) {
		// While planning, the map holds only Arguments, so only that type ends the recursion here;
		// repeats of other types are stopped by seen.
		if (entities.containsKey(type)) {
			return;
		}
		for (final Engine engine : producers.getOrDefault(type, Collections.emptyList())) {
			// The engine is marked before its inputs are planned, so a cycle among engines ends;
			// the engine reached second in a cycle is then planned first.
			if (seen.add(engine)) {
				for (final EntityType input : engine.getInputTypes()) {
					plan(input, producers, entities, seen, plan);
				}
				plan.add(engine);
			}
		}
	}

	/**
	 * Puts the words of every --arguments value into the command line in its place.
	 */
	private static String[] expandArguments(final String[] commandLine) {
		final List<String> args = new ArrayList<>();
		for (int i = 0; i < commandLine.length; i++) {
			// A trailing --arguments with no value is kept as it is, for the parser to report.
			if (commandLine[i].equals("--" + ARGUMENTS_PARAM.getLongName()) && i + 1 < commandLine.length) {
				// For " -a  b " the words are -a and b; a blank value adds nothing.
				for (final String word : commandLine[++i].trim().split("\\s+")) {
					if (!word.isEmpty()) {
						args.add(word);
					}
				}
			} else {
				args.add(commandLine[i]);
			}
		}
		return args.toArray(new String[0]);
	}

	/**
	 * @param engines the engines.
	 * @return the types that the engines make, sorted.
	 */
	public static TreeSet<EntityType> getTargets(final List<Engine> engines) {
		// Sorted by the natural order of EntityType, each type listed once however many engines
		// make it.
		final TreeSet<EntityType> targets = new TreeSet<>();
		for (final Engine engine : engines) {
			targets.add(engine.getOutputType());
		}
		return targets;
	}

	private static void printUsage(final List<Engine> engines) {
		// Only flushed, never closed, so System.out stays open.
		final PrintWriter out = new PrintWriter(System.out);
		final HelpFormatter formatter = new HelpFormatter();
		// Lines are at most 100 wide, with options indented by 2 and descriptions by 4.
		formatter.printHelp(out, 100, "retrascope <HDL files> --" + TARGET_PARAM.getLongName() + " <targets> [options]",
				"Options:", getOptions(engines), 2, 4, null);
		out.println("Targets: " + getTargets(engines));
		for (final Engine engine : engines) {
			out.printf("  %s: %s -> %s%n", engine.getId(), engine.getInputTypes(), engine.getOutputType());
		}
		out.flush();
	}
}
