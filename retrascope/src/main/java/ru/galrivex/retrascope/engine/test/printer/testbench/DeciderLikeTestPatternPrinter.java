package ru.galrivex.retrascope.engine.test.printer.testbench;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.TestVector;

/**
 * {@link DeciderLikeTestPatternPrinter} implements printing of the test pattern created in the given
 * {@link ru.galrivex.retrascope.result.test.Sequence} in the format of GALRIVEX Decider test pattern file.
 * 
 * The pattern has a column for every input, clocks included, in the order of the given names, and
 * a line per vector. A vector with an edge event on an input takes two lines: the level before the
 * edge, then the level after it, with the same values of the other inputs. The testbench applies a
 * line every half clock period, so the edge comes half a period after the other inputs are set.
 */
public class DeciderLikeTestPatternPrinter
{
    private static final String SIGNAL_DELIMETER = " ";
    private static final String SEQUENCE_HEADER = "#New sequence";
    private static final String PATTERN_HEADER = "#Pattern: ";
    private static final String VALUE_FOR_UNSPECIFIED_SIGNALS = "X";

    private DeciderLikeTestPatternPrinter()
    {
        // Empty constructor
    }

    public static void print(Sequence sequence, Path file, Collection<String> inputNames, boolean overwrite) throws IOException
    {
        // Files.newBufferedWriter truncates an existing file, so this check is what keeps that
        // file when overwrite is false.
        if (!overwrite && Files.exists(file)) throw new FileAlreadyExistsException("The specified file already exists: " + file);

        // The platform default charset is used, so non-ASCII names may be encoded differently on
        // other machines.
        try (BufferedWriter testWriter = Files.newBufferedWriter(file, Charset.defaultCharset()))
        {
            testWriter.append(PATTERN_HEADER);
            for (String inputName : inputNames)
            {
                testWriter.append(inputName);
                // Every name, the last one included, is followed by the delimiter, so the header
                // line ends with a space.
                testWriter.append(SIGNAL_DELIMETER);
            }
            testWriter.newLine();

            testWriter.append(SEQUENCE_HEADER);
            testWriter.newLine();

            for (TestVector vector : sequence.getVectors())
            {
                // Input name -> level after the edge; the events of the sequence hold for every vector
                Map<String, Boolean> edges = new HashMap<>();
                addEdges(edges, sequence.getEventList().getEvents(), vector);
                // Vector events are added last, so an event on the same input replaces the level
                // set by a sequence event.
                addEdges(edges, vector.getEventList().getEvents(), vector);

                // A vector with no edge takes a single line; with any edge the line before the
                // edge comes first.
                if (!edges.isEmpty())
                    printLine(testWriter, vector, inputNames, edges, false);
                printLine(testWriter, vector, inputNames, edges, true);
            }

            testWriter.flush();
        }
    }

    /**
     * Records for each event the level its input has after the edge; a later event on the same
     * input replaces an earlier one.
     */
    private static void addEdges(Map<String, Boolean> edges, Collection<Event> events, TestVector vector)
    {
        for (Event event : events)
        {
            switch (event.getType())
            {
                case POSITIVE_EDGE:
                    edges.put(event.getRangedVariable().getName(), true);
                    break;
                case NEGATIVE_EDGE:
                    edges.put(event.getRangedVariable().getName(), false);
                    break;
                default:
                    // Any change of a bit: the level after it comes from the transactions, so the
                    // bit changes even if the previous line has that level already
                    String name = event.getRangedVariable().getName();
                    Node value = vector.containsVariable(name) ? vector.getValue(name) : null;
                    String level = value instanceof NodeValue ? String.valueOf(((NodeValue) value).getData().getValue()) : "";
                    // The whole value must match, so a multi-bit or non-constant value records no
                    // edge and the input is printed from its value instead.
                    if (level.matches("1|true|0|false"))
                        edges.put(name, level.matches("1|true"));
                    break;
            }
        }
    }

    private static void printLine(BufferedWriter testWriter, TestVector vector, Collection<String> inputNames,
            Map<String, Boolean> edges, boolean afterEdge) throws IOException
    {
        for (String inputName : inputNames)
        {
            if (edges.containsKey(inputName))
            {
                // A positive edge prints "0" then "1", and a negative edge prints "1" then "0".
                testWriter.append(edges.get(inputName) == afterEdge ? "1" : "0");
            }
            else if (vector.containsVariable(inputName))
            {
                Node value = vector.getValue(inputName);
                if (!(value instanceof NodeValue))
                    throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getSimpleName());
                testWriter.append(String.valueOf(((NodeValue) value).getData().getValue()));
            }
            else
                testWriter.append(VALUE_FOR_UNSPECIFIED_SIGNALS);
            testWriter.append(SIGNAL_DELIMETER);
        }
        testWriter.newLine();
    }
}
