// Stand-in for Minecraft's PlayerAdvancements: one player's progress, awarded criterion by criterion.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, holder -> new AdvancementProgress(holder.criteria()));
    }

    /**
     * The player is told when this criterion completes the advancement.
     */
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress current = getOrStartProgress(advancement);
        boolean wasDone = current.isDone();
        if (!current.grantProgress(criterion)) {
            return false;
        }
        if (!wasDone && current.isDone()) {
            // Only this player gets the message, and no rewards are granted, unlike Minecraft,
            // which can announce to every player and grants the advancement's rewards.
            player.sendSystemMessage(Component.literal(player.getName() + " has made the advancement [" + advancement.id() + "]"));
        }
        return true;
    }
}
