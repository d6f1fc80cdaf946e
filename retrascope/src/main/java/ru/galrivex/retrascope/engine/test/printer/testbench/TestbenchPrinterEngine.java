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

import ru.galrivex.castle.codegen.FileGenerator;
import ru.galrivex.castle.codegen.FileGeneratorStringTemplate;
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

/**
 * <p>The {@link TestbenchPrinterEngine} class represents an abstract parent for all {@link Engine}
 * objects used for creating testbenches and test files.</p>
 *
 */
public abstract class TestbenchPrinterEngine extends Engine {
  /**
   * Specifies a directory where created testbenches have to be saved.
   */
  private static final Parameter TBENCH_DIR =
      new Parameter("testbench-dir", true, "A directory where testbenches are saved");

  /**
   * A parameter that allows overwriting target files if they already exist: a flag with no value;
   * its presence alone enables overwriting of generated files.
   */
  public static final Parameter OVERWRITE =
      new Parameter("overwrite", false, "Overwrite target files if they already exist");

  /**
   * A default period of the clock signal. When added to a corresponding clock unit, this parameter
   * makes a value of 10 ns (nanoseconds).
   */
  private static final String CLOCK_PERIOD = "10";

  /**
   * A default unit of the clock signal period.
   */
  private static final String CLOCK_UNIT = "ns";

  /**
   * The default directory where testbenches will be saved if no value is specified explicitly.
   */
  private static final String DEFAULT_DIRECTORY = "testbenches/";

  /**
   * An error returned if the file being created already exists.
   */
  private static final String FILE_EXISTS = "The specified file already exists: ";

  /**
   * Creates a blank engine with the specified parameters.
   * @param engineId the engine string identifier.
   * @param outType the type of output entity.
   */
  protected TestbenchPrinterEngine(final String engineId, final EntityType outType) {
    // Test models are the main input, and the interface entity added below supplies the port
    // declarations for each test.
    super(engineId, TestModel.TYPE, outType);
    addInputType(CfgInterface.TYPE);
    addParameter(TBENCH_DIR);
    addParameter(OVERWRITE);
  }

  // The functions below have to be implemented in child classes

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

  /**
   * The {@code getDataTypeMap} method returns the basic mapping between HDL and Test model data types
   * @return mapping
   */
  protected abstract Map<DataType, String> getDataTypeMap();

  /**
   * The {@code getConvertFunctionMap} method returns the function to convert HDL-types to fortress-types
   * for using in the testbench.
   * @return mapping
   */
  protected abstract Map<String, String> getConvertFunctionMap();

  /**
   * Creates testbenches for the parsed project on the base of the specified test patterns. This is
   * performed according to the passed command line arguments.
   * @param inputs a mapping of input entities.
   * @return a list of created testbenches.
   * @throws NullPointerException if any of the arguments is {@code null}.
   */
  protected List<Set<Testbench>> makeTestbenches(final Map<EntityType, Entity> inputs) {
    final Arguments parsedArgs = parseArguments(inputs);
    // Without an arguments input, existing files are never overwritten.
    final boolean overwrite = parsedArgs != null && parsedArgs.contains(OVERWRITE);

    TestModel testModel = getInputEntity(inputs, TestModel.class, TestModel.TYPE);
    CfgInterface cfgInterface = getInputEntity(inputs, CfgInterface.class, CfgInterface.TYPE);

    final List<Test> tests = testModel.getTests();
    final Map<String, DeclarationContainer> interfaceMapping = cfgInterface.getMapping();

    // Tests are paired with interface entries by position, so the two collections must have the
    // same size unless there are no tests at all.
    InvariantChecks.checkTrue(tests.isEmpty() || tests.size() == interfaceMapping.size());

    final Iterator<Test> testIterator = tests.iterator();
    final Iterator<Entry<String, DeclarationContainer>> entryIterator =
        interfaceMapping.entrySet().iterator();

    // The parsed directory replaces the default only when the option is given; when no Arguments
    // entity is present the default directory is used.
    final String directory = parsedArgs == null
        ? DEFAULT_DIRECTORY : parsedArgs.getValue(TBENCH_DIR, DEFAULT_DIRECTORY);

    final List<Set<Testbench>> testbenches = new ArrayList<>(tests.size());

    // Each test is mapped to a testbench with the test pattern.
    while (testIterator.hasNext() && entryIterator.hasNext()) {
      final Entry<String, DeclarationContainer> interfaceEntry = entryIterator.next();
      final Test test = testIterator.next();
      final Testbench testbench = printTestbench(test, interfaceEntry, directory, overwrite);
      // Each result set holds exactly one testbench, but a set is kept per test so the result has
      // one element for each test.
      testbenches.add(new LinkedHashSet<>(Collections.singletonList(testbench)));
    }

    return testbenches;
  }

  /**
   * Parses the command line of the arguments input.
   * @param inputs a mapping of input entities.
   * @return the parsed arguments, or {@code null} if there is no arguments input.
   * @throws RetrascopeException if the command line cannot be parsed.
   */
  private Arguments parseArguments(final Map<EntityType, Entity> inputs) {
    final Arguments args = getOptionalInputEntity(inputs, Arguments.class, Arguments.TYPE);

    Arguments parsedArgs = null;

    if (args != null) {
      try {
        parsedArgs = parseCommandLine(args.getCommandLine());
      } catch (final ParseException e) {
        throwParseException(args, e);
      }
    }

    return parsedArgs;
  }

  /**
   * Creates a testbench and the TST file inside it (if required) to wrap the specified test
   * sequence.
   * @param test a test object associated with an entry point function.
   * @param entry a mapping of the entry point function name to an input interface.
   * @param testbenchDir a directory where testbenches will be created.
   * @param overwrite a flag which identifies whether generated files can overwrite other files.
   * @return a {@link Testbench} object as a result of the method.
   */
  private Testbench printTestbench(
      final Test test, final Entry<String, DeclarationContainer> entry, final String testbenchDir,
      final boolean overwrite) {
    // Create a directory which contains all components required for testing.
    final String moduleName = normaliseModuleName(entry.getKey());
    final Path dirPath = Paths.get(processFileName(testbenchDir, moduleName));

    try {
      Files.createDirectories(dirPath);
    } catch (final IOException exception) {
      throwCreateException(dirPath.toString(), exception);
    }

    final DeclarationContainer signals = entry.getValue();
    final Collection<String> inputSignalNames = NodeUtils.getVariableNames(signals.getInputs());
    final Set<Path> additionalFiles = new LinkedHashSet<>();

    int valueLength = 0;
    int lineLength = 0;
    int sequenceNumber = 0;

    // Create a test file for each sequence of the test.
    for (final Sequence sequence : test.getSequences()) {
      // Every sequence gets its own pattern file, numbered from 0 in sequence order.
      final Path tstFile = dirPath.resolve(getTestFileName(moduleName, sequenceNumber));

      try {
        // Pattern rows follow the order of the input signal names, which is the same order used
        // later for the vector signals and converters in the testbench.
        DeciderLikeTestPatternPrinter.print(sequence, tstFile, inputSignalNames, overwrite);
      } catch (final IOException e) {
        throw new RetrascopeException(LogMessage.makeMessage(LogMessage.CANT_CREATE_FILE, tstFile), e);
      }

      sequenceNumber++;
      additionalFiles.add(tstFile);

      try (final BufferedReader testReader = ReadWriteUtils.newBufferedReader(tstFile)) {
        int maxLineLength = 0;
        int maxValueLength = 0;

        // The widest line and widest space-separated value over all pattern files are gathered,
        // because the generated testbench and parser size their read buffers from these two
        // maxima.
        for (String line = testReader.readLine(); line != null; line = testReader.readLine()) {
          if (line.length() > maxLineLength) {
            maxLineLength = line.length();
          }

          final String[] values = line.split(" ");

          for (final String value : values) {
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
      } catch (final IOException exception) {
        throw new RetrascopeException(exception);
      }
    }

    // The testbench reads every test pattern file.
    final List<Path> testPatternFiles = new ArrayList<>(additionalFiles);

    try {
      // If a file parser is required, create one for the test file.
      if (getTstParserName() != null) {
        final Path tstParserFile = processTstParser(dirPath, moduleName, valueLength, 0, overwrite);
        additionalFiles.add(tstParserFile);
      }

      final Path testbenchFile = processTestbenchFile(
          dirPath, moduleName, testPatternFiles, lineLength, signals, inputSignalNames, 0, overwrite);

      return new Testbench(testbenchFile, additionalFiles);
    } catch (final IOException e) {
      throw new RetrascopeException("The exception has occurred while printing a file", e);
    }
  }

  /**
   * Throws a {@link RetrascopeException} caused by a {@link ParseException} while parsing the
   * specified arguments.
   * @param arguments the arguments that failed parsing.
   * @param exception the exception to be wrapped.
   */
  private static void throwParseException(
      final Arguments arguments, final ParseException exception) {
    throwException(arguments.toString(), exception, LogMessage.CANT_PARSE);
  }

  /**
   * Throws a {@link RetrascopeException} caused by an {@link IOException} when creating the
   * specified file.
   * @param file a file or directory which cannot be created.
   * @param exception an exception that caused the error.
   */
  private static void throwCreateException(final String file, final IOException exception) {
    throwException(file, exception, LogMessage.CANT_CREATE_FILE);
  }

  /**
   * Throws a {@link RetrascopeException}.
   * @param description a description of the object which cannot be created.
   * @param exception an exception that caused the error.
   * @param type a {@link LogMessage} explaining the error.
   */
  private static void throwException(
      final String description, final Exception exception, final LogMessage type) {
    throw new RetrascopeException(LogMessage.msg(type, description), exception);
  }

  /**
   * Generates the TST parser file which corresponds to the test pattern input.
   * @param directory a directory where the TST parser has to be saved.
   * @param moduleName a name of the testbench module.
   * @param maxValueLength a number of digits in the longest test pattern value.
   * @param testNumber a serial number of the test to be parsed by the parser.
   * @param overwrite a flag which identifies whether the output file can overwrite others.
   * @return a file which contains the generated TST parser.
   * @throws IOException if the target file already exists or cannot be written.
   */
  private Path processTstParser(
      final Path directory, final String moduleName, final int maxValueLength,
      final int testNumber, final boolean overwrite) throws IOException {
    final String fileName = getTstParserFileName(moduleName, testNumber);
    final Path tstParserFile = directory.resolve(fileName);

    // The template path is the plain concatenation of directory name and template name, so the
    // directory name must end with a separator.
    final String[] tstParserTemplate = { getTemplateDirName() + getTstParserName() };

    final FileGenerator tstParserGenerator =
        new FileGeneratorStringTemplate(tstParserFile.toString(), tstParserTemplate, stGroup -> {
          // The instance name is fixed here instead of taken from the subclass, so every parser
          // template must define "vhdl_tst_parser".
          final ST st = stGroup.getInstanceOf("vhdl_tst_parser");
          st.add("time", new Date().toString());
          st.add("max_value_length", maxValueLength);
          return st;
        });

    // The existence check runs after the generator is built and before anything is written, so
    // without overwrite an existing file stops the run with no partial output.
    if (!overwrite && Files.exists(tstParserFile)) {
      throw new FileAlreadyExistsException(FILE_EXISTS + tstParserFile);
    }

    tstParserGenerator.generate();

    return tstParserFile;
  }

  /**
   * Generates the testbench file to simulate the design under test.
   * @param dir a directory where the testbench has to be saved.
   * @param moduleName a name of the testbench module.
   * @param testPatternFiles the test pattern files, one for each sequence.
   * @param maxLineLength a maximal length of a line in the test pattern file.
   * @param externalSignals an interface of the design under test.
   * @param inputSignalNames names of the input signals in the test pattern order.
   * @param testNumber a serial number of the test which will be performed by the testbench.
   * @param overwrite a flag which identifies whether the output file can overwrite others.
   * @return a file which contains the generated testbench.
   * @throws IOException if the target file already exists or cannot be written.
   */
  private Path processTestbenchFile(
      final Path dir, final String moduleName, final List<Path> testPatternFiles, final int maxLineLength,
      final DeclarationContainer externalSignals, final Collection<String> inputSignalNames,
      final int testNumber, final boolean overwrite) throws IOException {
    InvariantChecks.checkNotNull(testPatternFiles);
    InvariantChecks.checkNotNull(externalSignals);

    final String fileName = getTestbenchFileName(moduleName, testNumber);
    final Path testbenchFile = dir.resolve(fileName);

    // Inputs are entered before outputs and keyed by name, so an output sharing an input's name
    // replaces that entry while keeping its first position.
    final Map<String, HdlSignal> signalMap = mapExternalSignals(externalSignals);
    final Collection<HdlSignal> values = signalMap.values();

    final String[] testbenchTemplate = { getTemplateDirName() + getTemplateName() };

    final FileGenerator testbenchGenerator =
        new FileGeneratorStringTemplate(testbenchFile.toString(), testbenchTemplate, stGroup -> {
          // Every multi-valued template attribute is added in the same loop order, so the template
          // can pair entries index by index, such as port name with direction and type.
          final ST st = stGroup.getInstanceOf(getStEntityName());
          st.add("time", new Date().toString());
          st.add("module_name", moduleName);
          for (final Path testPatternFile : testPatternFiles) {
            st.add("test_file_names", testPatternFile.getFileName().toString());
          }
          st.add("clock_unit", CLOCK_UNIT);
          st.add("clock_period", CLOCK_PERIOD);
          st.add("max_line_length", maxLineLength);
          st.add("vector_format", getInputFormat(externalSignals.getInputs()));
          st.add("vector_signals", StringUtils.join(inputSignalNames, ", "));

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
            // Every input signal name must be a key of the signal map; a missing name fails on the
            // following dereference.
            final HdlSignal inSignal = signalMap.get(signalName);
            st.add("input_names", signalName);
            // The base type name is the text before the first space or parenthesis, so
            // "std_logic_vector(7 downto 0)" gives "std_logic_vector".
            final String signalCoreType = inSignal.type.split("[ (]")[0];
            final DataType signalDataType = inSignal.dataType;

            // An empty converter map means the HDL needs no conversion and no "converters" values
            // are added; otherwise every input must resolve through the name map or the data type
            // map, or generation fails.
            if (getConvertFunctionMap().isEmpty()) {
              //no converting
            } else if (getConvertFunctionMap().containsKey(signalCoreType)) {
              st.add("converters", getConvertFunctionMap().get(signalCoreType));
            } else if (getDataTypeMap().containsKey(signalDataType)) {
              st.add("converters", getDataTypeMap().get(signalDataType));
            } else {
              throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, inSignal.type);
            }
          }

          return st;
        });

    if (!overwrite && Files.exists(testbenchFile)) {
      throw new FileAlreadyExistsException(FILE_EXISTS + testbenchFile);
    }

    testbenchGenerator.generate();

    return testbenchFile;
  }

  private CharSequence getInputFormat(final Collection<NodeVariable> inputs) {
    final Iterator<NodeVariable> iterator = inputs.iterator();
    final StringBuilder builder = new StringBuilder();

    // Builds one format specifier per input, separated by single spaces; an 8-bit vector followed
    // by an integer gives "%8b %d".
    while (iterator.hasNext()) {
      builder.append(getSpecifier(iterator.next().getDataType()));
      if (iterator.hasNext()) {
        builder.append(' '); // No space after the last variable
      }
    }

    return builder.toString();
  }

  private String getSpecifier(final DataType dataType) {
    final DataTypeId typeId = dataType.getTypeId();

    switch (typeId) {
      case LOGIC_BOOLEAN: return "%b";
      case LOGIC_INTEGER: return "%d";
      // A bit vector specifier carries the vector width, for example "%16b" for 16 bits.
      case BIT_VECTOR: return "%" + dataType.getSize() + "b";
      case LOGIC_REAL: return "%f";
      default: throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, typeId);
    }
  }

  /**
   * Returns the name of a test file.
   * @param moduleName a name of the testbench module.
   * @param testNumber a serial number of the test to be executed by the testbench.
   * @return a string containing the file name.
   */
  private String getTestFileName(final String moduleName, final int testNumber) {
    return getTestbenchFile(moduleName, "test", testNumber, "tst");
  }

  /**
   * Returns the name of a testbench file.
   * @param moduleName a name of the testbench module.
   * @param testNumber a serial number of the test to be executed by the testbench.
   * @return a string containing the file name.
   */
  private String getTestbenchFileName(final String moduleName, final int testNumber) {
    return getTestbenchFile(moduleName, "testbench", testNumber, getTestbenchExt());
  }

  /**
   * Returns the name of a TST parser file.
   * @param moduleName a name of the testbench module.
   * @param testNumber a serial number of the test to be parsed by the parser.
   * @return a string containing the file name.
   */
  private String getTstParserFileName(final String moduleName, final int testNumber) {
    return getTestbenchFile(moduleName, "tst_parser", testNumber, getTestbenchExt());
  }

  /**
   * Represents an HDL file as a string.
   * @param prefix a prefix of the file name.
   * @param meaning a purpose of the file.
   * @param fileNum a serial number of the complex file.
   * @param ext an extension of the file.
   * @return a name of the file represented as a string.
   */
  private static String getTestbenchFile(
      final String prefix, final String meaning, final int fileNum, final String ext) {
    // File names follow "<prefix>_<meaning>[_<n>].<ext>"; the number suffix is omitted for 0, so
    // module "alu" gives "alu_test.tst" for sequence 0 and "alu_test_2.tst" for sequence 2.
    return String.format("%s_%s%s.%s", prefix, meaning, fileNum > 0 ? "_" + fileNum : "", ext);
  }

  private String mapDataType(final NodeVariable variable) {
    // An HDL type string stored in the variable's descriptor takes precedence over both the data
    // type map and the generic bit vector form.
    final VariableDescriptor descriptor = (VariableDescriptor) variable.getUserData();

    if (descriptor != null) {
      final String vhdlDataType = descriptor.getStringMetaInfo(MetaInfoType.HDL_TYPE_STR.name());

      if (vhdlDataType != null) {
        return vhdlDataType;
      }
    }

    final DataType dataType = variable.getDataType();

    if (getDataTypeMap().containsKey(dataType)) {
      return getDataTypeMap().get(dataType);
    }

    if (dataType.getTypeId().equals(DataTypeId.BIT_VECTOR)) {
      // Bit vectors that are not in the map get a descending range from size minus one down to 0,
      // so an 8-bit vector gives prefix + "7" + delimiter + "0" + suffix.
      return String.format("%s%s%s%s%s", getBitVectorPrefix(), dataType.getSize() - 1, getBitVectorDelim(), 0, getBitVectorSuffix());
    }

    throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, dataType);
  }

  private Map<String, HdlSignal> mapExternalSignals(final DeclarationContainer externalSignals) {
    final Collection<NodeVariable> inputs = externalSignals.getInputs();
    final Collection<NodeVariable> outputs = externalSignals.getOutputs();
    final Map<String, HdlSignal> mapping = new LinkedHashMap<>(inputs.size() + outputs.size());

    for (final NodeVariable input : inputs) {
      final HdlSignal inSignal =
          new HdlSignal(input.getName(), mapDataType(input), input.getDataType(), true);
      mapping.put(input.getName(), inSignal);
    }

    for (final NodeVariable output : outputs) {
      final HdlSignal outSignal =
          new HdlSignal(output.getName(), mapDataType(output), output.getDataType(), false);
      mapping.put(output.getName(), outSignal);
    }

    return mapping;
  }

  private static class HdlSignal {
    final String name;
    final String type;
    final DataType dataType;
    final boolean isInput;

    HdlSignal(final String name, final String type, final DataType dataType, final boolean isInput) {
      this.name = name;
      this.type = type;
      this.dataType = dataType;
      this.isInput = isInput;
    }
  }

  /**
   * Normalises the name of the module by removing its namespace if it exists. As modules are invalid
   * if they have any parentheses symbols, they also have to be removed.
   * @param moduleName a name of the module to be normalized.
   * @return a normalized module name.
   */
  private static String normaliseModuleName(final String moduleName) {
    InvariantChecks.checkNotNull(moduleName);

    final String[] segments = moduleName.split("\\.");

    if (segments.length == 1) {
      return moduleName.replaceAll("\\(.*\\)", "");
    }

    // Only the last dot-separated segment is kept and any parenthesised part is removed from it,
    // so "lib.pkg.alu(rtl)" becomes "alu"; a name with no dot keeps all of it but the parenthesised
    // part, so "alu(rtl)" becomes "alu".
    return segments[segments.length - 1].replaceAll("\\(.*\\)", "");
  }

  /**
   * Appends the module name to the directory name.
   * @param name a directory name.
   * @param moduleName a name to be appended to the directory name.
   * @return a processed directory name with the module name appended to it.
   */
  private static String processFileName(final String name, final String moduleName) {
    // The module name is a folder inside the directory, with or without a trailing separator:
    // "testbenches/" or "testbenches" with "alu" gives "testbenches/alu".
    return Paths.get(name, moduleName).toString();
  }
}
