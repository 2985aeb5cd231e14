// Stand-in for Minecraft's Player: attacking and using entities, which the loader hears of.
package net.minecraft.world.entity.player;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    protected Player(EntityType<?> type, ServerLevel level) {
        super(type, level);
    }

    /**
     * Swings at an entity: the loader's attack event is posted. Damage is the host's and is not
     * modelled here.
     */
    public void attack(Entity target) {
        level().getServer().hooks().onAttackEntity(this, target);
    }

    /**
     * Uses an entity, as a right click does: the loader's interact event is posted.
     */
    public void interactOn(Entity entity) {
        level().getServer().hooks().onEntityInteract(this, entity);
    }
}
