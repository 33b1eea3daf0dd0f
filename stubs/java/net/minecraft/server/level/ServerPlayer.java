// Stand-in for Minecraft's ServerPlayer: a connected player, the command source of what they type.
package net.minecraft.server.level;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, NameAndId profile) {
        super(profile);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public CommandSource commandSource() {
        return this;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(commandSource(), level(), server, this, nameAndId().name(), getDisplayName(),
                server.getProfilePermissions(nameAndId()), false, CommandResultCallback.EMPTY);
    }

    @Override
    public void sendSystemMessage(Component message) {
        connection.sendSystemMessage(message);
    }

    @Override
    public boolean acceptsSuccess() {
        // Always true here; Minecraft returns the value of the sendCommandFeedback game rule.
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
