// Stand-in for Minecraft's IronGolem.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Extends Mob directly, unlike Minecraft's IronGolem, which extends AbstractGolem.
 */
public class IronGolem extends Mob {
    public IronGolem(EntityType<? extends IronGolem> type, ServerLevel level) {
        super(type, level);
    }
}
