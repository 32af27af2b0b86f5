/*
 * Tests the public facade end to end on the example document and template. It covers output
 * options, strict failure and schema validation, template validation with its issue reporting, and
 * the reported version. Results are read back with the shared RuleEngine mapper and checked by
 * JSON pointer, so assertions do not depend on formatting.
 */
package com.nordeno.pdfProcesser;

import static com.nordeno.pdf.engine.engine.TestDocs.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nordeno.pdf.engine.engine.RuleEngine;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PDFExtractionFacadeTest {

    /**
     * Each rule breaks the schema at one field, occurrence in r1 and parser in r2, so both must
     * show up in one combined message.
     */
    private static final String BAD_SCHEMA = q("{'template_id':'t','rules':["
            + "{'id':'r1','type':'global_regex','target':'a','regex':'(INVOICE)','occurrence':0},"
            + "{'id':'r2','type':'global_regex','target':'b','regex':'(ACME)','parser':'date'}]}");
    /**
     * The regex matches nothing in the example document, giving exactly one rule-level validation
     * issue.
     */
    private static final String UNMATCHED = q("{'template_id':'t','rules':[{'id':'r','type':'global_regex','target':'a','regex':'(NOPE)'}]}");

    private static String example(String name) throws Exception {
        return Files.readString(Path.of("examples", name));
    }

    @Test
    void processPdfAppliesItsOptions() throws Exception {
        String docling = example("docling.json");
        String template = example("template.json");

        // With null options the result is compact, keeps _meta and has no evidence section.
        JsonNode plain = RuleEngine.MAPPER.readTree(PDFExtractionFacade.processPDF(docling, template, null));
        assertEquals("INV-2026-001", plain.at("/document/invoice/number").asText());
        assertEquals(114.9, plain.at("/document/invoice/total").asDouble());
        assertEquals(2, plain.at("/_meta/pdfPageCount").asInt());
        assertEquals("[]", plain.get("validations").toString());
        assertFalse(plain.has("evidence"));

        String pretty = PDFExtractionFacade.processPDF(docling, template,
                Map.of("includeMeta", false, "includeEvidence", "TRUE", "pretty", true));
        assertTrue(pretty.contains("\n"));
        JsonNode full = RuleEngine.MAPPER.readTree(pretty);
        assertFalse(full.has("_meta"));
        // Evidence is keyed by the dotted target path, and a table target such as items records
        // the page it came from.
        assertEquals("Invoice No:", full.at("/evidence/invoice.number/anchorText").asText());
        assertEquals(1, full.at("/evidence/items/page").asInt());
    }

    @Test
    void strictModeAndSchemaValidationFailTheExtraction() throws Exception {
        String docling = example("docling.json");
        // Without failOnValidation the unmatched rule is reported in validations with type "rule"
        // instead of being thrown.
        ObjectNode lenient = PDFExtractionFacade.extractInformationFromPDFAsObject(docling, UNMATCHED, Map.of());
        assertEquals("rule", lenient.at("/validations/0/type").asText());

        PDFExtractionFacade.ValidationFailedException strict = assertThrows(PDFExtractionFacade.ValidationFailedException.class,
                () -> PDFExtractionFacade.processPDF(docling, UNMATCHED, Map.of("failOnValidation", true)));
        assertEquals(1, strict.issues().size());

        String schema = assertThrows(IllegalArgumentException.class,
                () -> PDFExtractionFacade.processPDF(docling, BAD_SCHEMA, Map.of("validateSchema", true))).getMessage();
        // Schema errors name the rule id and the JSON path of the offending field, one entry per
        // broken rule.
        assertTrue(schema.contains("[Rule: 'r1'] $.rules[0].occurrence") && schema.contains("[Rule: 'r2'] $.rules[1].parser"), schema);
        assertTrue(PDFExtractionFacade.processPDF(docling, example("template.json"), Map.of("validateSchema", true)).contains("INV-2026-001"));

        // Blank, empty and malformed JSON inputs are rejected with IllegalArgumentException before
        // any extraction.
        assertThrows(IllegalArgumentException.class, () -> PDFExtractionFacade.processPDF(" ", UNMATCHED, null));
        assertThrows(IllegalArgumentException.class, () -> PDFExtractionFacade.processPDF(docling, "", null));
        assertThrows(IllegalArgumentException.class, () -> PDFExtractionFacade.processPDF("[", UNMATCHED, null));
    }

    @Test
    void validateTemplateReportsSchemaIssuesAndLoadFailures() throws Exception {
        // returnRealTemplate adds the loaded template to the result; the example's first rule
        // shows pageRef "SELECTED" there.
        ObjectNode sound = PDFExtractionFacade.validateTemplateAsObject(example("template.json"), Map.of("returnRealTemplate", true));
        assertEquals("[]", sound.get("validations").toString());
        assertEquals("SELECTED", sound.at("/realTemplate/rules/0/pageRef").asText());

        JsonNode bad = RuleEngine.MAPPER.readTree(PDFExtractionFacade.validateTemplate(BAD_SCHEMA, Map.of("pretty", true)));
        // All schema errors fold into a single issue at path "_template", and without
        // returnRealTemplate no template is returned.
        assertEquals(1, bad.get("validations").size());
        assertEquals("_template", bad.at("/validations/0/path").asText());
        String message = bad.at("/validations/0/message").asText();
        assertTrue(message.contains("[Rule: 'r1']") && message.contains("[Rule: 'r2']"), message);
        assertFalse(bad.has("realTemplate"));

        // A template missing template_id throws even without failOnValidation, because it fails at
        // load time, not as a reported issue.
        PDFExtractionFacade.ValidationFailedException e = assertThrows(PDFExtractionFacade.ValidationFailedException.class,
                () -> PDFExtractionFacade.validateTemplate("{\"rules\":[]}", null));
        assertEquals("[ValidationIssue[path=_template, type=template, message=Invalid template JSON: template_id is required]]",
                e.issues().toString());
        assertThrows(IllegalArgumentException.class, () -> PDFExtractionFacade.validateTemplate(null, null));
    }

    @Test
    void validateTemplateReportsBusinessRuleIssues() {
        // minScore 3 with two anyContain entries can never be reached, so the business check
        // reports it, naming both numbers.
        String overScored = q("{'template_id':'t','match':{'anyContain':['A','B'],'minScore':3},'rules':[]}");
        assertEquals("[{\"path\":\"_template\",\"type\":\"template\",\"message\":\"match.minScore (3) cannot exceed anyContain array size (2)\"}]",
                PDFExtractionFacade.validateTemplateAsObject(overScored, null).get("validations").toString());
    }

    @Test
    void validateTemplateThrowsTheIssuesUnderFailOnValidation() throws Exception {
        PDFExtractionFacade.ValidationFailedException e = assertThrows(PDFExtractionFacade.ValidationFailedException.class,
                () -> PDFExtractionFacade.validateTemplate(BAD_SCHEMA, Map.of("failOnValidation", true)));
        // Under failOnValidation schema issues are thrown, while a sound template still returns
        // normally with an empty list.
        assertEquals("_template", ((RuleEngine.ValidationIssue) e.issues().get(0)).path());
        assertEquals("[]", PDFExtractionFacade.validateTemplateAsObject(example("template.json"), Map.of("failOnValidation", true))
                .get("validations").toString());
    }

    @Test
    void aRuleWithoutIdGetsNoRulePrefix() {
        // A rule without an id is listed under its path alone, indented with two spaces and a
        // dash, with no rule prefix.
        String noId = q("{'template_id':'t','rules':[{'type':'global_regex','target':'a','regex':'(A)','occurrence':0}]}");
        String message = PDFExtractionFacade.validateTemplateAsObject(noId, null).at("/validations/0/message").asText();
        assertTrue(message.contains("  - $.rules[0].occurrence: ") && !message.contains("[Rule:"), message);
    }

    @Test
    void versionComesFromTheBuild() throws Exception {
        // The version must start with three dot-separated numbers and appear as a version tag in
        // pom.xml.
        String version = PDFExtractionFacade.getVersion();
        assertTrue(version.matches("[0-9]+\\.[0-9]+\\.[0-9]+.*"), version);
        assertTrue(Files.readString(Path.of("pom.xml")).contains("<version>" + version + "</version>"));
    }
}
