// Stand-in for Minecraft's Mule.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;

/**
 * Takes a ServerLevel, while Minecraft's constructor takes a Level.
 */
public class Mule extends AbstractChestedHorse {
    public Mule(EntityType<? extends Mule> type, ServerLevel level) {
        super(type, level);
    }
}
