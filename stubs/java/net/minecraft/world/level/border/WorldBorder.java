// Stand-in for Minecraft's WorldBorder: a square around the origin.
package net.minecraft.world.level.border;

public class WorldBorder {
    private final double size;

    public WorldBorder(double size) {
        this.size = size;
    }

    public boolean isWithinBounds(double x, double z) {
        // Both edges excluded; Minecraft counts the min edge.
        return Math.abs(x) < size / 2 && Math.abs(z) < size / 2;
    }
}
