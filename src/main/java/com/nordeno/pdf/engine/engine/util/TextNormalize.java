package com.nordeno.pdf.engine.engine.util;

import java.util.regex.Pattern;

public final class TextNormalize {
  private TextNormalize(){}

  /** Any run of white space, non-breaking spaces, tabs and line breaks included. */
  private static final Pattern WHITESPACE = Pattern.compile("\\s+", Pattern.UNICODE_CHARACTER_CLASS);

  /**
   * Never returns null: null gives "", every run of white space becomes one space, and the result
   * is trimmed.
   */
  public static String normalizeCellText(String s){
    if (s == null) return "";
    return WHITESPACE.matcher(s).replaceAll(" ").trim();
  }
}
