// Stand-in for Minecraft's Registry: values looked up by their identifier.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<Identifier, Holder.Reference<T>> entries = new HashMap<>();

    public T register(Identifier id, T value) {
        // A repeated id silently replaces the old entry here, whereas Minecraft refuses
        // duplicates.
        entries.put(id, new Holder.Reference<>(ResourceKey.create(id), value));
        return value;
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(entries.get(id));
    }
}
