package com.nordeno.pdf.engine.engine.model;

/**
 * Represents a token (word) in a document
 */
public record Token(String text, Rect bbox) {
}
