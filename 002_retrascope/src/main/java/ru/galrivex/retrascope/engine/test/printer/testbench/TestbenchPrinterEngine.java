package ru.galrivex.retrascope.engine.test.printer.testbench;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;

import ru.galrivex.castle.codegen.FileGenerator;
import ru.galrivex.castle.codegen.FileGeneratorStringTemplate;
import ru.galrivex.castle.codegen.StringTemplateBuilder;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.DeclarationContainer;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.result.cfginterface.CfgInterface;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Test;
import ru.galrivex.retrascope.result.test.TestModel;
import ru.galrivex.retrascope.result.testbench.Testbench;
import ru.galrivex.retrascope.util.LogMessage;
import ru.galrivex.retrascope.util.NodeUtils;
import ru.galrivex.retrascope.util.ReadWriteUtils;

/** The class represents a base of testbench printer engines that takes {@link CfgInterface}
 * and {@link TestModel} instances and returns a set of {@link Testbench} instances containing
 * a testbench file (a VHDL file, for example) and an optional set of additional input files
 * (for example, a VHDL file with a function used to parse a test signal dump). All the subclasses
 * must take {@link CfgInterface} and {@link TestModel} instances.
 *
 * @see Testbench
 */

public abstract class TestbenchPrinterEngine extends Engine {
  /** Testbench directory command-line argument. */
  private static final Parameter TBENCH_DIR = new Parameter(
      "testbench-dir", true, "A directory where testbenches are saved");

  /**
   * Flag option with no value; its presence alone enables overwriting of generated files.
   */
  public static final Parameter OVERWRITE = new Parameter(
      "overwrite-existing", false, "Overwrite target files if they already exist");

  /** Code generation constants. */
  private static final String CLOCK_PERIOD = "10";
  private static final String CLOCK_UNIT = "ns";

  private static final String DEFAULT_DIRECTORY = "testbenches/";

  private static final String FILE_EXISTS = "The specified file already exists: ";

  /**
   * File extension, without the dot, used for both the testbench and the parser file.
   */
  protected abstract String getTestbenchExt();
  protected abstract String getTemplateDirName();
  protected abstract String getTemplateName();
  /**
   * Returning null disables generation of the test pattern parser file.
   */
  protected abstract String getTstParserName();
  protected abstract String getStEntityName();

  protected abstract String getInputPortKind();
  protected abstract String getOutputPortKind();

  protected abstract String getBitVectorPrefix();
  protected abstract String getBitVectorDelim();
  protected abstract String getBitVectorSuffix();
  protected abstract String getInputDeclarationFmt();
  protected abstract String getOutputDeclarationFmt();

  protected abstract Map<DataType, String> getDataTypeMap();
  /**
   * Maps a core HDL type name to a converter; an empty map turns converter emission off entirely.
   */
  protected abstract Map<String, String> getConvertFunctionMap();

  protected TestbenchPrinterEngine(String engineId, EntityType outType) {
    super(engineId, TestModel.TYPE, outType);
    addInputType(CfgInterface.TYPE);

    addParameter(TBENCH_DIR);
    addParameter(OVERWRITE);
  }

  /*
   * Creates a testbench using CFG interface storing sequential input signals and
   * the input test containing test patterns. Returns a set of testbenches containing
   * a testbench file and an optional set of additional files (for example, VHDL file
   * with a test signal parser function body).
   *
   * The testbench directory is specified with the command-line argument "testbench-dir".
   */
  protected List<Set<Testbench>> makeTestbenches(Map<EntityType, Entity> inputs) {
    final boolean overwrite = isOverwrite(inputs);

    // Getting the inputs
    final TestModel testModel = getInputEntity(inputs, TestModel.class, TestModel.TYPE);
    final CfgInterface cfgInterface = getInputEntity(inputs, CfgInterface.class, CfgInterface.TYPE);

    // Each block should have one set of input/output signals and one test,
    // each test should have one testbench.
    final List<Test> tests = testModel.getTests();
    final Map<String, DeclarationContainer> interfaceMapping = cfgInterface.getMapping();

    // Checking that the amount of tests and the amount of block corresponds to each other
    InvariantChecks.checkTrue(tests.size() == interfaceMapping.size());

    final Iterator<Test> testIterator = tests.iterator();
    final Iterator<Entry<String, DeclarationContainer>> entryIterator = interfaceMapping.entrySet().iterator();

    final String directory = getTestbenchDirectory(inputs);

    final List<Set<Testbench>> testbenches = new ArrayList<>(tests.size());

    // Tests and interface entries are paired by iteration order, so the mapping's order must match
    // the order of the tests; the size check above guarantees both run out together.
    while (testIterator.hasNext() && entryIterator.hasNext()) {
      final Entry<String, DeclarationContainer> interfaceEntry = entryIterator.next();
      final Test test = testIterator.next();

      final Testbench testbench = printTestbench(test, interfaceEntry, directory, overwrite);
      // Each block yields a one-element set, keeping the result list parallel to the test list.
      testbenches.add(new LinkedHashSet<>(Collections.singletonList(testbench)));
    }

    return testbenches;
  }

  /**
   * Parsing failures in the command line are reported through a RetrascopeException instead of
   * defaulting to no overwrite.
   */
  private boolean isOverwrite(Map<EntityType, Entity> inputs) {
    final Arguments args = Engine.getOptionalInputEntity(inputs, Arguments.class, Arguments.TYPE);
    boolean overwrite = false;

    if (null != args) {
      try {
        final Arguments parsedArgs = parseCommandLine(args.getCommandLine());
        overwrite = parsedArgs.contains(OVERWRITE);
      } catch (ParseException e) {
        throwParseException(args, e);
      }
    }

    // Without an arguments input, existing files are never overwritten.
    return overwrite;
  }

  /**
   * Falls back to "testbenches/" when no arguments are given or the option is absent.
   */
  private String getTestbenchDirectory(Map<EntityType, Entity> inputs) {
    final Arguments args = Engine.getOptionalInputEntity(inputs, Arguments.class, Arguments.TYPE);
    String directory = DEFAULT_DIRECTORY;

    if (null != args) {
      try {
        final Arguments parsedArgs = parseCommandLine(args.getCommandLine());
        directory = parsedArgs.getValue(TBENCH_DIR, directory);
      } catch (ParseException e) {
        throwParseException(args, e);
      }
    }

    return directory;
  }

  private Testbench printTestbench(Test test, Entry<String, DeclarationContainer> entry,
      String testbenchDir, boolean overwrite) {
    final String moduleName = normaliseModuleName(entry.getKey());
    // The directory name is concatenated, not joined, so a user-supplied directory needs a
    // trailing separator; the default "testbenches/" has one, giving e.g. "testbenches/alu".
    final Path dirPath = Paths.get(processFileName(testbenchDir, moduleName));

    try {
      // Missing parent directories are created too; an existing directory is not an error.
      Files.createDirectories(dirPath);
    } catch (IOException exception) {
      throwCreateException(dirPath.toString(), exception);
    }

    final DeclarationContainer signals = entry.getValue();
    final Collection<String> inputSignalNames = NodeUtils.getVariableNames(signals.getInputs());

    Set<Path> additionalFiles = new LinkedHashSet<>();
    int valueLength = 0;
    int lineLength = 0;
    int sequenceNumber = 0;
    for (Sequence sequence : test.getSequences()) {
      final Path tstFile = dirPath.resolve(getTestFileName(moduleName, sequenceNumber));
      try {
        // A pattern file is printed per sequence; when overwrite is false an existing file is
        // expected to make this fail instead of being replaced.
        DeciderLikeTestPatternPrinter.print(sequence, tstFile, inputSignalNames, overwrite);
      } catch (IOException e) {
        String msg = LogMessage.makeMessage(LogMessage.CANT_CREATE_FILE, tstFile);
        throw new RetrascopeException(msg, e);
      }
      // Incremented after printing so the first sequence gets number 0 and therefore an unsuffixed
      // file name.
      ++sequenceNumber;

      additionalFiles.add(tstFile);

      try (BufferedReader testReader = ReadWriteUtils.newBufferedReader(tstFile)) {
        int maxLineLength = 0;
        int maxValueLength = 0;

        // Widths are taken from the printed file rather than from the sequence, so they match
        // exactly what the generated parser must read.
        for (String line = testReader.readLine(); line != null; line = testReader.readLine()) {
          if (line.length() > maxLineLength) {
            maxLineLength = line.length();
          }

          // Values are split on single spaces, so runs of spaces yield empty tokens, which never
          // raise the maximum.
          final String[] values = line.split(" ");
          for (String value : values) {
            if (value.length() > maxValueLength) {
              maxValueLength = value.length();
            }
          }

          if (maxLineLength > lineLength) {
            lineLength = maxLineLength;
          }

          if (maxValueLength > valueLength) {
            valueLength = maxValueLength;
          }
        }
      } catch (IOException exception) {
        throw new RetrascopeException(exception);
      }
    }

    // The testbench always reads the pattern file of sequence 0, the one named without a number
    // suffix, even when several sequences were printed.
    final Path testPatternFile = dirPath.resolve(getTestFileName(moduleName, 0));

    try {
      if (null != getTstParserName()) {
        // The parser is sized by the longest space-separated value across all sequences, so every
        // printed pattern file fits its buffers.
        final Path tstParserFile = processTstParser(dirPath, moduleName, valueLength, 0, overwrite);
        additionalFiles.add(tstParserFile);
      }

      // The line length passed here is the longest line over all pattern files, not only the one
      // the testbench reads.
      final Path testbenchFile = processTestbenchFile(dirPath, moduleName, testPatternFile,
          lineLength, signals, inputSignalNames, 0, overwrite);

      return new Testbench(testbenchFile, additionalFiles);
    } catch (IOException e) {
      throw new RetrascopeException("The exception has occurred while printing a file", e);
    }
  }

  private static void throwParseException(Arguments arguments, ParseException exception) {
    throwException(arguments.toString(), exception, LogMessage.CANT_PARSE);
  }

  private static void throwCreateException(String file, IOException exception) {
    throwException(file, exception, LogMessage.CANT_CREATE_FILE);
  }

  private static void throwException(String description, Exception exception, LogMessage type) {
    final String msg = LogMessage.makeMessage(type, description);
    throw new RetrascopeException(msg, exception);
  }

  private Path processTstParser(Path directory, String moduleName, final int maxValueLength,
      final int testNumber, boolean overwrite) throws IOException {
    final String fileName = getTstParserFileName(moduleName, testNumber);
    final Path tstParserFile = directory.resolve(fileName);
    final String[] tstParserTemplate = { getTemplateDirName() + getTstParserName() };

    final FileGenerator tstParserGenerator = new FileGeneratorStringTemplate(
        tstParserFile.toString(), tstParserTemplate, new StringTemplateBuilder() {
          @Override
          public ST build(STGroup stGroup) {
            final ST st = stGroup.getInstanceOf("vhdl_tst_parser");
            st.add("time", new Date().toString());
            st.add("max_value_length", maxValueLength);
            return st;
          }
        });

    // The existence check runs after the generator is built but before it writes, so nothing is
    // touched when overwriting is not allowed.
    if (!overwrite && Files.exists(tstParserFile)) {
      throw new FileAlreadyExistsException(FILE_EXISTS + tstParserFile);
    }

    tstParserGenerator.generate();

    return tstParserFile;
  }

  private Path processTestbenchFile(Path dir, String moduleName, Path testPatternFile,
      final int maxLineLength, DeclarationContainer externalSignals,
      Collection<String> inputSignalNames, int testNumber, boolean overwrite) throws IOException {
    InvariantChecks.checkNotNull(testPatternFile);
    InvariantChecks.checkNotNull(externalSignals);

    final String fileName = getTestbenchFileName(moduleName, testNumber);
    final Path testbenchFile = dir.resolve(fileName);

    final Map<String, HdlSignal> signalMap = mapExternalSignals(externalSignals);
    final Collection<HdlSignal> values = signalMap.values();
    final String[] ts = { getTemplateDirName() + getTemplateName() };

    final FileGenerator testbenchGenerator = new FileGeneratorStringTemplate(
        testbenchFile.toString(), ts, new StringTemplateBuilder() {
          @Override
          public ST build(STGroup stGroup) {
            final ST st = stGroup.getInstanceOf(getStEntityName());
            st.add("time", new Date().toString());
            st.add("module_name", moduleName);
            st.add("test_file_name", testPatternFile.getFileName().toString());

            st.add("clock_unit", CLOCK_UNIT);
            st.add("clock_period", CLOCK_PERIOD);
            st.add("max_line_length", maxLineLength);
            st.add("vector_format", getInputFormat(externalSignals.getInputs()));
            st.add("vector_signals", StringUtils.join(inputSignalNames, ", "));

            // Inputs are added before outputs, and each of the three attributes once per port, so
            // the template lists stay index-aligned.
            for (final NodeVariable input : externalSignals.getInputs()) {
              st.add("port_dec_names", input.getName());
              st.add("port_directions", getInputPortKind());
              st.add("port_types", mapDataType(input));
            }

            for (final NodeVariable output : externalSignals.getOutputs()) {
              st.add("port_dec_names", output.getName());
              st.add("port_directions", getOutputPortKind());
              st.add("port_types", mapDataType(output));
            }

            // Iteration follows map insertion order: inputs first, then outputs.
            for (final HdlSignal signal : values) {
              final String format = signal.isInput ? getInputDeclarationFmt() : getOutputDeclarationFmt();
              st.add("signal_dec_fmt", format);
              st.add("signal_dec_names", signal.name);
              st.add("signal_types", signal.type);
            }

            for (final Entry<String, HdlSignal> entry : signalMap.entrySet()) {
              st.add("port_map_names", entry.getKey());
              st.add("signal_names", entry.getValue().name);
            }

            for (final HdlSignal signal : values) {
              st.add("buf_names", signal.name);
              st.add("buf_types", signal.type);
            }

            for (final String signalName : inputSignalNames) {
              // Input names come from the same container as the signal map, so the lookup is
              // expected to find an entry.
              final HdlSignal inSignal = signalMap.get(signalName);
              st.add("input_names", signalName);
              // The core type is the text before the first space or parenthesis, e.g.
              // "std_logic_vector(7 downto 0)" gives "std_logic_vector"; it is looked up before
              // the data type so an HDL type string takes priority.
              final String signalCoreType = inSignal.type.split("[ (]")[0];
              final DataType signalDataType = inSignal.dataType;
              // With an empty converter map no converters are emitted at all, while input names
              // are still added.
              if (getConvertFunctionMap().isEmpty()) {
                continue;
              } else if (getConvertFunctionMap().containsKey(signalCoreType)) {
                st.add("converters", getConvertFunctionMap().get(signalCoreType));
              } else if (getDataTypeMap().containsKey(signalDataType)) {
                st.add("converters", getDataTypeMap().get(signalDataType));
              } else {
                throw RetrascopeException.exception(LogMessage.UNSUPPORTED_TYPE, inSignal.type);
              }
            }

            return st;
          }
        });

    // Same rule as for the parser file: the testbench is only written when absent or when
    // overwriting is enabled.
    if (!overwrite && Files.exists(testbenchFile)) {
      throw new FileAlreadyExistsException(FILE_EXISTS + testbenchFile);
    }

    testbenchGenerator.generate();

    return testbenchFile;
  }

  private CharSequence getInputFormat(Collection<NodeVariable> inputs) {
    final Iterator<NodeVariable> iterator = inputs.iterator();
    final StringBuilder builder = new StringBuilder();

    while (iterator.hasNext()) {
      builder.append(getSpecifier(iterator.next().getDataType()));
      // Specifiers are space-separated with no trailing space, e.g. a boolean and an 8-bit vector
      // give "%b %8b".
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  private String getSpecifier(DataType dataType) {
    final DataTypeId typeId = dataType.getTypeId();
    switch (typeId) {
      case LOGIC_BOOLEAN:
        return "%b";
      case LOGIC_INTEGER:
        return "%d";
      case BIT_VECTOR:
        // The bit vector width comes from the type size, e.g. size 8 gives "%8b".
        return "%" + dataType.getSize() + "b";
      case LOGIC_REAL:
        return "%f";
      default:
        throw RetrascopeException.exception(LogMessage.UNSUPPORTED_TYPE, typeId);
    }
  }

  private String getTestFileName(String moduleName, int testNumber) {
    return getTestbenchFile(moduleName, "test", testNumber, "tst");
  }

  private String getTestbenchFileName(String moduleName, int testNumber) {
    return getTestbenchFile(moduleName, "testbench", testNumber, getTestbenchExt());
  }

  private String getTstParserFileName(String moduleName, int testNumber) {
    return getTestbenchFile(moduleName, "tst_parser", testNumber, getTestbenchExt());
  }

  private static String getTestbenchFile(String prefix, String meaning, int fileNum, String ext) {
    // Builds "<prefix>_<meaning>[_<n>].<ext>"; the number is omitted for 0, e.g. ("alu", "test",
    // 0, "tst") gives "alu_test.tst" and ("alu", "test", 2, "tst") gives "alu_test_2.tst".
    return String.format("%s_%s%s.%s", prefix, meaning, fileNum > 0 ? "_" + fileNum : "", ext);
  }

  private String mapDataType(NodeVariable variable) {
    // An explicit HDL type string stored in the variable's descriptor wins over any mapping
    // derived from its data type.
    final VariableDescriptor descriptor = (VariableDescriptor) variable.getUserData();
    if (null != descriptor) {
      final String vhdlDataType = descriptor.getStringMetaInfo(MetaInfoType.HDL_TYPE_STR.name());
      if (null != vhdlDataType) {
        return vhdlDataType;
      }
    }

    final DataType dataType = variable.getDataType();
    if (getDataTypeMap().containsKey(dataType)) {
      return getDataTypeMap().get(dataType);
    }

    if (dataType.getTypeId().equals(DataTypeId.BIT_VECTOR)) {
      // The range runs from size minus one down to 0, e.g. size 8 with a prefix "(", delimiter "
      // downto " and suffix ")" gives "(7 downto 0)".
      return String.format("%s%s%s%s%s", getBitVectorPrefix(),
          String.valueOf(dataType.getSize() - 1), getBitVectorDelim(), "0", getBitVectorSuffix());
    } else {
      //TODO: some other types may be supported here too.
      throw RetrascopeException.exception(LogMessage.UNSUPPORTED_TYPE, dataType);
    }
  }

  private Map<String, HdlSignal> mapExternalSignals(DeclarationContainer externalSignals) {
    final Collection<NodeVariable> inputs = externalSignals.getInputs();
    final Collection<NodeVariable> outputs = externalSignals.getOutputs();
    // A linked map keeps declaration order; an output with the same name as an input replaces that
    // input's entry but keeps its position.
    final Map<String, HdlSignal> mapping = new LinkedHashMap<>(inputs.size() + outputs.size());

    for (final NodeVariable input : inputs) {
      final HdlSignal inSignal = new HdlSignal(input.getName(), mapDataType(input), input.getDataType(), true);
      mapping.put(input.getName(), inSignal);
    }

    for (final NodeVariable output : outputs) {
      final HdlSignal outSignal = new HdlSignal(output.getName(), mapDataType(output), output.getDataType(), false);
      mapping.put(output.getName(), outSignal);
    }
    return mapping;
  }

  private static class HdlSignal {
    final String name;
    final String type;
    final DataType dataType;
    final boolean isInput;

    HdlSignal(String name, String type, DataType dataType, boolean isInput) {
      this.name = name;
      this.type = type;
      this.dataType = dataType;
      this.isInput = isInput;
    }
  }

  /**
   * Takes the last dot-separated part of a qualified name and removes its parenthesized parts,
   * e.g. "top(1:0).module_name(5:0)" becomes "module_name".
   */
  private static String normaliseModuleName(String moduleName) {
    InvariantChecks.checkNotNull(moduleName);
    final String[] splitName = moduleName.split("\\.");
    // Unqualified names are returned as is, so their parenthesized parts are kept.
    if (splitName.length == 1) {
      return moduleName;
    }

    // The pattern is greedy: everything from the first "(" to the last ")" in the last segment is
    // removed.
    return splitName[splitName.length - 1].replaceAll("\\(.*\\)", "");
  }

  /**
   * Appends the module name to the given directory name.
   */
  private static String processFileName(String name, String moduleName) {
    return name.concat(moduleName);
  }
}
