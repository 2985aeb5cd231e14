// Stand-in for Forge's hooks into the game: each game event becomes a Forge event on MinecraftForge.EVENT_BUS.
package net.minecraftforge.common;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import standin.GameHooks;

/**
 * Turns each hook into a new Forge-named event on MinecraftForge.EVENT_BUS and ignores what the
 * post returns. In Forge, listeners can cancel the death, attack and entity-use events to stop the
 * action, which cannot happen here.
 */
public class ForgeHooks implements GameHooks {
    @Override
    public void onRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void onServerStarted(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void onServerStopping(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void onServerTick(MinecraftServer server, boolean end) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(end ? TickEvent.Phase.END : TickEvent.Phase.START, server));
    }

    @Override
    public void onChunkLoad(LevelChunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, chunk.getLevel()));
    }

    @Override
    public void onLivingDeath(LivingEntity entity) {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity));
    }

    @Override
    public void onAttackEntity(Player player, Entity target) {
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
    }

    @Override
    public void onEntityInteract(Player player, Entity target) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, target));
    }
}
