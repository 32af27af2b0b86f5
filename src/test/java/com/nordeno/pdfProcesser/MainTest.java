/*
 * Tests the command-line entry point by starting it as a separate java process on the test
 * classpath, then checking its exit code and combined console output. The cases cover writing the
 * result to a file under a caller-given correlation ID, and printing it to the log under a
 * generated ID. They also cover the usage error for too few arguments, and failure on a validation
 * issue or a missing template. In every failing run no output file may appear.
 */
package com.nordeno.pdfProcesser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.nordeno.pdf.engine.engine.RuleEngine;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Main in a child JVM, as a user does, since it ends with System.exit. */
class MainTest {

    @TempDir
    Path dir;

    private record Run(int exit, String out) {}

    /**
     * Uses the running JVM's java.home and java.class.path, so the child loads the same classes as
     * the test. Merging stderr into stdout puts log lines and usage text in one string. Reading
     * all output before waitFor keeps the child from stalling on a full pipe buffer.
     */
    private static Run main(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    @Test
    void extractsToAFileWithTheCallersCorrelationId() throws Exception {
        Path out = dir.resolve("out.json");
        Run run = main("examples/docling.json", "examples/template.json", out.toString(), "abc-123");

        assertEquals(0, run.exit(), run.out());
        String json = Files.readString(out);
        // The output file must be pretty-printed with two-space indentation, not just valid JSON.
        assertTrue(json.contains("\n  \"document\" : {"), json);
        JsonNode result = RuleEngine.MAPPER.readTree(json);
        assertEquals("ACME Supplies Ltd / INV-2026-001", result.at("/document/invoice/reference").asText());
        assertEquals("[1,2]", result.at("/_meta/selectedPages").toString());
        assertEquals("[]", result.get("validations").toString());
        // Every log line that names Main must carry the caller's ID in brackets, which shows the
        // ID is applied to the whole run.
        for (String line : run.out().split("\n")) {
            if (line.contains(Main.class.getName())) assertTrue(line.contains("[abc-123]"), line);
        }
    }

    @Test
    void withoutOutputPathTheResultGoesToTheLogUnderAGeneratedId() throws Exception {
        Run run = main("examples/docling.json", "examples/template.json");

        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains("\"number\" : \"INV-2026-001\""), run.out());
        // A generated ID has the form eight digits, dash, six digits, dash, eight lowercase hex
        // characters, and its line is logged on its own.
        assertTrue(Pattern.compile("Correlation ID: [0-9]{8}-[0-9]{6}-[0-9a-f]{8}\n").matcher(run.out()).find(), run.out());
    }

    @Test
    void fewerThanTwoArgumentsIsAUsageError() throws Exception {
        Run run = main("examples/docling.json");

        assertEquals(2, run.exit());
        // The whole output must equal the usage line, so nothing else may be logged before exit
        // code 2.
        assertEquals("Usage: <docling.json> <template.json> [output.json] [correlationId]\n", run.out());
    }

    @Test
    void anyValidationIssueOrBadInputFailsTheProcess() throws Exception {
        // The regex never matches the example document, so extraction yields a rule validation
        // issue and the run must end with exit code 1.
        Path template = Files.writeString(dir.resolve("t.json"),
                "{\"template_id\":\"t\",\"rules\":[{\"type\":\"global_regex\",\"target\":\"a\",\"regex\":\"(NOPE)\"}]}");
        Path out = dir.resolve("out.json");

        for (String[] args : new String[][] {{"examples/docling.json", template.toString(), out.toString()},
                {"examples/docling.json", "no-such-template.json", out.toString()}}) {
            Run run = main(args);
            assertEquals(1, run.exit(), run.out());
            assertTrue(run.out().contains("EXTRACTION PROCESS FAILED"), run.out());
        }
        // Neither failing run may create the output file, whatever stage failed.
        assertTrue(Files.notExists(out));
    }
}
