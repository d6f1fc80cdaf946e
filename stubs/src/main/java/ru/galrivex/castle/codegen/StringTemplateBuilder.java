// Stand-in for ru.galrivex.castle: a small working replacement written from this project's calls.
package ru.galrivex.castle.codegen;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;

public interface StringTemplateBuilder {
    ST build(STGroup group);
}
