// Stand-in for Minecraft's StructureTags.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = new TagKey<>(Identifier.withDefaultNamespace("village"));

    private StructureTags() {
    }
}
