/*
 * Writes every JSON fragment with single quotes, which q() turns into double quotes before parsing
 * with RuleEngine.MAPPER. text, cell and table return fragments that docling assembles into a
 * whole export. run loads a template string and runs the engine on a parsed export.
 */
package com.nordeno.pdf.engine.engine;

import com.fasterxml.jackson.databind.JsonNode;

/** Builds small Docling exports and templates for the tests; single quotes stand for double. */
public final class TestDocs {
    private TestDocs() {}

    public static String q(String json) {
        // Every single quote is replaced, so a text value with an apostrophe would break the JSON.
        return json.replace('\'', '"');
    }

    private static String bbox(int l, int t, int r, int b) {
        // Every box built here uses TOPLEFT; a BOTTOMLEFT box has to be written by hand.
        return "{'l':" + l + ",'t':" + t + ",'r':" + r + ",'b':" + b + ",'coord_origin':'TOPLEFT'}";
    }

    /** A text at the given top-left box (y grows downward). */
    public static String text(int page, String text, int l, int t, int r, int b) {
        // The text is pasted in without escaping, so it must not hold double quotes or
        // backslashes.
        return "{'text':'" + text + "','prov':[{'page_no':" + page + ",'bbox':" + bbox(l, t, r, b) + "}]}";
    }

    public static String cell(int row, int col, boolean header, String text, int l, int t, int r, int b) {
        return "{'text':'" + text + "','start_row_offset_idx':" + row + ",'start_col_offset_idx':" + col
                + ",'column_header':" + header + ",'bbox':" + bbox(l, t, r, b) + "}";
    }

    public static String table(int page, int l, int t, int r, int b, String... cells) {
        return "{'prov':[{'page_no':" + page + ",'bbox':" + bbox(l, t, r, b) + "}],'data':{'table_cells':["
                + String.join(",", cells) + "]}}";
    }

    /** pageCount pages of 600 x 800; texts and tables as built above. */
    public static JsonNode docling(int pageCount, String[] texts, String... tables) throws Exception {
        StringBuilder pages = new StringBuilder();
        // Pages are keyed "1" to pageCount as strings, each 600 by 800; a pageCount of 0 gives an
        // empty pages object.
        for (int p = 1; p <= pageCount; p++) {
            if (p > 1) pages.append(',');
            pages.append("'").append(p).append("':{'size':{'width':600,'height':800}}");
        }
        return RuleEngine.MAPPER.readTree(q("{'pages':{" + pages + "},'texts':[" + String.join(",", texts)
                + "],'tables':[" + String.join(",", tables) + "]}"));
    }

    /**
     * Wrapping the texts in an array lets docling take them before its varargs tables.
     */
    public static String[] texts(String... texts) {
        return texts;
    }

    public static RuleEngine.ExtractionResult run(JsonNode docling, String template) {
        return new RuleEngine().extractPDFInformationBaseOnTemplate(docling, TemplateLoader.loadFromJson(q(template)), false);
    }
}
