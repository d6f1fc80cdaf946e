/*
 * Common contract for widgets that turn user input into command-line argument lists.
 */
package ru.galrivex.retrascope.ide.composite;

import java.util.List;

public interface Configurator
{
    List<String> getArguments();
}
