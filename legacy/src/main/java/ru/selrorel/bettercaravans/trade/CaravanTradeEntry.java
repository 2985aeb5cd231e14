/*
 * One trade offer: the item and count paid, the item and count given, a use limit, XP, a price
 * multiplier and a weight.
 */
package ru.selrorel.bettercaravans.trade;

import net.minecraft.resources.ResourceLocation;

public record CaravanTradeEntry(
    ResourceLocation buyItem,
    int buyCount,
    ResourceLocation sellItem,
    int sellCount,
    int maxUses,
    int villagerXp,
    float priceMultiplier,
    int weight
) {}
