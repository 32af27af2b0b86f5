package com.nordeno.pdf.engine.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator for template JSON using JSON Schema validation
 * Validates structure using template.schema.json
 */
public class TemplateValidator {
    /**
     * Shared Jackson reader, used only to parse the schema resource.
     */
    private static final Logger logger = LoggerFactory.getLogger(TemplateValidator.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    // Regex patterns to extract array indices and get IDs from schema paths
    private static final Pattern RULES_INDEX_PATTERN = Pattern.compile("\\$\\.rules\\[(\\d+)\\]");
    private static final Pattern BLOCKS_INDEX_PATTERN = Pattern.compile("\\$\\.blocks\\[(\\d+)\\]");
    private static final Pattern VALIDATIONS_INDEX_PATTERN = Pattern.compile("\\$\\.validations\\[(\\d+)\\]");

    /**
     * Stays null if the schema resource is missing or fails to load. validate then reports every
     * template as valid.
     */
    private static JsonSchema schema;

    // Per-thread storage for enhanced error messages of the last validation
    private static final ThreadLocal<Map<ValidationMessage, String>> enhancedMessagesMap =
        ThreadLocal.withInitial(HashMap::new);

    static {
        // Load the template schema at class initialization
        try (InputStream is = TemplateValidator.class.getResourceAsStream("/template.schema.json")) {
            // A missing resource only logs a warning. Class initialization still succeeds and
            // validation is turned off.
            if (is == null) {
                logger.warn("template.schema.json not found in resources - validation disabled");
            } else {
                JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7);
                JsonNode schemaNode = mapper.readTree(is);
                schema = factory.getSchema(schemaNode);
                logger.info("Template JSON Schema loaded successfully");
            }
        } catch (Exception e) {
            // Catching the exception keeps class initialization from failing. The cost is that
            // schema stays null.
            logger.error("Failed to load template.schema.json", e);
        }
    }

    /**
     * Holder for validation results with enhanced error messages
     */
    public record ValidationResult(boolean valid, Set<ValidationMessage> errors) {

        public String getErrorMessage() {
            if (valid) {
                return "Template is valid";
            }

            StringBuilder sb = new StringBuilder("Template validation failed:\n");
            // This reads the calling thread's map, which holds the entries of that thread's latest
            // validate call. If that map is empty, for example after clearEnhancedMessages or when
            // called on another thread, the schema's plain messages are used.
            Map<ValidationMessage, String> enhancedMap = enhancedMessagesMap.get();

            if (enhancedMap == null || enhancedMap.isEmpty()) {
                // Fallback to original messages if enhanced map is not available
                for (ValidationMessage msg : errors) {
                    sb.append("  - ").append(msg.getMessage()).append("\n");
                }
            } else {
                for (ValidationMessage msg : errors) {
                    // The lookup uses ValidationMessage equality, so it only hits if these errors
                    // came from the latest validate call on this thread.
                    String enhancedMsg = enhancedMap.get(msg);
                    if (enhancedMsg != null) {
                        sb.append("  - ").append(enhancedMsg).append("\n");
                    } else {
                        sb.append("  - ").append(msg.getMessage()).append("\n");
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * Validate template JSON against the JSON Schema
     *
     * @param templateJson Template JSON to validate
     * @return ValidationResult with success status and any errors
     */
    public static ValidationResult validate(JsonNode templateJson) {
        // Clear previous enhanced messages for this thread
        enhancedMessagesMap.get().clear();

        // Without a schema this returns valid with no errors, so validateOrThrow never throws.
        if (schema == null) {
            logger.warn("Schema not loaded - skipping validation");
            return new ValidationResult(true, Set.of());
        }

        logger.debug("Validating template...");
        Set<ValidationMessage> errors = schema.validate(templateJson);
        boolean valid = errors.isEmpty();

        if (!valid) {
            logger.error("Template validation failed: {} errors", errors.size());

            // Extract IDs from template for better error messages
            Map<String, String> ruleIdMap = extractRuleIds(templateJson);
            Map<String, String> blockIdMap = extractBlockIds(templateJson);
            Map<String, String> validationPathMap = extractValidationPaths(templateJson);

            // Enhance error messages with IDs and store them in ThreadLocal map
            Map<ValidationMessage, String> enhancedMap = enhancedMessagesMap.get();
            for (ValidationMessage error : errors) {
                // Instance locations look like "$.rules[2].match", which is the form the index
                // patterns expect.
                String path = error.getInstanceLocation() != null ? error.getInstanceLocation().toString() : "unknown";
                String message = error.getMessage();
                // Example: a path "$.rules[2].match" where rules[2].id is "invoice" becomes
                // "[Rule: 'invoice'] $.rules[2].match: <message>".
                String enhancedMessage = enhanceErrorMessage(path, message, ruleIdMap, blockIdMap, validationPathMap);
                // Keyed by the error object itself so getErrorMessage can find the prefixed text
                // for each error.
                enhancedMap.put(error, enhancedMessage);
                logger.error("  - {}", enhancedMessage);
            }
        } else {
            logger.debug("Template validation successful");
        }

        return new ValidationResult(valid, errors);
    }

    /**
     * Extract rule IDs from template with their indices
     */
    private static Map<String, String> extractRuleIds(JsonNode template) {
        Map<String, String> map = new HashMap<>();
        JsonNode rules = template.get("rules");
        if (rules != null && rules.isArray()) {
            for (int i = 0; i < rules.size(); i++) {
                JsonNode rule = rules.get(i);
                JsonNode id = rule.get("id");
                if (id != null && !id.isNull()) {
                    // The key is the decimal index string so it matches the regex capture
                    // directly, for example "2". Elements without an id get no entry.
                    map.put(String.valueOf(i), id.asText());
                }
            }
        }
        return map;
    }

    /**
     * Extract block IDs from template with their indices
     */
    private static Map<String, String> extractBlockIds(JsonNode template) {
        Map<String, String> map = new HashMap<>();
        JsonNode blocks = template.get("blocks");
        if (blocks != null && blocks.isArray()) {
            for (int i = 0; i < blocks.size(); i++) {
                JsonNode block = blocks.get(i);
                JsonNode id = block.get("id");
                if (id != null) {
                    map.put(String.valueOf(i), id.asText());
                }
            }
        }
        return map;
    }

    /**
     * Extract validation paths from template with their indices
     */
    private static Map<String, String> extractValidationPaths(JsonNode template) {
        Map<String, String> map = new HashMap<>();
        JsonNode validations = template.get("validations");
        if (validations != null && validations.isArray()) {
            for (int i = 0; i < validations.size(); i++) {
                JsonNode validation = validations.get(i);
                JsonNode path = validation.get("path");
                if (path != null) {
                    map.put(String.valueOf(i), path.asText());
                }
            }
        }
        return map;
    }

    /**
     * Enhance error message by adding ID if the path contains an array index
     */
    private static String enhanceErrorMessage(String path, String message,
                                               Map<String, String> ruleIdMap,
                                               Map<String, String> blockIdMap,
                                               Map<String, String> validationPathMap) {
        String enhanced = path + ": " + message;

        // Check if path contains rules[N]
        Matcher ruleMatcher = RULES_INDEX_PATTERN.matcher(path);
        // The patterns require the literal "$." prefix, so only top-level arrays match, and at
        // most one of the three checks applies to a path. Nested arrays such as
        // "$.blocks[0].rules[1]" get no rule prefix.
        if (ruleMatcher.find()) {
            String index = ruleMatcher.group(1);
            String ruleId = ruleIdMap.get(index);
            // If the index has no id, the message stays "path: message".
            if (ruleId != null) {
                enhanced = "[Rule: '" + ruleId + "'] " + path + ": " + message;
            }
        }

        // Check if path contains blocks[N]
        Matcher blockMatcher = BLOCKS_INDEX_PATTERN.matcher(path);
        if (blockMatcher.find()) {
            String index = blockMatcher.group(1);
            String blockId = blockIdMap.get(index);
            if (blockId != null) {
                enhanced = "[Block: '" + blockId + "'] " + path + ": " + message;
            }
        }

        // Check if path contains validations[N]
        Matcher validationMatcher = VALIDATIONS_INDEX_PATTERN.matcher(path);
        if (validationMatcher.find()) {
            String index = validationMatcher.group(1);
            String validationPath = validationPathMap.get(index);
            if (validationPath != null) {
                enhanced = "[Validation: '" + validationPath + "'] " + path + ": " + message;
            }
        }

        return enhanced;
    }

    /**
     * Validate template and throw exception if invalid
     *
     * @param templateJson Template JSON to validate
     * @throws IllegalArgumentException if validation fails
     */
    public static void validateOrThrow(JsonNode templateJson) throws IllegalArgumentException {
        ValidationResult result = validate(templateJson);
        if (!result.valid()) {
            // The exception text lists every schema error, prefixed where an id or path was found.
            throw new IllegalArgumentException(result.getErrorMessage());
        }
    }

    /**
     * Validate business rules that cannot be expressed in JSON schema
     * <p>
     * - match.minScore cannot exceed match.anyContain array size
     * - match.minScore must be at least 1
     * - block rects must have x1 &lt; x2 and y1 &lt; y2
     *
     * @param templateJson Template JSON to validate
     * @throws IllegalArgumentException if business rules are violated
     */
    public static void validateBusinessRules(JsonNode templateJson) {
        JsonNode match = templateJson.path("match");
        // path() returns a MissingNode instead of null, so the chained lookups cannot throw on
        // absent fields.
        if (!match.isMissingNode()) {
            JsonNode anyContain = match.path("anyContain");
            JsonNode minScore = match.path("minScore");

            // Check if minScore exceeds anyContain array size
            if (!anyContain.isMissingNode() && anyContain.isArray() &&
                !minScore.isMissingNode() && minScore.isInt()) {

                // The check runs only when minScore is a JSON int and anyContain is an array. A
                // value like 2.0 or "2" skips both checks.
                int scoreValue = minScore.asInt();
                int arraySize = anyContain.size();

                // The size check runs first. Example: minScore 3 with two anyContain entries fails
                // here. minScore 0 with an empty array passes this check and fails the next one.
                if (scoreValue > arraySize) {
                    throw new IllegalArgumentException(
                        String.format("match.minScore (%d) cannot exceed anyContain array size (%d)",
                            scoreValue, arraySize));
                }

                // Also validate minScore is at least 1
                if (scoreValue < 1) {
                    throw new IllegalArgumentException(
                        "match.minScore must be at least 1");
                }
            }
        }

        // Validate that all blocks have rect with x2 > x1 and y2 > y1
        JsonNode blocks = templateJson.path("blocks");
        if (!blocks.isMissingNode() && blocks.isArray()) {
            for (JsonNode block : blocks) {
                JsonNode rect = block.path("rect");
                if (!rect.isMissingNode()) {
                    // Missing coordinates read as 0.0. A rect with only positive x2 and y2 passes,
                    // while an empty rect object fails because 0 >= 0.
                    double x1 = rect.path("x1").asDouble();
                    double x2 = rect.path("x2").asDouble();
                    double y1 = rect.path("y1").asDouble();
                    double y2 = rect.path("y2").asDouble();

                    // Equal edges are rejected, so zero-width or zero-height rects fail. The first
                    // bad block throws and later blocks go unchecked.
                    if (x1 >= x2 || y1 >= y2) {
                        String blockId = block.path("id").asText("unknown");
                        throw new IllegalArgumentException(
                            String.format("Block '%s' has invalid rect: x1 must be < x2 and y1 must be < y2", blockId));
                    }
                }
            }
        }
    }

    /**
     * Clear enhanced error messages for the current thread
     * Should be called after processing is complete to prevent memory leaks
     */
    public static void clearEnhancedMessages() {
        // remove(), unlike the clear() in validate, drops the map entirely. This matters on pooled
        // threads that outlive the request.
        enhancedMessagesMap.remove();
    }
}
