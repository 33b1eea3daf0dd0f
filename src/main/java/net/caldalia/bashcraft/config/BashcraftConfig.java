package net.caldalia.bashcraft.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.caldalia.bashcraft.Bashcraft;

/**
 * The settings in {@code config/bashcraft.json}. A missing file is written out with the defaults;
 * an unreadable one is logged and the defaults are used.
 */
public final class BashcraftConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * volatile so a reload is seen on other threads; load builds the whole object first, so
     * readers never see one half filled.
     */
    private static volatile BashcraftConfig instance = new BashcraftConfig();

    /** Whether chains run without /sh, typed or in function files. */
    public boolean transparentMode = false;
    /** Whether a command that feeds a pipe keeps its output out of chat. */
    public boolean swallowPipedOutput = true;
    /** The most commands one chain may hold. */
    public int maxSegments = 32;
    /** How deep aliases, $(…) and nested /sh may go. */
    public int maxDepth = 8;
    /** The most commands one chain may run, nested chains included. */
    public int maxTotalCommands = 512;
    /** The most waiting chains on the server. */
    public int maxJobs = 64;
    /** The most waiting chains one player may have. */
    public int maxJobsPerPlayer = 8;
    /** The most waiting chains without a player. */
    public int maxServerJobs = 16;
    /** The longest one sleep may wait, in ticks. */
    public int maxSleepTicks = 24000;

    public static BashcraftConfig get() {
        return instance;
    }

    public static void load(Path file) {
        BashcraftConfig config = new BashcraftConfig();
        try {
            if (Files.exists(file)) {
                BashcraftConfig read = GSON.fromJson(Files.readString(file), BashcraftConfig.class);
                // Gson returns null for an empty file, and the defaults stay then. Fields missing
                // from the JSON keep their initial values.
                config = read != null ? read : config;
            } else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(config));
            }
        } catch (IOException | JsonParseException e) {
            // config still holds the fresh defaults here; a failed write of the defaults file also
            // lands here.
            Bashcraft.LOGGER.error("BashCraft: can't read {}, using the defaults", file, e);
        }
        // Published in one assignment, after reading has finished.
        instance = config;
    }
}
