// Stand-in for Minecraft's ItemStack: an item and a count; air or a count below 1 is empty.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ItemLike;

/**
 * Carries no data components, and copyWithCount on an empty stack makes a new stack, while
 * Minecraft's returns EMPTY.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ItemStack copyWithCount(int newCount) {
        return new ItemStack(item, newCount);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
