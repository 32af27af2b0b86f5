/*
 * Exposes static entry points that turn a Docling JSON string and a template JSON string into an
 * extraction result, or check a template on its own. Both paths parse the template with
 * TemplateLoader and run it through one shared RuleEngine. In strict mode they then throw
 * ValidationFailedException; otherwise they build a response ObjectNode holding the validation
 * issues plus optional sections. The String variants only serialize that node. Options come from a
 * loose map read through boolOpt, so missing keys fall back to per-flag defaults and non-Boolean
 * values are parsed from their text.
 */
package com.nordeno.pdfProcesser;

import com.nordeno.pdf.engine.engine.RuleEngine;
import com.nordeno.pdf.engine.engine.TemplateLoader;
import com.nordeno.pdf.engine.engine.TemplateModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strong Facade API.
 *
 * Inputs:
 *  - doclingJsonString: raw Docling JSON string
 *  - templateJsonString: raw Template JSON string
 *  - options (Map): flags for optional outputs
 *
 * Returns:
 *  - ObjectNode:
 *      {
 *        "document": <output>,
 *        "_meta": {...} (optional),
 *        "validations": [...] (aggregated issues),
 *        "evidence": {...} (optional)
 *      }
 * Use processPDF to get JSON as a String
 * Use extractInformationFromPDFAsObject to get Object as jsonNode
 */
public final class PDFExtractionFacade {

  private static final Logger logger = LoggerFactory.getLogger(PDFExtractionFacade.class);

  /**
   * Reuses the engine's mapper so response nodes and the engine's own nodes share one
   * configuration.
   */
  private static final ObjectMapper OM = RuleEngine.MAPPER;
  /**
   * One engine instance is created at class load and used by every static call.
   */
  private static final RuleEngine ENGINE = new RuleEngine();

  // Cache version to avoid repeated I/O
  private static final String VERSION = loadVersion();

  public static String getVersion() { return VERSION; }

  /**
   * Reads engine.version from the engine-version.properties classpath resource; a missing
   * resource, a missing key or any read error yields "unknown", and the result is computed once
   * into VERSION.
   */
  private static String loadVersion() {
    try (InputStream is = PDFExtractionFacade.class.getResourceAsStream("/engine-version.properties")) {
      if (is != null) {
        Properties props = new Properties();
        props.load(is);
        return props.getProperty("engine.version", "unknown");
      }
    } catch (Exception e) {
    }
    return "unknown";
  }

  private PDFExtractionFacade() {
    // Utility class
  }

  public static String validateTemplate(String templateJson, Map<String, Object> options){
    logger.info("Process Template Validation ...");
    ObjectNode out = validateTemplateAsObject(templateJson, options);
    // Unlike the CLI, the pretty flag defaults to false here, giving compact single-line JSON.
    boolean pretty = boolOpt(options, "pretty", false);
    try {
      logger.info("Converting JSON to String output...");
      return pretty ? OM.writerWithDefaultPrettyPrinter().writeValueAsString(out) : OM.writeValueAsString(out);
    } catch (Exception e) {
      logger.error("Error converting JSON to String output " + e.getMessage(), e);
      throw new IllegalArgumentException("Failed to serialize output: " + e.getMessage(), e);
    }
  }

  /**
   * Public: returns JSON string (easy integration).
   */
  public static String processPDF(String doclingJson, String templateJson, Map<String, Object> options){
    logger.info("Process PDF ...");
    // All input checks and strict-mode throws happen in the object variant; here only
    // serialization failures are wrapped.
    ObjectNode out = extractInformationFromPDFAsObject(doclingJson, templateJson, options);
    boolean pretty = boolOpt(options, "pretty", false);
    try {
      logger.info("Converting JSON to String output...");
      return pretty ? OM.writerWithDefaultPrettyPrinter().writeValueAsString(out) : OM.writeValueAsString(out);
    } catch (Exception e) {
      logger.error("Error converting JSON to String output " + e.getMessage(), e);
      throw new IllegalArgumentException("Failed to serialize output: " + e.getMessage(), e);
    }
  }

  /**
   * Public: returns validations (and optionally the resolved template).
   */
  public static ObjectNode validateTemplateAsObject(String templateJson, Map<String, Object> options) {
    if (templateJson == null || templateJson.isBlank()) {
      logger.error("Template Json is required");
      throw new IllegalArgumentException("templateJson is required");
    }
    // A null options map is swapped for an empty one so every flag takes its default.
    Map<String,Object> opt = (options == null) ? Collections.emptyMap() : options;

    // With failOnValidation any issue throws a ValidationFailedException. Without it the issues
    // are returned under "validations".
    boolean failOnValidation = boolOpt(opt, "failOnValidation", false);
    boolean validateSchema = boolOpt(opt, "validateSchema", false);
    boolean returnRealTemplate = boolOpt(opt, "returnRealTemplate", false);

    TemplateModel.Template template = null;
    try {
      logger.info("Reading Template Json...");
      template = TemplateLoader.loadFromJson(templateJson);
    } catch (Exception e){
      // A template that cannot be loaded always throws, even when failOnValidation is false,
      // carrying a single issue keyed "_template" with the loader's message.
      ArrayList<RuleEngine.ValidationIssue> issues = new ArrayList<>();
      issues.add(new RuleEngine.ValidationIssue("_template", "template", e.getMessage()));
      throw new ValidationFailedException(issues);
    }

    try {
      logger.info("Applying engine.....");
      RuleEngine.ValidationResult res = ENGINE.validateTemplate(template);

      if (failOnValidation && !res.validationIssues().isEmpty()) {
        logger.error("Validation failed with {} issues", res.validationIssues().size());
        for (var issue : res.validationIssues()) {
          logger.error("- {}", issue);
        }
        throw new ValidationFailedException(res.validationIssues());
      }

      ObjectNode response = OM.createObjectNode();

      // The validations array is always present and is empty when the template has no issues.
      response.set("validations", OM.valueToTree(res.validationIssues()));

      if (returnRealTemplate) {
        response.set("realTemplate", OM.valueToTree(template));
      }

      return response;
    } catch (ValidationFailedException e) {
      // Rethrown as is, so the generic catch below does not wrap it into an
      // IllegalArgumentException.
      throw e;
    } catch (Exception e){
      throw new IllegalArgumentException("Extraction failed: " + e.getMessage(), e);
    }

  }

  /**
   * Public: returns full facade object.
   */
  public static ObjectNode extractInformationFromPDFAsObject(String doclingJson, String templateJson, Map<String, Object> options) {
    // Blank strings are rejected like null, with a plain IllegalArgumentException before any
    // parsing.
    if (doclingJson == null || doclingJson.isBlank()) {
      logger.error("Docling Json is required");
      throw new IllegalArgumentException("Docling Json is required");
    }
    if (templateJson == null || templateJson.isBlank()) {
      logger.error("Template Json is required");
      throw new IllegalArgumentException("templateJson is required");
    }
    Map<String,Object> opt = (options == null) ? Collections.emptyMap() : options;

    boolean includeMeta = boolOpt(opt, "includeMeta", true);
    boolean includeEvidence = boolOpt(opt, "includeEvidence", false);
    boolean failOnValidation = boolOpt(opt, "failOnValidation", false);
    boolean validateSchema = boolOpt(opt, "validateSchema", false);

    try {
      logger.info("Reading PDF Json...");
      // Here a malformed Docling or template JSON ends in the generic catch as
      // IllegalArgumentException, whereas validateTemplateAsObject reports a template load failure
      // as ValidationFailedException.
      JsonNode docling = OM.readTree(doclingJson);
      logger.info("Reading Template Json...");
      TemplateModel.Template template = TemplateLoader.loadFromJson(templateJson);

      logger.info("Applying engine.....");
      // The validateSchema flag is only forwarded here; the facade does nothing else with it.
      RuleEngine.ExtractionResult res = ENGINE.extractPDFInformationBaseOnTemplate(docling, template, validateSchema);

      if (failOnValidation && !res.validationIssues().isEmpty()) {
        logger.error("Validation failed with {} issues", res.validationIssues().size());
        for (var issue : res.validationIssues()) {
          logger.error("- {}", issue);
        }
        // In strict mode, throw so caller cannot accidentally persist invalid output.
        throw new ValidationFailedException(res.validationIssues());
      }

      ObjectNode response = OM.createObjectNode();
      // ObjectNode keeps insertion order, so when present the serialized response lists document,
      // _meta, validations and evidence in that order.
      response.set("document", res.output());

      if (includeMeta) response.set("_meta", res.meta());

      // Attach aggregated validations
      response.set("validations", OM.valueToTree(res.validationIssues()));

      // evidence
      if (includeEvidence) response.set("evidence", OM.valueToTree(res.evidenceByPath()));

      return response;
    } catch (ValidationFailedException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalArgumentException("Extraction failed: " + e.getMessage(), e);
    }
  }

  /**
   * Booleans are used directly; anything else goes through Boolean.parseBoolean of its text, so
   * "TRUE" gives true but "yes" or the integer 1 give false.
   */
  private static boolean boolOpt(Map<String, Object> options, String key, boolean def) {
    if (options == null) return def;
    Object v = options.get(key);
    if (v == null) return def;
    if (v instanceof Boolean b) return b;
    return Boolean.parseBoolean(String.valueOf(v));
  }

  /** Thrown when strict mode is enabled and template validations failed. */
  public static final class ValidationFailedException extends RuntimeException {
    private final List<?> issues;

    public ValidationFailedException(List<?> issues) {
      // A null list is reported as 0 issues in the message and stored as an empty immutable list,
      // so issues() never returns null.
      super("Template validations failed (" + (issues == null ? 0 : issues.size()) + " issues)");
      this.issues = (issues == null) ? List.of() : issues;
    }
    public List<?> issues() { return issues; }
  }

}
