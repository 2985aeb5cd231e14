// Stand-in for Minecraft's WanderingTrader: a mob with merchant offers.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Offers start empty and are never filled, while Minecraft's trader extends AbstractVillager and
 * fills its trades on the first getOffers call.
 */
public class WanderingTrader extends Mob {
    private final MerchantOffers offers = new MerchantOffers();

    public WanderingTrader(EntityType<? extends WanderingTrader> type, ServerLevel level) {
        super(type, level);
    }

    public MerchantOffers getOffers() {
        return offers;
    }
}
