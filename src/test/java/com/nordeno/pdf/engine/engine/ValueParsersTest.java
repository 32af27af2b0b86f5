/*
 * Checks how ValueParsers.parse turns raw cell text into JSON values: text-like parser names give
 * the trimmed text, and "number" handles thousands and decimal marks, signs and input with no
 * digits. Each number case goes through one helper that parses with the shared RuleEngine mapper.
 * The helper then compares the serialized JSON, so a dropped trailing zero or a null shows up
 * exactly as written.
 */
package com.nordeno.pdf.engine.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class ValueParsersTest {
    private static final ObjectMapper OM = RuleEngine.MAPPER;

    /**
     * A JSON null serializes as "null", so a non-numeric input can be asserted as that string;
     * anything else must be a number node.
     */
    private static String number(String raw) throws Exception {
        JsonNode n = ValueParsers.parse(raw, "number", OM);
        assertTrue(n.isNumber() || n.isNull(), raw);
        return OM.writeValueAsString(n);
    }

    @Test
    void textParsersGiveTheTrimmedText() {
        // A null parser name, an empty one, "text" and "date" all leave the value as trimmed text;
        // String.valueOf keeps the failure message readable when the name is null.
        for (String parser : new String[] {null, "", "text", "date"}) {
            JsonNode n = ValueParsers.parse("  12,50 EUR ", parser, OM);
            assertEquals("12,50 EUR", n.textValue(), String.valueOf(parser));
        }
    }

    @Test
    void lastMarkIsDecimalWhereBothAppear() throws Exception {
        assertEquals("1234.56", number("1.234,56"));
        assertEquals("1234.56", number("$ 1,234.56"));
        // With both marks present, the last one is the decimal point: "1.234.567,80" drops both
        // dots and reads ",80" as .8.
        assertEquals("1234567.8", number("1.234.567,80"));
    }

    @Test
    void aSingleMarkBeforeThreeDigitsIsAThousandsMark() throws Exception {
        // One dot followed by exactly three digits is grouping, giving 1200; "1,2345" has four
        // digits after the comma, so it stays decimal, giving 1.2345.
        assertEquals("1200", number("1.200"));
        assertEquals("1200000", number("1.200.000"));
        assertEquals("12.5", number("12,50 €"));
        assertEquals("1.2345", number("1,2345"));
        assertEquals("10", number("10"));
    }

    @Test
    void leadingMinusMakesItNegativeAndNoDigitGivesNull() throws Exception {
        assertEquals("-3.5", number("-3,5"));
        assertEquals("-40", number("EUR -40"));
        // Only a minus before the digits counts, so "qty 7-" stays positive; text with no digit at
        // all, or only blanks, gives null.
        assertEquals("7", number("qty 7-"));
        assertEquals("null", number("n/a"));
        assertEquals("null", number("  "));
    }
}
