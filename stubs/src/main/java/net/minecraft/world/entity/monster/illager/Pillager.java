// Stand-in for Minecraft's Pillager.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Extends Mob directly, unlike Minecraft's Pillager, which is an illager and a raider.
 */
public class Pillager extends Mob {
    public Pillager(EntityType<? extends Pillager> type, ServerLevel level) {
        super(type, level);
    }
}
