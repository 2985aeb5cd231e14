// Stand-in for Minecraft's ServerAdvancementManager: the advancements of data/<namespace>/advancement/*.json, with their criteria.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    public ServerAdvancementManager(ResourceManager resourceManager) {
        for (Map.Entry<Identifier, Resource> file : resourceManager.listResources("advancement", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getKey().getNamespace(), path.substring("advancement/".length(), path.length() - ".json".length()));
            try (Reader reader = new InputStreamReader(file.getValue().open(), StandardCharsets.UTF_8)) {
                // Only the criterion names are read here, and display, parent, rewards and
                // requirements are ignored, unlike Minecraft, which parses the whole advancement.
                JsonObject criteria = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("criteria");
                advancements.put(id, new AdvancementHolder(id, new ArrayList<>(criteria.keySet())));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
