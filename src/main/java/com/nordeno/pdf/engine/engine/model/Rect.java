package com.nordeno.pdf.engine.engine.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Represents a rectangular bounding box
 */
public record Rect(double left, double top, double right, double bottom) {
    public double centerX() {
        return (left + right) / 2.0;
    }

    public double centerY() {
        return (top + bottom) / 2.0;
    }

    /**
     * Check if this rectangle intersects with another
     * @param o The other rectangle
     * @return true if the rectangles intersect, false otherwise
     */
    public boolean intersects(Rect o) {
        // Edges are exclusive and y grows downward. Example: (0,0,10,10) and (10,0,20,10) share an
        // edge and do not intersect.
        return !(o.right <= left || o.left >= right || o.bottom <= top || o.top >= bottom);
    }

    /**
     * Calculate the intersection rectangle with another rectangle
     * @param other The other rectangle
     * @return The intersection rectangle, or null if there is no intersection
     */
    public Rect intersection(Rect other) {
        if (other == null || !intersects(other)) {
            return null;
        }

        double l = Math.max(this.left, other.left);
        double t = Math.max(this.top, other.top);
        double r = Math.min(this.right, other.right);
        double b = Math.min(this.bottom, other.bottom);

        // Ensure valid rectangle
        if (r <= l || b <= t) {
            return null;
        }

        return new Rect(l, t, r, b);
    }

    /**
     * Get the width of the rectangle
     * @return Width (right - left)
     */
    public double width() {
        return right - left;
    }

    /**
     * Get the height of the rectangle
     * @return Height (bottom - top)
     */
    public double height() {
        return bottom - top;
    }

    /**
     * Check if a point is inside this rectangle
     * @param x The x coordinate
     * @param y The y coordinate
     * @return true if the point is inside the rectangle
     */
    public boolean contains(double x, double y) {
        // Edges are inclusive here, unlike intersects, so a point on the border counts as inside.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Expand the rectangle by a given margin
     * @param pixels The number of pixels to expand
     * @return A new expanded rectangle
     */
    public Rect expand(double pixels) {
        // A negative margin shrinks the rect and can make left exceed right.
        return new Rect(left - pixels, top - pixels, right + pixels, bottom + pixels);
    }

    /**
     * Calculate the union of a list of rectangles
     * @param rects The rectangles to union
     * @return A rectangle that contains all input rectangles
     */
    public static Rect union(List<Rect> rects) {
        if (rects == null || rects.isEmpty()) {
            // An empty or null list yields a zero-size rect at the origin, not null.
            return new Rect(0, 0, 0, 0);
        }

        // Infinite seeds let the first rect set all four bounds.
        double l = Double.POSITIVE_INFINITY;
        double t = Double.POSITIVE_INFINITY;
        double r = Double.NEGATIVE_INFINITY;
        double b = Double.NEGATIVE_INFINITY;

        for (Rect x : rects) {
            l = Math.min(l, x.left);
            t = Math.min(t, x.top);
            r = Math.max(r, x.right);
            b = Math.max(b, x.bottom);
        }

        return new Rect(l, t, r, b);
    }

    /**
     * Create a Rect from a Docling bounding box JsonNode
     * Docling may use TOPLEFT or BOTTOMLEFT coordinate origin
     *
     * @param bbox JsonNode with l, t, r, b fields
     * @param pageHeight Height of the page for coordinate conversion
     * @return Rect with top < bottom (y increases downward), or null if bbox is missing
     */
    public static Rect fromDoclingBBox(JsonNode bbox, double pageHeight) {
        if (bbox == null || bbox.isMissingNode() || !bbox.isObject()) {
            return null;
        }

        // Missing fields read as 0.0.
        double l = bbox.path("l").asDouble();
        double t = bbox.path("t").asDouble();
        double r = bbox.path("r").asDouble();
        double b = bbox.path("b").asDouble();
        // A missing coord_origin is treated as TOPLEFT, and the comparison below ignores case.
        String origin = bbox.path("coord_origin").asText("TOPLEFT");

        // Convert Docling coordinates to standard top-left origin
        if ("BOTTOMLEFT".equalsIgnoreCase(origin)) {
            // BOTTOMLEFT: y=0 is at the bottom, y increases upward
            // Convert: top_new = pageHeight - top_old, bottom_new = pageHeight - bottom_old
            double top = pageHeight - t;
            // Example: with pageHeight 800, t=700 and b=650 become top 100 and bottom 150.
            double bottom = pageHeight - b;
            // min and max ensure top <= bottom whatever order Docling gives. left and right are
            // kept as given.
            return new Rect(l, Math.min(top, bottom), r, Math.max(top, bottom));
        } else {
            // TOPLEFT: y=0 is at the top, y increases downward (standard)
            return new Rect(l, Math.min(t, b), r, Math.max(t, b));
        }
    }
}
