package com.nordeno.pdf.engine.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.math.BigDecimal;

/**
 * Turns the raw text a rule found into the JSON value written at its target, by the rule's
 * parser name.
 */
public final class ValueParsers {
    private ValueParsers() {}

    /**
     * parser null, blank, "text" or unknown gives the trimmed text. "number" gives a number node,
     * or JSON null when the text holds no digit, which leaves the target open to constants and
     * computed.
     */
    public static JsonNode parse(String raw, String parser, ObjectMapper om) {
        String s = raw == null ? "" : raw.trim();
        if ("number".equals(parser)) return parseNumber(s, om);
        return om.getNodeFactory().textNode(s);
    }

    /**
     * Currency signs, letters and spaces are ignored, and a '-' before the first digit makes the
     * number negative. Where both '.' and ',' appear, the last one is the decimal mark. Where one
     * appears once followed by exactly three digits, it is a thousands mark; once otherwise, the
     * decimal mark; more than once, thousands marks. Example: "1.234,56" and "1,234.56" give
     * 1234.56, "1.200" gives 1200, "12,50 €" gives 12.5.
     */
    private static JsonNode parseNumber(String s, ObjectMapper om) {
        StringBuilder kept = new StringBuilder();
        boolean negative = false;
        boolean digitSeen = false;
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) digitSeen = true;
            if (Character.isDigit(c) || c == '.' || c == ',') kept.append(c);
            else if (c == '-' && !digitSeen) negative = true;
        }
        if (!digitSeen) return NullNode.getInstance();
        String k = kept.toString();

        int decimalAt = Math.max(k.lastIndexOf('.'), k.lastIndexOf(','));
        boolean bothMarks = k.indexOf('.') >= 0 && k.indexOf(',') >= 0;
        if (decimalAt >= 0 && !bothMarks) {
            char mark = k.charAt(decimalAt);
            boolean once = k.indexOf(mark) == decimalAt;
            if (!once || k.length() - decimalAt - 1 == 3) decimalAt = -1;
        }

        StringBuilder digits = new StringBuilder(negative ? "-" : "");
        for (int i = 0; i < k.length(); i++) {
            char c = k.charAt(i);
            if (Character.isDigit(c)) digits.append(c);
            else if (i == decimalAt) digits.append('.');
        }
        BigDecimal value = new BigDecimal(digits.toString()).stripTrailingZeros();
        // Whole numbers are written as integers and the rest as plain decimals, never with an
        // exponent.
        if (value.scale() <= 0) return om.getNodeFactory().numberNode(value.toBigIntegerExact());
        return om.getNodeFactory().numberNode(value);
    }
}
