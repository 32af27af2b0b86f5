package com.nordeno.pdf.engine.engine;

import static com.nordeno.pdf.engine.engine.TestDocs.q;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * Checks TemplateValidator: schema checks on raw template JSON, messages prefixed with the rule,
 * block or validation they belong to, the switch back to plain messages, and the business rules
 * the schema cannot express.
 */
class TemplateValidatorTest {

    private static JsonNode node(String json) throws Exception {
        return RuleEngine.MAPPER.readTree(q(json));
    }

    @Test
    void soundTemplatesPassTheSchemaRawAndAsLoaded() throws Exception {
        // The example passes both raw and after loading and being turned back into a tree, so the
        // loaded model serialises to JSON the schema accepts.
        JsonNode raw = RuleEngine.MAPPER.readTree(Files.readString(Path.of("examples/template.json")));
        assertTrue(TemplateValidator.validate(raw).valid());
        assertDoesNotThrow(() -> TemplateValidator.validateOrThrow(
                RuleEngine.MAPPER.valueToTree(TemplateLoader.loadFromNode(raw))));
    }

    @Test
    void messagesNameTheRuleBlockOrValidationTheyComeFrom() throws Exception {
        // The template holds eight faults: minScore 0, x1 of -1, the mode FUZZY, occurrence 0, the
        // type "glob", rowStart -1, the parser "date" and the validation type "between".
        JsonNode bad = node("{'template_id':'t','match':{'minScore':0},"
                + "'blocks':[{'id':'b1','rect':{'x1':-1,'y1':0,'x2':5,'y2':5},'extractionMode':'FUZZY'}],"
                + "'rules':[{'id':'r1','type':'line_regex','target':'a','regex':'x','occurrence':0},"
                + "{'type':'glob','target':'b'},{'id':'r3','type':'table_by_headers','target':'c','rowStart':-1,'parsers':{'q':'date'}}],"
                + "'validations':[{'path':'p','type':'between'}]}");

        String message = assertThrows(IllegalArgumentException.class, () -> TemplateValidator.validateOrThrow(bad)).getMessage();
        // The rule with no id gets no prefix, so only a space stands before its path.
        for (String part : new String[] {"$.match.minScore", "[Block: 'b1'] $.blocks[0].rect.x1", "[Block: 'b1'] $.blocks[0].extractionMode",
                "[Rule: 'r1'] $.rules[0].occurrence", " $.rules[1].type", "[Rule: 'r3'] $.rules[2].rowStart",
                "[Rule: 'r3'] $.rules[2].parsers.q", "[Validation: 'p'] $.validations[0].type"}) {
            assertTrue(message.contains(part), part + " in " + message);
        }
        // Each error follows "\n  - ", so a split gives one part more than there are errors.
        assertEquals(8, message.split("\n  - ").length - 1, message);
    }

    @Test
    void clearedEnhancedMessagesFallBackToThePlainOnes() throws Exception {
        TemplateValidator.ValidationResult res = TemplateValidator.validate(node("{'template_id':'t','rules':[{'id':'r1','type':'x','target':'a'}]}"));
        assertTrue(res.getErrorMessage().contains("[Rule: 'r1']"));
        TemplateValidator.clearEnhancedMessages();
        // The same result object changes its message after the call, so its text is built when
        // read, from state held in TemplateValidator.
        assertFalse(res.getErrorMessage().contains("[Rule: 'r1']"));
        assertTrue(res.getErrorMessage().contains("$.rules[0].type"));
    }

    @Test
    void businessRulesCheckMinScoreAndBlockRects() throws Exception {
        // minScore 3 exceeds the two anyContain entries.
        assertEquals("match.minScore (3) cannot exceed anyContain array size (2)", assertThrows(IllegalArgumentException.class,
                () -> TemplateValidator.validateBusinessRules(node("{'match':{'anyContain':['a','b'],'minScore':3}}"))).getMessage());
        assertEquals("match.minScore must be at least 1", assertThrows(IllegalArgumentException.class,
                () -> TemplateValidator.validateBusinessRules(node("{'match':{'anyContain':[],'minScore':0}}"))).getMessage());
        // Only b2 is named, its x1 equal to x2; b1 passes.
        assertEquals("Block 'b2' has invalid rect: x1 must be < x2 and y1 must be < y2", assertThrows(IllegalArgumentException.class,
                () -> TemplateValidator.validateBusinessRules(node("{'blocks':[{'id':'b1','rect':{'x1':0,'y1':0,'x2':5,'y2':5}},"
                        + "{'id':'b2','rect':{'x1':5,'y1':0,'x2':5,'y2':5}}]}"))).getMessage());
        // A minScore equal to the anyContain size is accepted.
        assertDoesNotThrow(() -> TemplateValidator.validateBusinessRules(node("{'match':{'anyContain':['a','b'],'minScore':2}}")));
    }
}
