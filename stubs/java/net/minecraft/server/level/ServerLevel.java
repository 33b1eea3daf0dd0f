// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The overworld's clock, a world border, and a simple terrain whose height rolls with x and z.
 */
public class ServerLevel {
    private static final DimensionType OVERWORLD = new DimensionType(false);

    private final WorldBorder worldBorder = new WorldBorder(59_999_968);
    private long gameTime;
    private long dayTime = 1000;

    public void tick() {
        gameTime++;
        dayTime++;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public DimensionType dimensionType() {
        return OVERWORLD;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** The terrain is computed, so loading a chunk has nothing to do. */
    public void getChunk(int chunkX, int chunkZ) {
    }

    /** The first free height above the ground of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Every heightmap type gives the same height, unlike Minecraft.
        return 64 + (int) Math.round(8 * Math.sin(x / 16.0) + 8 * Math.cos(z / 16.0));
    }
}
