// Stand-in for Minecraft's ChunkAccess: what chunk events carry.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
