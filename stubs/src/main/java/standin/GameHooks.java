// Stand-in host: the points where the game calls into its mod loader, which posts the loader's events.
package standin;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;

public interface GameHooks {
    void onRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    void onServerStarted(MinecraftServer server);

    void onServerStopping(MinecraftServer server);

    /**
     * Called before the levels tick, and again with end true after them.
     */
    void onServerTick(MinecraftServer server, boolean end);

    void onChunkLoad(LevelChunk chunk);

    void onLivingDeath(LivingEntity entity);

    void onAttackEntity(Player player, Entity target);

    void onEntityInteract(Player player, Entity target);
}
