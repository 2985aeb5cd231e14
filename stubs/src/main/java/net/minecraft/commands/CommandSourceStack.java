// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permissions, and where answers go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final CommandSource source;
    private final MinecraftServer server;
    private final Entity entity;
    private final PermissionSet permissions;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, MinecraftServer server, Entity entity, PermissionSet permissions, boolean silent) {
        this.source = source;
        this.server = server;
        this.entity = entity;
        this.permissions = permissions;
        this.silent = silent;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, server, entity, permissions, true);
    }

    public CommandSourceStack withPermission(PermissionSet newPermissions) {
        return new CommandSourceStack(source, server, entity, newPermissions, silent);
    }

    public CommandSourceStack withEntity(Entity newEntity) {
        return new CommandSourceStack(source, server, newEntity, permissions, silent);
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Tells the source; a logged answer to a player also goes to the server console.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (silent) {
            return;
        }
        Component text = message.get();
        source.sendSystemMessage(text);
        // The logged copy goes only to the server console in this stub, while Minecraft also
        // passes logged answers on to operators.
        if (allowLogging && source instanceof ServerPlayer player) {
            server.sendSystemMessage(Component.literal("[" + player.getName() + ": " + text.getString() + "]"));
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            source.sendSystemMessage(message);
        }
    }
}
