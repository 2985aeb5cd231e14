/*
 * Holds one caravan trade's item ids, counts, use limit, experience, price multiplier and weight.
 */
package ru.selrorel.bettercaravans.trade;

import net.minecraft.resources.Identifier;

public record CaravanTradeEntry(
	Identifier buyItem,
	int buyCount,
	Identifier sellItem,
	int sellCount,
	int maxUses,
	int villagerXp,
	float priceMultiplier,
	int weight
) {
}
