/*
 * Serves as the entry point the mod loader creates for the mod id. Its constructor subscribes
 * eight handlers on the NeoForge event bus, and each handler forwards a server-side event to a
 * static method of CaravanManager. Server start passes the game directory, each post-phase server
 * tick passes the server, and chunk loads pass the chunk's inhabited time.
 */
package ru.selrorel.bettercaravans;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(BetterCaravans.MODID)
public class BetterCaravansNeoForge {
    /**
     * Registration happens once per instance; the handlers are instance method references but keep
     * no state of their own.
     */
    public BetterCaravansNeoForge() {
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(this::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(this::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(this::onChunkLoad);
    }

    private void onServerStarted(ServerStartedEvent event) {
        CaravanManager.onServerStarted(event.getServer(), FMLPaths.GAMEDIR.get());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        CaravanManager.onServerStopping();
    }

    /**
     * Only the Post phase is subscribed, so caravan ticking runs at the end of each server tick.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        CaravanManager.tick(event.getServer());
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        CaravanManager.registerCommands(event.getDispatcher());
    }

    private void onAttackEntity(AttackEntityEvent event) {
        // Attacks by anything other than a ServerPlayer are ignored, so only server-side players
        // reach CaravanManager.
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
        // Filters out non-server levels and chunks that are not full LevelChunks, such as proto
        // chunks still being generated.
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            CaravanManager.onChunkLoaded(level, chunk, chunk.getInhabitedTime());
        }
    }
}
