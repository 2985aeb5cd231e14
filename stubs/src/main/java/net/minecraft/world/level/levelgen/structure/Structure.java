// Stand-in for Minecraft's Structure: only named by structure tags here.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
