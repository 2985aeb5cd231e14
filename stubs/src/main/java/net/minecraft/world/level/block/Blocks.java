// Stand-in for Minecraft's Blocks: the ground, water and the blocks of a caravan stop.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;

/**
 * WATER is made to block motion here, which Minecraft's water does not.
 */
public final class Blocks {
    public static final Block AIR = new Block("air", false, Fluids.EMPTY);
    public static final Block GRASS_BLOCK = new Block("grass_block", true, Fluids.EMPTY);
    public static final Block WATER = new Block("water", true, Fluids.WATER);
    public static final Block CAMPFIRE = new Block("campfire", true, Fluids.EMPTY);
    public static final Block OAK_LOG = new Block("oak_log", true, Fluids.EMPTY);
    public static final Block OAK_FENCE = new Block("oak_fence", true, Fluids.EMPTY);
    public static final Block HAY_BLOCK = new Block("hay_block", true, Fluids.EMPTY);
    public static final Block COBWEB = new Block("cobweb", false, Fluids.EMPTY);
    public static final Block BARREL = new Block("barrel", true, Fluids.EMPTY) {
        @Override
        public BlockEntity newBlockEntity() {
            return new BarrelBlockEntity();
        }
    };

    private Blocks() {
    }
}
