// Stand-in for Minecraft's Item: an item kind known by its id.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Identifier id;

    public Item(String path) {
        this.id = Identifier.withDefaultNamespace(path);
    }

    public Identifier getId() {
        return id;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
