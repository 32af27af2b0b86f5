package com.nordeno.pdf.engine.engine.model;

import java.util.List;

/**
 * Represents a table in a document with its cells
 */
public record Table(int page, Rect bbox, List<TableCell> cells) {
}
