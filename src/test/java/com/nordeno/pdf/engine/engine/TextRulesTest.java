package com.nordeno.pdf.engine.engine;

import static com.nordeno.pdf.engine.engine.TestDocs.run;
import static com.nordeno.pdf.engine.engine.TestDocs.text;
import static com.nordeno.pdf.engine.engine.TestDocs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

/**
 * Checks the anchor_proximity, line_regex and global_regex rules and how rules sharing a target
 * are chosen. Page 1 has "Total:", "99" and "EUR" on one line, "Below" under "Total:", invoice 111
 * and a Spanish date with an accent. Page 2 has invoice 222 and "Amount" with "42" below it.
 * rules() wraps the rules into a template, and anchor() builds one anchor rule with extra members
 * spliced in through more.
 */
class TextRulesTest {

    private static JsonNode doc() throws Exception {
        return TestDocs.docling(2, texts(
                text(1, "Total:", 10, 100, 50, 112),
                text(1, "99", 60, 100, 80, 112),
                text(1, "EUR", 100, 100, 130, 112),
                text(1, "Below", 10, 130, 50, 142),
                text(1, "Invoice No 111", 10, 200, 200, 212),
                text(1, "Fecha de emisión: 01/02/2026", 10, 220, 200, 232),
                text(2, "Invoice No 222", 10, 100, 200, 112),
                text(2, "Amount", 10, 200, 60, 212),
                text(2, "42", 10, 220, 30, 232)));
    }

    private static RuleEngine.ExtractionResult rules(String... rules) throws Exception {
        return run(doc(), "{'template_id':'t','rules':[" + String.join(",", rules) + "]}");
    }

    private static String anchor(String target, String anchor, String direction, String more) {
        return "{'type':'anchor_proximity','target':'" + target + "','anchor':'" + anchor + "','direction':'" + direction + "'" + more + "}";
    }

    @Test
    void anchorProximityTakesTheNearestTokenInItsDirection() throws Exception {
        // To the right, "99" at x=60 is nearer than "EUR" at x=100, and valuePattern skips to the
        // letters-only "EUR". Down from "Total:" is "Below", and both LEFT of "99" and UP from
        // "Below" give "Total:". sameLineOnly with DOWN finds nothing. The nearest token lies at
        // least 10 units from the anchor, beyond maxDistancePx 5. Both of these misses are
        // optional, so they leave no issue.
        RuleEngine.ExtractionResult res = rules(
                anchor("right", "^Total", "RIGHT", ""),
                anchor("pattern", "^Total", "RIGHT", ",'valuePattern':'^[A-Z]+$'"),
                anchor("down", "^Total", "DOWN", ""),
                anchor("left", "^99$", "LEFT", ""),
                anchor("up", "^Below$", "UP", ""),
                anchor("sameLine", "^Total", "DOWN", ",'sameLineOnly':true,'optional':true"),
                anchor("tooFar", "^Total", "RIGHT", ",'maxDistancePx':5,'optional':true"));

        assertEquals("{\"right\":\"99\",\"pattern\":\"EUR\",\"down\":\"Below\",\"left\":\"Total:\",\"up\":\"Total:\"}",
                res.output().toString());
        assertEquals("[]", res.validationIssues().toString());
    }

    @Test
    void lineRegexCountsOccurrencesAcrossPagesAndIgnoresAccents() throws Exception {
        // lineMustContain ignores case, so occurrence 2 counts the invoice lines across pages and
        // gives "222". group 0 returns the whole match, "No 111". "EMISION" finds "emisión"
        // despite case and accent. A third invoice line does not exist, so that rule fails with an
        // issue naming its id.
        RuleEngine.ExtractionResult res = rules(
                "{'type':'line_regex','target':'second','lineMustContain':'invoice no','regex':'([0-9]+)','occurrence':2}",
                "{'type':'line_regex','target':'whole','regex':'No [0-9]+','group':0}",
                "{'type':'line_regex','target':'date','lineMustContain':'EMISION','regex':'emisión: ([0-9/]+)'}",
                "{'id':'third','type':'line_regex','target':'third','lineMustContain':'invoice no','regex':'([0-9]+)','occurrence':3}");

        assertEquals("{\"second\":\"222\",\"whole\":\"No 111\",\"date\":\"01/02/2026\"}", res.output().toString());
        assertEquals("[ValidationIssue[path=third, type=rule, message=No match for 'third'. Tried: [third]]]",
                res.validationIssues().toString());
    }

    @Test
    void globalRegexFallsBackToTheFullTextOfTheSelectedPages() throws Exception {
        // Occurrence 2 of "No ([0-9]+)" gives "222". "Amount\n42" matches across two lines, and 42
        // is parsed to a number. The optional rule whose mustContain is never found leaves no
        // issue.
        RuleEngine.ExtractionResult res = rules(
                "{'type':'global_regex','target':'number','mustContain':'INVOICE','regex':'No ([0-9]+)','occurrence':2}",
                "{'type':'global_regex','target':'amount','regex':'Amount\\n([0-9]+)','parser':'number'}",
                "{'type':'global_regex','target':'missing','mustContain':'nowhere','regex':'([0-9]+)','optional':true}",
                "{'id':'third','type':'global_regex','target':'third','regex':'No ([0-9]+)','occurrence':3}");

        assertEquals("{\"number\":\"222\",\"amount\":42}", res.output().toString());
        assertEquals("[ValidationIssue[path=third, type=rule, message=No match for 'third'. Tried: [third]]]",
                res.validationIssues().toString());
        // The amount evidence carries page 0 although its text is on page 2, while the mustContain
        // rule reports page 2.
        assertEquals(0, res.evidenceByPath().get("amount").page());
        assertEquals(2, res.evidenceByPath().get("number").page());
    }

    @Test
    void rulesOfOneTargetRunByPriorityAndTheFirstSuccessWins() throws Exception {
        // For a, priority 2 runs first and wins with "EUR". For b, the priority-9 rule fails and
        // the default falls back to "Amount". For c, both rules fail and one of them is not
        // optional, so the issue lists the id x1 and the bare type for the rule without an id. d
        // has only an optional rule, so it leaves no key and no issue.
        RuleEngine.ExtractionResult res = rules(
                "{'id':'low','type':'global_regex','target':'a','regex':'(Below)'}",
                "{'id':'high','type':'global_regex','target':'a','regex':'(EUR)','priority':2}",
                "{'id':'fails','type':'global_regex','target':'b','regex':'(nothing)','priority':9}",
                "{'id':'fallback','type':'global_regex','target':'b','regex':'(Amount)'}",
                "{'id':'x1','type':'global_regex','target':'c','regex':'(nothing)'}",
                "{'type':'global_regex','target':'c','regex':'(nada)','optional':true}",
                "{'type':'global_regex','target':'d','regex':'(nothing)','optional':true}");

        assertEquals("{\"a\":\"EUR\",\"b\":\"Amount\"}", res.output().toString());
        assertEquals("[ValidationIssue[path=c, type=rule, message=No match for 'c'. Tried: [x1, global_regex]]]",
                res.validationIssues().toString());
    }
}
