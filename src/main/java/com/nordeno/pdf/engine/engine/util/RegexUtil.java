/*
 * Compiles regular expressions with case-insensitive, Unicode-aware matching, and turns syntax
 * errors into IllegalArgumentException naming the given label.
 */
package com.nordeno.pdf.engine.engine.util;

import java.util.regex.Pattern;

public final class RegexUtil {
  private RegexUtil(){}
  public static Pattern compile(String re, String name){
    try { return Pattern.compile(re, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE); }
    catch (Exception e){ throw new IllegalArgumentException("Invalid regex for " + name + ": " + e.getMessage(), e); }
  }
}
