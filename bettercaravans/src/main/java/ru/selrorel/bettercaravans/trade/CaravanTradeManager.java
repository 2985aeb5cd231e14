/*
 * Builds a shared static list of caravan trades from every caravan_trades resource ending in
 * .json, one entry per object in a file's trades array. reload rebuilds the list and getEntries
 * returns a copy; both lock on the class, so readers never see a half-built list.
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

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import ru.selrorel.bettercaravans.BetterCaravans;

public final class CaravanTradeManager {
	private static final Gson GSON = new Gson();
	/**
	 * Only changed inside reload, under the class lock.
	 */
	private static final List<CaravanTradeEntry> ENTRIES = new ArrayList<>();

	private CaravanTradeManager() {
	}

	public static synchronized void reload(ResourceManager resourceManager) {
		// Clearing first makes a reload replace the old set, so trades from removed files
		// disappear.
		ENTRIES.clear();

		try {
			Map<Identifier, Resource> resources = resourceManager.listResources(
				"caravan_trades",
				location -> location.getPath().endsWith(".json")
			);

			for (Map.Entry<Identifier, Resource> pair : resources.entrySet()) {
				Resource resource = pair.getValue();
				// Errors are caught per file, so other files still load, and trades this file
				// added before failing stay in the list.
				try (InputStreamReader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
					JsonElement json = JsonParser.parseReader(reader);
					if (!json.isJsonObject()) {
						continue;
					}

					JsonObject root = json.getAsJsonObject();
					// Null when the key is absent; a non-array value throws and is caught below.
					JsonArray trades = root.getAsJsonArray("trades");
					if (trades == null) {
						continue;
					}

					for (JsonElement tradeElement : trades) {
						if (!tradeElement.isJsonObject()) {
							continue;
						}

						JsonObject trade = tradeElement.getAsJsonObject();
						// Missing ids take defaults; tryParse returns null for a malformed id,
						// dropping only that trade.
						Identifier buyItem = Identifier.tryParse(getString(trade, "buy_item", "minecraft:emerald"));
						Identifier sellItem = Identifier.tryParse(getString(trade, "sell_item", "minecraft:bread"));

						if (buyItem == null || sellItem == null) {
							continue;
						}

						// Out-of-range numbers are clamped rather than rejected: buy_count 0
						// becomes 1, villager_xp -3 becomes 0.
						ENTRIES.add(new CaravanTradeEntry(
							buyItem,
							Math.max(1, getInt(trade, "buy_count", 1)),
							sellItem,
							Math.max(1, getInt(trade, "sell_count", 1)),
							Math.max(1, getInt(trade, "max_uses", 12)),
							Math.max(0, getInt(trade, "villager_xp", 2)),
							Math.max(0.0F, getFloat(trade, "price_multiplier", 0.05F)),
							Math.max(1, getInt(trade, "weight", 1))
						));
					}
				} catch (Exception exception) {
					BetterCaravans.LOGGER.error("Failed to parse caravan trades from {}", pair.getKey(), exception);
				}
			}
		} catch (Exception exception) {
			BetterCaravans.LOGGER.error("Failed to reload caravan trades", exception);
		}

		// Fall back to a default trade when nothing valid was loaded
		if (ENTRIES.isEmpty()) {
			// Also reached when listing fails; its counts of 3 and 8 differ from the per-field
			// default of 1.
			ENTRIES.add(new CaravanTradeEntry(
				Identifier.tryParse("minecraft:emerald"),
				3,
				Identifier.tryParse("minecraft:bread"),
				8,
				12,
				2,
				0.05F,
				1
			));
		}

		BetterCaravans.LOGGER.info("Loaded {} caravan trade entries", ENTRIES.size());
	}

	public static synchronized List<CaravanTradeEntry> getEntries() {
		// The copy is taken under the lock, so later reloads leave the caller's list unchanged.
		return Collections.unmodifiableList(new ArrayList<>(ENTRIES));
	}

	/**
	 * A present value of the wrong type can throw, which skips the rest of that file.
	 */
	private static String getString(JsonObject json, String key, String fallback) {
		return json.has(key) ? json.get(key).getAsString() : fallback;
	}

	private static int getInt(JsonObject json, String key, int fallback) {
		return json.has(key) ? json.get(key).getAsInt() : fallback;
	}

	private static float getFloat(JsonObject json, String key, float fallback) {
		return json.has(key) ? json.get(key).getAsFloat() : fallback;
	}
}
