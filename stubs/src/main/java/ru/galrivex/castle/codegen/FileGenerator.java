// Stand-in for ru.galrivex.castle: a small working replacement written from this project's calls.
package ru.galrivex.castle.codegen;

import java.io.IOException;

public interface FileGenerator {
    void generate() throws IOException;
}
