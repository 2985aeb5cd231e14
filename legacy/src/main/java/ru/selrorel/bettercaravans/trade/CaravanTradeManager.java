/*
 * Loads trade definitions from JSON resources in the caravan_trades folder into a shared static
 * list, and hands out read-only snapshots of that list. reload clears the list and reads every
 * matching resource's trades array. For each usable trade it fills in defaults, clamps the numbers
 * and adds one entry. If nothing survives, it adds a single built-in trade. reload and getEntries
 * both synchronize on the class, so a reader never sees the list half rebuilt.
 */
package ru.selrorel.bettercaravans.trade;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import ru.selrorel.bettercaravans.BetterCaravans;

public final class CaravanTradeManager {
    private static final Gson GSON = new Gson();
    /**
     * Only reload changes this list, and once reload returns the list holds at least one entry.
     */
    private static final List<CaravanTradeEntry> ENTRIES = new ArrayList<>();

    private CaravanTradeManager() {
    }

    public static synchronized void reload(ResourceManager resourceManager) {
        // Clearing first stops entries from an earlier load mixing with new ones, even when every
        // file fails.
        ENTRIES.clear();

        try {
            // Only paths ending in .json are opened; other files in the folder are ignored.
            Map<ResourceLocation, Resource> resources = resourceManager.listResources(
                "caravan_trades",
                location -> location.getPath().endsWith(".json")
            );

            for (Map.Entry<ResourceLocation, Resource> pair : resources.entrySet()) {
                Resource resource = pair.getValue();
                // A failure anywhere in one file, including malformed JSON, is logged for that
                // file alone, and the loop moves on to the next file.
                try (InputStreamReader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    JsonElement json = JsonParser.parseReader(reader);
                    if (!json.isJsonObject()) {
                        continue;
                    }

                    JsonObject root = json.getAsJsonObject();
                    // Gson returns null when the key is absent, so that file is skipped; a value
                    // that is not an array throws and lands in the per-file catch.
                    JsonArray trades = root.getAsJsonArray("trades");
                    if (trades == null) {
                        continue;
                    }

                    // Trades are added one by one, so if a later trade throws, for example on a
                    // string where a number belongs, the earlier trades from that file are kept
                    // and the rest are lost.
                    for (JsonElement tradeElement : trades) {
                        if (!tradeElement.isJsonObject()) {
                            continue;
                        }

                        JsonObject trade = tradeElement.getAsJsonObject();
                        // A missing key defaults to emerald or bread; tryParse returns null for an
                        // invalid id, which drops only this trade.
                        ResourceLocation buyItem = ResourceLocation.tryParse(getString(trade, "buy_item", "minecraft:emerald"));
                        ResourceLocation sellItem = ResourceLocation.tryParse(getString(trade, "sell_item", "minecraft:bread"));

                        if (buyItem == null || sellItem == null) {
                            continue;
                        }

                        // Counts, uses and weight are raised to at least 1, and XP and the
                        // multiplier to at least 0: buy_count 0 becomes 1, and price_multiplier
                        // -0.5 becomes 0.0.
                        ENTRIES.add(new CaravanTradeEntry(
                            buyItem,
                            Math.max(1, getInt(trade, "buy_count", 1)),
                            sellItem,
                            Math.max(1, getInt(trade, "sell_count", 1)),
                            Math.max(1, getInt(trade, "max_uses", 12)),
                            Math.max(0, getInt(trade, "villager_xp", 2)),
                            Math.max(0.0f, getFloat(trade, "price_multiplier", 0.05f)),
                            Math.max(1, getInt(trade, "weight", 1))
                        ));
                    }
                } catch (Exception exception) {
                    BetterCaravans.LOGGER.error("Failed to parse caravan trades from {}", pair.getKey(), exception);
                }
            }
        } catch (Exception exception) {
            // Reached when listing the resources fails; entries added before the failure are kept.
            BetterCaravans.LOGGER.error("Failed to reload caravan trades", exception);
        }

        // Fall back to a single default trade when no valid entries were loaded
        if (ENTRIES.isEmpty()) {
            // Unlike the per-trade defaults, which price one for one, this fallback asks 3
            // emeralds for 8 bread.
            ENTRIES.add(new CaravanTradeEntry(
                ResourceLocation.tryParse("minecraft:emerald"),
                3,
                ResourceLocation.tryParse("minecraft:bread"),
                8,
                12,
                2,
                0.05f,
                1
            ));
        }

        BetterCaravans.LOGGER.info("Loaded {} caravan trade entries", ENTRIES.size());
    }

    public static synchronized List<CaravanTradeEntry> getEntries() {
        // The copy is made under the lock and then wrapped, so callers can neither change the list
        // nor see a later reload change it.
        return Collections.unmodifiableList(new ArrayList<>(ENTRIES));
    }

    private static String getString(JsonObject json, String key, String fallback) {
        // The fallback applies only when the key is absent; an explicit JSON null or a wrongly
        // typed value makes the getAs call throw, which ends the parsing of that file.
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static int getInt(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    private static float getFloat(JsonObject json, String key, float fallback) {
        return json.has(key) ? json.get(key).getAsFloat() : fallback;
    }
}
