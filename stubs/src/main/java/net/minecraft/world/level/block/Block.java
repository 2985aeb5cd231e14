// Stand-in for Minecraft's Block: its id, whether it blocks motion, the fluid in it and its block entity.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public class Block {
    private final Identifier id;
    private final boolean blocksMotion;
    private final Fluid fluid;
    private final BlockState defaultState = new BlockState(this);

    public Block(String path, boolean blocksMotion, Fluid fluid) {
        this.id = Identifier.withDefaultNamespace(path);
        this.blocksMotion = blocksMotion;
        this.fluid = fluid;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }

    public Fluid getFluid() {
        return fluid;
    }

    /**
     * Null for a block without a block entity.
     */
    public BlockEntity newBlockEntity() {
        return null;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
