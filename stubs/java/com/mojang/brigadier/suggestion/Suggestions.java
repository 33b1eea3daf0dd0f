// Stand-in for Brigadier's Suggestions: the completions offered for one range of the input.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.context.StringRange;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        return create(command, input.stream().flatMap(suggestions -> suggestions.getList().stream()).toList());
    }

    /** Sorted, without repeats, over the range the suggestions cover. */
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) {
            return EMPTY;
        }
        int start = suggestions.stream().mapToInt(s -> s.range().getStart()).min().orElseThrow();
        int end = suggestions.stream().mapToInt(s -> s.range().getEnd()).max().orElseThrow();
        // Suggestions starting after the earliest start are dropped and texts stay as written;
        // Brigadier instead expands each one with the command's text so all cover the whole range.
        List<Suggestion> sorted = suggestions.stream()
                .filter(s -> s.range().getStart() == start)
                .sorted((a, b) -> a.text().compareToIgnoreCase(b.text()))
                .map(Suggestion::text).distinct()
                .map(text -> new Suggestion(new StringRange(start, end), text)).toList();
        return new Suggestions(sorted);
    }
}
