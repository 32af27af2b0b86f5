package com.nordeno.pdf.engine.engine;

import static com.nordeno.pdf.engine.engine.TestDocs.run;
import static com.nordeno.pdf.engine.engine.TestDocs.text;
import static com.nordeno.pdf.engine.engine.TestDocs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.nordeno.pdf.engine.engine.model.Rect;
import org.junit.jupiter.api.Test;

/**
 * Checks the steps that follow the rules: constants, computed expressions, validations, hidden
 * targets and evidence. The one-page document has "Invoice No:" with "A-17" to its right and a
 * "Total 250" line below. NUMBER reads "A-17" into inv.number by anchor.
 */
class OutputStepsTest {

    private static JsonNode doc() throws Exception {
        return TestDocs.docling(1, texts(text(1, "Invoice No:", 10, 100, 80, 112), text(1, "A-17", 90, 100, 130, 112),
                text(1, "Total 250", 10, 130, 100, 142)));
    }

    private static final String NUMBER = "{'type':'anchor_proximity','target':'inv.number','anchor':'Invoice','direction':'RIGHT'}";

    @Test
    void constantsFillOnlyEmptyPathsAndComputedJoinsPaths() throws Exception {
        // The constant "X" does not replace the extracted "A-17". The unknown ${inv.none} expands
        // to nothing. inv.again sees inv.ref, which was computed before it, so computed entries
        // run in order. The computed "no" leaves the filled inv.currency as EUR.
        RuleEngine.ExtractionResult res = run(doc(), "{'template_id':'t','rules':[" + NUMBER + "],"
                + "'constants':{'inv.number':'X','inv.currency':'EUR','inv.tags':{'a':[1,2]}},"
                + "'computed':[{'target':'inv.ref','expr':'${inv.number}/${inv.currency}${inv.none}'},"
                + "{'target':'inv.again','expr':'[${inv.ref}]'},{'target':'inv.currency','expr':'no'}]}");

        assertEquals("{\"inv\":{\"number\":\"A-17\",\"currency\":\"EUR\",\"tags\":{\"a\":[1,2]},\"ref\":\"A-17/EUR\",\"again\":\"[A-17/EUR]\"}}",
                res.output().toString());
    }

    @Test
    void eachValidationTypeReportsItsIssue() throws Exception {
        // The expected issues follow the order of the validations. A blank constant of one space
        // fails required. A regex check on the missing path reports nothing. min 0 and max 250
        // pass for 250, so both bounds are inclusive. The string constant "12" counts as not a
        // number.
        RuleEngine.ExtractionResult res = run(doc(), "{'template_id':'t','rules':[" + NUMBER + ","
                + "{'type':'global_regex','target':'total','regex':'Total ([0-9]+)','parser':'number'}],"
                + "'constants':{'blank':' ','text':'12'},"
                + "'validations':[{'path':'inv.number','type':'required'},{'path':'missing','type':'required'},"
                + "{'path':'blank','type':'required'},"
                + "{'path':'inv.number','type':'regex','regex':'^A-[0-9]+$'},{'path':'inv.number','type':'regex','regex':'^B'},"
                + "{'path':'missing','type':'regex','regex':'^B'},"
                + "{'path':'total','type':'numberRange','min':0,'max':250},{'path':'total','type':'numberRange','min':300},"
                + "{'path':'total','type':'numberRange','max':100},{'path':'text','type':'numberRange','min':0}]}");

        assertEquals("[ValidationIssue[path=missing, type=required, message=Missing required field missing], "
                + "ValidationIssue[path=blank, type=required, message=Missing required field blank], "
                + "ValidationIssue[path=inv.number, type=regex, message=Value does not match regex], "
                + "ValidationIssue[path=total, type=numberRange, message=Value < min], "
                + "ValidationIssue[path=total, type=numberRange, message=Value > max], "
                + "ValidationIssue[path=text, type=numberRange, message=Value is not a number]]",
                res.validationIssues().toString());
    }

    @Test
    void hiddenTargetsServeValidationsButLeaveTheOutputAndEvidenceIsKeptPerTarget() throws Exception {
        // The hidden rule's value is removed from the output, leaving an empty "inv" object, yet
        // computed and the required validation still see it.
        RuleEngine.ExtractionResult res = run(doc(), "{'template_id':'t','rules':["
                + "{'type':'anchor_proximity','target':'inv.number','anchor':'Invoice','direction':'RIGHT','hidden':true}],"
                + "'computed':[{'target':'ref','expr':'#${inv.number}'}],"
                + "'validations':[{'path':'inv.number','type':'required'}]}");

        assertEquals("{\"inv\":{},\"ref\":\"#A-17\"}", res.output().toString());
        assertEquals("[]", res.validationIssues().toString());
        RuleEngine.Evidence ev = res.evidenceByPath().get("inv.number");
        // The evidence holds the rule type, the page, the value and its box, and then the anchor
        // text and the anchor's box.
        assertEquals(new RuleEngine.Evidence("anchor_proximity", 1, "A-17", new Rect(90, 100, 130, 112),
                "Invoice No:", new Rect(10, 100, 80, 112)), ev);
    }
}
