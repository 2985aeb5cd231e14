// Stand-in for Minecraft's ResourceKey: the name of a registered thing, such as a level or a biome.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
    public static <T> ResourceKey<T> create(Identifier identifier) {
        return new ResourceKey<>(identifier);
    }
}
