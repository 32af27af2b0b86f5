package com.nordeno.pdf.engine.engine.model;

/**
 * Represents the size of a page
 */
public record PageSize(double width, double height) {
}
