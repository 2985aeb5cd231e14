// Stand-in for Forge's LivingDeathEvent: posted when a living entity dies; shaped as NeoForge's stand-in.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingDeathEvent extends net.neoforged.neoforge.event.entity.living.LivingDeathEvent {
    public LivingDeathEvent(LivingEntity entity) {
        super(entity);
    }
}
