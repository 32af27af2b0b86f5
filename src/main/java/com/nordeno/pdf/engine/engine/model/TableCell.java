package com.nordeno.pdf.engine.engine.model;

/**
 * Represents a cell in a table
 */
public record TableCell(int row, int col, boolean header, String text, Rect bbox) {
}
