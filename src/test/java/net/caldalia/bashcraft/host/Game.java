package net.caldalia.bashcraft.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.impl.game.GameSession;
import net.fabricmc.loader.impl.launch.knot.Knot;

/**
 * The game the README starts, in a fresh folder holding the given files: one operator typing at
 * the chat box. The mod reads its config once per JVM, so a test class starts one game.
 */
final class Game implements AutoCloseable {
    /**
     * Lines may be added by the game while a test thread reads or polls the list.
     */
    private final List<String> screen = new CopyOnWriteArrayList<>();
    private final Path dir;
    private final GameSession session;

    private Game(Path dir) {
        this.dir = dir;
        // Every line the game shows, box or chat, lands in screen.
        session = Knot.launch(dir, screen::add);
    }

    static Game start(Map<String, String> files) {
        try {
            Path dir = Files.createTempDirectory("bashcraft");
            for (Map.Entry<String, String> file : files.entrySet()) {
                // Parent folders are created first so nested keys like config/bashcraft.json can
                // be written.
                Files.createDirectories(dir.resolve(file.getKey()).getParent());
                Files.writeString(dir.resolve(file.getKey()), file.getValue());
            }
            return new Game(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Types a line; what the screen showed for it: the chat box, then what the chat received. */
    List<String> type(String line) {
        // Only lines added after this point count; lines arriving later, as from background jobs,
        // need chatReceives.
        int from = screen.size();
        session.type(line);
        return List.copyOf(screen.subList(from, screen.size()));
    }

    /** The chat lines of what type showed. */
    List<String> chat(String line) {
        // 6 is the length of "chat: ".
        return type(line).stream().filter(shown -> shown.startsWith("chat: ")).map(shown -> shown.substring(6)).toList();
    }

    /** Waits up to the given seconds for the chat to receive a line. */
    boolean chatReceives(String line, int seconds) throws InterruptedException {
        // 20 polls of 50 ms make one second; a matching line shown earlier also counts.
        for (int i = 0; i < seconds * 20; i++) {
            if (screen.contains("chat: " + line)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** A file of the game's folder, as the game wrote it. */
    String file(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    /** The game's class loader, where the mod's client state lives. */
    ClassLoader loader() {
        // Classes loaded through this loader share the game's static state.
        return session.getClass().getClassLoader();
    }

    @Override
    public void close() {
        session.close();
    }
}
