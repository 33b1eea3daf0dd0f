package net.caldalia.bashcraft.chain;

import java.util.List;

/** A parsed command chain. */
public sealed interface Node permits Node.Command, Node.Pipeline, Node.Sequence, Node.Group, Node.Background {
    /** Number of commands in the chain. */
    int commandCount();

    /** Whether a parenthesized group appears anywhere in the chain. */
    boolean containsGroup();

    /** One command's text. */
    record Command(String text) implements Node {
        /**
         * The counts add up recursively, so a Group or Background counts the commands inside it,
         * which NodeParser checks against maxSegments.
         */
        @Override
        public int commandCount() {
            return 1;
        }

        @Override
        public boolean containsGroup() {
            return false;
        }
    }

    /** Left to right: stage i's stdout feeds stage i+1's stdin. */
    record Pipeline(List<Node> stages) implements Node {
        public Pipeline {
            stages = List.copyOf(stages);
        }

        @Override
        public int commandCount() {
            return stages.stream().mapToInt(Node::commandCount).sum();
        }

        @Override
        public boolean containsGroup() {
            return stages.stream().anyMatch(Node::containsGroup);
        }
    }

    /** Chained nodes; {@code joins[i]} sits between {@code items[i]} and {@code items[i + 1]}. */
    record Sequence(List<Node> items, List<Operator> joins) implements Node {
        public Sequence {
            items = List.copyOf(items);
            joins = List.copyOf(joins);
            // This keeps the rule joins.size() == items.size() - 1; an empty items list is
            // rejected too.
            if (joins.size() != items.size() - 1) {
                throw new IllegalArgumentException("a sequence needs one fewer join than items");
            }
        }

        @Override
        public int commandCount() {
            return items.stream().mapToInt(Node::commandCount).sum();
        }

        @Override
        public boolean containsGroup() {
            return items.stream().anyMatch(Node::containsGroup);
        }
    }

    /** A parenthesized group. */
    record Group(Node body) implements Node {
        @Override
        public int commandCount() {
            return body.commandCount();
        }

        @Override
        public boolean containsGroup() {
            return true;
        }
    }

    /** A job started with {@code &}. */
    record Background(Node body) implements Node {
        @Override
        public int commandCount() {
            return body.commandCount();
        }

        @Override
        public boolean containsGroup() {
            // A Background is not a group by itself; it only reports a group that is in its body.
            return body.containsGroup();
        }
    }
}
