// Stand-in for ru.galrivex.castle: a small working replacement written from this project's calls.
package ru.galrivex.castle.codegen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.misc.ErrorBuffer;

/**
 * Writes a file rendered from StringTemplate group files (.stg, found on disk or on the class
 * path). Any template error fails the generation instead of writing a broken file.
 */
public final class FileGeneratorStringTemplate implements FileGenerator {
    private final String outputFile;
    private final String[] groupFiles;
    private final StringTemplateBuilder builder;

    public FileGeneratorStringTemplate(String outputFile, String[] groupFiles, StringTemplateBuilder builder) {
        this.outputFile = outputFile;
        this.groupFiles = groupFiles.clone();
        this.builder = builder;
    }

    @Override
    public void generate() throws IOException {
        final ErrorBuffer errors = new ErrorBuffer();
        final String text;
        try {
            final STGroup group = new STGroup();
            group.setListener(errors);
            for (final String groupFile : groupFiles) {
                final STGroupFile file = new STGroupFile(groupFile);
                file.setListener(errors);
                file.load();
                group.importTemplates(file);
            }
            final ST template = builder.build(group);
            if (template == null) {
                throw new IOException("No template to render into " + outputFile);
            }
            text = template.render();
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot render " + outputFile + ": " + e.getMessage(), e);
        }
        if (!errors.errors.isEmpty()) {
            throw new IOException("Template errors for " + outputFile + ": " + errors);
        }
        Files.write(Paths.get(outputFile), text.getBytes(StandardCharsets.UTF_8));
    }
}
