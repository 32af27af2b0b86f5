/*
 * Extracts structured data from a parsed PDF by running a template over it. The Docling JSON is
 * indexed into a DocumentIndex. The template is optionally validated and its match conditions
 * checked, then pages are selected. Blocks, rules, constants, computed expressions and validations
 * then fill one output ObjectNode, in that fixed order. A stage writes a target only when hasPath
 * reports it absent, so earlier stages win over later ones. Blocks run first because their
 * per-page rectangles, kept in a map shared with rule execution, provide the regions that
 * scopeBlock refers to. Hidden targets are removed from a copy of the output at the end.
 */
package com.nordeno.pdf.engine.engine;

import com.nordeno.pdf.engine.engine.model.Line;
import com.nordeno.pdf.engine.engine.model.PageSize;
import com.nordeno.pdf.engine.engine.model.Rect;
import com.nordeno.pdf.engine.engine.model.Table;
import com.nordeno.pdf.engine.engine.model.TableCell;
import com.nordeno.pdf.engine.engine.model.Token;
import com.nordeno.pdf.engine.engine.util.JsonPath;
import com.nordeno.pdf.engine.engine.util.RegexUtil;
import com.nordeno.pdf.engine.engine.util.TextNormalize;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance fields. Each extraction builds its own index, output tree, issue list and
 * evidence map, so separate calls share only the static logger and MAPPER.
 */
public final class RuleEngine {

    private static final Logger logger = LoggerFactory.getLogger(RuleEngine.class);
    /**
     * Shared mapper used to create every output node, to turn the template and constants into JSON
     * trees, and handed to JsonPath.set and ValueParsers.parse.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * path is an output path, or "_template" for template-level problems; type names the stage
     * that raised it, such as "template", "match", "block", "rule", "required", "regex" or
     * "numberRange".
     */
    public record ValidationIssue(String path, String type, String message) {
    }

    /**
     * Records where an extracted value came from. anchorText and anchorBbox are filled only by
     * anchor_proximity. The global_regex full-text fallback uses page 0 and a null bbox. For table
     * rules, sourceText carries a JSON array describing every table used.
     */
    public record Evidence(String ruleType, int page, String sourceText, Rect bbox, String anchorText, Rect anchorBbox) {
    }

    /**
     * Evidence is keyed by the output path it justifies. Entries for hidden targets stay in this
     * map even though those paths are removed from output.
     */
    public record ExtractionResult(
            ObjectNode output,
            ObjectNode meta,
            List<ValidationIssue> validationIssues,
            Map<String, Evidence> evidenceByPath
    ) {
    }

    public record ValidationResult(List<ValidationIssue> validationIssues) {
    }


    /**
     * At most one issue is returned, because the first IllegalArgumentException ends the try block
     * before any later check runs. An empty list means both checks passed.
     */
    public ValidationResult validateTemplate(TemplateModel.Template template) {

        logger.info("BEGIN Validate Template");

        // Structural and business-rule validation both run here. An IllegalArgumentException
        // becomes a single "_template" issue; other exceptions propagate.
        JsonNode templateJson = MAPPER.valueToTree(template);

        List<ValidationIssue> issues = new ArrayList<>();
        try {
            TemplateValidator.validateOrThrow(templateJson);
            TemplateValidator.validateBusinessRules(templateJson);
        } catch (IllegalArgumentException e) {
            issues.add(new ValidationIssue("_template", "template", e.getMessage()));
        }
        logger.info("END Validate Template");
        return new ValidationResult(issues);
    }

    /**
     * Unlike validateTemplate, validation failures here propagate to the caller as exceptions
     * instead of becoming issues. template.rules() must not be null, because it is copied into a
     * new ArrayList without a check.
     */
    public ExtractionResult extractPDFInformationBaseOnTemplate(JsonNode docling,
                                                                TemplateModel.Template template,
                                                                boolean validateTemplate) {

        logger.info("BEGIN Validate Template");

        // The index is built before any template check, so malformed Docling input fails first
        // even when the template is also invalid.
        DocumentIndex idx = DocumentIndex.fromDocling(docling);


        if (validateTemplate) {
            JsonNode templateJson = MAPPER.valueToTree(template);
            // 1) Validate template
            TemplateValidator.validateOrThrow(templateJson);
            TemplateValidator.validateBusinessRules(templateJson);
        } else {
            logger.info("BEGIN Validate Template: skipped");
        }

        logger.info("END Validate Template");

        // 2) Match conditions
        if (template.match() != null) {

            logger.info("BEGIN PROCESS Match conditions");

            // validateMatch only logs warnings and errors; the pass or fail decision comes from
            // matches below.
            validateMatch(template.match());

            // On a mismatch no extraction stage runs. The result has an empty output, meta with
            // zero selected pages, one "match" issue and no evidence.
            if (!matches(idx, template.match())) {

                logger.error("PROCESS Match conditions: Template match conditions not satisfied");

                ObjectNode out = MAPPER.createObjectNode();
                ObjectNode meta = basicMeta(idx, Set.of());
                List<ValidationIssue> issues = List.of(new ValidationIssue("_template", "match", "Template match conditions not satisfied"));
                return new ExtractionResult(out, meta, issues, Map.of());
            }
        } else {

            logger.info("PROCESS Match conditions: " + "There is not Match Conditions...");
        }

        logger.info("END PROCESS Match conditions");


        logger.info("BEGIN PROCESS Page Selection");
        // 3) Page selection
        Set<Integer> selectedPages = PageSelector.select(idx, template.pageSelection());
        // An empty selection, whether from no pageSelection or from criteria that hit nothing,
        // falls back to every page. For example, a selector that matches no page text still yields
        // all pages.
        if (selectedPages.isEmpty()) {
            // fallback: todas
            selectedPages = idx.allPages();
            logger.info("PROCESS Page Selection: Page Selection missing or empty, all pages selected");
        } else {
            logger.info("PROCESS Page Selection: Processed");
            logger.info("PROCESS Page Selection: " + "selectedPagesCount=" + selectedPages.size()
                    + ", selectedPages=" + selectedPages);
        }
        logger.info("END PROCESS Page Selection");


        // 4) Output skeleton
        ObjectNode invoice = MAPPER.createObjectNode();
        // Meta reflects the final page set, including the all-pages fallback.
        ObjectNode meta = basicMeta(idx, selectedPages);
        List<ValidationIssue> issues = new ArrayList<>();
        Map<String, Evidence> evidence = new LinkedHashMap<>();

        // 5) Pre-compute blocks (rects)
        Map<String, Map<Integer, Rect>> blockRects = new HashMap<>(); // blockId -> page -> rect


        // 6) Block Execution for content extraction (sorted by priority)
        logger.info("BEGIN PROCESS Rules blocks");
        logger.info("PROCESS Rules blocks: " + "Processing Blocks for content extraction...");

        // Blocks are optional, but rules are not guarded the same way further down.
        if (template.blocks() != null && !template.blocks().isEmpty()) {
            List<TemplateModel.Block> blocks = new ArrayList<>(template.blocks());
            // The sort is descending by priority, and a null priority counts as 0. List.sort is
            // stable, so blocks with equal priority keep template order. For example, priorities
            // 5, null, 10 run as 10, 5, null.
            blocks.sort(Comparator.comparingInt((TemplateModel.Block b) -> nvlInt(b.priority(), 0)).reversed());

            logger.info("PROCESS Rules blocks: " + "Blocks sorted by priority, executing {} blocks...", blocks.size());

            for (TemplateModel.Block block : blocks) {

                logger.info("PROCESS Rules blocks: " + "Executing Block {}...", block.id());

                // The rect is recorded before the target checks. Blocks without a target, or whose
                // target is already filled, can therefore still serve as a scopeBlock for rules.
                buildBlockRect(idx, selectedPages, block, blockRects);

                // Block can have null target, in that case just calculate rect for block usage
                if (block.target() == null || block.target().isBlank()) {
                    logger.info("PROCESS Rules blocks: " + "Block {} has no target, skipping content extraction", block.id());
                    continue;
                }

                // When two blocks share a target, the higher-priority block writes it and the
                // other is skipped without an issue.
                if (hasPath(invoice, block.target())) {
                    logger.info("PROCESS Rules blocks: " + "Block {} target '{}' already exists, skipping", block.id(), block.target());
                    // Do not overwrite
                    continue;
                }

                BlockHit hit = execBlock(idx, selectedPages, block);
                if (hit.success) {
                    // JsonPath.set writes the value at the dotted target inside invoice, so later
                    // hasPath checks on the same path see it.
                    JsonPath.set(invoice, block.target(), hit.value, MAPPER);
                    if (hit.evidence != null) evidence.put(block.target(), hit.evidence);

                    logger.info("PROCESS Rules blocks: " + "Block {} extracted successfully to {}", block.id(), block.target());
                } else {
                    // A null optional counts as required, so only an explicit true suppresses the
                    // issue.
                    if (!Boolean.TRUE.equals(block.optional())) {
                        issues.add(new ValidationIssue(block.target(), "block", "Failed to extract block " + block.id()));
                    }
                    logger.warn("PROCESS Rules blocks: " + "Block {} extraction failed", block.id());
                }
            }
        }

        logger.info("END PROCESS Rules blocks");


        // 7) Rules execution GROUPED BY TARGET with priority
        List<TemplateModel.Rule> rules = new ArrayList<>(template.rules());

        // Each rule needs a non-null target, because Collectors.groupingBy rejects null keys. The
        // LinkedHashMap factory keeps targets in the order they first appear in the template.
        logger.info("BEGIN PROCESS {} Rules", rules.size());

        // Group rules by target
        Map<String, List<TemplateModel.Rule>> rulesByTarget = rules.stream()
                .collect(Collectors.groupingBy(TemplateModel.Rule::target, LinkedHashMap::new, Collectors.toList()));

        logger.info("PROCESS Rules: Grouped into {} unique targets", rulesByTarget.size());

        // Sort rules within each target by priority (descending)
        rulesByTarget.values().forEach(ruleList ->
                ruleList.sort(Comparator.comparingInt((TemplateModel.Rule r) -> nvlInt(r.priority(), 0)).reversed())
        );

        // Process each target
        for (Map.Entry<String, List<TemplateModel.Rule>> entry : rulesByTarget.entrySet()) {
            String targetPath = entry.getKey();
            List<TemplateModel.Rule> targetRules = entry.getValue();

            // Block results take precedence: a target already written by a block skips every rule
            // in its group, and no issue is raised for it.
            logger.info("     BEGIN PROCESS Target [{}] with {} rule(s)", targetPath, targetRules.size());

            // Skip if already has value from blocks
            if (hasPath(invoice, targetPath)) {
                logger.info("     PROCESS Target [{}] already has value, skipping", targetPath);
                continue;
            }

            // Try each rule in priority order (highest priority first)
            boolean targetHasMatch = false;
            RuleHit lastSuccessfulHit = null;
            TemplateModel.Rule successfulRule = null;

            // Track rules attempted for better logging
            List<String> attemptedRules = new ArrayList<>();

            // Rules are tried highest priority first, and the first success ends the loop. An
            // exception from a rule, such as a bad regex or a parser failure, is logged and
            // treated like a miss, so lower-priority rules still get their turn.
            for (TemplateModel.Rule r : targetRules) {
                logger.info("       PROCESS Rule [{}] (priority: {})", r.id(), nvlInt(r.priority(), 0));
                attemptedRules.add(String.format("%s (p:%d)", r.id(), nvlInt(r.priority(), 0)));

                try {
                    RuleHit hit = execRule(idx, selectedPages, blockRects, r);

                    if (hit.success) {
                        logger.info("       PROCESS Rule [{}] succeeded", r.id());
                        targetHasMatch = true;
                        lastSuccessfulHit = hit;
                        successfulRule = r;
                        break; // Stop at first success
                    } else {
                        logger.info("       PROCESS Rule ❌ [{}] no match ", r.id());
                    }
                } catch (Exception e) {
                    logger.error("       PROCESS Rule ⚠\uFE0F  [{}] error: {}", r.id(), e.getMessage());
                    // Continue to next rule on error
                }
            }

            // Apply the successful extraction
            if (targetHasMatch && lastSuccessfulHit != null) {

                logger.info("     PROCESS Target ✅ [{}] matched by rule [{}]", targetPath, successfulRule.id());

                // Only the winning rule's value and evidence are written; earlier failed attempts
                // leave nothing behind.
                JsonPath.set(invoice, targetPath, lastSuccessfulHit.value, MAPPER);

                if (lastSuccessfulHit.evidence != null)
                    evidence.put(targetPath, lastSuccessfulHit.evidence);
            } else {

                // Check if at least one rule is required
                boolean hasRequiredRule = targetRules.stream()
                        .anyMatch(r -> !Boolean.TRUE.equals(r.optional()));

                // An issue is raised if any rule in the group is not explicitly optional. For
                // example, rules with optional=true and optional=null on the same target still
                // produce an issue when both miss.
                if (hasRequiredRule) {
                    logger.warn("     PROCESS Target ❌[{}] failed - no rules matched", targetPath);
                    logger.warn("     PROCESS Target Attempted: {}", String.join(", ", attemptedRules));

                    // More descriptive issue with rule IDs
                    String ruleIds = targetRules.stream()
                            .map(r -> r.id() != null ? r.id() : r.type())
                            .collect(Collectors.joining(", "));

                    // The message lists every rule in the group, using type when a rule has no id.
                    // For example: "No match for 'total'. Tried: [r1, global_regex]".
                    issues.add(new ValidationIssue(
                            targetPath,
                            "rule",
                            String.format("No match for '%s'. Tried: [%s]", targetPath, ruleIds)
                    ));
                } else {
                    logger.info("     PROCESS Target ⚪ [{}] failed but all rules optional", targetPath);
                }
            }

            logger.info("     END PROCESS Target [{}]", targetPath);
        }


        logger.info("END PROCESS Rules");

        // 8) Constants
        if (template.constants() != null) {

            logger.info("BEGIN PROCESS Apply {} Constants", template.constants().size());

            // Constants only fill paths that are still absent or JSON null. valueToTree turns
            // maps, lists and numbers into real JSON nodes rather than strings.
            for (Map.Entry<String, Object> e : template.constants().entrySet()) {
                String path = e.getKey();
                if (!hasPath(invoice, path)) {

                    JsonNode v = MAPPER.valueToTree(e.getValue());

                    JsonPath.set(invoice, path, v, MAPPER);

                    logger.info("PROCESS Apply Constants: " + "[" + path + "] applied with value " + "[" + e.getValue() + "] ");
                } else {
                    logger.info("PROCESS Apply Constants: " + "[" + path + "] already exists, skipping");
                }
            }

            logger.info("END PROCESS Apply Constants");

        } else {
            logger.info("PROCESS Apply Constants: " + "There is not Constants to apply...");
        }

        // 9) Computations
        if (template.computed() != null) {

            logger.info("BEGIN PROCESS Apply {} Computed", template.computed().size());

            // Computed entries run in list order against the live invoice, so an expression can
            // reference a target that an earlier computed entry just wrote.
            for (TemplateModel.Computed c : template.computed()) {

                if (c == null) continue;

                if (!hasPath(invoice, c.target())) {

                    logger.info("PROCESS Apply Computed: Applying Computed for target [{}] and expression: [{}]", c.target(), c.expr());

                    // The result is always stored as text. For example, "${a}-${b}" with a=1 and b
                    // absent becomes "1-".
                    String computedValue = evalExpr(c.expr(), invoice);

                    logger.info("PROCESS Apply Computed: Applying Computed Value [{}]", computedValue);

                    JsonPath.set(
                            invoice,
                            c.target(),
                            new TextNode(computedValue),
                            MAPPER
                    );

                } else {
                    logger.info("PROCESS Apply Computed: " + "[" + c.target() + "] already exists, skipping");
                }
            }
        } else {
            logger.info("PROCESS Apply Computed: " + "There is not Computed to apply...");
        }

        // 10) Validations
        if (template.validations() != null) {
            // Validations see the unfiltered invoice, so hidden fields are still checked and can
            // raise issues.
            for (TemplateModel.Validation v : template.validations()) {
                applyValidation(v, invoice, issues);
            }
        }

        // 11) Filter hidden fields from final invoice
        ObjectNode filteredInvoice = filterHiddenFields(invoice, template.blocks(), template.rules());

        // Evidence is not filtered, so it may still describe paths that hidden filtering removed
        // from the output.
        return new ExtractionResult(filteredInvoice, meta, issues, evidence);
    }

    /**
     * Filters out hidden fields from the invoice output.
     * Fields marked as 'hidden: true' in blocks or rules are removed from the final result.
     */
    private static ObjectNode filterHiddenFields(ObjectNode invoice,
                                                 List<TemplateModel.Block> blocks,
                                                 List<TemplateModel.Rule> rules) {
        // Collect all hidden field paths
        Set<String> hiddenPaths = new HashSet<>();

        // Only block and rule targets can be hidden; constants and computed targets have no hidden
        // flag here.
        if (blocks != null) {
            for (TemplateModel.Block b : blocks) {
                if (Boolean.TRUE.equals(b.hidden()) && b.target() != null) {
                    hiddenPaths.add(b.target());
                }
            }
        }

        if (rules != null) {
            for (TemplateModel.Rule r : rules) {
                if (Boolean.TRUE.equals(r.hidden()) && r.target() != null) {
                    hiddenPaths.add(r.target());
                }
            }
        }

        // If no hidden fields, return original
        if (hiddenPaths.isEmpty()) {
            return invoice;
        }

        // Create a deep copy and remove hidden fields
        ObjectNode filtered = invoice.deepCopy();
        // Removal works on a deep copy, so the tree that validations ran on is left unchanged.
        // Each path is removed exactly as written, so hiding a parent path drops everything below
        // it.
        for (String path : hiddenPaths) {
            JsonPath.remove(filtered, path);
        }

        return filtered;
    }

    // -------------------------------------------------
    // Match
    // -------------------------------------------------

    private static void validateMatch(TemplateModel.Match m) {
        // Never throws and never changes the match. Problems are only logged, and matches()
        // applies the same default of 1 for a null minScore.
        if (m == null) return;

        // Validate that match has at least one condition
        boolean hasMustContain = m.mustContain() != null && !m.mustContain().isEmpty();
        boolean hasMustContainRegex = m.mustContainRegex() != null && !m.mustContainRegex().isEmpty();
        boolean hasAnyContain = m.anyContain() != null && !m.anyContain().isEmpty();

        if (!hasMustContain && !hasMustContainRegex && !hasAnyContain) {
            logger.warn("Match configuration is empty - all documents will match");
        }

        // Validate minScore if anyContain is present
        if (hasAnyContain && m.minScore() == null) {
            logger.warn("anyContain defined but minScore is null - defaulting to 1");
        }

        // For example, a minScore of 3 with two anyContain terms is logged here, and matches() can
        // then never reach the score.
        if (hasAnyContain && m.minScore() != null && m.minScore() > m.anyContain().size()) {
            logger.error("minScore ({}) cannot be greater than anyContain size ({})",
                    m.minScore(), m.anyContain().size());
        }
    }

    /**
     * Matching uses every page, not only the selected ones. Page texts come from pageTextUpper in
     * ascending page order, joined by newlines, and terms are upper-cased with Locale.ROOT before
     * substring search. Regexes run against that upper-cased text.
     */
    private static boolean matches(DocumentIndex idx, TemplateModel.Match m) {
        // Para matching, usamos todas las páginas (no solo seleccionadas)
        List<Integer> pages = new ArrayList<>(idx.allPages());
        Collections.sort(pages);
        String all = pages.stream().map(idx::pageTextUpper).collect(Collectors.joining("\n"));

        // mustContain - ALL must be present (AND logic)
        if (m.mustContain() != null) {
            for (String s : m.mustContain()) {
                // Null or blank terms are ignored, so a list holding only blanks imposes no
                // condition.
                if (s == null || s.isBlank()) continue;
                if (!all.contains(s.toUpperCase(Locale.ROOT))) {
                    logger.debug("Match failed: mustContain '{}' not found", s);
                    return false;
                }
            }
        }

        // mustContainRegex - ALL must match (AND logic)
        if (m.mustContainRegex() != null) {
            for (String re : m.mustContainRegex()) {
                if (re == null || re.isBlank()) continue;
                Pattern p = RegexUtil.compile(re, "match.mustContainRegex");
                if (!p.matcher(all).find()) {
                    logger.debug("Match failed: mustContainRegex '{}' not found", re);
                    return false;
                }
            }
        }

        // anyContain - scoring (at least minScore must match)
        if (m.anyContain() != null && !m.anyContain().isEmpty()) {
            // Each non-blank entry that is found adds one, so a term listed twice counts twice.
            // For example, with anyContain [IVA, TOTAL, RUC], minScore 2 and a text containing IVA
            // and TOTAL, the score is 2 and the match passes.
            int score = 0;
            List<String> found = new ArrayList<>();

            for (String s : m.anyContain()) {
                if (s != null && !s.isBlank()) {
                    if (all.contains(s.toUpperCase(Locale.ROOT))) {
                        score++;
                        found.add(s);
                        logger.info("Match: found anyContain '{}'", s);
                    }
                }
            }

            int requiredScore = m.minScore() != null ? m.minScore() : 1;

            if (score < requiredScore) {
                logger.info("Match failed: score {} < minScore {} (found: {})",
                        score, requiredScore, found);
                return false;
            }

            logger.info("Match success: score {} >= minScore {} (found: {})",
                    score, requiredScore, found);
        }

        return true;
    }

    // -------------------------------------------------
    // Meta / Helpers
    // -------------------------------------------------

    private static ObjectNode basicMeta(DocumentIndex idx, Set<Integer> selectedPages) {
        // pdfPageCount counts the whole document. selectedPages is written in ascending order; for
        // example, {3, 1} becomes [1, 3] with selectedPageCount 2.
        ObjectNode meta = MAPPER.createObjectNode();
        meta.put("pdfPageCount", idx.allPages().size());
        ArrayNode sel = MAPPER.createArrayNode();

        List<Integer> sp = new ArrayList<>(selectedPages);
        Collections.sort(sp);

        for (int p : sp) sel.add(p);

        meta.set("selectedPages", sel);
        meta.put("selectedPageCount", selectedPages.size());

        return meta;
    }

    private static int detectInvoicePageCount(DocumentIndex idx, Set<Integer> selectedPages) {
        // heurística: buscar patrones tipo "Pág. 1 de 3" o "P. 1/3" o "1 de 3"
        Pattern p = Pattern.compile("(?:P\\u00e1g\\.?|Pag\\.?|P\\.)?\\s*(\\d+)\\s*(?:de|/)\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
        int best = 0;
        for (int page : selectedPages) {
            String txt = idx.pageTextUpper(page);
            Matcher m = p.matcher(txt);
            while (m.find()) {
                int total = safeInt(m.group(2), 0);
                if (total > best) best = total;
            }
        }
        if (best == 0) best = selectedPages.size();
        return best;
    }

    private static int safeInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A JSON null counts as absent, so later stages may fill it, while an empty string counts as
     * present and blocks them.
     */
    private static boolean hasPath(JsonNode root, String path) {
        JsonNode n = JsonPath.get(root, path);
        return n != null && !n.isNull();
    }

    /**
     * Computes the same page set that execBlock will use (pageRef, then selectedPagePick) and
     * stores the block's rect for each page that has a known size. The result becomes available to
     * rule scopeBlock lookups.
     */
    private static void buildBlockRect(DocumentIndex idx, Set<Integer> selectedPages,
                                       TemplateModel.Block block,
                                       Map<String, Map<Integer, Rect>> blockRects) {
        List<Integer> all = new ArrayList<>(idx.allPages());
        Collections.sort(all);
        // In a document with no pages, first and last both default to 1.
        int first = all.isEmpty() ? 1 : all.get(0);
        int last = all.isEmpty() ? 1 : all.get(all.size() - 1);

        List<Integer> selectedList = new ArrayList<>(selectedPages);
        Collections.sort(selectedList);

        Map<Integer, Rect> perPage = new HashMap<>();

        // Determine which pages to process
        Set<Integer> basePages = pagesByRef(idx, selectedPages, block.pageRef(), first, last);
        Set<Integer> targetPages = applySelectedPagePick(basePages, selectedList, block.selectedPagePick());

        for (int page : targetPages) {
            PageSize ps = idx.pageSize(page);
            if (ps == null) continue;

            TemplateModel.RectNorm rn = block.rect();
            // The template coordinates are used unchanged; the page size only decides whether the
            // page gets an entry. Corners are not reordered here.
            Rect rect = new Rect(rn.x1(), rn.y1(), rn.x2(), rn.y2());
            perPage.put(page, rect);
        }

        // put replaces any earlier entry, so when two blocks share an id, the one executed later,
        // which has lower priority, supplies the scope rects.
        blockRects.put(block.id(), perPage);
    }

    private record BlockHit(boolean success, JsonNode value, Evidence evidence) {
    }

    /**
     * Executes a block extraction: extracts text from the configured rect.
     *
     * @return Text extracted from the rect (joined by lines if multiple pages/lines)
     */
    private BlockHit execBlock(DocumentIndex idx, Set<Integer> selectedPages,
                               TemplateModel.Block block) {

        // Page resolution mirrors buildBlockRect, so the pages that get text here are the same
        // pages that get scope rects.
        List<Integer> all = new ArrayList<>(idx.allPages());
        Collections.sort(all);
        int first = all.isEmpty() ? 1 : all.get(0);
        int last = all.isEmpty() ? 1 : all.get(all.size() - 1);

        List<Integer> selectedList = new ArrayList<>(selectedPages);
        Collections.sort(selectedList);

        logger.info("          Executing block: {} with extractionMode: {}", block.id(), block.extractionMode());

        // Determine which pages to process
        Set<Integer> basePages = pagesByRef(idx, selectedPages, block.pageRef(), first, last);
        Set<Integer> targetPages = applySelectedPagePick(basePages, selectedList, block.selectedPagePick());

        // For example, pick FIRST when the first selected page is not among the pageRef pages
        // leaves nothing to extract.
        if (targetPages.isEmpty()) {
            logger.warn("          Block {} has no target pages", block.id());
            return new BlockHit(false, NullNode.getInstance(), null);
        }

        logger.info("          Block {} will extract from pages: {}", block.id(), targetPages);

        // Extract text from each target page
        List<String> extractedTexts = new ArrayList<>();
        Rect evidenceRect = null;
        int firstPage = 0;

        // Pages are visited in the set's iteration order, which also fixes the order of the joined
        // text and which page supplies the evidence.
        for (int page : targetPages) {
            PageSize ps = idx.pageSize(page);
            // A page without a known size contributes no text and cannot supply evidence.
            if (ps == null) {
                logger.warn("          Page size not found for page {}", page);
                continue;
            }

            // Build the rect from the block coordinates
            TemplateModel.RectNorm rn = block.rect();
            Rect blockRect = new Rect(rn.x1(), rn.y1(), rn.x2(), rn.y2());
            // Use first page rect for evidence
            if (evidenceRect == null) {
                evidenceRect = blockRect;
                firstPage = page;
            }

            logger.info("          Block {} rect on page {}: {}", block.id(), page, blockRect);

            // Use token-based extraction based on extraction mode
            TemplateModel.ExtractionMode mode = block.extractionMode() != null
                    ? block.extractionMode()
                    : TemplateModel.ExtractionMode.FULL_TOKEN;

            // Tokens feed PARTIAL_TEXT and lines feed the other two modes. A null extractionMode
            // is treated as FULL_TOKEN.
            List<Token> blockTokens = extractBlockTokens(idx, page, blockRect, mode);
            List<Line> blockLines = extractBlockLines(idx, page, blockRect, mode);

            String blockText = extractBlockTextByMode(blockTokens, blockLines, blockRect, mode);

            // Empty page results are dropped, so the joined text has no blank lines between pages.
            if (!blockText.isEmpty()) {
                extractedTexts.add(blockText);
            }

            String preview = blockText.length() > 200 ? blockText.substring(0, 200) + "..." : blockText;
            logger.info("          Block {} on page: {} Extracted text ({} chars, {} lines):\n\t\t{}",
                    block.id(), page, blockText.length(), blockText.split("\n").length,
                    preview.replace("\n", "\n\t\t"));
        }

        // Join all extracted texts with newline
        String finalText = String.join("\n", extractedTexts);

        // Success requires at least one character across all pages; otherwise a required block
        // raises an issue in the caller.
        if (finalText.isEmpty()) {
            logger.warn("          Block {} extracted no text", block.id());
            return new BlockHit(false, NullNode.getInstance(), null);
        }

        JsonNode result = new TextNode(finalText);
        // sourceText is "block:" followed by the block id, not the extracted text.
        Evidence ev = new Evidence("block", firstPage, "block:" + block.id(), evidenceRect, null, null);

        logger.info("          Block {} successfully extracted ({} chars, {} lines):\n\t\t{}",
                block.id(), finalText.length(), finalText.split("\n").length,
                finalText.replace("\n", "\n\t\t"));

        return new BlockHit(true, result, ev);
    }

    /**
     * Filters a set of candidate pages based on the SelectedPagePick constraint.
     *
     * @param basePages     Candidate pages (from PageRef)
     * @param selectedPages Selected document pages (sorted)
     * @param pick          Constraint on which of the selected pages to use
     * @return Filtered set of pages
     */
    private static Set<Integer> applySelectedPagePick(Set<Integer> basePages, List<Integer> selectedPages,
                                                      TemplateModel.SelectedPagePick pick) {
        // For example, with basePages {1, 2, 3} and selected [2, 3], FIRST gives {2} and LAST
        // gives {3}. With basePages {1} and selected [2, 3], FIRST gives an empty set. When
        // nothing is selected, the pick is ignored.
        if (pick == null || pick == TemplateModel.SelectedPagePick.ANY) {
            // No constraint - use all base pages
            return basePages;
        }

        if (selectedPages.isEmpty()) {
            // No selected pages to constrain against
            return basePages;
        }

        switch (pick) {
            case FIRST:
                // Only the first selected page
                int firstPage = selectedPages.get(0);
                return basePages.contains(firstPage) ? Set.of(firstPage) : Set.of();

            case LAST:
                // Only the last selected page
                int lastPage = selectedPages.get(selectedPages.size() - 1);
                return basePages.contains(lastPage) ? Set.of(lastPage) : Set.of();

            case ANY:
            default:
                return basePages;
        }
    }

    /**
     * Construye el rect a partir de las coordenadas del template, ordenando las esquinas.
     * Las coordenadas se usan tal cual, sin invertir Y.
     */
    private static Rect normalizeBlockRect(TemplateModel.RectNorm rectNorm, PageSize ps) {
        // X coordinates don't need change
        double absLeft = rectNorm.x1();
        double absRight = rectNorm.x2();

        // Y coordinates are used as they are
        double absTop = rectNorm.y1();
        double absBottom = rectNorm.y2();

        return new Rect(
                Math.min(absLeft, absRight),
                Math.min(absTop, absBottom),
                Math.max(absLeft, absRight),
                Math.max(absTop, absBottom)
        );
    }

    /**
     * Extract tokens from page that match the given block rect based on extraction mode.
     *
     * @param idx       Document index
     * @param page      Page number
     * @param blockRect Block rect
     * @param mode      Extraction mode determining how to match tokens
     * @return List of matching tokens
     */
    private static List<Token> extractBlockTokens(DocumentIndex idx, int page, Rect blockRect,
                                                  TemplateModel.ExtractionMode mode) {
        // FULL_TOKEN and PARTIAL_TEXT keep any token whose bbox intersects the block. CENTER_POINT
        // keeps a token only if its box centre lies inside; for example, a token from (10, 10) to
        // (30, 20) is tested at (20, 15). Tokens without a bbox are dropped.
        return idx.tokens(page).stream()
                .filter(token -> {
                    Rect tokenBbox = token.bbox();
                    if (tokenBbox == null) return false;

                    return switch (mode) {
                        case FULL_TOKEN -> {
                            // Token must intersect block
                            yield tokenBbox.intersects(blockRect);
                        }
                        case CENTER_POINT -> {
                            // Token center must be inside block
                            double cx = (tokenBbox.left() + tokenBbox.right()) / 2;
                            double cy = (tokenBbox.top() + tokenBbox.bottom()) / 2;
                            yield blockRect.contains(cx, cy);
                        }
                        case PARTIAL_TEXT -> {
                            // Any token that intersects block (will do per-character clipping)
                            yield tokenBbox.intersects(blockRect);
                        }
                    };
                })
                .collect(Collectors.toList());
    }

    /**
     * Extract lines from page based on extraction mode.
     * For PARTIAL_TEXT mode, extracts all lines that intersect.
     *
     * @param idx       Document index
     * @param page      Page number
     * @param blockRect Block rect
     * @param mode      Extraction mode
     * @return List of matching lines
     */
    private static List<Line> extractBlockLines(DocumentIndex idx, int page, Rect blockRect,
                                                TemplateModel.ExtractionMode mode) {
        // Applies the same tests as extractBlockTokens to whole lines. Under FULL_TOKEN, a line
        // that only grazes the block is still kept in full.
        return idx.lines(page).stream()
                .filter(line -> {
                    Rect lineBbox = line.bbox();
                    if (lineBbox == null) return false;

                    return switch (mode) {
                        case FULL_TOKEN -> lineBbox.intersects(blockRect);
                        case CENTER_POINT -> {
                            double cx = (lineBbox.left() + lineBbox.right()) / 2;
                            double cy = (lineBbox.top() + lineBbox.bottom()) / 2;
                            yield blockRect.contains(cx, cy);
                        }
                        case PARTIAL_TEXT -> {
                            // Any line that intersects
                            yield lineBbox.intersects(blockRect);
                        }
                    };
                })
                .collect(Collectors.toList());
    }

    /**
     * Extract block text based on extraction mode.
     * For PARTIAL_TEXT, clips tokens to only the intersecting portion.
     *
     * @param tokens    Extracted tokens
     * @param lines     Extracted lines
     * @param blockRect Block rect
     * @param mode      Extraction mode
     * @return Extracted text
     */
    private static String extractBlockTextByMode(List<Token> tokens, List<Line> lines, Rect blockRect,
                                                 TemplateModel.ExtractionMode mode) {
        // The line-based modes return whole line texts, one per line, even where a line extends
        // past the rect. PARTIAL_TEXT returns the clipped tokens joined by single spaces, with no
        // newlines.
        return switch (mode) {
            case FULL_TOKEN, CENTER_POINT ->
                // Use line-based extraction for full token modes
                    lines.stream().map(Line::text).collect(Collectors.joining("\n"));
            case PARTIAL_TEXT ->
                // Clip tokens to block region and concatenate
                    extractPartialText(tokens, blockRect);
        };
    }

    /**
     * Extract text from tokens clipped to block region.
     * For each token, determines the visible character range and takes only that portion.
     *
     * @param tokens    Tokens to process
     * @param blockRect Block rect
     * @return Clipped text
     */
    private static String extractPartialText(List<Token> tokens, Rect blockRect) {
        // Tokens are processed in the order the index returns them, and each kept fragment is
        // followed by a space that trim removes at the end.
        if (tokens.isEmpty()) return "";

        StringBuilder result = new StringBuilder();
        for (Token token : tokens) {
            Rect tokenBbox = token.bbox();
            if (tokenBbox == null) continue;

            String tokenText = token.text();
            if (tokenText == null || tokenText.isEmpty()) continue;

            // Intersection with block
            Rect intersection = tokenBbox.intersection(blockRect);
            if (intersection == null) continue;

            // Only horizontal overlap is measured. For example, a token 40 wide with 30 inside
            // gives 0.75, which falls between 0.05 and 0.95 and is clipped. An overlap of 38 gives
            // 0.95 and keeps the whole token.
            double overlapRatio = intersection.width() / tokenBbox.width();

            logger.debug("Token '{}' bbox={}, blockRect={}, overlap={}",
                    tokenText, tokenBbox, blockRect, overlapRatio);

            if (overlapRatio >= 0.95) {
                // Token is fully inside
                result.append(tokenText).append(" ");
                logger.debug("  -> Taking full token: '{}'", tokenText);
            } else if (overlapRatio > 0.05) {
                // Token is partially inside - clip
                String partialText = extractPartialTokenText(tokenText, tokenBbox, blockRect);
                if (!partialText.isEmpty()) {
                    result.append(partialText).append(" ");
                    logger.debug("  -> Taking partial: '{}'", partialText);
                }
            } else {
                logger.debug("  -> Skipping (overlap too small)");
            }
        }

        return result.toString().trim();
    }

    /**
     * Helper: extract the portion of a token's text that is inside blockRect.
     * Approximates character-level clipping based on bbox width.
     *
     * @param tokenText Token text
     * @param tokenBbox Token bbox
     * @param blockRect Clip region
     * @return Clipped text
     */
    private static String extractPartialTokenText(String tokenText, Rect tokenBbox, Rect blockRect) {
        // Assumes every character has the same width. For example, "ABCDEFGHIJ" spanning x 0 to
        // 100 gives charWidth 10. A block starting at 25 gives ceil(2.5) = 3, so the text starts
        // at "D". A block ending at 72 gives end 10 - ceil(2.8) = 7, so the result is "DEFG".
        // Rounding up on both sides drops characters that are only partly covered.
        int textLength = tokenText.length();
        if (textLength == 0) return "";

        // Calculate position of block in token coordinates
        double charWidth = tokenBbox.width() / textLength;
        double tokenLeft = tokenBbox.left();
        double tokenRight = tokenBbox.right();
        double blockLeft = blockRect.left();
        double blockRight = blockRect.right();

        // Determine visible character range
        int startChar = 0;
        int endChar = textLength;

        if (blockLeft > tokenLeft) {
            // Block starts after token start
            double charsFromLeft = (blockLeft - tokenLeft) / charWidth;
            startChar = (int) Math.ceil(charsFromLeft);
        }

        if (blockRight < tokenRight) {
            // Block ends before token end
            double charsFromRight = (tokenRight - blockRight) / charWidth;
            endChar = textLength - (int) Math.ceil(charsFromRight);
        }

        // Bounds check
        startChar = Math.max(0, Math.min(startChar, textLength));
        endChar = Math.max(startChar, Math.min(endChar, textLength));

        if (startChar >= endChar) return "";

        String partial = tokenText.substring(startChar, endChar);
        logger.debug("    Extracting chars [{}:{}] from '{}' -> '{}'",
                startChar, endChar, tokenText, partial);
        return partial;
    }

    /**
     * Devuelve el bbox del token sin cambios.
     */
    private static Rect normalizeTokenBbox(Rect bbox, PageSize ps) {
        return bbox;
    }

    /**
     * Devuelve el bbox de la línea sin cambios.
     */
    private static Rect normalizeLineBbox(Rect bbox, PageSize ps) {
        return bbox;
    }

    // -------------------------------------------------
    // Rule execution
    // -------------------------------------------------

    private record RuleHit(boolean success, JsonNode value, Evidence evidence) {
    }

    /**
     * Dispatches on the rule's concrete type. Any other subtype reports a miss rather than
     * throwing.
     */
    private RuleHit execRule(DocumentIndex idx, Set<Integer> selectedPages,
                             Map<String, Map<Integer, Rect>> blocks,
                             TemplateModel.Rule r) {
        if (r instanceof TemplateModel.AnchorProximityRule ap) return execAnchorProximity(idx, selectedPages, blocks, ap);
        if (r instanceof TemplateModel.LineRegexRule lr) return execLineRegex(idx, selectedPages, blocks, lr);
        if (r instanceof TemplateModel.GlobalRegexRule gr) return execGlobalRegex(idx, selectedPages, blocks, gr);
        if (r instanceof TemplateModel.TableByHeadersRule tr) return execTableByHeaders(idx, selectedPages, blocks, tr);
        return new RuleHit(false, NullNode.getInstance(), null);
    }

    // -------------------------------------------------
    // anchor_proximity
    // -------------------------------------------------

    private RuleHit execAnchorProximity(DocumentIndex idx, Set<Integer> selectedPages,
                                        Map<String, Map<Integer, Rect>> blocks,
                                        TemplateModel.AnchorProximityRule r) {


        logger.info("          PROCESS Anchor Proximity Rule with this definition: {}", r.toString());

        // A null or blank valuePattern sets valueRe to null, and then any token in the given
        // direction qualifies as a value.
        Pattern anchorRe = RegexUtil.compile(r.anchor(), "anchor_proximity.anchor");
        Pattern valueRe = (r.valuePattern() == null || r.valuePattern().isBlank()) ? null :
                RegexUtil.compile(r.valuePattern(), "anchor_proximity.valuePattern");

        // A null max distance defaults to 220. sameLineOnly applies only when explicitly true.
        double maxDist = (r.maxDistancePx() == null) ? 220.0 : r.maxDistancePx();
        boolean sameLine = (r.sameLineOnly() != null && r.sameLineOnly());

        // Pages come from the resolved set in its iteration order, and the first page that yields
        // a value wins.
        List<Integer> pagesForRules = pagesForRule(idx, selectedPages, r.pageRef());

        logger.info("          PROCESS Anchor Proximity Rule: Pages for rule [{}]: {}", r.id(), pagesForRules);

        for (int page : pagesForRules) {

            logger.info("          PROCESS Anchor Proximity Rule: Processing page {} for rule {}", page, r.id());

            Rect scope = scopeRectForRule(idx, selectedPages, blocks, r.scopeBlock(), page);

            // If scopeBlock is specified but doesn't exist on this page, skip this page
            if (scope == null && r.scopeBlock() != null && !r.scopeBlock().isEmpty()) {
                // Without this skip, a null scope would be read as the whole page, and a rule
                // meant for one region could match anywhere on pages where its block is missing.
                logger.info("          PROCESS Anchor Proximity Rule:. Skipping page {} because scopeBlock '{}' not found on this page",
                        page, r.scopeBlock());
                continue;
            }

            logger.info("          PROCESS Anchor Proximity Rule: Scope rect for page {}: {}", page, scope);

            // Anchors and candidate values are drawn from the same list, so a value token must
            // also intersect the scope.
            List<Token> toks = filterTokens(idx.tokens(page), scope);

            logger.info("          PROCESS Anchor Proximity Rule: Tokens for page {}", page);


            for (Token anchorTok : toks) {


                logger.info("          PROCESS Anchor Proximity Rule: token [{}]: for anchor: [{}]", anchorTok.text(), r.anchor());

                // find() means a partial match inside the token text is enough to make it an
                // anchor.
                if (!anchorRe.matcher(anchorTok.text()).find()) {
                    logger.info("          PROCESS Anchor Proximity Rule: Token [{}] does not match anchor regex [{}], skipping", anchorTok.text(), anchorRe.toString());
                    continue;
                }

                logger.info("          PROCESS Anchor Proximity Rule: Anchor match regex {}", r.anchor());

                logger.info("          PROCESS Anchor Proximity Rule: Searching nearest token with direction [{}], Max Distance, [{}] same line [{}] with pattern: [{}]", r.direction(), maxDist, sameLine, valueRe);

                // The first anchor token that has a qualifying neighbour wins, even if a later
                // anchor has a closer one.
                Token best = nearestInDirection(anchorTok, toks, r.direction(), maxDist, sameLine, valueRe);

                if (best != null) {

                    logger.info("          PROCESS Anchor Proximity Rule: Best token: [{}]", best.text());

                    // Only the text of the chosen value token is parsed; the anchor text goes only
                    // into evidence.
                    JsonNode val = ValueParsers.parse(best.text(), r.parser(), MAPPER);
                    Evidence ev = new Evidence(r.type(), page, best.text(), best.bbox(), anchorTok.text(), anchorTok.bbox());

                    return new RuleHit(true, val, ev);
                }


            }
        }

        logger.info("          PROCESS Anchor Proximity Rule: Not token found");

        return new RuleHit(false, NullNode.getInstance(), null);


    }

    // -------------------------------------------------
    // line_regex
    // -------------------------------------------------

    private RuleHit execLineRegex(DocumentIndex idx, Set<Integer> selectedPages,
                                  Map<String, Map<Integer, Rect>> blocks,
                                  TemplateModel.LineRegexRule r) {

        logger.info("          PROCESS Line Regex Rule with this definition: {}", r.toString());

        // IMPORTANTE: Remover tildes del regex para estandarizar con el texto de las líneas
        Pattern re = RegexUtil.compile(removeAccents(r.regex()), "line_regex.regex");
        // A null lineMustContain becomes "", and every line contains "", so no line is filtered
        // out. Accents are stripped from the regex, the filter text and each line, so "Número" in
        // the template matches "Numero" on the page and the reverse.
        String must = r.lineMustContain() == null ? "" : removeAccents(r.lineMustContain()).toUpperCase(Locale.ROOT);
        // seen counts matches across all lines and pages and is never reset. For example, with
        // occurrence 2, a first match on page 1 and a second on page 2 returns the page 2 match.
        int wantedOcc = nvlInt(r.occurrence(), 1);
        int seen = 0;

        List<Integer> pagesForRules = pagesForRule(idx, selectedPages, r.pageRef());
        logger.info("          PROCESS Line Regex Rule: Pages for rule [{}]: {}", r.id(), pagesForRules);

        for (int page : pagesForRules) {
            logger.info("          PROCESS Line Regex Rule: Processing page {} for rule {}", page, r.id());

            Rect scope = scopeRectForRule(idx, selectedPages, blocks, r.scopeBlock(), page);
            logger.info("          PROCESS Line Regex Rule: Scope rect for page {}: {}", page, scope);

            List<Line> lines = filterLines(idx.lines(page), scope);

            for (Line line : lines) {
                logger.info("          PROCESS Line Regex Rule: Line [{}]: for anchor: Regex, [{}]", line.text(), r.regex());

                // IMPORTANTE: Remover tildes del texto de la línea para estandarizar
                String txt = removeAccents(line.text());

                // The filter compares upper-cased, accent-free text; only the regex itself keeps
                // its original case.
                if (!txt.toUpperCase(Locale.ROOT).contains(must)) {
                    logger.info("          PROCESS Line Regex Rule: Line [{}] does not match anchor regex [{}], skipping", line.text(), r.regex());
                    continue;
                }

                logger.info("          PROCESS Line Regex Rule: Line match regex {}", r.regex());

                Matcher m = re.matcher(txt);

                // Several matches inside one line each count toward the occurrence.
                while (m.find()) {
                    seen++;

                    if (seen == wantedOcc) {
                        logger.info("          PROCESS Line Regex Rule: Has the ocurrences: [{}]", wantedOcc);

                        // Group defaults to 1. If the group does not exist or did not participate,
                        // safeGroup returns "", and the rule still succeeds with that empty text
                        // parsed.
                        int group = nvlInt(r.group(), 1);
                        String raw = safeGroup(m, group);
                        JsonNode val = ValueParsers.parse(raw, r.parser(), MAPPER);
                        // Evidence stores the accent-stripped line text, not the original.
                        Evidence ev = new Evidence(r.type(), page, txt, line.bbox(), null, null);
                        return new RuleHit(true, val, ev);
                    }
                }
            }
        }

        logger.info("          PROCESS Line Regex Rule: Has not the ocurrences: [{}]", seen);

        return new RuleHit(false, NullNode.getInstance(), null);
    }

    /**
     * Normaliza un string removiendo todos los acentos/diacríticos.
     * Convierte caracteres como "Á" -> "A", "é" -> "e", "ñ" -> "n", etc.
     *
     * NO se normaliza mayúsculas/minúsculas, solo acentos.
     *
     * @param input Texto a normalizar
     * @return Texto sin acentos, con mayúsculas/minúsculas intactas
     */
    private String removeAccents(String input) {
        // For example, "ÑANDÚ" becomes "NANDU" and "Café" becomes "Cafe". Letter case is kept, and
        // null maps to null.
        if (input == null) return null;
        // Normaliza usando NFD (Canonical Decomposition), que separa los caracteres acentuados
        // en su forma base + combinadores (diacríticos)
        // Luego remueve todos los caracteres en el rango de "combining diacritical marks"
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
        // \p{M} = marcas Unicode (incluye todos los diacríticos como acentos, cédilla, etc)
        return normalized.replaceAll("\\p{M}", "");
    }

    // -------------------------------------------------
    // global_regex
    // -------------------------------------------------

    private RuleHit execGlobalRegex(DocumentIndex idx, Set<Integer> selectedPages,
                                    Map<String, Map<Integer, Rect>> blocks,
                                    TemplateModel.GlobalRegexRule r) {

        logger.info("          PROCESS Global Regex Rule with this definition: {}", r.toString());

        Pattern re = RegexUtil.compile(r.regex(), "global_regex.regex");
        // Unlike line_regex, a null mustContain stays null and no accent stripping is done, so
        // accented template text must match the page exactly.
        String must = r.mustContain() == null ? null : r.mustContain().toUpperCase(Locale.ROOT);

        int wantedOcc = nvlInt(r.occurrence(), 1);
        // As in line_regex, seen runs across lines and pages of the per-line pass. The fallback
        // below starts counting again from zero.
        int seen = 0;

        List<Integer> pagesForRules = pagesForRule(idx, selectedPages, r.pageRef());
        logger.info("          PROCESS Global Regex Rule: Pages for rule [{}]: {}", r.id(), pagesForRules);

        for (int page : pagesForRules) {
            logger.info("          PROCESS Global Regex Rule: Processing page {} for rule {}", page, r.id());

            Rect scope = scopeRectForRule(idx, selectedPages, blocks, r.scopeBlock(), page);
            logger.info("          PROCESS Global Regex Rule: Scope rect for page {}: {}", page, scope);

            List<Line> lines = filterLines(idx.lines(page), scope);

            for (Line line : lines) {
                logger.info("          PROCESS Global Regex Rule: Line [{}]: for anchor: Regex, [{}]", line.text(), r.regex());

                String txt = line.text();

                if (must != null && !txt.toUpperCase(Locale.ROOT).contains(must)) {
                    logger.info("          PROCESS Global Regex Rule: Line [{}] does not match anchor regex [{}], skipping", line.text(), r.regex());
                    continue;
                }

                logger.info("          PROCESS Global Regex Rule: Line match regex {}", r.regex());

                Matcher m = re.matcher(txt);

                while (m.find()) {
                    seen++;
                    if (seen == wantedOcc) {
                        logger.info("          PROCESS Global Regex Rule: Has the ocurrences: [{}]", wantedOcc);

                        int group = nvlInt(r.group(), 1);
                        String raw = safeGroup(m, group);
                        JsonNode val = ValueParsers.parse(raw, r.parser(), MAPPER);
                        Evidence ev = new Evidence(r.type(), page, txt, line.bbox(), null, null);
                        return new RuleHit(true, val, ev);
                    }
                }
            }
        }

        // Fallback: search the full text of the selected pages
        String full = buildFullText(idx, selectedPages);

        logger.info("          PROCESS Global Regex Rule: Fallback to full text search");

        // The fallback scans the newline-joined lines of all selected pages, in ascending page
        // order. It ignores both pageRef and scopeBlock, and a match may span line breaks.
        seen = 0;
        // Here mustContain is checked once against the whole text rather than per line, so the
        // required text and the regex match may sit on different lines.
        if (must == null || full.toUpperCase(Locale.ROOT).contains(must)) {
            Matcher m = re.matcher(full);
            while (m.find()) {
                seen++;
                if (seen == wantedOcc) {
                    logger.info("          PROCESS Global Regex Rule: Has the ocurrences: [{}]", wantedOcc);

                    int group = nvlInt(r.group(), 1);
                    String raw = safeGroup(m, group);
                    JsonNode val = ValueParsers.parse(raw, r.parser(), MAPPER);
                    // The fallback cannot tell which page matched, so evidence uses page 0, no
                    // bbox, and only the captured group as source text.
                    Evidence ev = new Evidence(r.type(), 0, raw, null, null, null);
                    return new RuleHit(true, val, ev);
                }
            }
        }

        logger.info("          PROCESS Global Regex Rule: Has not the ocurrences: [{}]", seen);

        return new RuleHit(false, NullNode.getInstance(), null);
    }

    // -------------------------------------------------
    // table_by_headers
    // -------------------------------------------------

    /**
     * Executes a table extraction rule based on headers.
     * Extracts rows from tables and validates them.
     *
     * @param idx           Document index
     * @param selectedPages Selected pages to search
     * @param blocks        Block rectangles for scope
     * @param r             Table rule configuration
     * @return RuleHit with extraction result
     */
    private RuleHit execTableByHeaders(DocumentIndex idx, Set<Integer> selectedPages,
                                       Map<String, Map<Integer, Rect>> blocks,
                                       TemplateModel.TableByHeadersRule r) {

        logger.info("          PROCESS Table Rule with this definition: {}", r.toString());

        // Unlike the other rule types, this one does not stop at the first hit. Rows from every
        // qualifying table on every page are accumulated into one array.
        List<Integer> pagesForRules = pagesForRule(idx, selectedPages, r.pageRef());
        logger.info("          PROCESS Table Rule: Pages for rule [{}]: {}", r.id(), pagesForRules);

        // Acumular evidencia de TODAS las tablas encontradas
        List<ObjectNode> allRowsAccumulated = new ArrayList<>();
        List<Evidence> allEvidences = new ArrayList<>();
        int tablesProcessed = 0;

        for (int page : pagesForRules) {

            logger.info("          PROCESS Table Rule: Processing page {} for rule {}", page, r.id());

            Rect scope = scopeRectForRule(idx, selectedPages, blocks, r.scopeBlock(), page);

            // With no scopeBlock, or a block missing on this page, every table on the page is
            // considered.
            if (scope != null) {
                logger.info("          PROCESS Table Rule: Scope rect for page {}: {}", page, scope);
            } else {
                logger.info("          PROCESS Table Rule: No scope rect for page {} (scopeBlock: {})", page, r.scopeBlock());
            }

            // IMPORTANTE: Iterar sobre TODAS las tablas de esta página
            for (Table t : idx.tables(page)) {

                logger.info("          PROCESS Table Rule: Processing Table on page {} for rule {}", t.page(), r.id());

                // Si hay scope, validar que la tabla intersecte con él
                if (scope != null && !t.bbox().intersects(scope)) {
                    logger.info("          PROCESS Table Rule: The table area [{}] is outside scope {}, skipping", t.bbox(), scope);
                    continue;
                }

                // A TableMatrix is built per table, so row and column indexes are local to that
                // table.
                TableMatrix matrix = TableMatrix.fromTable(t);

                // The first row containing all headerMatch terms becomes the header. A null or
                // empty headerMatch gives -1, so the table is skipped.
                int headerRow = matrix.findHeaderRow(r.headerMatch());

                if (headerRow < 0) {
                    logger.info("          PROCESS Table Rule: No header row found for rule {}, skipping table", r.id());
                    continue;
                }

                // Map columns according to columnMap
                Map<String, Integer> headerCols = matrix.headerCols(headerRow);

                logger.info("          PROCESS Table Rule: Headers found {} for rule {}", headerCols, r.id());

                // columnMap: target -> headerName
                Map<String, Integer> fieldCol = new LinkedHashMap<>();
                // columnMap must not be null; it maps an output field to a header name. Headers
                // that cannot be found are left out of the row objects instead of failing the
                // table.
                for (Map.Entry<String, String> e : r.columnMap().entrySet()) {
                    Integer col = findHeaderCol(headerCols, e.getValue());
                    if (col != null) {
                        logger.info("          PROCESS Table Rule: Column mapping - Target [{}] -> Header [{}] -> Col [{}]", e.getKey(), e.getValue(), col);
                        fieldCol.put(e.getKey(), col);
                    } else {
                        logger.info("          PROCESS Table Rule: Column mapping - Target [{}] -> Header [{}] NOT FOUND", e.getKey(), e.getValue());
                    }
                }

                // A table with none of the mapped headers is skipped and leaves no evidence.
                if (fieldCol.isEmpty()) {
                    logger.info("          PROCESS Table Rule: No columns mapped, skipping table");
                    continue;
                }

                // Extraer filas de ESTA tabla específica
                List<ObjectNode> rowsFromThisTable = new ArrayList<>();
                // rowStart is an absolute row index applied to every table alike; without it, rows
                // start right after the header row.
                int startRow = (r.rowStart() != null) ? r.rowStart() : headerRow + 1;

                logger.info("          PROCESS Table Rule: Processing rows from {} to {} for this table", startRow, matrix.maxRow());

                // maxRow is inclusive, so the last row of the table is processed.
                for (int row = startRow; row <= matrix.maxRow(); row++) {

                    logger.info("          PROCESS Table Rule: Processing row [{}]", row);

                    // Verificar skip regex a nivel de fila completa (ANTES de procesar columnas)

                    if (r.options() != null &&
                            (r.options().rowSkipRegex() != null || r.options().rowStopRegex() != null)) {
                        StringBuilder rowText = new StringBuilder();
                        // The row text joins every non-empty column, not only the mapped ones. The
                        // regexes are compiled for each row, case-insensitively, directly with
                        // Pattern rather than RegexUtil.
                        for (int c = 0; c <= matrix.maxCol; c++) {
                            String v = matrix.get(row, c);
                            if (!v.isEmpty()) {
                                if (rowText.length() > 0) rowText.append(" ");
                                rowText.append(v);
                            }
                        }
                        String rowTextStr = rowText.toString();

                        // Saltar filas de totales, notas, etc.
                        if (r.options().rowSkipRegex() != null &&
                                Pattern.compile(r.options().rowSkipRegex(), Pattern.CASE_INSENSITIVE).matcher(rowTextStr).find()) {
                            logger.info("          PROCESS Table Rule: Row [{}] matches rowSkipRegex [{}], skipping. Text: [{}]",
                                    row, r.options().rowSkipRegex(), rowTextStr);
                            // Skip is tested before stop, so a row matching both regexes is
                            // skipped and scanning continues.
                            continue;
                        }

                        // Detener si encontramos un patrón de stop (totales, notas finales)
                        if (r.options().rowStopRegex() != null &&
                                Pattern.compile(r.options().rowStopRegex(), Pattern.CASE_INSENSITIVE).matcher(rowTextStr).find()) {
                            logger.info("          PROCESS Table Rule: Row [{}] matches rowStopRegex [{}], stopping. Text: [{}]",
                                    row, r.options().rowStopRegex(), rowTextStr);
                            // Stopping ends only the current table; later tables on this or other
                            // pages are still read.
                            break;
                        }
                    }

                    // A row is kept only if at least one mapped cell has non-blank text after
                    // normalization.
                    boolean allBlank = true;
                    ObjectNode rowObj = MAPPER.createObjectNode();

                    for (Map.Entry<String, Integer> e : fieldCol.entrySet()) {

                        String field = e.getKey();
                        int col = e.getValue();

                        String cellText = matrix.get(row, col);

                        logger.info("          PROCESS Table Rule: Row [{}] - Field [{}] -> Raw Value [{}]", row, field, cellText);

                        // Para los campos configurados, usar el texto superpuesto si es más largo que la celda
                        if (r.options() != null
                                && r.options().preferOverlappingTextFor() != null
                                && r.options().preferOverlappingTextFor().contains(field)) {

                            // For fields listed in preferOverlappingTextFor, the cell text is
                            // replaced only by a strictly longer token. For example, a cell "123"
                            // beside an overlapping token "123-456" becomes "123-456".
                            Rect cellRect = matrix.getCellRect(row, col);
                            if (cellRect != null) {
                                String best = bestOverlappingText(idx, page, cellRect);
                                if (best != null && best.length() > cellText.length()) {

                                    logger.info("PROCESS Table Rule: Using overlapping text for field [{}]: [{}] (was: [{}])", field, best, cellText);

                                    cellText = best;
                                }
                            }
                        }

                        // A field without an entry in parsers gets a null parser, which
                        // ValueParsers.parse receives as is.
                        String parser = (r.parsers() == null) ? null : r.parsers().get(field);

                        JsonNode parsed = ValueParsers.parse(cellText, parser, MAPPER);
                        rowObj.set(field, parsed);

                        // Blankness is judged on the raw cell text, so a cell whose parser yields
                        // null still counts as non-blank if it had text.
                        if (!TextNormalize.normalizeCellText(cellText).isBlank()) allBlank = false;

                    }

                    if (!allBlank) {
                        rowsFromThisTable.add(rowObj);
                        logger.info("          PROCESS Table Rule: Row [{}] added to THIS table (non-blank)", row);
                    } else {
                        logger.info("          PROCESS Table Rule: Row [{}] skipped (all blank)", row);
                    }
                }

                logger.info("          PROCESS Table Rule: Table on page {} extracted {} rows (before merge)", page, rowsFromThisTable.size());

                // Merge de filas por continuación (si está configurado)
                if (r.options() != null
                        && Boolean.TRUE.equals(r.options().mergeContinuationRows())
                        && r.options().continuationHeuristic() != null) {

                    logger.info("          PROCESS Table Rule: Merging continuation rows for THIS table (before: {} rows)", rowsFromThisTable.size());

                    // Merging runs only when mergeContinuationRows is true and a heuristic is
                    // given.
                    rowsFromThisTable = mergeContinuationRows(rowsFromThisTable, r.options().continuationHeuristic());

                    logger.info("          PROCESS Table Rule: After merging continuation rows for THIS table: {} rows", rowsFromThisTable.size());
                }

                // ACUMULAR las filas de esta tabla en la lista global
                allRowsAccumulated.addAll(rowsFromThisTable);

                logger.info("          PROCESS Table Rule: Table on page {} contributed {} rows (after merge). Total accumulated so far: {}", page, rowsFromThisTable.size(), allRowsAccumulated.size());

                // Guardar evidencia de esta tabla
                tablesProcessed++;
                String tableInfo = String.format("table#%d@page%d (%d rows)", tablesProcessed, page, rowsFromThisTable.size());
                Evidence tableEvidence = new Evidence(r.type(), page, tableInfo, t.bbox(), null, null);
                allEvidences.add(tableEvidence);
                logger.info("          PROCESS Table Rule: Evidence saved for {}", tableInfo);
            }
        }

        // Aplicar merge adicional entre tablas si se procesó más de una tabla
        if (tablesProcessed > 1 && r.options() != null
                && Boolean.TRUE.equals(r.options().mergeContinuationRows())
                && r.options().continuationHeuristic() != null) {

            // A second pass lets the first row of a later table continue the last row of an
            // earlier table. Within each table, only its first row can still be a continuation,
            // because the per-table merge has already folded the others.
            int beforeMerge = allRowsAccumulated.size();
            allRowsAccumulated = mergeContinuationRows(allRowsAccumulated, r.options().continuationHeuristic());
            logger.info("          PROCESS Table Rule: Cross-table merge applied ({} -> {} rows)", beforeMerge, allRowsAccumulated.size());
        }

        logger.info("          PROCESS Table Rule: Finished processing {} tables across {} pages, total rows accumulated: {}", tablesProcessed, pagesForRules.size(), allRowsAccumulated.size());

        // No rows means a miss, which lets a lower-priority rule for the same target try.
        if (allRowsAccumulated.isEmpty()) {
            logger.info("          PROCESS Table Rule: No rows extracted for rule {}", r.id());
            return new RuleHit(false, NullNode.getInstance(), null);
        }

        ArrayNode arr = MAPPER.createArrayNode();
        allRowsAccumulated.forEach(arr::add);

        logger.info("          PROCESS Table Rule: Successfully extracted {} rows for rule {}", arr.size(), r.id());

        // Serializar TODAS las evidencias a JSON
        try {
            // Each element has the form {"page":1,"description":"table#1@page1 (5
            // rows)","ruleType":...,"bbox":{left,top,right,bottom}}, with bbox omitted when the
            // table has none.
            ArrayNode evidencesArray = MAPPER.createArrayNode();
            for (Evidence ev : allEvidences) {
                ObjectNode evNode = MAPPER.createObjectNode();
                evNode.put("page", ev.page());
                evNode.put("description", ev.sourceText());
                evNode.put("ruleType", ev.ruleType());

                if (ev.bbox() != null) {
                    ObjectNode bboxNode = MAPPER.createObjectNode();
                    bboxNode.put("left", ev.bbox().left());
                    bboxNode.put("top", ev.bbox().top());
                    bboxNode.put("right", ev.bbox().right());
                    bboxNode.put("bottom", ev.bbox().bottom());
                    evNode.set("bbox", bboxNode);
                }

                evidencesArray.add(evNode);
            }

            // Guardar el JSON de todas las evidencias en sourceText
            String evidencesJson = MAPPER.writeValueAsString(evidencesArray);
            logger.info("          PROCESS Table Rule: Serialized {} evidences to JSON: {}", allEvidences.size(), evidencesJson);

            // Retornar evidencia combinada
            Evidence combinedEvidence = new Evidence(
                    r.type(),
                    allEvidences.get(0).page(),
                    evidencesJson,                      // JSON con TODAS las evidencias
                    allEvidences.get(0).bbox(),         // bbox de la primera tabla
                    null, null
            );

            return new RuleHit(true, arr, combinedEvidence);
        } catch (Exception e) {
            // If serialization fails, the rows are still returned, with only the first table's
            // evidence.
            logger.error("          PROCESS Table Rule: Error serializing evidences, using fallback", e);
            // Fallback: usar primera evidencia si hay error
            return new RuleHit(true, arr, allEvidences.get(0));
        }
    }

    // -------------------------------------------------
    // Full text + merge
    // -------------------------------------------------

    private static String buildFullText(DocumentIndex idx, Set<Integer> selectedPages) {
        // Pages are visited in ascending order, and each line, including the last, is followed by
        // a newline.
        List<Integer> pages = new ArrayList<>(selectedPages);
        Collections.sort(pages);
        StringBuilder sb = new StringBuilder();
        for (int p : pages) {
            for (Line l : idx.lines(p)) sb.append(l.text()).append('\n');
        }
        return sb.toString();
    }

    /**
     * A row is a continuation when every column in ifEmptyColumns is missing, blank or numerically
     * zero; its appendTo text is then added to the current row, which is changed in place. For
     * example, with ifEmptyColumns [qty] and appendTo description, the rows {Widget, 2}, {blue,
     * 0}, {Bolt, 1} become {Widget blue, 2} and {Bolt, 1}. An empty ifEmptyColumns list makes
     * every row a continuation of the first.
     */
    private static List<ObjectNode> mergeContinuationRows(List<ObjectNode> rows, TemplateModel.ContinuationHeuristic h) {
        List<String> emptyCols = (h.ifEmptyColumns() == null) ? List.of() : h.ifEmptyColumns();
        String appendTo = (h.appendTo() == null) ? "description" : h.appendTo();

        List<ObjectNode> out = new ArrayList<>();
        ObjectNode current = null;

        for (ObjectNode row : rows) {
            boolean isCont = true;
            for (String c : emptyCols) {
                JsonNode v = row.get(c);
                // The text "0" is not a number node, so it counts as content and ends the
                // continuation.
                if (v != null && !v.asText("").trim().isEmpty()) {
                    // A zero number counts as empty
                    if (!v.isNumber() || v.asDouble() != 0.0) {
                        isCont = false;
                        break;
                    }
                }
            }

            // The first row always starts a group, even when it looks like a continuation.
            if (current == null) {
                current = row;
                out.add(current);
                continue;
            }

            if (isCont) {
                String a = current.path(appendTo).asText("");
                String b = row.path(appendTo).asText("");
                // A continuation with a blank appendTo value is dropped without changing the
                // current row.
                if (!b.isBlank()) current.put(appendTo, (a + " " + b).trim());
            } else {
                current = row;
                out.add(current);
            }
        }
        return out;
    }

    /**
     * Considers every token on the page, not only those in a rule scope, that touches the cell
     * rect grown by 2 on each side. It returns the longest normalized text, keeping the first on
     * ties, or null when nothing overlaps.
     */
    private static String bestOverlappingText(DocumentIndex idx, int page, Rect cellRect) {
        String best = null;
        int bestLen = -1;
        Rect expanded = cellRect.expand(2.0);

        for (Token t : idx.tokens(page)) {
            if (t.bbox() == null) continue;
            if (!expanded.intersects(t.bbox())) continue;

            String s = TextNormalize.normalizeCellText(t.text());
            if (s.length() > bestLen) {
                best = s;
                bestLen = s.length();
            }
        }
        return best;
    }

    /**
     * Tries an exact case-insensitive match first, then the first header that contains the name.
     * For example, headers "DESCRIPCIÓN DEL PRODUCTO" at column 1 and "CANT" at column 2 with the
     * name "descripción" resolve to column 1. Headers are scanned left to right, so the leftmost
     * containing header wins.
     */
    private static Integer findHeaderCol(Map<String, Integer> headerCols, String headerName) {
        if (headerName == null) return null;
        String hn = headerName.trim().toUpperCase(Locale.ROOT);

        // 1) exact
        for (Map.Entry<String, Integer> e : headerCols.entrySet()) {
            if (e.getKey().trim().toUpperCase(Locale.ROOT).equals(hn)) return e.getValue();
        }
        // 2) contains (flexible)
        for (Map.Entry<String, Integer> e : headerCols.entrySet()) {
            if (e.getKey().trim().toUpperCase(Locale.ROOT).contains(hn)) return e.getValue();
        }
        return null;
    }

    // -------------------------------------------------
    // Block rect helpers
    // -------------------------------------------------

    private static Rect rectFromNorm(DocumentIndex idx, int page, TemplateModel.RectNorm rn) {
        PageSize ps = idx.pageSize(page);
        if (ps == null || rn == null) return null;
        double l = rn.x1() * ps.width();
        double r = rn.x2() * ps.width();
        double t = rn.y1() * ps.height();
        double b = rn.y2() * ps.height();
        return new Rect(Math.min(l, r), Math.min(t, b), Math.max(l, r), Math.max(t, b));
    }

    /**
     * scopeRectForRule retorna el rect del block si existe en esta página.
     * Si scopeBlock está vacío o null, retorna null (sin scope).
     * Si scopeBlock está definido pero no existe para la página actual, retorna null para cada llamada
     * (el llamador debe verificar si es una página válida).
     */
    private static Rect scopeRectForRule(DocumentIndex idx, Set<Integer> selectedPages,
                                         Map<String, Map<Integer, Rect>> blocks,
                                         String scopeBlock, int page) {
        // An id that no block produced also yields null, which execAnchorProximity treats as "skip
        // this page".
        if (scopeBlock == null || scopeBlock.isBlank()) return null;
        Map<Integer, Rect> perPage = blocks.get(scopeBlock);
        if (perPage == null) return null;
        return perPage.get(page);
    }

    /**
     * A null scope keeps every token, including ones without a bbox.
     */
    private static List<Token> filterTokens(List<Token> toks, Rect scope) {
        if (scope == null) return toks;
        return toks.stream().filter(t -> t.bbox() != null && t.bbox().intersects(scope)).collect(Collectors.toList());
    }

    /**
     * Each line that intersects the scope is rebuilt from just its intersecting tokens, with text
     * joined by spaces and the bbox set to the union of those tokens. For example, a line "Total
     * 100 USD" with only "100" inside the scope becomes "100". Lines left with no tokens are
     * dropped.
     */
    private static List<Line> filterLines(List<Line> lines, Rect scope) {
        if (scope == null) return lines;

        List<Line> result = new ArrayList<>();
        for (Line line : lines) {
            if (line.bbox() == null || !line.bbox().intersects(scope)) continue;

            List<Token> clipped = line.tokens().stream()
                    .filter(t -> t.bbox() != null && t.bbox().intersects(scope))
                    .collect(Collectors.toList());

            if (clipped.isEmpty()) continue;

            String text = clipped.stream()
                    .map(Token::text)
                    .collect(Collectors.joining(" "))
                    .replaceAll("\\s+", " ")
                    .trim();

            Rect bbox = Rect.union(clipped.stream().map(Token::bbox).collect(Collectors.toList()));
            result.add(new Line(text, bbox, clipped));
        }
        return result;
    }

    private static Rect intersect(Rect a, Rect b) {
        if (a == null) return b;
        if (b == null) return a;
        double l = Math.max(a.left(), b.left());
        double t = Math.max(a.top(), b.top());
        double r = Math.min(a.right(), b.right());
        double bb = Math.min(a.bottom(), b.bottom());
        if (r <= l || bb <= t) return new Rect(0, 0, 0, 0);
        return new Rect(l, t, r, bb);
    }

    // -------------------------------------------------
    // Spatial helpers
    // -------------------------------------------------

    private static Token nearestInDirection(Token anchor, List<Token> toks, TemplateModel.Direction dir,
                                            double maxDist, boolean sameLine, Pattern valueRe) {
        // Picks the candidate with the smallest edge gap in the given direction, keeping the first
        // on ties. For example, with the anchor's right edge at 100 and candidates starting at 110
        // and 150 to its right, the first wins with a gap of 10.
        Token best = null;
        double bestScore = Double.POSITIVE_INFINITY;

        Rect a = anchor.bbox();
        for (Token t : toks) {
            if (t == anchor) continue;

            Rect b = t.bbox();
            if (b == null) continue;

            if (sameLine) {
                // With sameLine set, the vertical overlap must be at least 40% of the shorter
                // box's height.
                double overlap = overlapRatioY(a, b);
                if (overlap < 0.4) continue;
            }

            if (!isInDirection(a, b, dir)) continue;

            double dist = distanceInDirection(a, b, dir);
            if (dist < 0 || dist > maxDist) continue;

            String txt = t.text();
            if (valueRe != null && !valueRe.matcher(txt).find()) continue;

            if (dist < bestScore) {
                bestScore = dist;
                best = t;
            }
        }
        return best;
    }

    /**
     * A candidate must lie wholly beyond the anchor's edge, and touching edges count. A token that
     * overlaps the anchor horizontally is never to its RIGHT.
     */
    private static boolean isInDirection(Rect a, Rect b, TemplateModel.Direction dir) {
        return switch (dir) {
            case RIGHT -> b.left() >= a.right();
            case LEFT -> b.right() <= a.left();
            case DOWN -> b.top() >= a.bottom();
            case UP -> b.bottom() <= a.top();
        };
    }

    /**
     * The distance is the gap between the facing edges, not between centres, so a wide value token
     * is not penalized.
     */
    private static double distanceInDirection(Rect a, Rect b, TemplateModel.Direction dir) {
        return switch (dir) {
            case RIGHT -> (b.left() - a.right());
            case LEFT -> (a.left() - b.right());
            case DOWN -> (b.top() - a.bottom());
            case UP -> (a.top() - b.bottom());
        };
    }

    /**
     * Measures overlap against the shorter height. For example, a from 10 to 20 and b from 15 to
     * 30 overlap by 5 out of 10, giving 0.5. A zero-height box gives 0.
     */
    private static double overlapRatioY(Rect a, Rect b) {
        double top = Math.max(a.top(), b.top());
        double bottom = Math.min(a.bottom(), b.bottom());
        double overlap = Math.max(0.0, bottom - top);
        double denom = Math.min(a.height(), b.height());
        return denom <= 0 ? 0.0 : (overlap / denom);
    }

    // -------------------------------------------------
    // Pages by refs
    // -------------------------------------------------

    private static List<Integer> pagesForRule(DocumentIndex idx, Set<Integer> selectedPages, TemplateModel.PageRef ref) {
        // The list keeps the set's iteration order; it is not sorted.
        List<Integer> all = new ArrayList<>(idx.allPages());
        Collections.sort(all);

        int first = all.isEmpty() ? 1 : all.get(0);
        int last = all.isEmpty() ? 1 : all.get(all.size() - 1);

        Set<Integer> pages = pagesByRef(idx, selectedPages, ref, first, last);
        return new ArrayList<>(pages);
    }

    private static Set<Integer> pagesByRef(DocumentIndex idx, Set<Integer> selectedPages,
                                           TemplateModel.PageRef ref, int first, int last) {
        // A missing pageRef means SELECTED. FIRST and LAST refer to document pages, not to the
        // first or last selected page.
        if (ref == null) ref = TemplateModel.PageRef.SELECTED;
        return switch (ref) {
            case ALL -> idx.allPages();
            case FIRST -> Set.of(first);
            case LAST -> Set.of(last);
            case SELECTED -> selectedPages;
        };
    }

    // -------------------------------------------------
    // Utilities
    // -------------------------------------------------

    private static int nvlInt(Integer v, int def) {
        return v == null ? def : v;
    }

    /**
     * An out-of-range group index or a non-participating group both yield "", so callers never get
     * null.
     */
    private static String safeGroup(Matcher m, int group) {
        try {
            String g = m.group(group);
            return g == null ? "" : g;
        } catch (Exception e) {
            return "";
        }
    }

    // -------------------------------------------------
// Validations
// -------------------------------------------------

    private static void applyValidation(TemplateModel.Validation v, ObjectNode invoice, List<ValidationIssue> issues) {

        JsonNode n = JsonPath.get(invoice, v.path());

        // Each validation adds its own issues to the shared list, and a path can fail several
        // validations.
        switch (v.type()) {
            case required -> {
                if (isMissingRequired(n)) {
                    issues.add(new ValidationIssue(v.path(), "required", "Missing required field " + v.path()));
                }
            }
            case regex -> {
                // Solo valida si la regla regex trae "regex"
                try {
                    // Regex validation skips absent values; pair it with a required validation to
                    // reject missing fields.
                    if (n == null || n.isNull()) return;

                    if (v.regex() == null || v.regex().isBlank()) return;

                    Pattern p = RegexUtil.compile(v.regex(), "validation.regex");

                    // find() is used, so "\d+" accepts "abc123"; use ^ and $ in the template regex
                    // to require a full match.
                    if (!p.matcher(n.asText("")).find()) {
                        issues.add(new ValidationIssue(v.path(), "regex", "Value does not match regex"));
                    }

                } catch (Exception e) {
                    // Any exception here, including a pattern that fails to compile, is reported
                    // as an invalid pattern for this path rather than failing the run.
                    issues.add(new ValidationIssue(v.path(), "regex", "Invalid regex pattern"));
                }
            }
            case numberRange -> {
                // Only numeric JSON nodes pass, so a value stored as the text "12.5" is reported
                // as not a number. Min and max are inclusive bounds.
                if (n == null || !n.isNumber()) {
                    issues.add(new ValidationIssue(v.path(), "numberRange", "Value is not a number"));
                    return;
                }
                double x = n.asDouble();
                if (v.min() != null && x < v.min()) {
                    issues.add(new ValidationIssue(v.path(), "numberRange", "Value < min"));
                }
                if (v.max() != null && x > v.max()) {
                    issues.add(new ValidationIssue(v.path(), "numberRange", "Value > max"));
                }
            }
        }
    }

    /**
     * Whitespace-only text, an empty array and an empty object count as missing, while 0 and false
     * count as present.
     */
    private static boolean isMissingRequired(JsonNode value) {
        if (value == null || value.isMissingNode() || value.isNull()) return true;

        if (value.isTextual()) return value.asText().trim().isEmpty();

        if (value.isNumber()) return false;
        if (value.isBoolean()) return false;

        if (value.isArray()) return value.size() == 0;
        if (value.isObject()) return value.size() == 0;

        return value.asText("").trim().isEmpty();
    }

    // -------------------------------------------------
// Expression evaluation: ${path} replacement
// -------------------------------------------------

    private static String evalExpr(String expr, ObjectNode invoice) {
        if (expr == null) return "";
        String out = expr;

        // Each ${path} is looked up in the current invoice. quoteReplacement keeps any $ or \ in a
        // value literal. For example, "${seller.ruc}-${number}" becomes "20123-F001" when both are
        // present, and a missing path becomes "".
        Pattern p = Pattern.compile("\\$\\{([^}]+)}");
        Matcher m = p.matcher(expr);

        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String path = m.group(1);
            JsonNode v = JsonPath.get(invoice, path);
            String rep = v == null ? "" : v.asText("");

            logger.info("PROCESS Apply Computed: Expression [{}] - Path [{}] -> Value [{}]", expr, path, rep);

            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);

        return sb.toString();
    }

    // -------------------------------------------------
    // TableMatrix (normalized grid)
    // -------------------------------------------------

    private static final class TableMatrix {

        private final Map<String, StringBuilder> cellText = new LinkedHashMap<>();
        private final Map<String, Rect> cellRect = new LinkedHashMap<>();
        private int maxRow = 0;
        private int maxCol = 0;

        static TableMatrix fromTable(Table t) {
            TableMatrix m = new TableMatrix();

            // Blank cell texts are not stored, so get() returns "" both for empty cells and for
            // positions that never had a cell.
            for (TableCell c : t.cells()) {
                String key = c.row() + ":" + c.col();

                String txt = TextNormalize.normalizeCellText(c.text());
                if (!txt.isBlank()) {
                    m.cellText.computeIfAbsent(key, k -> new StringBuilder());
                    if (m.cellText.get(key).length() > 0) m.cellText.get(key).append(" ");
                    m.cellText.get(key).append(txt);
                }

                if (c.bbox() != null) {
                    m.cellRect.putIfAbsent(key, c.bbox());
                }

                m.maxRow = Math.max(m.maxRow, c.row());
                m.maxCol = Math.max(m.maxCol, c.col());
            }
            return m;
        }

        int maxRow() {
            return maxRow;
        }

        String get(int row, int col) {
            StringBuilder sb = cellText.get(row + ":" + col);
            return sb == null ? "" : sb.toString().trim();
        }

        Rect getCellRect(int row, int col) {
            return cellRect.get(row + ":" + col);
        }

        /**
         * Returns the first row whose non-blank cells cover every headerMatch term by substring.
         * For example, terms [CANT, PRECIO] match a row "CANTIDAD | DESCRIPCIÓN | PRECIO UNIT".
         * The equals test is already covered by contains.
         */
        int findHeaderRow(List<String> headerMatch) {
            if (headerMatch == null || headerMatch.isEmpty()) return -1;

            List<String> need = headerMatch.stream()
                    .map(s -> s.trim().toUpperCase(Locale.ROOT))
                    .toList();

            for (int r = 0; r <= maxRow; r++) {
                // Collect non-blank texts in this row
                List<String> rowTexts = new ArrayList<>();
                for (int c = 0; c <= maxCol; c++) {
                    String v = get(r, c);
                    if (!v.isBlank()) {
                        rowTexts.add(v.trim().toUpperCase(Locale.ROOT));
                    }
                }

                // Check if all needed headers are found (using exact or contains match)
                boolean ok = true;
                for (String h : need) {
                    boolean found = rowTexts.stream().anyMatch(x -> x.equals(h) || x.contains(h));
                    if (!found) {
                        ok = false;
                        break;
                    }
                }
                if (ok) return r;
            }
            return -1;
        }

        /**
         * Keys are the trimmed header texts. If two columns share the same text, the later column
         * replaces the earlier one.
         */
        Map<String, Integer> headerCols(int headerRow) {
            Map<String, Integer> out = new LinkedHashMap<>();
            for (int c = 0; c <= maxCol; c++) {
                String v = get(headerRow, c);
                if (!v.isBlank()) out.put(v, c);
            }
            return out;
        }
    }

}
