// Stand-in host: the launcher that plays a mod loader and a dedicated server for one @Mod class.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.common.ForgeHooks;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.CommonHooks;

public final class Launcher {
    /**
     * Where the operator joins, and where the world's one village stands.
     */
    public static final BlockPos SPAWN = new BlockPos(0, ServerLevel.GROUND_HEIGHT, 0);
    public static final BlockPos VILLAGE = new BlockPos(96, ServerLevel.GROUND_HEIGHT, 48);

    private static final Map<String, GameHooks> LOADED = new HashMap<>();

    private Launcher() {
    }

    /**
     * Arguments: the @Mod class, then the game directory (run by default). Each line on standard
     * input runs as a command of the player, but for use, which right-clicks the nearest wandering
     * trader; stop, or the end of input, stops the server.
     */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = startServer(loadMod(args[0]), Path.of(args.length > 1 ? args[1] : "run"), new Random().nextLong());
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line.trim());
                }
                lines.add("stop");
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }, "Console");
        console.setDaemon(true);
        console.start();

        int shown = 0;
        boolean running = true;
        while (running) {
            long tickStart = System.currentTimeMillis();
            for (String line = lines.poll(); running && line != null; line = lines.poll()) {
                if (line.equals("stop")) {
                    server.stop();
                    running = false;
                } else if (line.equals("use")) {
                    use(player);
                } else if (!line.isEmpty()) {
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
                }
                shown = showMessages(player, shown);
            }
            if (running) {
                server.tickServer();
            }
            shown = showMessages(player, shown);
            Thread.sleep(Math.max(0L, 50L - (System.currentTimeMillis() - tickStart)));
        }
    }

    /**
     * Prints what the player was told since the first message not yet shown; gives the new count.
     */
    private static int showMessages(ServerPlayer player, int shown) {
        for (; shown < player.getMessages().size(); shown++) {
            System.out.println("[to " + player.getName() + "] " + player.getMessages().get(shown).getString());
        }
        return shown;
    }

    /**
     * The player uses the nearest wandering trader, as a right click does, and sees its offers as
     * the trading screen lists them.
     */
    private static void use(ServerPlayer player) {
        WanderingTrader nearest = null;
        for (Entity entity : player.level().getAllEntities()) {
            if (entity instanceof WanderingTrader trader && (nearest == null || trader.distanceToSqr(player) < nearest.distanceToSqr(player))) {
                nearest = trader;
            }
        }
        if (nearest == null) {
            System.out.println("[screen] No wandering trader to use");
            return;
        }
        player.interactOn(nearest);
        for (MerchantOffer offer : nearest.getOffers()) {
            System.out.println("[screen] " + offer.getCostA() + " for " + offer.getResult());
        }
    }

    /**
     * Constructs the @Mod class once per JVM, as its loader does, and gives the hooks of the
     * loader whose @Mod it carries.
     */
    public static synchronized GameHooks loadMod(String className) throws ReflectiveOperationException {
        GameHooks hooks = LOADED.get(className);
        if (hooks == null) {
            Class<?> modClass = Class.forName(className);
            if (modClass.isAnnotationPresent(net.neoforged.fml.common.Mod.class)) {
                hooks = new CommonHooks();
            } else if (modClass.isAnnotationPresent(net.minecraftforge.fml.common.Mod.class)) {
                hooks = new ForgeHooks();
            } else {
                throw new IllegalArgumentException(className + " carries no @Mod");
            }
            modClass.getConstructor().newInstance();
            LOADED.put(className, hooks);
        }
        return hooks;
    }

    /**
     * Starts a server in the game directory as a dedicated server does: its world with the
     * village, the start event, then one operator joining at the spawn with the chunks around.
     */
    public static MinecraftServer startServer(GameHooks hooks, Path gameDir, long seed) {
        FMLPaths.loadAbsolutePaths(gameDir);
        MinecraftServer server = new MinecraftServer(hooks, seed);
        server.overworld().addStructure(StructureTags.VILLAGE, VILLAGE);
        server.start();
        ServerPlayer player = new ServerPlayer(server.overworld(), "Dev", PermissionSet.forLevel(PermissionLevel.OWNERS));
        player.setPos(SPAWN.getX() + 0.5D, SPAWN.getY(), SPAWN.getZ() + 0.5D);
        server.getPlayerList().placeNewPlayer(player);
        return server;
    }
}
