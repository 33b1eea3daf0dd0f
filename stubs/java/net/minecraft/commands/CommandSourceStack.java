// Stand-in for Minecraft's CommandSourceStack.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who runs a command, where, with which rights, and where its messages and result go.
 */
public class CommandSourceStack {
    private final CommandSource source;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final Entity entity;
    private final String textName;
    private final Component displayName;
    private final int permissionLevel;
    private final boolean silent;
    private final CommandResultCallback resultCallback;

    public CommandSourceStack(CommandSource source, ServerLevel level, MinecraftServer server, Entity entity,
            String textName, Component displayName, int permissionLevel, boolean silent,
            CommandResultCallback resultCallback) {
        this.source = source;
        this.level = level;
        this.server = server;
        this.entity = entity;
        this.textName = textName;
        this.displayName = displayName;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
        this.resultCallback = resultCallback;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, level, server, entity, textName, displayName, permissionLevel, silent, resultCallback);
    }

    public CommandSourceStack withCallback(CommandResultCallback callback) {
        return new CommandSourceStack(source, level, server, entity, textName, displayName, permissionLevel, silent, callback);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, level, server, entity, textName, displayName, permissionLevel, true, resultCallback);
    }

    public CommandSourceStack withMaximumPermission(int level) {
        return level >= permissionLevel ? this : new CommandSourceStack(source, this.level, server, entity, textName,
                displayName, level, silent, resultCallback);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The player running this source, or null. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public boolean isSilent() {
        return silent;
    }

    public CommandResultCallback callback() {
        return resultCallback;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> messageSupplier, boolean allowLogging) {
        boolean send = this.source.acceptsSuccess() && !this.silent;
        boolean log = allowLogging && this.source.shouldInformAdmins() && !this.silent;
        if (send || log) {
            Component message = messageSupplier.get();
            if (send) {
                this.source.sendSystemMessage(message);
            }
            if (log) {
                this.broadcastToAdmins(message);
            }
        }
    }

    private void broadcastToAdmins(Component message) {
        // Unlike Minecraft, this stub ignores the sendCommandFeedback and logAdminCommands game
        // rules, never echoes the line to the server console, and colours it grey without italics.
        Component shown = Component.translatable("chat.type.admin", getDisplayName(), message).withStyle(ChatFormatting.GRAY);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.commandSource() != this.source && server.getPlayerList().isOp(player.nameAndId())) {
                player.sendSystemMessage(shown);
            }
        }
    }

    public void sendFailure(Component message) {
        if (this.source.acceptsFailure() && !this.silent) {
            this.source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }
}
