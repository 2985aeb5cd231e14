// Stand-in for Forge's AttackEntityEvent: posted when a player attacks an entity; shaped as NeoForge's stand-in.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class AttackEntityEvent extends net.neoforged.neoforge.event.entity.player.AttackEntityEvent {
    public AttackEntityEvent(Player player, Entity target) {
        super(player, target);
    }
}
