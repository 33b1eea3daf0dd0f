package net.caldalia.bashcraft.chain;

import java.util.Optional;

public final class TransparentChains {

    private TransparentChains() {}

    /**
     * The chain to run for {@code line}, or empty when it needs no handling: {@code sh} commands,
     * lines that fail to parse, and a single command outside any group.
     */
    public static Optional<Node> detect(String line, int maxSegments) {
        String command = line.strip();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        if (command.equals("sh") || command.startsWith("sh ")) {
            return Optional.empty();
        }

        try {
            Node node = NodeParser.parse(line, NodeParser.Mode.TRANSPARENT, maxSegments);
            // A lone command without groups needs no chain handling, so it is reported as empty.
            return node.commandCount() <= 1 && !node.containsGroup() ? Optional.empty() : Optional.of(node);
        } catch (ChainSyntaxException e) {
            return Optional.empty();
        }
    }
}
