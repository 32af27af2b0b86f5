/*
 * Runs one extraction from the command line: it reads a Docling JSON file and a template JSON file
 * as UTF-8, passes both with fixed options to PDFExtractionFacade.processPDF, and either logs the
 * resulting JSON or writes it to an optional output path. A correlation ID, taken from the fourth
 * argument or generated, goes into the SLF4J MDC with the two input file names, so every log line
 * of the run carries them. The exit status is 2 for too few arguments and 1 for any failure.
 */
package com.nordeno.pdfProcesser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Main CLI application for PDF document extraction.
 */
public final class Main {

  private static final Logger logger = LoggerFactory.getLogger(Main.class);

  private Main() {
    // Utility class
  }

  public static void main(String[] args) throws Exception {
    String correlationId = null;

    try {
      // Only the first two arguments are required; System.exit(2) halts the JVM here, so the code
      // below never runs with a short args array.
      if (args.length < 2) {
        System.err.println("Usage: <docling.json> <template.json> [output.json] [correlationId]");
        System.exit(2);
      }

      Path doclingPath = Path.of(args[0]);
      Path templatePath = Path.of(args[1]);
      Path outputPath = args.length >= 3 ? Path.of(args[2]) : null;

      if (args.length >= 4) {
        correlationId = args[3];
      } else {
        correlationId = generateCorrelationId();
      }

      // Set up MDC for logging context tracking
      MDC.put("correlationId", correlationId);
      // getFileName() keeps only the last path element, so logs show "doc.json" rather than the
      // full directory path.
      MDC.put("doclingFile", doclingPath.getFileName().toString());
      MDC.put("templateFile", templatePath.getFileName().toString());

      logger.info("========================================");
      logger.info("EXTRACTION PROCESS STARTED");
      logger.info("Correlation ID: {}", correlationId);
      logger.info("========================================");

      String doclingJson = Files.readString(doclingPath, StandardCharsets.UTF_8);
      String templateJson = Files.readString(templatePath, StandardCharsets.UTF_8);

      Map<String, Object> options = new LinkedHashMap<>();
      options.put("includeMeta", true);
      options.put("includeEvidence", false);
      // With failOnValidation true, any validation issue makes the facade throw, and the catch
      // below turns that into exit status 1 instead of writing output.
      options.put("failOnValidation", true);
      options.put("pretty", true);
      options.put("validateSchema", false);
      options.put("returnRealTemplate", false); // CLI doesn't need real template

      // Invoke the facade
      logger.info("Processing PDF [{}] with template [{}]", doclingPath.getFileName(), templatePath.getFileName());
      long startTime = System.currentTimeMillis();

      String result = PDFExtractionFacade.processPDF(doclingJson, templateJson, options);

      long endTime = System.currentTimeMillis();
      long duration = endTime - startTime;

      // Without a third argument the whole result JSON is logged at info level; otherwise it is
      // written to the file, replacing any existing content.
      if (outputPath == null) {
        // Log JSON output
        logger.info("PDF [{}] processed with template [{}]", doclingPath.getFileName(), templatePath.getFileName());
        logger.info(result);
      } else {
        // Write to file
        Files.writeString(outputPath, result, StandardCharsets.UTF_8);
        logger.info("PDF [{}] processed with template [{}]", doclingPath.getFileName(), templatePath.getFileName());
        logger.info("JSON Created: " + outputPath.toAbsolutePath());
      }

      logger.info("========================================");
      logger.info("EXTRACTION PROCESS COMPLETED SUCCESSFULLY");
      logger.info("Duration: {}ms", duration);
      logger.info("========================================");

    } catch (Exception e) {

      logger.error("========================================");
      logger.error("EXTRACTION PROCESS FAILED");
      logger.error("Error: {}", e.getMessage(), e);
      logger.error("========================================");
      System.exit(1);
    } finally {
      // Removes the correlation ID and file names from this thread's logging context.
      MDC.clear();
    }
  }

  /**
   * Generate a correlation ID that combines timestamp with UUID.
   * Format:  yyyyMMdd-HHmmss-uuid - Eg 20260120-143022-a1b2c3d4
   *
   * @return A unique correlation ID (timestamp + UUID)
   */
  private static String generateCorrelationId() {
    String timestamp = LocalDateTime.now()
        .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
    // The first eight characters of a random UUID string form its first hex group, so the suffix
    // never contains a hyphen.
    String shortUuid = UUID.randomUUID().toString().substring(0, 8); // First 8 chars of UUID
    return String.format("%s-%s", timestamp, shortUuid);
  }
}
