package com.nordeno.pdf.engine.engine;

import static com.nordeno.pdf.engine.engine.TestDocs.run;
import static com.nordeno.pdf.engine.engine.TestDocs.text;
import static com.nordeno.pdf.engine.engine.TestDocs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Checks the template match conditions and page selection on three one-line pages. match() returns
 * "ok" with the selected pages, or else the issues, the output and the pages. pages() returns only
 * the selectedPages meta value for a given page_selection.
 */
class MatchAndPageSelectionTest {

    private static JsonNode doc() throws Exception {
        return TestDocs.docling(3, texts(
                text(1, "Cover letter from ACME", 10, 100, 300, 112),
                text(2, "INVOICE 2026", 10, 100, 300, 112),
                text(3, "Invoice annex", 10, 100, 300, 112)));
    }

    /** The issues of a run with the given match, or "ok" and the selected pages. */
    private static String match(String match) throws Exception {
        RuleEngine.ExtractionResult res = run(doc(), "{'template_id':'t','match':" + match + ",'rules':[]}");
        return res.validationIssues().isEmpty() ? "ok " + res.meta().get("selectedPages")
                : res.validationIssues() + " " + res.output() + " " + res.meta().get("selectedPages");
    }

    private static String pages(String pageSelection) throws Exception {
        return run(doc(), "{'template_id':'t','page_selection':" + pageSelection + ",'rules':[]}")
                .meta().get("selectedPages").toString();
    }

    @Test
    void matchNeedsEveryMustContainEveryRegexAndMinScoreOfAnyContain() throws Exception {
        // The case-insensitive terms "invoice" and "acme" are both found. "INVOICE [0-9]{4}"
        // matches "INVOICE 2026". Of anyContain, only "annex" hits, and a score of 1 meets
        // minScore 1.
        assertEquals("ok [1,2,3]", match("{'mustContain':['invoice','acme'],'mustContainRegex':['INVOICE [0-9]{4}'],"
                + "'anyContain':['annex','nothing'],'minScore':1}"));
        // A failed match leaves the output empty and selects no page.
        String mismatch = "[ValidationIssue[path=_template, type=match, message=Template match conditions not satisfied]] {} []";
        assertEquals(mismatch, match("{'mustContain':['invoice','receipt']}"));
        assertEquals(mismatch, match("{'mustContainRegex':['INVOICE [0-9]{5}']}"));
        // Only "annex" and "acme" hit, a score of 2 against minScore 3.
        assertEquals(mismatch, match("{'anyContain':['annex','nothing','acme'],'minScore':3}"));
        // Without minScore, anyContain with no hit still fails the match.
        assertEquals(mismatch, match("{'anyContain':['nothing']}"));
    }

    @Test
    void pagesAreSelectedByPositionOrByText() throws Exception {
        assertEquals("[1,2,3]", pages("{'mode':'ALL'}"));
        assertEquals("[1]", pages("{'mode':'FIRST'}"));
        assertEquals("[3]", pages("{'mode':'LAST'}"));
        // "invoice" hits pages 2 and 3 in any case, and "annex" removes page 3.
        assertEquals("[2]", pages("{'mode':'BY_TEXT','includeAny':['invoice'],'excludeAny':['annex']}"));
        // The upper-case pattern AN+EX finds "annex" on page 3 only.
        assertEquals("[3]", pages("{'mode':'BY_TEXT','includeAnyRegex':['AN+EX']}"));
        // "acme" adds page 1, but LET+ER removes it for "letter". Of pages 2 and 3, the default
        // pick keeps only the first.
        assertEquals("[2]", pages("{'mode':'BY_TEXT','includeAny':['invoice','acme'],'excludeAnyRegex':['LET+ER']}"));
        // ALL_MATCHES keeps every page left after the excludes.
        assertEquals("[2,3]", pages("{'mode':'BY_TEXT','pick':'ALL_MATCHES','includeAny':['invoice','acme'],'excludeAnyRegex':['LET+ER']}"));
    }

    @Test
    void byTextFallsBackToTheFirstPageWhenNothingMatches() throws Exception {
        // "2026" removes page 2 and "annex" page 3. Page 1 lacks "invoice", so no page matches and
        // page 1 is taken instead.
        assertEquals("[1]", pages("{'mode':'BY_TEXT','includeAny':['invoice'],'excludeAny':['2026','annex']}"));
    }

    @Test
    void rulesOnlySeeTheSelectedPages() throws Exception {
        // With LAST, only page 3 is visible, so (.*) on the first line it meets captures "Invoice
        // annex".
        RuleEngine.ExtractionResult res = run(doc(), "{'template_id':'t','page_selection':{'mode':'LAST'},"
                + "'rules':[{'type':'line_regex','target':'title','regex':'(.*)'}]}");
        assertEquals("Invoice annex", res.output().path("title").asText());
        assertEquals(List.of(), res.validationIssues());
    }
}
