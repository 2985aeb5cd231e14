// Stand-in for Minecraft's BuiltInRegistries: the items of Items plus the other items and the sounds the mod's defaults name.
package net.minecraft.core.registries;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();

    static {
        try {
            for (Field field : Items.class.getFields()) {
                Item item = (Item) field.get(null);
                ITEM.register(item.getId(), item);
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
        // Only these extra items and the two sounds below exist here, unlike Minecraft's
        // registries, which hold every vanilla entry.
        for (String path : List.of("cactus", "rabbit_hide", "dead_bush", "sweet_berries", "coal")) {
            ITEM.register(Identifier.withDefaultNamespace(path), new Item(path));
        }
        for (String path : List.of("event.raid.horn", "ui.toast.challenge_complete")) {
            SOUND_EVENT.register(Identifier.withDefaultNamespace(path), new SoundEvent(Identifier.withDefaultNamespace(path)));
        }
    }

    private BuiltInRegistries() {
    }
}
