// Stand-in for Minecraft's ItemCost: the items an offer asks for.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class ItemCost {
    private final ItemStack itemStack;

    public ItemCost(ItemLike item, int count) {
        this.itemStack = new ItemStack(item, count);
    }

    public ItemStack itemStack() {
        return itemStack;
    }
}
