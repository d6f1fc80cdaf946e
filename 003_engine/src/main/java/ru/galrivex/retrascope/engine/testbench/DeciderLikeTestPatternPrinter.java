package ru.galrivex.retrascope.engine.testbench;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.result.testbench.Sequence;
import ru.galrivex.retrascope.result.testbench.Test;
import ru.galrivex.retrascope.result.testbench.Vector;

/**
 * {@link DeciderLikeTestPatternPrinter} implements printing of the test pattern created in the given
 * {@link ru.galrivex.retrascope.result.testbench.Test} in the format of GALRIVEX Decider test pattern file.
 * 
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

    public static void print(Test test, Path file, Set<String> inputNames) throws IOException
    {
        if (Files.exists(file)) throw new FileAlreadyExistsException("The specified file already exists");

        try (BufferedWriter testWriter = Files.newBufferedWriter(file, Charset.defaultCharset()))
        {
            testWriter.append(PATTERN_HEADER);
            // Skip the clock signal
            String clockSignalName = test.getSequences().get(0).getVector(0).getEventList().getEvents().iterator().next().getRangedVariable().getName();
            // Keeps the header order so value columns line up with signal names
            Set<String> nonClockInputNames = new LinkedHashSet<>(inputNames.size());
            for (String inputName : inputNames)
            {
                if (!inputName.equals(clockSignalName))
                {
                    nonClockInputNames.add(inputName);
                    testWriter.append(inputName);
                    testWriter.append(SIGNAL_DELIMETER);
                }
            }
            testWriter.newLine();

            for (Sequence sequence : test.getSequences())
            {
                testWriter.append(SEQUENCE_HEADER);
                testWriter.newLine();
                
                for (Vector vector : sequence.getVectors())
                {
                    for (String inputName : nonClockInputNames)
                    {
                        if (vector.containsVariable(inputName))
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

            testWriter.flush();
        }
    }
}
