package com.nordeno.pdf.engine.engine;

import static com.nordeno.pdf.engine.engine.TestDocs.cell;
import static com.nordeno.pdf.engine.engine.TestDocs.q;
import static com.nordeno.pdf.engine.engine.TestDocs.table;
import static com.nordeno.pdf.engine.engine.TestDocs.text;
import static com.nordeno.pdf.engine.engine.TestDocs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordeno.pdf.engine.engine.model.Rect;
import com.nordeno.pdf.engine.engine.model.Table;
import com.nordeno.pdf.engine.engine.model.TableCell;
import com.nordeno.pdf.engine.engine.model.Token;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/**
 * Checks how DocumentIndex.fromDocling turns a Docling export into per-page tokens, lines and
 * tables. The first test mixes the two coordinate origins on one page. The second checks that
 * uncovered table content and loose texts fill each other in, in both directions.
 */
class DoclingIndexBuilderTest {

    @Test
    void bottomLeftAndTopLeftBoxesBecomeOneTopDownLine() throws Exception {
        // The BOTTOMLEFT box t=700, b=688 on an 800-high page becomes a top-down box from 100 to
        // 112 (800-700 and 800-688). It then overlaps the y 101 to 111 of "Left", so both tokens
        // share one line.
        DocumentIndex idx = DocumentIndex.fromDocling(RuleEngine.MAPPER.readTree(q("{'pages':{'1':{'size':{'width':600,'height':800}}},"
                + "'texts':[{'text':'Right','prov':[{'page_no':1,'bbox':{'l':200,'t':700,'r':260,'b':688,'coord_origin':'BOTTOMLEFT'}}]},"
                + text(1, "Left", 10, 101, 60, 111) + "]}")));

        assertEquals(Set.of(1), idx.allPages());
        assertEquals(new Rect(200, 100, 260, 112), idx.tokens(1).get(0).bbox());
        assertEquals(1, idx.lines(1).size());
        // Within the line, tokens are ordered by x, so "Left" at x=10 comes before "Right" at
        // x=200, although "Right" comes first in the export.
        assertEquals("Left Right", idx.lines(1).get(0).text());
        // pageTextUpper upper-cases the page's lines and ends each one with a newline.
        assertEquals("LEFT RIGHT\n", idx.pageTextUpper(1));
    }

    @Test
    void uncoveredHeaderTokensBecomeColumnsAndUncoveredCellsBecomeTokens() throws Exception {
        // "Price" stands in the header band of the table but in no cell; "3,00" is below it.
        // "Item" is also a text covering its cell, so that cell is not injected again.
        DocumentIndex idx = DocumentIndex.fromDocling(TestDocs.docling(1,
                texts(text(1, "Price", 220, 100, 260, 120), text(1, "3,00", 225, 120, 255, 140), text(1, "Item", 10, 100, 200, 120)),
                table(1, 10, 100, 300, 140,
                        cell(0, 0, true, "Item", 10, 100, 200, 120),
                        cell(1, 0, false, "Pen\u00A0 red", 10, 120, 200, 140))));

        Table t = idx.tables(1).get(0);
        List<String> cells = t.cells().stream()
                .map(c -> c.row() + ":" + c.col() + (c.header() ? "h" : "") + "=" + c.text()).collect(Collectors.toList());
        assertEquals(List.of("0:0h=Item", "1:0=Pen red", "0:1h=Price", "1:1=3,00"), cells);

        List<String> tokens = idx.tokens(1).stream().map(Token::text).collect(Collectors.toList());
        // "Pen red" has no covering text, so it is added as a token after the three texts. The
        // "Item" cell is not added again.
        assertEquals(List.of("Price", "3,00", "Item", "Pen red"), tokens);
        // Each row becomes one line, read left to right across both columns.
        assertEquals(List.of("Item Price", "Pen red 3,00"),
                idx.lines(1).stream().map(l -> l.text()).collect(Collectors.toList()));
    }
}
