/*
 * Checks that normalizeCellText maps null to an empty string and collapses every whitespace run,
 * tabs, line breaks and no-break spaces included, into one space before trimming.
 */
package com.nordeno.pdf.engine.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextNormalizeTest {

  @Test
  void nullGivesEmptyAndEveryWhiteSpaceRunBecomesOneSpace() {
    assertEquals("", TextNormalize.normalizeCellText(null));
    assertEquals("", TextNormalize.normalizeCellText(" \t\n\u00A0"));
    // No-break space (U+00A0) and narrow no-break space (U+202F) count as whitespace here, so they
    // are trimmed at the ends like ordinary spaces.
    assertEquals("Total due 12,50", TextNormalize.normalizeCellText("\u00A0Total\t\tdue\r\n 12,50\u00A0\u202F"));
  }
}
