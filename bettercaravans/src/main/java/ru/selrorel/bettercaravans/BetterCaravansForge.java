/*
 * Bridges Forge events to the static methods of CaravanManager, which holds all caravan logic;
 * this class keeps no state of its own. The constructor subscribes eight handlers, and each one
 * only filters its event and forwards the relevant objects. Startup passes the server and game
 * directory, stopping has no arguments, and the per-tick, command, combat, death, interaction and
 * chunk-load hooks run in between.
 */
package ru.selrorel.bettercaravans;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod(BetterCaravans.MODID)
public class BetterCaravansForge {
    /**
     * Forge picks each listener's event type from the parameter type of the method reference, so
     * these handlers need no annotations.
     */
    public BetterCaravansForge() {
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(this::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onAttackEntity);
        MinecraftForge.EVENT_BUS.addListener(this::onLivingDeath);
        MinecraftForge.EVENT_BUS.addListener(this::onEntityInteract);
        MinecraftForge.EVENT_BUS.addListener(this::onChunkLoad);
    }

    private void onServerStarted(ServerStartedEvent event) {
        CaravanManager.onServerStarted(event.getServer(), FMLPaths.GAMEDIR.get());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        CaravanManager.onServerStopping();
    }

    private void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in a START and an END phase, so this check runs the manager once per
        // tick, after the world update.
        if (event.phase == TickEvent.Phase.END) {
            CaravanManager.tick(event.getServer());
        }
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        CaravanManager.registerCommands(event.getDispatcher());
    }

    private void onAttackEntity(AttackEntityEvent event) {
        // Attacks by any other entity type are not forwarded.
        if (event.getEntity() instanceof ServerPlayer player) {
            CaravanManager.onAttackByPlayer(player, event.getTarget());
        }
    }

    private void onLivingDeath(LivingDeathEvent event) {
        CaravanManager.onEntityDeath(event.getEntity());
    }

    private void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        CaravanManager.onPlayerInteractWithEntity(event.getEntity(), event.getTarget());
    }

    private void onChunkLoad(ChunkEvent.Load event) {
        // Only server-side levels and fully built LevelChunks pass, so other chunk types and
        // client levels are ignored.
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            // Inhabited time is the cumulative ticks players have spent near this chunk.
            CaravanManager.onChunkLoaded(level, chunk, chunk.getInhabitedTime());
        }
    }
}
