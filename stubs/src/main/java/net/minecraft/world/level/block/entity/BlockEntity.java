// Stand-in for Minecraft's BlockEntity: the extra state a placed block keeps.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
