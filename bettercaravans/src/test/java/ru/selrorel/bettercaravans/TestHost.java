package ru.selrorel.bettercaravans;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import standin.Launcher;

/**
 * Starts the stand-in server for a test as the host does: the mod class constructed once by its
 * loader, then a fresh server in the test's game directory with the given config file.
 */
final class TestHost {
    private TestHost() {
    }

    static MinecraftServer start(Path gameDir, String config) throws Exception {
        return start(BetterCaravansNeoForge.class, gameDir, config);
    }

    static MinecraftServer start(Class<?> modClass, Path gameDir, String config) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/bettercaravans-common.toml"), config);
        return Launcher.startServer(Launcher.loadMod(modClass.getName()), gameDir, 42L);
    }

    static ServerPlayer player(MinecraftServer server) {
        return server.getPlayerList().getPlayers().get(0);
    }

    static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /**
     * Runs a line as the player's command and gives the last thing the player was told.
     */
    static String command(MinecraftServer server, String line) {
        ServerPlayer player = player(server);
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        return player.getMessages().get(player.getMessages().size() - 1).getString();
    }

    static boolean hasAdvancement(ServerPlayer player, String id) {
        AdvancementHolder advancement = player.level().getServer().getAdvancements().get(Identifier.tryParse(id));
        return player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    /**
     * A resource manager that lists one caravan_trades file with the given text.
     */
    static ResourceManager tradePack(Path dir, String json) throws IOException {
        Path file = Files.writeString(dir.resolve("trades.json"), json);
        return new ResourceManager() {
            @Override
            public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
                try {
                    return Map.of(Identifier.tryParse("test:caravan_trades/trades.json"), new Resource(file.toUri().toURL()));
                } catch (MalformedURLException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        };
    }

    static <T> List<T> entities(MinecraftServer server, Class<T> type) {
        return server.overworld().getAllEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }
}
