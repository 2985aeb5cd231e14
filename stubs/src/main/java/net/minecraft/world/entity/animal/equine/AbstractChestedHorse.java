// Stand-in for Minecraft's AbstractChestedHorse: a saddle and armor slot, and 15 more slots once the inventory is made with a chest.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public abstract class AbstractChestedHorse extends Mob {
    private boolean chest;
    private SimpleContainer inventory = new SimpleContainer(2);

    protected AbstractChestedHorse(EntityType<?> type, ServerLevel level) {
        super(type, level);
    }

    public boolean hasChest() {
        return chest;
    }

    public void setChest(boolean chested) {
        chest = chested;
    }

    /**
     * Makes a new, empty inventory sized for the chest flag; setChest alone leaves the old one.
     */
    protected void createInventory() {
        inventory = new SimpleContainer(chest ? 17 : 2);
    }

    public Container getInventory() {
        return inventory;
    }
}
