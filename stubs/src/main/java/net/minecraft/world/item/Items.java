// Stand-in for Minecraft's Items: the items the mod names in code.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item WHEAT = new Item("wheat");
    public static final Item HAY_BLOCK = new Item("hay_block");
    public static final Item EMERALD = new Item("emerald");
    public static final Item LEATHER = new Item("leather");
    public static final Item BREAD = new Item("bread");
    public static final Item COBWEB = new Item("cobweb");

    private Items() {
    }
}
