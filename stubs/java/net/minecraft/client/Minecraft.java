// Stand-in for Minecraft's client: the local player and what the screen shows, line by line.
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    private final Consumer<String> screen;

    public Minecraft(Consumer<String> screen) {
        this.screen = screen;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Puts a line on the screen. */
    public void show(String line) {
        screen.accept(line);
    }
}
