// Stand-in for NeoForge's hooks into the game: each game event becomes a NeoForge event on NeoForge.EVENT_BUS.
package net.neoforged.neoforge.common;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import standin.GameHooks;

/**
 * Posts each hook as a new event on NeoForge.EVENT_BUS and ignores what the post returns. NeoForge
 * lets listeners cancel a death, an attack or an entity use, which has no effect here.
 */
public class CommonHooks implements GameHooks {
    @Override
    public void onRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void onServerStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void onServerStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void onServerTick(MinecraftServer server, boolean end) {
        NeoForge.EVENT_BUS.post(end ? new ServerTickEvent.Post(server) : new ServerTickEvent.Pre(server));
    }

    @Override
    public void onChunkLoad(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, chunk.getLevel()));
    }

    @Override
    public void onLivingDeath(LivingEntity entity) {
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity));
    }

    @Override
    public void onAttackEntity(Player player, Entity target) {
        NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
    }

    @Override
    public void onEntityInteract(Player player, Entity target) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, target));
    }
}
