// Stand-in for Minecraft's LivingEntity: effects that run out, and death, which the loader hears of.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private boolean dead;

    protected LivingEntity(EntityType<?> type, ServerLevel level) {
        super(type, level);
    }

    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public void tickEffects() {
        effects.values().removeIf(effect -> !effect.tick());
    }

    @Override
    public boolean isAlive() {
        return !dead && super.isAlive();
    }

    /**
     * Dies: the loader's death event is posted while the body is still in the level, then it is
     * taken out.
     */
    public void kill(ServerLevel level) {
        if (!isAlive()) {
            return;
        }
        dead = true;
        level.getServer().hooks().onLivingDeath(this);
        discard();
    }
}
