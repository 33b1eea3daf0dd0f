// Stand-in for Minecraft's (integrated) server.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.scores.Scoreboard;

/**
 * Loads functions and commands, then ticks 20 times a second on its own thread, running the tasks
 * handed to it between ticks.
 */
public class MinecraftServer {
    /**
     * The tick length is fixed here; in Minecraft the tick rate can be changed with the /tick
     * command.
     */
    private static final long TICK_NANOS = 50_000_000L;

    private final Path gameDir;
    private final PlayerList playerList = new PlayerList(this);
    private final CommandStorage commandStorage = new CommandStorage();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerLevel overworld = new ServerLevel();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerFunctionLibrary functions;
    private Commands commands;
    private Thread serverThread;
    private volatile boolean running;

    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir;
    }

    public void start() {
        functions = new ServerFunctionLibrary(gameDir.resolve("world").resolve("datapacks"));
        commands = new Commands(Commands.CommandSelection.INTEGRATED);
        // Only SERVER_STARTING fires here, on the calling thread and before the server thread
        // exists; with Fabric on Minecraft it fires on the server thread, and SERVER_STARTED
        // follows once the server has loaded.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        running = true;
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
    }

    private void runServer() {
        long next = System.nanoTime();
        while (running) {
            runTasks();
            overworld.tick();
            // Only END_SERVER_TICK fires here; Fabric on Minecraft also fires START_SERVER_TICK at
            // the start of each tick.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            next += TICK_NANOS;
            while (running && System.nanoTime() < next) {
                runTasks();
                LockSupport.parkNanos(1_000_000L);
            }
        }
        runTasks();
        // SERVER_STOPPING never fires here; Fabric on Minecraft fires it before the server shuts
        // down, then SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    private void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /** Stops ticking and waits for the server thread to finish. */
    public void stop() {
        running = false;
        try {
            serverThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the task now on the server thread, or queues it for the server thread. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(task.get());
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandStorage getCommandStorage() {
        return commandStorage;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerFunctionLibrary getFunctions() {
        return functions;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public int getProfilePermissions(NameAndId profile) {
        return playerList.getOpLevel(profile);
    }
}
