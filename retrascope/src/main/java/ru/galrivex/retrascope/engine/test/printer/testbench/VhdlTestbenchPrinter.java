/*
 * Supplies the VHDL specifics of the shared testbench printer through the overridden hook methods:
 * the template directory and names, the file extension, the port and signal keywords, the
 * bit-vector syntax, a type map and a converter map. start calls the inherited makeTestbenches and
 * records the name of every produced file in a FileNames entity tagged with this printer's output
 * type.
 */
package ru.galrivex.retrascope.engine.test.printer.testbench;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.FileNames;
import ru.galrivex.retrascope.result.testbench.Testbench;

/**
 * Prints a VHDL testbench per top module: the testbench reads the test pattern files with the
 * procedures of a generated VHDL package (tst_parser) and drives a design instance with each.
 */
public class VhdlTestbenchPrinter extends TestbenchPrinterEngine {
    public static final String ENGINE_ID = "vhdl-testbench-printer";
    public static final String OUTPUT_TYPE_ID = "vhdl-testbench";

    /**
     * Maps model data types to VHDL type names; only booleans and integers have an entry, so a
     * lookup for any other type returns null from this map.
     */
    private static final Map<DataType, String> DATA_TYPES = new HashMap<>();
    /**
     * Keyed by VHDL type name and valued by the parser procedure that converts a pattern value to
     * that type; natural and positive reuse the integer converter.
     */
    private static final Map<String, String> CONVERTERS = new HashMap<>();

    static {
        DATA_TYPES.put(DataType.BOOLEAN, "std_logic");
        DATA_TYPES.put(DataType.INTEGER, "integer");

        // The procedures are declared by the parser template.
        CONVERTERS.put("std_logic", "tst_to_std_logic");
        CONVERTERS.put("std_logic_vector", "tst_to_std_logic_vector");
        CONVERTERS.put("unsigned", "tst_to_unsigned");
        CONVERTERS.put("signed", "tst_to_signed");
        CONVERTERS.put("integer", "tst_to_integer");
        CONVERTERS.put("natural", "tst_to_integer");
        CONVERTERS.put("positive", "tst_to_integer");
        CONVERTERS.put("boolean", "tst_to_boolean");
    }

    public VhdlTestbenchPrinter() {
        // The output type comes from the same id that start gives to its FileNames result.
        super(ENGINE_ID, EntityType.get(OUTPUT_TYPE_ID));
    }

    @Override
    public Entity start(final Map<EntityType, Entity> inputs) {
        final FileNames fileNames = new FileNames(OUTPUT_TYPE_ID);

        // makeTestbenches yields groups of testbenches, which are flattened here; for each
        // testbench its main file is added before its additional files.
        for (final Set<Testbench> testbenches : makeTestbenches(inputs)) {
            for (final Testbench testbench : testbenches) {
                fileNames.add(testbench.getTestbenchFile().toString());
                for (final Path file : testbench.getAdditionalFiles()) {
                    fileNames.add(file.toString());
                }
            }
        }

        return fileNames;
    }

    @Override
    protected String getTestbenchExt() {
        return "vhd";
    }

    @Override
    protected String getTemplateDirName() {
        return "templates/vhdl/";
    }

    @Override
    protected String getTemplateName() {
        return "vhdl_testbench.stg";
    }

    @Override
    protected String getTstParserName() {
        return "vhdl_tst_parser.stg";
    }

    @Override
    protected String getStEntityName() {
        return "vhdl_testbench";
    }

    @Override
    protected String getInputPortKind() {
        return "in";
    }

    @Override
    protected String getOutputPortKind() {
        return "out";
    }

    @Override
    protected String getBitVectorPrefix() {
        // With bounds 7 and 0 placed around the delimiter, the three parts read std_logic_vector(7
        // downto 0).
        return "std_logic_vector(";
    }

    @Override
    protected String getBitVectorDelim() {
        return " downto ";
    }

    @Override
    protected String getBitVectorSuffix() {
        return ")";
    }

    @Override
    protected String getInputDeclarationFmt() {
        // Inputs and outputs are both declared as plain VHDL signals in the testbench, which
        // drives the one kind and reads the other.
        return "signal";
    }

    @Override
    protected String getOutputDeclarationFmt() {
        return "signal";
    }

    @Override
    protected Map<DataType, String> getDataTypeMap() {
        return DATA_TYPES;
    }

    @Override
    protected Map<String, String> getConvertFunctionMap() {
        return CONVERTERS;
    }
}
