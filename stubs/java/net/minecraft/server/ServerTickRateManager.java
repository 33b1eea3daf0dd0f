// Stand-in for Minecraft's ServerTickRateManager: this stand-in has no /tick command, so the game never freezes.
package net.minecraft.server;

public class ServerTickRateManager {
    public boolean runsNormally() {
        return true;
    }
}
