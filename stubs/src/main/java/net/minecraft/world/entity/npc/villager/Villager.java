// Stand-in for Minecraft's Villager.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Extends Mob directly, unlike Minecraft's Villager, which extends AbstractVillager.
 */
public class Villager extends Mob {
    public Villager(EntityType<? extends Villager> type, ServerLevel level) {
        super(type, level);
    }
}
