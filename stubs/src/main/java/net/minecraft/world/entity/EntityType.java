// Stand-in for Minecraft's EntityType: makes the entities the mod spawns.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.equine.Camel;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.equine.Mule;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<WanderingTrader> WANDERING_TRADER = new EntityType<>(WanderingTrader::new);
    public static final EntityType<Villager> VILLAGER = new EntityType<>(Villager::new);
    public static final EntityType<IronGolem> IRON_GOLEM = new EntityType<>(IronGolem::new);
    public static final EntityType<Pillager> PILLAGER = new EntityType<>(Pillager::new);
    public static final EntityType<Mule> MULE = new EntityType<>(Mule::new);
    public static final EntityType<Llama> LLAMA = new EntityType<>(Llama::new);
    public static final EntityType<Camel> CAMEL = new EntityType<>(Camel::new);
    // Players join through the player list, not through create.
    public static final EntityType<Player> PLAYER = new EntityType<>(null);

    private final BiFunction<EntityType<T>, ServerLevel, T> factory;

    private EntityType(BiFunction<EntityType<T>, ServerLevel, T> factory) {
        this.factory = factory;
    }

    /**
     * A new entity of this type, not yet added to the level.
     */
    public T create(ServerLevel level, EntitySpawnReason reason) {
        // The spawn reason is ignored, and PLAYER, having no factory, throws a
        // NullPointerException here, where Minecraft gives null.
        return factory.apply(this, level);
    }
}
