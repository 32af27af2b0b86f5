package com.nordeno.pdf.engine.engine;

import static com.nordeno.pdf.engine.engine.TestDocs.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * Checks that TemplateLoader gives equal templates from a file, a string, a parsed node and a
 * classpath resource, fills in defaults for absent members and reports every bad input as an
 * IllegalArgumentException with a common prefix.
 */
class TemplateLoaderTest {

    @Test
    void everySourceLoadsTheSameTemplate() throws Exception {
        // The example file is read relative to the working directory, so the tests must run from
        // the project root.
        String json = Files.readString(Path.of("examples/template.json"));
        TemplateModel.Template t = TemplateLoader.loadFromFile("examples/template.json");

        assertEquals(t, TemplateLoader.loadFromJson(json));
        assertEquals(t, TemplateLoader.loadFromNode(RuleEngine.MAPPER.readTree(json)));
        assertEquals(4, t.rules().size());
        assertEquals("minimal", TemplateLoader.loadFromResource("/minimal-template.json").templateId());
        // A missing resource gives an IOException, not the IllegalArgumentException used for bad
        // content.
        assertThrows(IOException.class, () -> TemplateLoader.loadFromResource("/no-such-template.json"));
    }

    @Test
    void absentMembersTakeTheirDefaults() {
        // The pageRef "nowhere" is not a known value; it loads as SELECTED.
        TemplateModel.Template t = TemplateLoader.loadFromJson(q("{'template_id':'t','rules':["
                + "{'type':'line_regex','target':'a','regex':'(x)','pageRef':'nowhere'}],"
                + "'validations':[{'path':'a','type':'Required'}]}"));
        TemplateModel.LineRegexRule r = (TemplateModel.LineRegexRule) t.rules().get(0);

        assertEquals(TemplateModel.PageSelection.Mode.ALL, t.pageSelection().mode());
        assertEquals(TemplateModel.PageRef.SELECTED, r.pageRef());
        assertEquals(1, r.occurrence());
        assertEquals(1, r.group());
        assertEquals(TemplateModel.Validation.Type.regex, t.validations().get(0).type());
    }

    @Test
    void everyInputProblemIsAnIllegalArgument() {
        // In order: text that is not JSON, no template_id, no rules, an unknown rule type, a
        // missing target, an uncompilable regex, an anchor rule without a direction, table rules
        // without headerMatch or without columnMap, a bad match regex, a negative x1, x1 equal to
        // x2, a block without a rect and a computed entry without an expr.
        String[] bad = {
            "not json",
            "{'rules':[]}",
            "{'template_id':'t'}",
            "{'template_id':'t','rules':[{'type':'magic','target':'a'}]}",
            "{'template_id':'t','rules':[{'id':'r7','type':'line_regex','regex':'x'}]}",
            "{'template_id':'t','rules':[{'type':'line_regex','target':'a','regex':'(x'}]}",
            "{'template_id':'t','rules':[{'type':'anchor_proximity','target':'a','anchor':'x'}]}",
            "{'template_id':'t','rules':[{'type':'table_by_headers','target':'a','columnMap':{'a':'A'}}]}",
            "{'template_id':'t','rules':[{'type':'table_by_headers','target':'a','headerMatch':['A']}]}",
            "{'template_id':'t','match':{'mustContainRegex':['[']},'rules':[]}",
            "{'template_id':'t','blocks':[{'id':'b','rect':{'x1':-1,'y1':0,'x2':5,'y2':5}}],'rules':[]}",
            "{'template_id':'t','blocks':[{'id':'b','rect':{'x1':5,'y1':0,'x2':5,'y2':5}}],'rules':[]}",
            "{'template_id':'t','blocks':[{'id':'b'}],'rules':[]}",
            "{'template_id':'t','computed':[{'target':'a'}],'rules':[]}"
        };
        for (String json : bad) {
            // The JSON string is passed as the failure message, so a failing case names itself.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> TemplateLoader.loadFromJson(q(json)), json);
            assertTrue(e.getMessage().startsWith("Invalid template JSON: "), e.getMessage());
        }
        // The rule with id r7 and no target is named in the message.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TemplateLoader.loadFromJson(q(bad[4])))
                .getMessage().contains("ruleId=r7 - target is required"));
    }
}
