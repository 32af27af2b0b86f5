package com.nordeno.pdf.engine.engine;

import com.nordeno.pdf.engine.engine.model.Line;
import com.nordeno.pdf.engine.engine.model.PageSize;
import com.nordeno.pdf.engine.engine.model.Rect;
import com.nordeno.pdf.engine.engine.model.Table;
import com.nordeno.pdf.engine.engine.model.Token;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Document-level index built from the Docling payload.
 * Extraction strategies query read-only views on this.
 *
 * <p>Page numbers are 1-based.
 */
public final class DocumentIndex {

    /**
     * All maps are keyed by 1-based page number.
     */
    private final Map<Integer, PageSize> pageSizes = new HashMap<>();
    private final Map<Integer, List<Token>> tokensByPage = new HashMap<>();
    private final Map<Integer, List<Line>> linesByPage = new HashMap<>();
    private final Map<Integer, List<Table>> tablesByPage = new HashMap<>();

    /**
     * This is the union of pages that have a size, tokens or tables. The returned set cannot be
     * modified, and its order is not sorted.
     */
    public Set<Integer> allPages() {
        Set<Integer> pages = new HashSet<>(pageSizes.keySet());
        pages.addAll(tokensByPage.keySet());
        pages.addAll(tablesByPage.keySet());
        return Collections.unmodifiableSet(pages);
    }

    public PageSize pageSize(int page) { return pageSizes.get(page); }

    // ---- mutators (used by the docling builder) -----------------------------

    public void putPageSize(int page, PageSize sz) { pageSizes.put(page, sz); }

    public void addToken(int page, Token t) {
        tokensByPage.computeIfAbsent(page, k -> new ArrayList<>()).add(t);
    }

    public void addTable(int page, Table t) {
        tablesByPage.computeIfAbsent(page, k -> new ArrayList<>()).add(t);
    }

    // ---- queries ------------------------------------------------------------

    public List<Token> tokens(int page) {
        // An absent page yields an immutable empty list. Present pages return the live backing
        // list.
        return tokensByPage.getOrDefault(page, List.of());
    }

    public List<Line> lines(int page) {
        return linesByPage.getOrDefault(page, List.of());
    }

    public List<Table> tables(int page) {
        return tablesByPage.getOrDefault(page, List.of());
    }

    /**
     * This is built from lines, so it stays empty until buildLines has run. Locale.ROOT keeps
     * upper-casing independent of the default locale.
     */
    public String pageTextUpper(int page) {
        StringBuilder sb = new StringBuilder();
        for (Line l : lines(page)) sb.append(l.text()).append('\n');
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    // ---- ingestion entry point ----------------------------------------------

    /**
     * Build the index for a docling payload.
     *
     * <p>Inputs:
     *   <ul>
     *     <li>{@code pages}  = {"1": {"size": {width, height}}, ...}</li>
     *     <li>{@code texts}  = [{"text", "prov": [{"page_no", "bbox": {l,t,r,b,coord_origin}}]}]</li>
     *     <li>{@code tables} = [{"prov": [...], "data": {"table_cells": [...]}}]</li>
     *   </ul>
     */
    public static DocumentIndex fromDocling(JsonNode docling) {
        return DoclingIndexBuilder.build(docling);
    }

    // ---- line reconstruction ------------------------------------------------

    /** Group tokens into lines by vertical center, within yTolerancePx. */
    public void buildLines(double yTolerancePx) {
        for (int page : allPages()) {
            List<Token> toks = new ArrayList<>(tokens(page));
            // Sorting by top then left makes the first token of each cluster its topmost, leftmost
            // member.
            toks.sort(Comparator.comparingDouble((Token x) -> x.bbox().top())
                    .thenComparingDouble(x -> x.bbox().left()));

            List<List<Token>> clusters = new ArrayList<>();
            for (Token t : toks) {
                double cy = t.bbox().centerY();
                List<Token> assigned = null;
                for (List<Token> cl : clusters) {
                    double ccy = cl.get(0).bbox().centerY();
                    // Distance is measured to the cluster's first token, not to a running mean.
                    // Example: with tolerance 3, centers 10, 12 and 14 make two lines, {10,12} and
                    // {14}.
                    if (Math.abs(cy - ccy) <= yTolerancePx) { assigned = cl; break; }
                }
                if (assigned == null) {
                    assigned = new ArrayList<>();
                    clusters.add(assigned);
                }
                assigned.add(t);
            }

            List<Line> lines = new ArrayList<>();
            for (List<Token> cl : clusters) {
                cl.sort(Comparator.comparingDouble(a -> a.bbox().left()));
                String text = cl.stream().map(Token::text).collect(Collectors.joining(" "))
                        .replaceAll("\\s+", " ").trim();
                Rect bbox = Rect.union(cl.stream().map(Token::bbox).collect(Collectors.toList()));
                lines.add(new Line(text, bbox, cl));
            }
            // Lines are ordered top to bottom by their union bbox. Tokens within a line are
            // ordered left to right.
            lines.sort(Comparator.comparingDouble(l -> l.bbox().top()));
            linesByPage.put(page, lines);
        }
    }

    // ---- Docling bbox conversion --------------------------------------------

    /**
     * Convert a Docling bbox ({@code {l,t,r,b,coord_origin}}) into a
     * top-left origin {@link Rect}.
     *
     * <p>When {@code coord_origin = BOTTOMLEFT}:
     * <pre>
     *   topTL    = pageHeight - t
     *   bottomTL = pageHeight - b
     * </pre>
     */
    private static Rect rectFromDoclingBBox(JsonNode bbox, double pageHeight) {
        if (bbox == null || bbox.isNull()) return null;
        double l = bbox.path("l").asDouble();
        double r = bbox.path("r").asDouble();
        double t = bbox.path("t").asDouble();
        double b = bbox.path("b").asDouble();
        // A missing coord_origin is treated as BOTTOMLEFT.
        String origin = bbox.path("coord_origin").asText("BOTTOMLEFT");

        if ("BOTTOMLEFT".equalsIgnoreCase(origin)) {
            // Example: pageHeight 842, t 800, b 780 gives a top of 42 and a bottom of 62 in
            // top-left coordinates.
            double topTL = pageHeight - t;
            double bottomTL = pageHeight - b;
            // ensure topTL < bottomTL so Rect invariants hold
            return new Rect(Math.min(l, r), Math.min(topTL, bottomTL),
                            Math.max(l, r), Math.max(topTL, bottomTL));
        }
        // TOPLEFT etc: keep as-is, just normalize min/max
        return new Rect(Math.min(l, r), Math.min(t, b),
                        Math.max(l, r), Math.max(t, b));
    }
}
