/*
 * Picks which 1-based page numbers of a DocumentIndex get processed, driven by a template's page
 * selection. select sorts the index's pages ascending and dispatches on the mode: all pages, the
 * first, the last, or a text search delegated to selectByText. The text search reads each page's
 * uppercased line text, so it sees only lines the index has already rebuilt from tokens. Once a
 * mode is set, every returned set keeps ascending page order.
 */
package com.nordeno.pdf.engine.engine;

import com.nordeno.pdf.engine.engine.util.RegexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Select the pages to process given (a) the page_selection
 * declaration of the template and (b) the {@link DocumentIndex}.
 */
public final class PageSelector {
    private static final Logger logger =
            LoggerFactory.getLogger(PageSelector.class);

    private PageSelector() {}

    public static Set<Integer> select(DocumentIndex idx, TemplateModel.PageSelection ps) {
        // Without a mode, the index's own page set is returned as is, unsorted and unmodifiable.
        if (ps == null || ps.mode() == null) return idx.allPages();
        List<Integer> pages = new ArrayList<>(idx.allPages());
        Collections.sort(pages);

        logger.info("Selecting pages using mode: {}", ps.mode());

        return switch (ps.mode()) {
            case ALL -> new LinkedHashSet<>(pages);
            // With pages 2, 5 and 9, FIRST gives 2 and LAST gives 9; an index with no pages gives
            // an empty set.
            case FIRST -> pages.isEmpty() ? Set.of() : Set.of(pages.get(0));
            case LAST -> pages.isEmpty() ? Set.of() : Set.of(pages.get(pages.size() - 1));
            case BY_TEXT -> selectByText(idx, ps, pages);
        };
    }

    /**
     * A page passes when it holds any include term, literal or regex, and no exclude term. Literal
     * terms are uppercased before the substring test; regexes run on the same uppercased text.
     */
    private static Set<Integer> selectByText(DocumentIndex idx, TemplateModel.PageSelection ps, List<Integer> pages) {
        List<String> includeAny = nvl(ps.includeAny());
        List<String> excludeAny = nvl(ps.excludeAny());
        List<Pattern> includeRe = compileList(ps.includeAnyRegex(), "page_selection.includeAnyRegex");
        List<Pattern> excludeRe = compileList(ps.excludeAnyRegex(), "page_selection.excludeAnyRegex");

        List<Integer> matches = new ArrayList<>();
        for (int p : pages) {
            logger.info("Processing page {} for text-based selection", p);
                    String txt = idx.pageTextUpper(p);
                    // Default: se nessun include specificato, fai passare
            boolean includeOk = includeAny.isEmpty() && includeRe.isEmpty();

            for (String s : includeAny) {
                if (!s.isBlank() && txt.contains(s.toUpperCase(Locale.ROOT))) { includeOk = true; break; }
            }
            if (!includeOk) {
                    for (Pattern re : includeRe) {
                        if (re.matcher(txt).find()) {
                            includeOk = true;
                            break;
                        }
                    }
            }
            if (!includeOk) continue;

                // exclude
            boolean excluded = false;
            for (String s : excludeAny) {
                if (!s.isBlank() && txt.contains(s.toUpperCase(Locale.ROOT))) { excluded = true; break; }
                    }
            if (!excluded) {
                for (Pattern re : excludeRe) {
                    if (re.matcher(txt).find()) {
                        excluded = true;
                        break;
                    }
                }
                    }
            if (excluded) {
                logger.info("Page {} excluded", p);
                continue;
            }

                matches.add(p);
                logger.info("Page {} selected", p);
        }

            // Fallback: se nulla matcha, prendi la prima
            if (matches.isEmpty()) {
                // When no page survives, the lowest page is returned even if it was excluded, so a
                // non-empty document never yields an empty selection.
                return pages.isEmpty() ? Set.of() : Set.of(pages.get(0));
            }

            // Any pick other than ALL_MATCHES, null included, keeps only the lowest matching page.
            if (ps.pick() != TemplateModel.PageSelection.Pick.ALL_MATCHES) return Set.of(matches.get(0));
            return new LinkedHashSet<>(matches);
        }

    private static List<String> nvl(List<String> xs) {
        return xs == null ? List.of() : xs;
    }

    private static List<Pattern> compileList(List<String> list, String name) {
        if (list == null) return List.of();
        List<Pattern> out = new ArrayList<>();
        for (String re : list) {
            // Null or blank patterns are dropped, so a list holding only blanks acts like no regex
            // filter.
            if (re == null || re.isBlank()) continue;
            out.add(RegexUtil.compile(re, name));
        }
        return out;
    }

}
