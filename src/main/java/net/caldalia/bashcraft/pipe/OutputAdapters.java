package net.caldalia.bashcraft.pipe;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The single home for known-vanilla command output: every vanilla message whose
 * shape Bashcraft knows is adapted into a typed {@link PipeValue} here, by its
 * translation key and its structured args — never by parsing the rendered text.
 *
 * <p>This is the counterpart to {@link FeedbackExtractor}, which is the best-effort
 * fallback for output without a known key.
 */
final class OutputAdapters {
    private OutputAdapters() {}

    static Optional<PipeValue> adapt(Feedback feedback) {
        // A null key is literal text with no adapter, so empty is returned and the caller falls
        // back to text extraction.
        Function<Feedback, Optional<PipeValue>> adapter = feedback.key() == null ? null : ADAPTERS.get(feedback.key());
        return adapter == null ? Optional.empty() : adapter.apply(feedback);
    }

    // Finds a chat.coordinates message wherever it sits — top-level or nested as an arg —
    // and reads its three args as x, y, z.
    static Optional<PipeValue> coordinates(Feedback feedback) {
        return feedback.find("chat.coordinates")
                .filter(c -> c.args().size() == 3)
                .map(c -> new PipeValue.Coordinates(
                        c.argText(0).orElseThrow(), c.argText(1).orElseThrow(), c.argText(2).orElseThrow()));
    }

    private static Optional<PipeValue> list(Feedback feedback, int index) {
        return feedback.argText(index).map(arg -> arg.isEmpty()
                ? new PipeValue.Items(List.of())
                : new PipeValue.Items(List.of(arg.split(", "))));
    }

    private static Optional<PipeValue> numeric(Feedback feedback, int index) {
        return feedback.argText(index).map(PipeValue.Numeric::new);
    }

    /**
     * The number may carry an exponent and one NBT type suffix, e.g. "1.5e-3f" gives 1.5e-3.
     */
    private static final Pattern NBT_NUMBER = Pattern.compile("(-?\\d+(?:\\.\\d+)?(?:[eE]-?\\d+)?)[bBsSlLfFdD]?");

    // The whole value is an NBT literal, not prose to guess in: a [a, b] list is
    // multi-value; quotes mark a string.
    private static Optional<PipeValue> data(Feedback feedback, int index) {
        return feedback.argText(index).map(String::strip).map(text -> {
            // A bracketed NBT list is tried first, so "[1, 2]" becomes items rather than text.
            var elements = NbtList.elements(text);
            if (elements.isPresent()) return new PipeValue.Items(elements.get());
            Matcher number = NBT_NUMBER.matcher(text);
            if (number.matches()) return new PipeValue.Numeric(number.group(1));
            // Only matching outer quotes are removed, e.g. "'abc'" gives abc; a lone quote
            // character stays as it is.
            boolean quoted = text.length() >= 2
                    && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'"));
            return new PipeValue.Text(quoted ? text.substring(1, text.length() - 1) : text);
        });
    }

    private static final Map<String, Function<Feedback, Optional<PipeValue>>> ADAPTERS = Map.ofEntries(
            // Coordinate-producing messages: the nested chat.coordinates is located by its key.
            Map.entry("commands.locate.structure.success", OutputAdapters::coordinates),
            Map.entry("commands.locate.biome.success", OutputAdapters::coordinates),
            Map.entry("commands.locate.poi.success", OutputAdapters::coordinates),
            // /data: each locator carries the NBT reply at a fixed vanilla arg.
            Map.entry("commands.data.entity.query", f -> data(f, 1)),
            Map.entry("commands.data.block.query", f -> data(f, 3)),
            Map.entry("commands.data.storage.query", f -> data(f, 1)),
            // Single-value numeric replies: the number at a fixed arg.
            Map.entry("commands.time.query", f -> numeric(f, 0)),
            Map.entry("commands.time.query.gametime", f -> numeric(f, 0)),
            Map.entry("commands.time.query.absolute", f -> numeric(f, 1)),
            Map.entry("commands.time.query.timeline", f -> numeric(f, 1)),
            Map.entry("commands.time.query.timeline.repetitions", f -> numeric(f, 1)),
            Map.entry("commands.scoreboard.players.get.success", f -> numeric(f, 1)),
            // Listings whose item list is arg 2.
            Map.entry("commands.list.players", f -> list(f, 2)),
            Map.entry("commands.tag.list.single.success", f -> list(f, 2)),
            Map.entry("commands.tag.list.multiple.success", f -> list(f, 2)),
            Map.entry("commands.team.list.members.success", f -> list(f, 2)),
            // Listings whose item list is arg 1.
            Map.entry("commands.team.list.teams.success", f -> list(f, 1)),
            Map.entry("commands.scoreboard.players.list.success", f -> list(f, 1)),
            // Empty listings resolve to an empty item list.
            Map.entry("commands.tag.list.single.empty", f -> Optional.of(new PipeValue.Items(List.of()))),
            Map.entry("commands.tag.list.multiple.empty", f -> Optional.of(new PipeValue.Items(List.of()))),
            Map.entry("commands.team.list.members.empty", f -> Optional.of(new PipeValue.Items(List.of()))),
            Map.entry("commands.team.list.teams.empty", f -> Optional.of(new PipeValue.Items(List.of()))),
            Map.entry("commands.scoreboard.players.list.empty", f -> Optional.of(new PipeValue.Items(List.of()))));
}
