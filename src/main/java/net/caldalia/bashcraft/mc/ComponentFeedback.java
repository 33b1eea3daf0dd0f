package net.caldalia.bashcraft.mc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.caldalia.bashcraft.pipe.Feedback;

/**
 * Adapts a captured {@link Component} into the language-free {@link Feedback} the pipe stages
 * understand. A translatable component keeps its key and arguments, with its resolved text alongside.
 * Styling and click events are dropped — only words survive.
 */
public final class ComponentFeedback {
    private ComponentFeedback() {
    }

    public static Feedback toFeedback(Component component) {
        String text = component.getString();
        if (component.getContents() instanceof TranslatableContents translatable) {
            List<Object> args = new ArrayList<>();
            for (Object arg : translatable.getArgs()) {
                // Nested components are converted recursively; anything else becomes its string
                // form.
                args.add(arg instanceof Component nested ? argument(nested) : String.valueOf(arg));
            }
            return new Feedback(translatable.getKey(), args, text);
        }
        // An empty wrapper around a single child reads as that child, keeping the wrapper's full text.
        if (component.getContents() == PlainTextContents.EMPTY
                && component.getSiblings().size() == 1) {
            Feedback inner = toFeedback(component.getSiblings().getFirst());
            // The key and arguments come from the child, but the text stays the wrapper's, which
            // includes any wrapper styling text.
            return new Feedback(inner.key(), inner.args(), text);
        }
        return Feedback.plain(text);
    }

    // An entity argument carries its plain name in the insertion; when that differs from the
    // rendered text, the insertion replaces the text so readers get the name.
    private static Feedback argument(Component component) {
        Feedback feedback = toFeedback(component);
        String names = insertionText(component);
        // If the insertion equals the rendered text, the original feedback is reused unchanged.
        return names.equals(feedback.text()) ? feedback
                : new Feedback(feedback.key(), feedback.args(), names);
    }

    // Names are looked for in order: the insertion on the component itself; the insertion one
    // level down inside "chat.square_brackets"; and the joined insertions of the siblings of an
    // empty wrapper. Anything else degrades to the rendered text.
    private static String insertionText(Component component) {
        String insertion = component.getStyle().getInsertion();
        if (insertion != null) return insertion;
        if (component.getContents() instanceof TranslatableContents translatable
                && translatable.getKey().equals("chat.square_brackets")
                && translatable.getArgs().length == 1
                && translatable.getArgs()[0] instanceof Component nested
                && nested.getStyle().getInsertion() != null) {
            return nested.getStyle().getInsertion();
        }
        if (component.getContents() == PlainTextContents.EMPTY && !component.getSiblings().isEmpty()) {
            StringBuilder out = new StringBuilder();
            // Each sibling is resolved recursively, so nested wrappers contribute their own
            // insertions, joined without separators.
            for (Component sibling : component.getSiblings()) out.append(insertionText(sibling));
            return out.toString();
        }
        return component.getString();
    }
}
