/*
 * Turns hyphenated names into capitalized, space-separated display labels.
 */
package ru.galrivex.retrascope.ide.util;

import org.apache.commons.lang3.text.WordUtils;

public class TextUtils {

  public static String toGuiName(String name) {
    // Hyphens become spaces first, so "save-AS" yields "Save As".
    return WordUtils.capitalizeFully(name.replace('-', ' '));
  }
}
