// Stand-in for Minecraft's Llama.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;

/**
 * A chested llama gets the fixed chest size here, while Minecraft's llama gets chest slots that
 * scale with its strength.
 */
public class Llama extends AbstractChestedHorse {
    public Llama(EntityType<? extends Llama> type, ServerLevel level) {
        super(type, level);
    }
}
