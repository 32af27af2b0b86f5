package com.nordeno.pdf.engine.engine.model;

import java.util.List;

/**
 * Represents a line of text in a document with its bounding box and tokens
 */
public record Line(String text, Rect bbox, List<Token> tokens) {
}
