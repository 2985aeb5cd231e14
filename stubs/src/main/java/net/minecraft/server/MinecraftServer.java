// Stand-in for Minecraft's dedicated server: one overworld, the players, data from the classpath, commands, and the loader's hooks.
package net.minecraft.server;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

import standin.GameHooks;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final GameHooks hooks;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager(resourceManager);
    private final Commands commands = new Commands();

    /**
     * The commands are registered as the server's resources load, before it starts.
     */
    public MinecraftServer(GameHooks hooks, long seed) {
        this.hooks = hooks;
        this.overworld = new ServerLevel(this, Level.OVERWORLD, seed);
        hooks.onRegisterCommands(commands.getDispatcher());
    }

    public GameHooks hooks() {
        return hooks;
    }

    public void start() {
        hooks.onServerStarted(this);
    }

    public void stop() {
        hooks.onServerStopping(this);
    }

    public void tickServer() {
        hooks.onServerTick(this, false);
        // Only time, chunk inhabited time and effects advance between the two hooks here: entities
        // do not move or think, unlike in Minecraft.
        overworld.tick();
        hooks.onServerTick(this, true);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public List<ServerLevel> getAllLevels() {
        // Only the overworld exists here, while Minecraft's server also holds the Nether and the
        // End.
        return List.of(overworld);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, null, PermissionSet.ALL_PERMISSIONS, false);
    }

    /**
     * The console: what the server is told goes to its log.
     */
    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }
}
