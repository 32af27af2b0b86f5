/*
 * Turns a JSON template description into an immutable TemplateModel.Template. The three public
 * entry points converge on one path: a classpath resource or a file is read as UTF-8 text, the
 * text is parsed into a Jackson tree, and loadFromNode walks that tree one section at a time
 * through the parse helpers. Small helpers turn absent fields into nulls, empty lists or enum
 * defaults. Only after the whole Template is built does validate run; it checks rule-specific
 * requirements and passes every regular expression to RegexUtil.compile. The loader's own checks
 * report problems as IllegalArgumentException, and the class keeps no mutable state.
 */
package com.nordeno.pdf.engine.engine;

import com.nordeno.pdf.engine.engine.util.RegexUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class TemplateLoader {
    private static final Logger logger = LoggerFactory.getLogger(TemplateLoader.class);

    private TemplateLoader() {}

    /**
     * Reuses the mapper instance that RuleEngine exposes, so tree parsing and constant conversion
     * share its configuration.
     */
    private static final ObjectMapper OM = RuleEngine.MAPPER;

    /**
     * Class.getResourceAsStream resolves a path without a leading slash relative to this class's
     * package, and a path with a leading slash from the classpath root.
     */
    public static TemplateModel.Template loadFromResource(String resourcePath) throws IOException {
        try (InputStream is = TemplateLoader.class.getResourceAsStream(resourcePath)) {
            // A missing resource yields a null stream rather than an exception, so the null check
            // turns it into an explicit IOException that names the path.
            if (is == null) throw new IOException("Template resource not found: " + resourcePath);
            String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            return loadFromJson(json);
        }
    }

    /**
     * Files.readString decodes as UTF-8, matching the resource path; read errors propagate as
     * IOException.
     */
    public static TemplateModel.Template loadFromFile(String filePath) throws IOException {
        String json = Files.readString(Paths.get(filePath));
        return loadFromJson(json);
    }

    public static TemplateModel.Template loadFromJson(String templateJson) {
        try {
            JsonNode root = OM.readTree(templateJson);

            return loadFromNode(root);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid template JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Builds every section before validating. A section that is absent comes through path() as a
     * MissingNode, which each helper treats as empty. The one exception is "rules", which must be
     * an array.
     */
    public static TemplateModel.Template loadFromNode(JsonNode root) {
        // The identifier is read from the snake_case key "template_id", matching the JsonProperty
        // name on the record; a missing or blank id aborts loading.
        String id = reqText(root, "template_id");
        String version = optText(root, "version");

        TemplateModel.Match match      = parseMatch(root.path("match"));
        TemplateModel.PageSelection ps = parsePageSelection(root.path("page_selection"));

        List<TemplateModel.Block> blocks        = parseBlocks(root.path("blocks"));

        Map<String, Object> constants = parseConstants(root.path("constants"));
        List<TemplateModel.Computed> computed = parseComputed(root.path("computed"));
        List<TemplateModel.Validation> validations = parseValidations(root.path("validations"));

        List<TemplateModel.Rule> rules = parseRules(root.path("rules"));

        TemplateModel.Template t = new TemplateModel.Template(id, version, match, ps, blocks, rules, constants, computed, validations);

        // Runs last because the cross-field and regex checks need the fully assembled records.
        validate(t);

        return t;
    }

    // ------------------- parse helpers -------------------

    private static TemplateModel.Match parseMatch(JsonNode n) {
        // Each list defaults to empty, not null, when the key is absent or not an array.
        List<String> mustContain      = asStringList(n.path("mustContain"));
        List<String> mustContainRegex = asStringList(n.path("mustContainRegex"));
        List<String> anyContain       = asStringList(n.path("anyContain"));
        // minScore stays null when absent, so callers can tell "not set" apart from zero.
        Integer minScore              = n.has("minScore") ? n.get("minScore").asInt() : null;
        return new TemplateModel.Match(mustContain, mustContainRegex, anyContain, minScore);
    }

    private static TemplateModel.PageSelection parsePageSelection(JsonNode n) {
        // An absent or null page_selection becomes mode ALL with empty filters and pick
        // FIRST_MATCH, the same defaults used when individual keys are missing below.
        if (n == null || n.isMissingNode() || n.isNull())
            return new TemplateModel.PageSelection(TemplateModel.PageSelection.Mode.ALL, List.of(), List.of(), List.of(), List.of(), TemplateModel.PageSelection.Pick.FIRST_MATCH);

        // Enum names are matched case-sensitively; an unrecognised value such as "first" silently
        // falls back to the given default instead of failing.
        var mode = enumVal(n.path("mode").asText("ALL"), TemplateModel.PageSelection.Mode.ALL, TemplateModel.PageSelection.Mode.class);
        var pick = enumVal(n.path("pick").asText("FIRST_MATCH"), TemplateModel.PageSelection.Pick.FIRST_MATCH, TemplateModel.PageSelection.Pick.class);

        return new TemplateModel.PageSelection(
                mode,
                asStringList(n.path("includeAny")),
                asStringList(n.path("includeAnyRegex")),
                asStringList(n.path("excludeAny")),
                asStringList(n.path("excludeAnyRegex")),
                pick
        );
    }

    /**
     * Blocks are optional; each element must carry an id and a rect, and every other field has a
     * default.
     */
    private static List<TemplateModel.Block> parseBlocks(JsonNode arr) {
        if (arr == null || !arr.isArray()) return List.of();
        List<TemplateModel.Block> out = new ArrayList<>();
        for (JsonNode b : arr) {
            String id         = reqText(b, "id");
            String target     = optText(b, "target");
            var pageRef       = enumVal(b.path("pageRef").asText("SELECTED"), TemplateModel.PageRef.SELECTED, TemplateModel.PageRef.class);
            var selPick       = enumVal(b.path("selectedPagePick").asText("ANY"), TemplateModel.SelectedPagePick.ANY, TemplateModel.SelectedPagePick.class);
            var extractionMode   = enumVal(b.path("extractionMode").asText("FULL_TOKEN"), TemplateModel.ExtractionMode.FULL_TOKEN, TemplateModel.ExtractionMode.class);
            var rect          = parseRectNorm(b.path("rect"));
            // Absent priority becomes 0, and absent optional or hidden become false, so these
            // wrapper fields are never null for parsed blocks.
            Integer priority  = b.has("priority") ? b.path("priority").asInt(0) : 0;
            Boolean optional  = b.has("optional") ? b.path("optional").asBoolean(false) : false;
            Boolean hidden    = b.has("hidden") ? b.path("hidden").asBoolean(false) : false;
            out.add(new TemplateModel.Block(id, target, pageRef, selPick, extractionMode, rect, priority, optional, hidden));
        }
        return out;
    }

    private static TemplateModel.RectNorm parseRectNorm(JsonNode r) {
        // Every block must have an object-valued rect; there is no default rectangle.
        if (r == null || !r.isObject()) throw new IllegalArgumentException("block.rect is required");

        // A missing coordinate reads as 0.0 through asDouble, so omitting x1 places the left edge
        // at zero rather than failing.
        double x1 = r.path("x1").asDouble();
        double y1 = r.path("y1").asDouble();
        double x2 = r.path("x2").asDouble();
        double y2 = r.path("y2").asDouble();

        // Basic sanity: absolute coordinates in points
        if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0) {
            throw new IllegalArgumentException("block.rect values must be >= 0 (coordinates in points)");
        }

        // Enforce strict ordering: x1 < x2 and y1 < y2
        if (x2 <= x1) {
            throw new IllegalArgumentException("block.rect must satisfy x2 > x1 (right > left)");
        }
        if (y2 <= y1) {
            throw new IllegalArgumentException("block.rect must satisfy y2 > y1 (bottom > top)");
        }

        // Example: {x1:10,y1:20,x2:10,y2:50} is rejected above because x2 equals x1, while
        // {x1:10,y1:20,x2:110,y2:50} passes and describes a 100 by 30 box.
        return new TemplateModel.RectNorm(x1, y1, x2, y2);
    }


    /**
     * Keeps the JSON key order by using a LinkedHashMap; a non-object constants section yields an
     * empty immutable map.
     */
    private static Map<String, Object> parseConstants(JsonNode n) {
        if (n == null || !n.isObject()) return Map.of();
        Map<String, Object> out = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext();) {
            var e = it.next();
            // Jackson converts each value to a plain Java form: objects become Maps, arrays become
            // Lists, and scalars become String, Number or Boolean.
            out.put(e.getKey(), OM.convertValue(e.getValue(), Object.class));
        }
        return out;
    }

    /**
     * Each computed entry needs both a target and an expr; a blank value counts as missing.
     */
    private static List<TemplateModel.Computed> parseComputed(JsonNode arr) {
        if (arr == null || !arr.isArray()) return List.of();
        List<TemplateModel.Computed> out = new ArrayList<>();
        for (JsonNode c : arr) {
            out.add(new TemplateModel.Computed(reqText(c, "target"), reqText(c, "expr")));
        }
        return out;
    }

    private static List<TemplateModel.Validation> parseValidations(JsonNode arr) {
        if (arr == null || !arr.isArray()) return List.of();
        List<TemplateModel.Validation> out = new ArrayList<>();
        for (JsonNode v : arr) {
            String path = reqText(v, "path");
            // The type key is required, but an unknown name falls back to regex. Names are
            // lowercase and matched exactly, so "Required" also becomes regex.
            var type = enumVal(reqText(v, "type"), TemplateModel.Validation.Type.regex, TemplateModel.Validation.Type.class);
            String regex = optText(v, "regex");
            // Bounds stay null when absent, so a numberRange can be open on either side.
            Double min = v.has("min") ? v.path("min").asDouble() : null;
            Double max = v.has("max") ? v.path("max").asDouble() : null;
            out.add(new TemplateModel.Validation(path, type, regex, min, max));
        }
        return out;
    }

    /**
     * Unlike the other sections, a missing or non-array rules value aborts loading.
     */
    private static List<TemplateModel.Rule> parseRules(JsonNode arr) {
        if (arr == null || !arr.isArray()) throw new IllegalArgumentException("rules array is required");
        List<TemplateModel.Rule> out = new ArrayList<>();

        for (JsonNode r : arr) {
            // The fields shared by all rule types are read before the switch, so target is
            // required even for types that would not use it.
            final String type = reqText(r, "type");
            final String id = optText(r, "id");

            final String target = reqText(r, "target");
            final Integer priority = r.has("priority") ? r.path("priority").asInt() : 0;
            final Boolean optional = r.has("optional") ? r.path("optional").asBoolean(false) : false;
            final Boolean hidden   = r.has("hidden")   ? r.path("hidden").asBoolean(false)   : false;
            final TemplateModel.PageRef pageRef = enumVal(r.path("pageRef").asText("SELECTED"), TemplateModel.PageRef.SELECTED, TemplateModel.PageRef.class);
            final String scopeBlock = optText(r, "scopeBlock");
            final String parser = optText(r, "parser");
            // occurrence defaults to 1 and priority defaults to 0, matching the block defaults.
            final Integer occurrence = r.has("occurrence") ? r.path("occurrence").asInt(1) : 1;

            // Type names are matched exactly and case-sensitively.
            switch (type) {
                case "anchor_proximity" -> {
                    String anchor = reqText(r, "anchor");
                    // direction must be present and non-blank, but an unrecognised value such as
                    // "left" becomes RIGHT.
                    var dir = enumVal(reqText(r, "direction"), TemplateModel.Direction.RIGHT, TemplateModel.Direction.class);
                    String valuePattern = optText(r, "valuePattern");
                    // Distance and same-line limits stay null when absent, which leaves any
                    // default to the consumer of the rule.
                    Double maxDist = r.has("maxDistancePx") ? r.path("maxDistancePx").asDouble() : null;
                    Boolean sameLineOnly = r.has("sameLineOnly") ? r.path("sameLineOnly").asBoolean() : null;

                    out.add(new TemplateModel.AnchorProximityRule(
                            id, type, target, priority, optional, pageRef, scopeBlock, parser, occurrence, hidden,
                            anchor, dir, valuePattern, maxDist, sameLineOnly));
                }

                case "line_regex" -> {
                    String lineMustContain = optText(r, "lineMustContain");
                    String regex = reqText(r, "regex");
                    // The capture group defaults to 1, the first parenthesised group of the
                    // pattern.
                    Integer group = r.has("group") ? r.path("group").asInt(1) : 1;

                    out.add(new TemplateModel.LineRegexRule(
                            id, type, target, priority, optional, pageRef, scopeBlock, parser, occurrence, hidden,
                            lineMustContain, regex, group));
                }

                case "global_regex" -> {
                    String mustContain = optText(r, "mustContain");
                    String regex = reqText(r, "regex");
                    Integer group = r.has("group") ? r.path("group").asInt(1) : 1;

                    out.add(new TemplateModel.GlobalRegexRule(
                            id, type, target, priority, optional, pageRef, scopeBlock, parser, occurrence, hidden,
                            mustContain, regex, group));
                }

                case "table_by_headers" -> {
                    // An absent headerMatch yields an empty list here; validate rejects it
                    // afterwards.
                    List<String> headerMatch = asStringList(r.path("headerMatch"));

                    JsonNode cm = r.path("columnMap");
                    if (!cm.isObject()) throw new IllegalArgumentException("table_by_headers.columnMap is required");
                    Map<String, String> columnMap = new LinkedHashMap<>();
                    for (Iterator<Map.Entry<String, JsonNode>> it = cm.fields(); it.hasNext();) {
                        var e = it.next();
                        // Column values are stored through asText, so a numeric value such as 2 is
                        // stored as the string "2".
                        columnMap.put(e.getKey(), e.getValue().asText());
                    }

                    Map<String, String> parsers = new LinkedHashMap<>();
                    JsonNode ps = r.path("parsers");
                    // Per-column parsers are optional; without them the map stays empty.
                    if (ps.isObject()) {
                        for (Iterator<Map.Entry<String, JsonNode>> it = ps.fields(); it.hasNext();) {
                            var e = it.next();
                            parsers.put(e.getKey(), e.getValue().asText());
                        }
                    }

                    // rowStart stays null when absent.
                    Integer rowStart = r.has("rowStart") ? r.path("rowStart").asInt() : null;

                    // options stays null unless an object is given, so consumers must handle a
                    // null TableOptions as well as null fields inside it.
                    TemplateModel.TableOptions options = null;
                    JsonNode opt = r.path("options");
                    if (opt != null && opt.isObject()) {
                        List<String> prefer = asStringList(opt.path("preferOverlappingTextFor"));
                        Boolean merge = opt.has("mergeContinuationRows") ? opt.path("mergeContinuationRows").asBoolean() : null;
                        TemplateModel.ContinuationHeuristic ch = null;
                        JsonNode chn = opt.path("continuationHeuristic");
                        if (chn != null && chn.isObject()) {
                            ch = new TemplateModel.ContinuationHeuristic(asStringList(chn.path("ifEmptyColumns")), optText(chn, "appendTo"));
                        }
                        String rowStopRegex = optText(opt, "rowStopRegex");
                        String rowSkipRegex = optText(opt, "rowSkipRegex");
                        options = new TemplateModel.TableOptions(prefer, merge, ch, rowStopRegex, rowSkipRegex);
                    }

                    out.add(new TemplateModel.TableByHeadersRule(
                            id, type, target, priority, optional, pageRef, scopeBlock, parser, occurrence, hidden,
                            headerMatch, columnMap, parsers, rowStart, options));
                }

                // Any other type stops loading, and the message names the offending value.
                default -> throw new IllegalArgumentException("Unknown rule type: " + type);
            }
        }
        return out;
    }

    // ------------------- validation -------------------

    private static void validate(TemplateModel.Template t) {
        // Only the regex-typed lists are compiled; mustContain, anyContain, includeAny and
        // excludeAny are plain strings and are not passed to RegexUtil.
        var m = t.match();
        if (m != null && m.mustContainRegex() != null) {
            for (String re : m.mustContainRegex()) {
                RegexUtil.compile(re, "match.mustContainRegex");
            }
        }
        // The parse helpers always supply non-null lists here, so no null checks are needed.
        for (String re : t.pageSelection().includeAnyRegex()) RegexUtil.compile(re, "page_selection.includeAnyRegex");
        for (String re : t.pageSelection().excludeAnyRegex()) RegexUtil.compile(re, "page_selection.excludeAnyRegex");
        for (var v : t.validations()) {
            // A validation with a blank regex is skipped, so required and numberRange entries need
            // no pattern.
            if (v.regex() != null && !v.regex().isBlank()) RegexUtil.compile(v.regex(), "validation.regex");
        }

        for (var r : t.rules()) {
            if (r instanceof TemplateModel.AnchorProximityRule ap) {
                req(ap.anchor(), "anchor_proximity.anchor");
                if (ap.direction() == null) throw new IllegalArgumentException("anchor_proximity.direction is required");
                // The anchor is itself handled as a regular expression, so literal text containing
                // characters such as "(" or "." must be escaped in the template.
                RegexUtil.compile(ap.anchor(), "anchor_proximity.anchor");
                if (ap.valuePattern() != null && !ap.valuePattern().isBlank()) {
                    RegexUtil.compile(ap.valuePattern(), "anchor_proximity.valuePattern");
                }
            } else if (r instanceof TemplateModel.LineRegexRule lr) {
                req(lr.regex(), "line_regex.regex");
                RegexUtil.compile(lr.regex(), "line_regex.regex");
            } else if (r instanceof TemplateModel.GlobalRegexRule gr) {
                req(gr.regex(), "global_regex.regex");
                RegexUtil.compile(gr.regex(), "global_regex.regex");
            } else if (r instanceof TemplateModel.TableByHeadersRule tr) {
                // headerMatch and columnMap are checked here instead of during parsing; columnMap
                // can still be an empty object at parse time.
                if (tr.headerMatch() == null || tr.headerMatch().isEmpty())
                    throw new IllegalArgumentException("table_by_headers.headerMatch is required");
                if (tr.columnMap() == null || tr.columnMap().isEmpty())
                    throw new IllegalArgumentException("table_by_headers.columnMap is required");
                if (tr.options() != null && tr.options().rowStopRegex() != null)
                    RegexUtil.compile(tr.options().rowStopRegex(), "table_by_headers.options.rowStopRegex");
                if (tr.options() != null && tr.options().rowSkipRegex() != null)
                    RegexUtil.compile(tr.options().rowSkipRegex(), "table_by_headers.options.rowSkipRegex");
            }
        }
    }

    // ------------------- small helpers -------------------

    private static String reqText(JsonNode n, String field) {
        // Blank text counts as missing. When the node has its own id, the message is prefixed,
        // e.g. a rule with id r1 and no target reports "ruleId=r1 - target is required"; block ids
        // get the same ruleId prefix.
        String v = optText(n, field);
        if (v == null || v.isBlank()) {
            String nodeId = optText(n, "id");
            String prefix = (nodeId != null && !nodeId.isBlank())
                    ? ("ruleId=" + nodeId + " - ")
                    : "";
            throw new IllegalArgumentException(prefix + field + " is required");
        }
        return v;
    }

    /**
     * Returns null for a missing node, a missing key or an explicit JSON null; any other value
     * goes through asText, so the number 2 becomes "2".
     */
    private static String optText(JsonNode n, String field) {
        if (n == null || n.isMissingNode()) return null;
        JsonNode v = n.get(field);
        return (v == null || v.isNull()) ? null : v.asText();
    }

    /**
     * Same blank-or-null test as reqText, applied to values already pulled out of records.
     */
    private static void req(String v, String name) {
        if (v == null || v.isBlank()) throw new IllegalArgumentException(name + " is required");
    }

    /**
     * A single string or any other non-array value yields an empty list instead of a one-element
     * list.
     */
    private static List<String> asStringList(JsonNode arr) {
        if (arr == null || !arr.isArray()) return List.of();
        List<String> out = new ArrayList<>();
        for (JsonNode x : arr) out.add(x.asText());
        return out;
    }

    /**
     * Any failure, including an unknown name or a null string, returns the default, so the lookup
     * never throws.
     */
    private static <E extends Enum<E>> E enumVal(String s, E def, Class<E> cls) {
        try { return Enum.valueOf(cls, s); } catch (Exception e) { return def; }
    }
}
