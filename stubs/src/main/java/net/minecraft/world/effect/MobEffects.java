// Stand-in for Minecraft's MobEffects: the effect the mod gives raiders.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    public static final Holder<MobEffect> GLOWING = new Holder.Reference<>(ResourceKey.create(Identifier.withDefaultNamespace("glowing")), new MobEffect());

    private MobEffects() {
    }
}
