/*
 * Checks how template blocks, rectangles placed on a page, read text from a small two-page
 * document. Each test builds a template out of TestDocs strings, runs it through the rule engine
 * and compares the JSON output and the validation issues. doc() puts two texts on one line of page
 * 1, a ten-letter text lower down and one text on page 2. block() formats one block entry, and
 * blocks() wraps blocks and rules into a template whose template_id is 't'.
 */
package com.nordeno.pdf.engine.engine;

import static com.nordeno.pdf.engine.engine.TestDocs.run;
import static com.nordeno.pdf.engine.engine.TestDocs.text;
import static com.nordeno.pdf.engine.engine.TestDocs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

class BlocksTest {

    private static JsonNode doc() throws Exception {
        return TestDocs.docling(2, texts(
                text(1, "Left part", 10, 100, 90, 112),
                text(1, "Right part", 300, 100, 400, 112),
                text(1, "ABCDEFGHIJ", 100, 200, 200, 212),
                text(2, "Second page", 10, 100, 120, 112)));
    }

    private static String block(String id, String target, String more, int x1, int y1, int x2, int y2) {
        // more is spliced in unchanged after the target, so it must be empty or start with a
        // comma. A null target is written as JSON null, which the last test uses for a block that
        // only scopes a rule.
        return "{'id':'" + id + "','target':" + (target == null ? "null" : "'" + target + "'") + more
                + ",'rect':{'x1':" + x1 + ",'y1':" + y1 + ",'x2':" + x2 + ",'y2':" + y2 + "}}";
    }

    private static RuleEngine.ExtractionResult blocks(String rules, String... blocks) throws Exception {
        return run(doc(), "{'template_id':'t','blocks':[" + String.join(",", blocks) + "],'rules':[" + rules + "]}");
    }

    @Test
    void eachExtractionModeReadsTheRectItsOwnWay() throws Exception {
        RuleEngine.ExtractionResult res = blocks("",
                block("full", "full", ",'pageRef':'FIRST','extractionMode':'FULL_TOKEN'", 0, 95, 95, 115),
                block("center", "center", ",'pageRef':'FIRST','extractionMode':'CENTER_POINT'", 150, 95, 250, 115),
                block("centerMiss", "centerMiss", ",'pageRef':'FIRST','extractionMode':'CENTER_POINT','optional':true", 0, 95, 95, 115),
                block("partial", "partial", ",'pageRef':'FIRST','extractionMode':'PARTIAL_TEXT'", 135, 95, 350, 215));

        // centerMiss is optional, so its empty result leaves no key and no issue. The partial
        // value fits cutting tokens at the rect edge: the ten letters of ABCDEFGHIJ take 10 units
        // each from x=100, so a rect starting at 135 keeps E to J, and "Right part" spans 300 to
        // 400, so an edge at 350 keeps "Right".
        assertEquals("{\"full\":\"Left part Right part\",\"center\":\"Left part Right part\",\"partial\":\"Right EFGHIJ\"}",
                res.output().toString());
        assertEquals("[]", res.validationIssues().toString());
    }

    @Test
    void pagesComeFromPageRefAndSelectedPagePick() throws Exception {
        RuleEngine.ExtractionResult res = blocks("",
                block("any", "any", "", 0, 95, 500, 115),
                block("last", "last", ",'pageRef':'LAST'", 0, 95, 500, 115),
                block("pick", "pick", ",'selectedPagePick':'FIRST'", 0, 95, 500, 115));

        // Without pageRef the block reads every selected page, and the text of each page is joined
        // with a newline in page order.
        assertEquals("Left part Right part\nSecond page", res.output().path("any").asText());
        assertEquals("Second page", res.output().path("last").asText());
        assertEquals("Left part Right part", res.output().path("pick").asText());
    }

    @Test
    void higherPriorityFillsTheTargetAndARequiredEmptyBlockIsAnIssue() throws Exception {
        RuleEngine.ExtractionResult res = blocks("",
                block("low", "name", ",'pageRef':'FIRST'", 0, 95, 95, 115),
                block("high", "name", ",'pageRef':'FIRST','priority':5", 90, 195, 300, 215),
                block("empty", "empty", "", 0, 500, 100, 600));

        // The priority-5 block wins the shared target "name". The block at y 500 to 600 covers no
        // text and is not optional, so it gives the only issue, of type block.
        assertEquals("ABCDEFGHIJ", res.output().path("name").asText());
        assertEquals("[ValidationIssue[path=empty, type=block, message=Failed to extract block empty]]",
                res.validationIssues().toString());
    }

    @Test
    void aBlockWithoutTargetScopesARule() throws Exception {
        // The block has no target, so it adds no key of its own. Its rect from x=250 holds only
        // the right-hand token, so the rule's (.+) captures "Right part" and not the whole line.
        RuleEngine.ExtractionResult res = blocks(
                "{'type':'line_regex','target':'right','scopeBlock':'area','pageRef':'FIRST','regex':'(.+)'}",
                block("area", null, "", 250, 95, 500, 115));

        assertEquals("{\"right\":\"Right part\"}", res.output().toString());
    }
}
