/*
 * Opens a file for buffered reading, always decoding its bytes as UTF-8 rather than the platform's
 * default charset.
 */
package ru.galrivex.retrascope.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ReadWriteUtils {
    private ReadWriteUtils() {}

    public static BufferedReader newBufferedReader(final Path path) throws IOException {
        return Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }
}
