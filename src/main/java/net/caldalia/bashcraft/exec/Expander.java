package net.caldalia.bashcraft.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.caldalia.bashcraft.chain.Quotes;
import net.caldalia.bashcraft.pipe.PipeValue;

/**
 * $ expansion: variables, $?, $(cmd), {x} placeholders and positionals. The
 * result keeps track of which spans were inserted by a reference and which
 * were typed, so later checks can tell them apart.
 *
 * Single quotes protect their contents from everything here, $ included;
 * double quotes do not stop $ expansion.
 */
public final class Expander {

    /** The most $ references one line may hold. */
    public static final int MAX_REFERENCES = 256;

    /** The longest an expanded line may get, in characters. */
    public static final int MAX_LENGTH = 32767;

    /** What one $ reference is. */
    public enum Kind {
        VARIABLE,
        STATUS,
        SUBSTITUTION,
        ESCAPED_DOLLAR,
        PLACEHOLDER,
        ESCAPED_PLACEHOLDER,
        /** $1..$9, $@, $# and ${1}-style, present only with positionals active. */
        POSITIONAL,
        /** A $ the expander cannot make sense of; the body says what is wrong. */
        BAD
    }

    /** One reference, located by its start and end. */
    public record Reference(int start, int end, Kind kind, String body) {}

    /**
     * What is piped into a chain stage.
     *
     * @param value the value placeholders read
     * @param result what {result} reads
     */
    public record PipeInput(PipeValue value, int result) {}

    /** Runs a $(...) body's pipeline and returns its joined success output. */
    @FunctionalInterface
    public interface Substituter {
        String run(String body) throws ExpansionException;
    }

    private static final Pattern PLACEHOLDER =
            Pattern.compile("\\{(x|y|z|value|result)}");
    /** Characters backslashed when an inserted value goes through another
        tokenizing pass. */
    private static final String ESCAPED_IN_NESTED = "\\&|;()$";
    /** One plain word, or a list of plain words each shaped like a number. */
    private static final Pattern PLAIN = Pattern.compile(
            "[A-Za-z0-9_.:~^+\\-]*"
            + "|(?:[~^]?[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)?)(?: (?:[~^]?[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)?))+");

    /** The error for a player's value that is not plain. */
    static final String NOT_PLAIN =
            "a value from a player can only be one plain word or a list of numbers here";
    /** A variable name: plain, or carrying exactly one my. or global. scope. */
    private static final Pattern NAME =
            Pattern.compile("(?:(?:my|global)\\.)?[A-Za-z_][A-Za-z0-9_]*");

    /** $1..$9, with or without the braces, and its ${1:-default} form. */
    private static final Pattern POSITIONAL_BRACE =
            Pattern.compile("([1-9])(?::-(.*))?", Pattern.DOTALL);

    private Expander() {}

    /**
     * Finds the $ references in a line, in left-to-right order.
     *
     * @param line the whole typed line
     * @return the references found
     */
    public static List<Reference> scan(String line) {
        return scan(line, false);
    }

    /**
     * Finds the $ references in a line, in left-to-right order.
     *
     * @param line the whole typed line
     * @param placeholders whether {x} placeholders are live here
     * @return the references found
     */
    public static List<Reference> scan(String line, boolean placeholders) {
        return scan(line, placeholders, false);
    }

    /**
     * Finds the $ references in a line, in left-to-right order.
     *
     * @param line the whole typed line
     * @param placeholders whether {x} placeholders are live here
     * @param positionals whether $1..$9, $@, $# and their braces are live here
     * @return the references found
     */
    public static List<Reference> scan(String line, boolean placeholders,
            boolean positionals) {
        // Escapes and quote state are handled before anything else, so a \$ or a \{x} is never
        // mistaken for a live reference and a $ inside single quotes is never seen.
        List<Reference> found = new ArrayList<>();
        boolean inDouble = false;
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            // \$ is always a literal dollar; inside double quotes the escaped
            // character is skipped too, so a \" does not close them, while
            // outside only the backslash itself is skipped
            if (c == '\\' && i + 1 < line.length()) {
                if (line.charAt(i + 1) == '$') {
                    found.add(
                            new Reference(i, i + 2, Kind.ESCAPED_DOLLAR, "$"));
                    i += 2;
                    continue;
                }
                int skip = inDouble ? 2 : 1;
                // \{x} and \{value} stand for themselves and never look live
                Matcher escaped = PLACEHOLDER.matcher(line)
                        .region(i + 1, line.length());
                // An escaped placeholder is only reported where placeholders are live; elsewhere
                // \{x} is ordinary text and keeps its backslash.
                if (placeholders && escaped.lookingAt()) {
                    found.add(new Reference(i, escaped.end(),
                            Kind.ESCAPED_PLACEHOLDER, escaped.group()));
                    i = escaped.end();
                    continue;
                }
                i += skip;
                continue;
            }
            // a placeholder is a whole {keyword} on its own; outside a chained
            // stage it does not match and stays ordinary text.
            if (placeholders && c == '{') {
                Matcher placeholder =
                        PLACEHOLDER.matcher(line).region(i, line.length());
                // A brace that does not form a whole keyword, such as {xy} or {, falls through and
                // stays ordinary text.
                if (placeholder.lookingAt()) {
                    found.add(new Reference(i, placeholder.end(), Kind.PLACEHOLDER,
                            placeholder.group(1)));
                    i = placeholder.end();
                    continue;
                }
            }
            if (c == '"') {
                // only a quote that would open one toggles; tokenizer rule
                if (inDouble) {
                    inDouble = false;
                } else if (Quotes.opensQuote(line, i)) {
                    inDouble = true;
                }
                i++;
                continue;
            }
            // single quotes freeze $ only outside double quotes
            if (c == '\'' && !inDouble && Quotes.opensQuote(line, i)) {
                // An unclosed single quote freezes the rest of the line, so no $ after it expands.
                int close = Quotes.closingQuote(line, i);
                i = close < 0 ? line.length() : close + 1;
                continue;
            }
            // A $ that starts no reference, such as a trailing $ or $ followed by a space, is left
            // as a literal character.
            if (c == '$') {
                Reference reference = reference(line, i, positionals);
                if (reference != null) {
                    found.add(reference);
                    i = reference.end();
                    continue;
                }
            }
            i++;
        }
        return found;
    }

    /**
     * Whether a line has a positional reference the expander would act on,
     * outside single quotes, anywhere including inside $( ) recursively.
     *
     * @param line the line to check
     * @return whether positionals are live in it
     */
    public static boolean hasPositionals(String line) {
        // Substitution bodies are searched recursively because they expand with the same
        // positionals; for example $(echo $1) counts as using $1.
        for (Reference reference : scan(line, false, true)) {
            if (reference.kind() == Kind.POSITIONAL
                    || (reference.kind() == Kind.SUBSTITUTION
                    && hasPositionals(reference.body()))) {
                return true;
            }
        }
        return false;
    }

    /** The reference starting at the $ at index i, or null. */
    private static Reference reference(String line, int i, boolean positionals) {
        // A lone $ at the end of the line is literal text.
        if (i + 1 >= line.length()) {
            return null;
        }
        char next = line.charAt(i + 1);
        if (next == '?') {
            return new Reference(i, i + 2, Kind.STATUS, "?");
        }
        // $0 is not positional; only the digits 1 to 9 are, so $10 reads as $1 followed by a
        // literal 0.
        if (positionals && (next == '@' || next == '#'
                || next >= '1' && next <= '9')) {
            return new Reference(i, i + 2, Kind.POSITIONAL,
                    String.valueOf(next));
        }
        if (next == '(') {
            // The end of a substitution comes from the quote-aware scanner, so a ) inside quotes
            // in the body does not close it.
            int close = Quotes.substitutionEnd(line, i);
            return close < 0
                    ? new Reference(i, line.length(), Kind.BAD, "unclosed $(")
                    : new Reference(i, close + 1, Kind.SUBSTITUTION,
                            line.substring(i + 2, close));
        }
        if (next == '{') {
            // The first } closes the braces, so ${a}b} reads as ${a} followed by b}.
            int close = line.indexOf('}', i + 2);
            // one name inside the braces; nested forms are not supported
            if (close >= 0 && NAME.matcher(line.substring(i + 2, close)).matches()) {
                return new Reference(i, close + 1, Kind.VARIABLE,
                        line.substring(i + 2, close));
            }
            if (positionals && close >= 0) {
                Matcher braced = POSITIONAL_BRACE.matcher(
                        line.substring(i + 2, close));
                if (braced.matches()) {
                    return new Reference(i, close + 1, Kind.POSITIONAL,
                            line.substring(i + 2, close));
                }
            }
            // An unclosed ${ takes the rest of the line, so nothing after it is scanned.
            return new Reference(i, close < 0 ? line.length() : close + 1,
                    Kind.BAD, "bad ${…}");
        }
        // bare $name reads from any scope (read-through)
        Matcher match = NAME.matcher(line).region(i + 1, line.length());
        return match.lookingAt()
                ? new Reference(i, match.end(), Kind.VARIABLE, match.group())
                : null;
    }

    /** A positional reference's value, gated like a substitution's output. */
    private static Part positional(String body, Arguments args,
            boolean elevated) throws ExpansionException {
        List<String> words = args.words();
        if (body.equals("@")) {
            boolean untrusted = args.anyUntrusted();
            return new Part(checked(String.join(" ", words), elevated && untrusted),
                    true, !untrusted);
        }
        if (body.equals("#")) {
            return new Part(Integer.toString(words.size()), true, true);
        }
        Matcher parts = POSITIONAL_BRACE.matcher(body);
        // The scan has already matched this body against the same pattern, so the match always
        // succeeds here and groups 1 and 2 are set as the scan saw them.
        parts.matches();
        // The digit is turned into a zero-based index: $1 reads word 0 and $9 reads word 8.
        int n = parts.group(1).charAt(0) - '1';
        if (n < words.size()) {
            boolean untrusted = args.untrusted().get(n);
            return new Part(checked(words.get(n), elevated && untrusted), true,
                    !untrusted);
        }
        // The :- default applies only when the argument is missing, and the text is used exactly
        // as typed.
        if (parts.group(2) != null) {
            return new Part(parts.group(2), true, true);
        }
        throw new ExpansionException("$" + parts.group(1) + " is not set");
    }

    /**
     * Expands all $ references in the line, with nothing piped in, and lets
     * the text pass through unescaped.
     *
     * @param line the whole typed line
     * @param variables where names resolve
     * @param result the value $? reads
     * @param substituter runs each $(...) body
     * @return the line with every reference replaced
     * @throws ExpansionException if a variable is unset or a substitution fails
     */
    public static String expand(String line, Variables variables, int result,
            Substituter substituter) throws ExpansionException {
        return expand(line, variables, result, substituter, null, false);
    }

    /**
     * Expands all $ references in the line.
     *
     * @param line the whole typed line
     * @param variables where names resolve
     * @param result the value $? reads
     * @param substituter runs each $(...) body
     * @param input what the stage was piped, or null if not a chained stage
     * @param escapeValues true when the expanded line will be run as a command
     * @return the line with every reference replaced
     * @throws ExpansionException if a variable is unset or a substitution fails
     */
    public static String expand(String line, Variables variables, int result,
            Substituter substituter, PipeInput input,
            boolean escapeValues) throws ExpansionException {
        return expandParts(line, variables, result, substituter, input)
                .join(escapeValues);
    }

    /**
     * One span of expanded text and where it came from.
     *
     * @param text the expanded text
     * @param inserted whether this part came from a reference, not typed text
     * @param trusted whether the text may be used without the plain-value check
     */
    public record Part(String text, boolean inserted, boolean trusted) {
        public Part(String text, boolean inserted) {
            this(text, inserted, !inserted);
        }
    }

    /** An expanded line with the origin of each part kept alongside the text. */
    public static final class Expansion {

        private final List<Part> parts;

        private Expansion(List<Part> parts) {
            this.parts = List.copyOf(parts);
        }

        /** The expanded text, escaping inserted spans when the line runs on. */
        public String join(boolean escapeValues) throws ExpansionException {
            StringBuilder out = new StringBuilder();
            for (Part part : parts) {
                out.append(escapeValues && part.inserted()
                        ? Expander.escape(part.text()) : part.text());
                checkLength(out);
            }
            return out.toString();
        }

        /**
         * Returns whether inserted text overlaps the span under inspection.
         *
         * @param start the span's start in the expanded text
         * @param end the span's end in the expanded text
         * @return whether inserted text overlaps that span
         */
        public boolean insertedOverlaps(int start, int end) {
            return overlaps(start, end, false);
        }

        /**
         * Returns whether an untrusted inserted value overlaps the span.
         *
         * @param start the span's start in the expanded text
         * @param end the span's end in the expanded text
         * @return whether an untrusted inserted part overlaps that span
         */
        public boolean untrustedOverlaps(int start, int end) {
            return overlaps(start, end, true);
        }

        private boolean overlaps(int start, int end, boolean untrustedOnly) {
            int position = 0;
            for (Part part : parts) {
                int partEnd = position + part.text().length();
                if (part.inserted() && (!untrustedOnly || !part.trusted())
                        && position < end && start < partEnd) {
                    return true;
                }
                position = partEnd;
            }
            return false;
        }
    }

    /**
     * Expands a line without throwing away inserted-text origin.
     *
     * @param line the whole typed line
     * @param variables where names resolve
     * @param result the value $? reads
     * @param substituter runs each $(...) body
     * @param input what the stage was piped, or null if not a chained stage
     * @return the expanded line with part origins
     * @throws ExpansionException if a variable is unset or a substitution fails
     */
    public static Expansion expandParts(String line, Variables variables,
            int result, Substituter substituter, PipeInput input)
            throws ExpansionException {
        return expandParts(line, variables, result, substituter, input, null);
    }

    /**
     * Expands a line without throwing away inserted-text origin.
     *
     * @param line the whole typed line
     * @param variables where names resolve
     * @param result the value $? reads
     * @param substituter runs each $(...) body
     * @param input what the stage was piped, or null if not a chained stage
     * @param positionals the positional parameters in scope, or null when none
     * @return the expanded line with part origins
     * @throws ExpansionException if a variable is unset or a substitution fails
     */
    public static Expansion expandParts(String line, Variables variables,
            int result, Substituter substituter, PipeInput input,
            Arguments positionals)
            throws ExpansionException {
        // Placeholders are live only in a chained stage, meaning input is not null, and
        // positionals only when arguments are given.
        List<Reference> references = scan(line, input != null,
                positionals != null);
        if (references.size() > MAX_REFERENCES) {
            throw new ExpansionException(
                    "too many $ references (max " + MAX_REFERENCES + ")");
        }
        List<Part> parts = new ArrayList<>();
        int length = 0;
        boolean placed = false;
        int last = 0;
        for (Reference reference : references) {
            // Literal text between references keeps inserted false, and so trusted true, which
            // lets the overlap checks tell typed text from inserted text.
            parts.add(new Part(line.substring(last, reference.start()), false));
            Part expanded = switch (reference.kind()) {
                case VARIABLE -> {
                    // A bare name is looked up in any scope; a my. or global. prefix picks one
                    // scope.
                    Variables.Ref ref = Variables.ref(reference.body(), Variables.Scope.ANY);
                    String value = variables.get(ref.scope(), ref.name())
                            .orElseThrow(() -> new ExpansionException(
                                    "$" + reference.body() + " is not set"));
                    boolean trusted =
                            variables.trusted(ref.scope(), ref.name());
                    // A value counts as untrusted only when the store says so, and then it must be
                    // plain, for example foo or 1 2 3.
                    yield new Part(checked(value, !trusted), true, trusted);
                }
                case STATUS -> new Part(Integer.toString(result), true, true);
                case SUBSTITUTION -> new Part(
                        checked(substituter.run(reference.body()),
                                variables.elevated()),
                        true, !variables.elevated());
                case ESCAPED_DOLLAR -> new Part("$", false);
                case PLACEHOLDER -> {
                    placed = true;
                    yield new Part(
                            checked(placeholder(reference.body(), input),
                                    variables.elevated()),
                            true, !variables.elevated());
                }
                // the backslash is dropped and {x} stays literal text
                case ESCAPED_PLACEHOLDER -> new Part(reference.body(), false);
                case POSITIONAL -> positional(reference.body(), positionals,
                        variables.elevated());
                case BAD -> throw new ExpansionException(reference.body());
            };
            parts.add(expanded);
            // The running length counts the typed gap plus the expanded text, so an overlong
            // result fails before any later reference runs; escaping can still make the final text
            // longer, and join checks that again.
            length += reference.start() - last + expanded.text().length();
            if (length > MAX_LENGTH) {
                throw new ExpansionException("expansion longer than "
                        + MAX_LENGTH + " characters");
            }
            last = reference.end();
        }
        parts.add(new Part(line.substring(last), false));
        // no {x} written: the piped value becomes the stage's last argument
        if (input != null && !placed) {
            stripTrailing(parts);
            parts.add(new Part(" ", false));
            parts.add(new Part(checked(input.value().asArgument(),
                    variables.elevated()), true, !variables.elevated()));
        }
        Expansion expansion = new Expansion(parts);
        // This runs the final length check without escaping; the returned parts are otherwise
        // unchanged.
        expansion.join(false);
        return expansion;
    }

    /** Removes trailing whitespace from the end of the parts, dropping parts
        that are left empty. */
    private static void stripTrailing(List<Part> parts) {
        while (!parts.isEmpty()) {
            // Parts that become empty after stripping are dropped. If every part is blank the list
            // ends up empty, and the piped value then follows a single space.
            Part last = parts.removeLast();
            String stripped = last.text().stripTrailing();
            if (!stripped.isEmpty()) {
                // The stripped part keeps its origin and trust flags so the overlap checks still
                // report correctly.
                parts.add(new Part(stripped, last.inserted(), last.trusted()));
                return;
            }
        }
    }

    private static String checked(String value, boolean untrusted)
            throws ExpansionException {
        if (untrusted && !PLAIN.matcher(value).matches()) {
            throw new ExpansionException(NOT_PLAIN);
        }
        return value;
    }

    private static String placeholder(String body, PipeInput input)
            throws ExpansionException {
        if (body.equals("result")) {
            // {result} reads the integer result and never goes through the pipe value.
            return Integer.toString(input.result());
        }
        return input.value().placeholder(body).orElseThrow(() -> new ExpansionException(
                "{" + body + "} is not available from " + input.value().describe()));
    }

    /**
     * Escapes already-expanded text for one more tokenizing pass: characters
     * in the nested set get a backslash, and text containing a quote
     * character is refused.
     */
    private static String escape(String text) throws ExpansionException {
        // Quotes are refused outright rather than escaped, because the nested tokenizer would
        // treat them as quote marks.
        if (text.indexOf('"') >= 0 || text.indexOf('\'') >= 0) {
            throw new ExpansionException("a value with quotes can't go into a"
                    + " command that runs other commands");
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (ESCAPED_IN_NESTED.indexOf(c) >= 0) {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    private static void checkLength(StringBuilder out) throws ExpansionException {
        if (out.length() > MAX_LENGTH) {
            throw new ExpansionException("expansion longer than " + MAX_LENGTH + " characters");
        }
    }

    /**
     * The line with every expansion range masked to zero, so splitting and
     * redirect detection never act on expanded characters.
     *
     * @param line the whole typed line
     * @return a same-length version safe to hand to the splitter
     */
    public static String mask(String line) {
        // Each masked character is replaced in place, so the length and all indexes stay the same
        // as the typed line.
        StringBuilder out = new StringBuilder(line);
        // Placeholders and positionals are not scanned here, so they are never masked.
        for (Reference reference : scan(line)) {
            // escaped dollars and bad references are left as typed
            if (reference.kind() == Kind.ESCAPED_DOLLAR
                    || reference.kind() == Kind.BAD) {
                continue;
            }
            for (int i = reference.start(); i < reference.end(); i++) {
                out.setCharAt(i, '0');
            }
        }
        return out.toString();
    }
}
