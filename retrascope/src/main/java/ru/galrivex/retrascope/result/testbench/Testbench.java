package ru.galrivex.retrascope.result.testbench;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

/**
 * A testbench file made by a printer, with the files it reads (test patterns, parsers).
 */
public final class Testbench {
    private final Path testbenchFile;
    private final Set<Path> additionalFiles;

    public Testbench(final Path testbenchFile, final Set<Path> additionalFiles) {
        this.testbenchFile = testbenchFile;
        // The set is kept by reference, so later changes by the caller show through
        // getAdditionalFiles.
        this.additionalFiles = additionalFiles;
    }

    public Path getTestbenchFile() {
        return testbenchFile;
    }

    public Set<Path> getAdditionalFiles() {
        // A read-only view, but it still reflects changes made to the set that was passed in.
        return Collections.unmodifiableSet(additionalFiles);
    }
}
