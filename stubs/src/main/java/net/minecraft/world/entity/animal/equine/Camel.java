// Stand-in for Minecraft's Camel.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Extends Mob directly, unlike Minecraft's Camel, which is an AbstractHorse.
 */
public class Camel extends Mob {
    public Camel(EntityType<? extends Camel> type, ServerLevel level) {
        super(type, level);
    }
}
