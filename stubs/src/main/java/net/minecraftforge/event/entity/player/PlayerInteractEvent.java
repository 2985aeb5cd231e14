// Stand-in for Forge's PlayerInteractEvent: EntityInteract is posted when a player uses an entity; shaped as NeoForge's stand-in.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class PlayerInteractEvent {
    private PlayerInteractEvent() {
    }

    public static class EntityInteract extends net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract {
        public EntityInteract(Player player, Entity target) {
            super(player, target);
        }
    }
}
