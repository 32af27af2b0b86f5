/*
 * Holds the immutable data model of an extraction template as nested records and enums, built by
 * TemplateLoader from JSON. A Template aggregates match criteria, page selection, rectangular
 * blocks, extraction rules, constants, computed expressions and validations. The four rule records
 * share one interface, so code can treat them uniformly through its common accessors. BlockContent
 * and BlockHit carry runtime extraction data rather than template settings.
 */
package com.nordeno.pdf.engine.engine;

import com.nordeno.pdf.engine.engine.model.Line;
import com.nordeno.pdf.engine.engine.model.Rect;
import com.nordeno.pdf.engine.engine.model.Token;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/**
 * Namespace-only holder; the private constructor prevents instances.
 */
public final class TemplateModel {
    private TemplateModel() {}

    /**
     * The JsonProperty names map the snake_case keys when Jackson binds a Template directly.
     */
    public record Template(
            @JsonProperty("template_id") String templateId,
            String version,
            Match match,
            @JsonProperty("page_selection") PageSelection pageSelection,
            List<Block> blocks,
            List<Rule> rules,
            Map<String, Object> constants,
            List<Computed> computed,
            List<Validation> validations) {}

    /**
     * When loaded, each list is non-null, possibly empty, and minScore is null if not given.
     */
    public record Match(
            List<String> mustContain,
            List<String> mustContainRegex,
            List<String> anyContain,
            Integer minScore) {}

    public record PageSelection(
            Mode mode,
            List<String> includeAny,
            List<String> includeAnyRegex,
            List<String> excludeAny,
            List<String> excludeAnyRegex,
            Pick pick) {
        public enum Mode { ALL, FIRST, LAST, BY_TEXT }
        public enum Pick { FIRST_MATCH, ALL_MATCHES }
    }

    public record Block(
            String id,
            String target,
            PageRef pageRef,
            SelectedPagePick selectedPagePick,
            ExtractionMode extractionMode,
            RectNorm rect,
            Integer priority,
            Boolean optional,
            Boolean hidden
    ) {}

    /**
     * Private, so it is visible only within TemplateModel; it pairs a success flag with a JSON
     * value and its RuleEngine.Evidence.
     */
    private record BlockHit(boolean success, JsonNode value, RuleEngine.Evidence evidence) {}

    public enum ExtractionMode { FULL_TOKEN, PARTIAL_TEXT, CENTER_POINT }
    /**
     * Parsed blocks and rules default to SELECTED when the template gives no pageRef.
     */
    public enum PageRef { ALL, FIRST, LAST, SELECTED }
    public enum SelectedPagePick { ANY, FIRST, LAST }

    /**
     * Holds absolute geometry as a Rect, unlike the template-side RectNorm.
     */
    public record BlockContent(
            String id,
            int page,
            Rect rect,
            String text,
            List<Token> tokens,
            List<Line> lines,
            ExtractionMode extractionMode
    ) {}

    /**
     * The loader guarantees non-negative values with x1 < x2 and y1 < y2.
     */
    public record RectNorm(double x1, double y1, double x2, double y2) {}

    /**
     * The record components of each rule supply these accessors automatically, because component
     * names match the method names.
     */
    public interface Rule {
        String id();
        String type();
        String target();
        Integer priority();
        Boolean optional();
        PageRef pageRef();
        String scopeBlock();
        String parser();
        Integer occurrence();
        Boolean hidden();
    }

    // --- Rules ---

    public enum Direction { RIGHT, LEFT, DOWN, UP }

    public record AnchorProximityRule(
            String id, String type, String target, Integer priority, Boolean optional, PageRef pageRef,
            String scopeBlock, String parser, Integer occurrence, Boolean hidden,
            String anchor, Direction direction, String valuePattern,
            Double maxDistancePx, Boolean sameLineOnly
    ) implements Rule {}

    public record LineRegexRule(
            String id, String type, String target, Integer priority, Boolean optional, PageRef pageRef,
            String scopeBlock, String parser, Integer occurrence, Boolean hidden,
            String lineMustContain, String regex, Integer group
    ) implements Rule {}

    public record GlobalRegexRule(
            String id, String type, String target, Integer priority, Boolean optional, PageRef pageRef,
            String scopeBlock, String parser, Integer occurrence, Boolean hidden,
            String mustContain, String regex, Integer group
    ) implements Rule {}

    /**
     * For loaded rules, headerMatch and columnMap are non-empty, while options and rowStart may be
     * null.
     */
    public record TableByHeadersRule(
            String id, String type, String target, Integer priority, Boolean optional, PageRef pageRef,
            String scopeBlock, String parser, Integer occurrence, Boolean hidden,
            List<String> headerMatch,
            Map<String, String> columnMap,
            Map<String, String> parsers,
            Integer rowStart,
            TableOptions options
    ) implements Rule {}

    /**
     * Every field may be null when the corresponding JSON key is absent.
     */
    public record TableOptions(
            List<String> preferOverlappingTextFor,
            Boolean mergeContinuationRows,
            ContinuationHeuristic continuationHeuristic,
            String rowStopRegex,
            String rowSkipRegex
    ) {}

    public record ContinuationHeuristic(List<String> ifEmptyColumns, String appendTo) {}

    // --- Computed & Validations ---

    public record Computed(String target, String expr) {}

    public record Validation(String path, Type type, String regex, Double min, Double max) {
        /**
         * The constants are lowercase because the loader matches the JSON "type" value against
         * them exactly.
         */
        public enum Type { regex, required, numberRange }
    }
}
