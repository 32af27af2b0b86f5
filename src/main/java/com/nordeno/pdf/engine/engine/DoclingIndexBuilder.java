package com.nordeno.pdf.engine.engine;

import com.nordeno.pdf.engine.engine.model.PageSize;
import com.nordeno.pdf.engine.engine.model.Rect;
import com.nordeno.pdf.engine.engine.model.Table;
import com.nordeno.pdf.engine.engine.model.TableCell;
import com.nordeno.pdf.engine.engine.model.Token;
import com.nordeno.pdf.engine.engine.util.TextNormalize;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Parse a Docling JSON payload into a {@link DocumentIndex}.
 *
 * <p>Expected shape:
 * <pre>
 * {
 *   "pages":  {"1": {"size": {"width": 595, "height": 842}}, ...},
 *   "texts":  [{"text": "...", "prov": [{"page_no": 1, "bbox": {...}}]}, ...],
 *   "tables": [{"prov": [...], "data": {"table_cells": [...]}}, ...]
 * }
 * </pre>
 */
public final class DoclingIndexBuilder {

    private static final Logger log = Logger.getLogger(DoclingIndexBuilder.class.getName());
    private DoclingIndexBuilder() {}

    /**
     * Pages are read first so that text and table bboxes below can be flipped using the real page
     * height. Tables are enriched before cells are injected as tokens, and lines are built last so
     * they include the injected tokens.
     */
    public static DocumentIndex build(JsonNode docling) {
        DocumentIndex idx = new DocumentIndex();

        // pages
        JsonNode pages = docling.path("pages");
        if (pages.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = pages.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                // Keys that are not integers (safeInt gives -1), zero or negative are dropped.
                // "01" still parses to page 1.
                int page = safeInt(e.getKey(), -1);
                if (page <= 0) continue;
                JsonNode size = e.getValue().path("size");
                double w = size.path("width").asDouble(0.0);
                double h = size.path("height").asDouble(0.0);
                // A size is stored only if both sides are positive. Otherwise pageSize() stays
                // null and the 842.0 fallback height applies.
                if (w > 0 && h > 0) idx.putPageSize(page, new PageSize(w, h));
            }
        }

        // texts → tokens
        JsonNode texts = docling.path("texts");
        if (texts.isArray()) {
            for (JsonNode t : texts) {
                String text = t.path("text").asText("");
                if (text.isBlank()) continue;

                JsonNode prov0 = firstProv(t);
                // Only the first prov entry is used. A text with no prov is placed on page 1 and
                // then dropped, because a null bbox yields no Rect.
                int page = prov0 == null ? 1 : prov0.path("page_no").asInt(1);

                PageSize ps = idx.pageSize(page);
                double pageH = ps != null ? ps.height() : 842.0;

                // The bbox is converted against pageH, so a wrong height shifts every converted Y
                // value.
                Rect bbox = Rect.fromDoclingBBox(prov0 == null ? null : prov0.path("bbox"), pageH);
                if (bbox == null) continue;

                idx.addToken(page, new Token(text, bbox));
            }
        }

        // tables
        JsonNode tables = docling.path("tables");
        if (tables.isArray()) {
            for (JsonNode t : tables) {
                JsonNode prov0 = firstProv(t);
                int page = prov0 == null ? 1 : prov0.path("page_no").asInt(1);

                PageSize ps = idx.pageSize(page);
                double pageH = ps != null ? ps.height() : 842.0;

                Rect tableBbox = Rect.fromDoclingBBox(prov0 == null ? null : prov0.path("bbox"), pageH);
                // A table without a usable bbox still gets a zero-size rect, so table.bbox() is
                // never null for later steps.
                if (tableBbox == null) tableBbox = new Rect(0, 0, 0, 0);

                List<TableCell> cells = new ArrayList<>();
                JsonNode tableCells = t.path("data").path("table_cells");
                if (tableCells.isArray()) {
                    for (JsonNode c : tableCells) {
                        int r = c.path("start_row_offset_idx").asInt(0);
                        int col = c.path("start_col_offset_idx").asInt(0);
                        boolean isHeader = c.path("column_header").asBoolean(false);
                        String txt = TextNormalize.normalizeCellText(c.path("text").asText(""));

                        // Keep each cell's own bbox.
                        Rect cellBbox = Rect.fromDoclingBBox(c.path("bbox"), pageH);

                        cells.add(new TableCell(r, col, isHeader, txt, cellBbox));
                    }
                }
                Table table = new Table(page, tableBbox, cells);

                // Enrich table with page tokens that lie in the header band
                // but are not covered by any existing cell.
                List<Token> pageTokens = idx.tokens(page);
                table = enrichTableWithMissingTokens(table, pageTokens);

                idx.addTable(page, table);
            }
        }

        // Inject table cells as tokens where no existing token covers them
        injectTableCellsAsTokens(idx);
        idx.buildLines(3.0);
        return idx;
    }

    /**
     * Enrich a table by finding header tokens that lie within the table bbox
     * but are NOT associated with any existing cell.
     * 
     * <p>Algorithm:</p>
     * <ol>
     *   <li>Find the header row band (Y range of column_header=true cells, or of row 0)</li>
     *   <li>Find tokens within the table bbox (expanded slightly to catch headers at edges)</li>
     *   <li>Keep tokens that lie in the header band but don't overlap existing cells</li>
     *   <li>For each such token, create a synthetic header cell at a new column</li>
     *   <li>For data rows (Y in row bands), check if tokens fall into new column X ranges</li>
     * </ol>
     */
    private static Table enrichTableWithMissingTokens(Table table, List<Token> pageTokens) {
        // Enrichment needs existing cells to derive the header band, row bands and the next column
        // index.
        if (pageTokens == null || pageTokens.isEmpty() || table.cells().isEmpty()) {
            return table;
        }

        // Identify header row(s) - cells with header=true, or first row
        List<TableCell> headerCells = table.cells().stream()
            .filter(TableCell::header)
            .collect(Collectors.toList());
        
        // A header flag on any cell takes precedence. Row 0 is used only when no cell is flagged.
        if (headerCells.isEmpty()) {
            // No header flag set; assume first row is header
            headerCells = table.cells().stream()
                .filter(c -> c.row() == 0)
                .collect(Collectors.toList());
        }
        
        if (headerCells.isEmpty()) {
            return table; // cannot determine header row
        }

        // Calculate header band Y range
        double headerYTop = headerCells.stream()
            .filter(c -> c.bbox() != null)
            .mapToDouble(c -> c.bbox().top())
            .min().orElse(0);
        double headerYBottom = headerCells.stream()
            .filter(c -> c.bbox() != null)
            .mapToDouble(c -> c.bbox().bottom())
            .max().orElse(0);
        
        // Also reached when no header cell has a bbox, since both bounds then fall back to 0.
        if (headerYTop >= headerYBottom) {
            return table;
        }

        // Expand table bbox slightly to catch headers at edges
        Rect tableBboxExp = table.bbox().expand(5.0);
        
        // Find max existing column index
        int maxCol = table.cells().stream()
            .mapToInt(TableCell::col)
            .max()
            .orElse(0);

        // Bboxes of existing cells (to avoid overlap)
        List<Rect> existingBboxes = table.cells().stream()
            .filter(c -> c.bbox() != null)
            .map(c -> c.bbox().expand(2.0))
            .collect(Collectors.toList());

        // Find header tokens in table that don't overlap existing cells
        double yTolerance = 3.0;
        // A candidate must intersect the expanded table, have its vertical center within 3.0 of
        // the header band, and touch no existing cell bbox grown by 2.0.
        List<Token> newHeaderTokens = new ArrayList<>();
        
        for (Token token : pageTokens) {
            if (token.bbox() == null) continue;
            Rect tb = token.bbox();
            
            // Must be within table bbox (expanded)
            if (!tb.intersects(tableBboxExp)) continue;
            
            // Must be positioned in the header band area
            double cy = tb.centerY();
            if (cy < headerYTop - yTolerance || cy > headerYBottom + yTolerance) continue;
            
            // Must NOT overlap any existing cell
            boolean overlaps = existingBboxes.stream().anyMatch(eb -> eb.intersects(tb));
            if (overlaps) continue;
            
            newHeaderTokens.add(token);
        }

        if (newHeaderTokens.isEmpty()) {
            return table; // no missing tokens
        }

        // Sort by X (left to right)
        newHeaderTokens.sort(Comparator.comparingDouble(t -> t.bbox().left()));

        // Create synthetic header cells
        int headerRow = headerCells.get(0).row();
        List<TableCell> enrichedCells = new ArrayList<>(table.cells());
        
        List<String> addedTexts = new ArrayList<>();
        List<int[]> injectedColInfo = new ArrayList<>(); // [col]
        List<Rect> injectedColBboxes = new ArrayList<>(); // header bbox for X-range check
        
        for (Token token : newHeaderTokens) {
            // New columns always go after the highest existing column. Example: maxCol 3 and two
            // new tokens give columns 4 and 5.
            maxCol++;
            String text = TextNormalize.normalizeCellText(token.text());
            enrichedCells.add(new TableCell(headerRow, maxCol, true, text, token.bbox()));
            addedTexts.add(text);
            injectedColInfo.add(new int[]{maxCol});
            injectedColBboxes.add(token.bbox());
        }

        log.info("Enriched table on page " + table.page() + " with " + addedTexts.size() 
            + " missing header tokens: " + addedTexts);

        // Also assign tokens in data rows to the new columns
        int maxRow = table.cells().stream().mapToInt(TableCell::row).max().orElse(headerRow);
        int dataRowsEnriched = 0;
        
        for (int row = headerRow + 1; row <= maxRow; row++) {
            // Find Y band for this row
            int currentRow = row;
            List<Rect> rowBboxes = table.cells().stream()
                .filter(c -> c.row() == currentRow && c.bbox() != null)
                .map(TableCell::bbox)
                .collect(Collectors.toList());
            
            if (rowBboxes.isEmpty()) continue;
            
            double rowYTop = rowBboxes.stream().mapToDouble(Rect::top).min().orElse(0);
            double rowYBottom = rowBboxes.stream().mapToDouble(Rect::bottom).max().orElse(0);
            
            if (rowYTop >= rowYBottom) continue;

            // Find tokens in this row that match a newly added column's X range
            List<Rect> rowExistingBboxes = enrichedCells.stream()
                .filter(c -> c.row() == currentRow && c.bbox() != null)
                .map(c -> c.bbox().expand(2.0))
                .collect(Collectors.toList());

            for (int i = 0; i < injectedColInfo.size(); i++) {
                int colIdx = injectedColInfo.get(i)[0];
                Rect colHeaderBbox = injectedColBboxes.get(i);
                double colXLeft = colHeaderBbox.left();
                double colXRight = colHeaderBbox.right();

                // Find token in this row that falls within the column X range
                Token bestToken = null;
                // Candidates are not limited to the table bbox. Only the column's X range and the
                // row's Y band gate them.
                for (Token token : pageTokens) {
                    if (token.bbox() == null) continue;
                    Rect tb = token.bbox();
                    
                    // X should be within column width (center-based matching)
                    double cx = tb.centerX();
                    // yTolerance (3.0) also serves as the horizontal margin around the header
                    // token's left and right edges.
                    if (cx < colXLeft - yTolerance || cx > colXRight + yTolerance) continue;
                    
                    // Y should be within row band
                    double cy = tb.centerY();
                    if (cy < rowYTop - yTolerance || cy > rowYBottom + yTolerance) continue;
                    
                    // Must NOT overlap any existing cell in this row
                    boolean overlaps = rowExistingBboxes.stream().anyMatch(eb -> eb.intersects(tb));
                    if (overlaps) continue;
                    
                    // Take topmost token if multiple candidates
                    if (bestToken == null || tb.centerY() < bestToken.bbox().centerY()) {
                        bestToken = token;
                    }
                }
                
                if (bestToken != null) {
                    String text = TextNormalize.normalizeCellText(bestToken.text());
                    enrichedCells.add(new TableCell(currentRow, colIdx, false, text, bestToken.bbox()));
                    rowExistingBboxes.add(bestToken.bbox());
                    dataRowsEnriched++;
                }
            }
        }

        if (dataRowsEnriched > 0) {
            log.info("Enriched " + dataRowsEnriched + " data cells for injected columns in table on page " + table.page());
        }

        // The original table bbox is kept, so injected cells can lie up to 5.0 outside it.
        return new Table(table.page(), table.bbox(), enrichedCells);
    }

    /**
     * Inject table cells as tokens into the index for each page, skipping
     * cells already covered for more than half of their area by a token.
     */
    private static void injectTableCellsAsTokens(DocumentIndex idx) {
        for (int page : idx.allPages()) {
            List<Table> tables = idx.tables(page);
            if (tables == null || tables.isEmpty()) continue;

            // This is a copy, so the overlap check can include cells injected earlier on the same
            // page without relying on the live index list.
            List<Token> existing = new ArrayList<>(idx.tokens(page));

            for (Table table : tables) {
                for (TableCell cell : table.cells()) {
                    String text = TextNormalize.normalizeCellText(cell.text());
                    if (text.isBlank()) continue;
                    Rect cellBbox = cell.bbox();
                    if (cellBbox == null) continue;

                    double cellArea = cellBbox.width() * cellBbox.height();
                    // Zero-area cells are skipped, which also keeps the overlap ratio from
                    // dividing by zero.
                    if (cellArea <= 0) continue;


                    // Example: a 10x10 cell has area 100. A token covering 60 of it blocks
                    // injection, while one covering exactly 50 does not (>0.5 is strict).
                    if (hasSignificantOverlap(existing, cellBbox, cellArea)) continue;

                    Token newToken = new Token(text, cellBbox);
                    idx.addToken(page, newToken);
                    existing.add(newToken);
                }
            }
        }
    }

    /**
     * Verifica se la bbox della cella ha un'intersezione significativa (>50% della sua area)
     * con qualsiasi token esistente in lista, usando una lista controllata dal chiamante
     * per poter includere token appena iniettati dalla stessa tabella.
     */
    private static boolean hasSignificantOverlap(List<Token> existing, Rect cellBbox, double cellArea) {
        for (Token tok : existing) {
            if (tok.bbox() == null) continue;
            Rect intersection = cellBbox.intersection(tok.bbox());
            if (intersection == null) continue;

            double intersectArea = intersection.width() * intersection.height();
            // The ratio is taken over the cell area, not the token area, so a single large token
            // covering most of the cell counts as covering it.
            double overlapRatio = intersectArea / cellArea;
            if (overlapRatio > 0.5) {
                return true;
            }
        }
        return false;
    }

    private static JsonNode firstProv(JsonNode node) {
        JsonNode prov = node.path("prov");
        // An empty or missing prov array yields null, and callers then default to page 1.
        if (prov.isArray() && prov.size() > 0) return prov.get(0);
        return null;
    }

    private static int safeInt(String s, int def) {
        // Any parse failure, including overflow, returns the default.
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
}
