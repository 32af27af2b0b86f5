package com.nordeno.pdf.engine.engine;

import static com.nordeno.pdf.engine.engine.TestDocs.cell;
import static com.nordeno.pdf.engine.engine.TestDocs.run;
import static com.nordeno.pdf.engine.engine.TestDocs.table;
import static com.nordeno.pdf.engine.engine.TestDocs.text;
import static com.nordeno.pdf.engine.engine.TestDocs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

/**
 * Checks table_by_headers on one table per page. The page-1 table has a header, "Pencil", a "blue
 * ink" continuation, a blank row, "Subtotal", "Notes" and "Late". A longer text lies over the
 * "Pencil" cell. The page-2 table holds "Eraser" with "1.000" and "0,20". ITEMS maps the header
 * texts to output keys and parses qty and price as numbers.
 */
class TableRuleTest {

    /** A row of Description, Qty and Price cells, 15 high, starting at y: rows do not touch. */
    private static String row(int row, int y, boolean header, String d, String q, String p) {
        // The three columns run from x=10 to 200, 200 to 260 and 260 to 400.
        return cell(row, 0, header, d, 10, y, 200, y + 15) + "," + cell(row, 1, header, q, 200, y, 260, y + 15)
                + "," + cell(row, 2, header, p, 260, y, 400, y + 15);
    }

    private static JsonNode doc() throws Exception {
        return TestDocs.docling(2,
                // A longer text lies over the first description cell.
                texts(text(1, "Pencil case large", 12, 122, 250, 138)),
                table(1, 10, 100, 400, 240,
                        row(0, 100, true, "Description", "Qty", "Price"),
                        row(1, 120, false, "Pencil", "2", "1,50"),
                        row(2, 140, false, "blue ink", "", ""),
                        row(3, 160, false, "", "", ""),
                        row(4, 180, false, "Subtotal", "", "3,00"),
                        row(5, 200, false, "Notes", "", ""),
                        row(6, 220, false, "Late", "1", "9")),
                table(2, 10, 100, 400, 140,
                        row(0, 100, true, "Description", "Qty", "Price"),
                        row(1, 120, false, "Eraser", "1.000", "0,20")));
    }

    /**
     * headerMatch is compared without case, since "description" and "QTY" still find the table
     * headed "Description" and "Qty".
     */
    private static final String ITEMS = "{'id':'items','type':'table_by_headers','target':'items',"
            + "'headerMatch':['description','QTY'],'columnMap':{'description':'Description','qty':'Qty','price':'Price'},"
            + "'parsers':{'qty':'number','price':'number'}";

    @Test
    void rowsOfEveryTableAreReadBetweenHeaderSkipAndStop() throws Exception {
        RuleEngine.ExtractionResult res = run(doc(), "{'template_id':'t','rules':[" + ITEMS
                + ",'options':{'rowSkipRegex':'^subtotal','rowStopRegex':'^notes'}}]}");

        // The blank row is dropped, "Subtotal" is skipped, and "Notes" ends page 1, so "Late" is
        // not read, but reading goes on in the page-2 table. Empty numeric cells give null. "1,50"
        // gives 1.5, "1.000" gives 1000 because one mark before three digits is a thousands mark,
        // and "0,20" gives 0.2.
        assertEquals("[{\"description\":\"Pencil\",\"qty\":2,\"price\":1.5},"
                        + "{\"description\":\"blue ink\",\"qty\":null,\"price\":null},"
                        + "{\"description\":\"Eraser\",\"qty\":1000,\"price\":0.2}]",
                res.output().get("items").toString());
    }

    @Test
    void continuationRowsMergeAndOverlappingTextReplacesAShorterCell() throws Exception {
        RuleEngine.ExtractionResult res = run(doc(), "{'template_id':'t','rules':[" + ITEMS
                + ",'options':{'rowStopRegex':'^notes','preferOverlappingTextFor':['description'],'mergeContinuationRows':true,"
                + "'continuationHeuristic':{'ifEmptyColumns':['qty'],'appendTo':'description'}}}]}");

        // With no skip regex, "blue ink" and "Subtotal" both have an empty qty, so their
        // descriptions are appended to "Pencil", which the overlapping text has replaced. The
        // price of "Subtotal" is not carried over.
        assertEquals("[{\"description\":\"Pencil case large blue ink Subtotal\",\"qty\":2,\"price\":1.5},"
                        + "{\"description\":\"Eraser\",\"qty\":1000,\"price\":0.2}]",
                res.output().get("items").toString());
    }

    @Test
    void rowStartIsAnAbsoluteRowAndUnmatchedHeadersFindNoRows() throws Exception {
        RuleEngine.ExtractionResult res = run(doc(), "{'template_id':'t','rules':["
                + "{'type':'table_by_headers','target':'late','pageRef':'FIRST','headerMatch':['Price'],'columnMap':{'d':'Desc'},'rowStart':6},"
                + "{'id':'none','type':'table_by_headers','target':'none','headerMatch':['Amount'],'columnMap':{'d':'Description'}}]}");

        // rowStart 6 reads only row 6, the header "Desc" still finds the Description column, and
        // pageRef FIRST keeps the page-2 table out.
        assertEquals("[{\"d\":\"Late\"}]", res.output().get("late").toString());
        // No header holds "Amount", so no row is found and the issue names the rule id.
        assertEquals("[ValidationIssue[path=none, type=rule, message=No match for 'none'. Tried: [none]]]",
                res.validationIssues().toString());
    }
}
