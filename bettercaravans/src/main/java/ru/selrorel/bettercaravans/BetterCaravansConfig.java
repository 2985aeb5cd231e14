/*
 * Loads the mod's settings from a TOML file in the game directory's config folder into public
 * static fields that the rest of the mod reads directly. load opens the file and reads each key
 * through typed getters that write a default for any absent key. Before the lists are read, it
 * converts older per-item biome loot keys into list keys. It then clamps the count ranges and
 * saves, so the file ends up holding every option. The fields are shared global state and hold
 * Java defaults until load runs; isLoaded reports whether a full pass ever finished.
 */
package ru.selrorel.bettercaravans;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Static-only holder; each successful load call reassigns every field, so a second call replaces
 * all values.
 */
public final class BetterCaravansConfig {
    /**
     * Set only at the very end of a load that threw nothing and never reset to false, so a failed
     * reload after a success leaves it true.
     */
    private static boolean loaded;

    /**
     * Spawning settings; like every field below, they stay zero, false or null until load has run.
     */
    public static int minSpawnDelaySeconds;
    public static int maxSpawnDelaySeconds;
    public static double spawnChance;
    public static double minDistanceBetweenCaravans;
    public static double spawnMinDistance;
    public static double spawnMaxDistance;
    public static double despawnDistance;
    public static int caravanLifespanDays;
    public static int villageSearchRadius;
    public static double caravanMoveSpeed;
    public static double villagerMoveSpeed;
    public static double raiderMoveSpeed;
    public static int caravanWanderMinSeconds;
    public static int caravanWanderMaxSeconds;
    public static double caravanWanderMinDistance;
    public static double caravanWanderMaxDistance;
    public static int caravanPauseCheckIntervalSeconds;
    public static double caravanPauseChance;
    public static int caravanPauseMinSeconds;
    public static int caravanPauseMaxSeconds;

    /**
     * Composition settings; the villager, animal and chested-animal min/max pairs are clamped by
     * load after reading.
     */
    public static int minVillagers;
    public static int maxVillagers;
    public static int minAnimals;
    public static int maxAnimals;
    public static boolean enableChestedAnimals;
    public static int minChestedAnimals;
    public static int maxChestedAnimals;
    public static boolean enableChestedAnimalLoot;
    public static int chestedLootWheatMin;
    public static int chestedLootWheatMax;
    public static int chestedLootHayMin;
    public static int chestedLootHayMax;
    public static int chestedLootEmeraldMin;
    public static int chestedLootEmeraldMax;
    public static int chestedLootLeatherMin;
    public static int chestedLootLeatherMax;
    public static boolean enableBiomeChestedAnimalLoot;
    /**
     * Biome loot lists of strings in the comma-joined form item id, minimum, maximum, as the
     * defaults show; entries are trimmed but not parsed here.
     */
    public static List<String> temperateChestLoot;
    public static List<String> desertChestLoot;
    public static List<String> coldChestLoot;
    public static boolean enableBiomeSpecificAnimals;
    public static boolean enableGolemGuard;
    public static double golemSpawnChance;

    /**
     * Trade count range; both default to 10, so by default the range holds a single value.
     */
    public static int minTrades;
    public static int maxTrades;

    /**
     * Mini_Raid settings, including the raider count pair that load clamps and sound ids kept as
     * plain strings.
     */
    public static boolean enableMiniRaids;
    public static int checkIntervalTicks;
    public static double playerDetectionRadius;
    public static int raidTriggerSeconds;
    public static double raidChance;
    public static double raidSpawnRadius;
    public static int minRaiders;
    public static int maxRaiders;
    public static int xpRewardForRaid;
    public static int xpRewardForAdvancement;
    public static int minDiscountPercent;
    public static int maxDiscountPercent;
    public static String raidRewardAdvancementId;
    public static String raidWinSound;
    public static double soundRadius;
    public static boolean enableRaidersGlow;
    public static int raidersGlowDurationTicks;
    public static boolean enableRaidStartSound;
    public static String raidStartSound;
    public static float raidStartSoundVolume;
    public static float raidStartSoundPitch;
    public static double raidStartSoundRadius;

    /**
     * WorldGen settings; load clamps none of these min/max pairs.
     */
    public static boolean enableCaravanStops;
    public static double structureGenerationChance;
    public static int minStopChunkDistance;
    public static int stopHayBalesMin;
    public static int stopHayBalesMax;
    public static boolean stopBarrelEnabled;
    public static int stopBarrelWheatMin;
    public static int stopBarrelWheatMax;
    public static int stopBarrelEmeraldMin;
    public static int stopBarrelEmeraldMax;
    public static int stopMinPlayerDistance;
    public static int stopPlacementsPerTick;
    public static int stopWaterAvoidRadius;

    /**
     * Read from the Commands section and false unless the file sets it.
     */
    public static boolean enableCommands;

    private BetterCaravansConfig() {
    }

    /**
     * Any exception is caught and logged, including I/O errors and a ClassCastException from a
     * wrongly typed value in getDouble, getFloat, getBoolean or getString. Fields assigned before
     * the failure keep their new values and the rest keep their previous ones.
     */
    public static void load(Path gameDir) {
        try {
            Path configDir = gameDir.resolve("config");
            // createDirectories does nothing if the folder already exists, so repeated loads don't
            // fail here.
            Files.createDirectories(configDir);
            Path configPath = configDir.resolve("bettercaravans-common.toml");
            // autosave lets the set calls made by the getters reach the file, and REPLACE makes a
            // save overwrite the file instead of appending to it.
            CommentedFileConfig config = CommentedFileConfig.builder(configPath)
                    .sync()
                    .autosave()
                    .writingMode(WritingMode.REPLACE)
                    .build();
            // Reads the existing file so contains() in the getters sees the values already on
            // disk; keys absent from it are filled with defaults below.
            config.load();

            // Delay bounds are in seconds and are not clamped against each other, unlike the count
            // pairs further down.
            minSpawnDelaySeconds = getInt(config, "Spawning.min_spawn_delay_seconds", 600);
            maxSpawnDelaySeconds = getInt(config, "Spawning.max_spawn_delay_seconds", 1200);
            spawnChance = getDouble(config, "Spawning.spawn_chance", 0.65D);
            minDistanceBetweenCaravans = getDouble(config, "Spawning.min_distance_between_caravans", 180D);
            spawnMinDistance = getDouble(config, "Spawning.spawn_min_distance", 64D);
            spawnMaxDistance = getDouble(config, "Spawning.spawn_max_distance", 140D);
            despawnDistance = getDouble(config, "Spawning.despawn_distance", 220D);
            caravanLifespanDays = getInt(config, "Spawning.caravan_lifespan_days", 4);
            villageSearchRadius = getInt(config, "Spawning.village_search_radius", 160);
            caravanMoveSpeed = getDouble(config, "Spawning.caravan_move_speed", 0.24D);
            villagerMoveSpeed = getDouble(config, "Spawning.villager_move_speed", 0.18D);
            raiderMoveSpeed = getDouble(config, "Spawning.raider_move_speed", 0.65D);
            caravanWanderMinSeconds = getInt(config, "Spawning.caravan_wander_min_seconds", 45);
            caravanWanderMaxSeconds = getInt(config, "Spawning.caravan_wander_max_seconds", 120);
            caravanWanderMinDistance = getDouble(config, "Spawning.caravan_wander_min_distance", 40D);
            caravanWanderMaxDistance = getDouble(config, "Spawning.caravan_wander_max_distance", 96D);
            caravanPauseCheckIntervalSeconds = getInt(config, "Spawning.caravan_pause_check_interval_seconds", 18);
            caravanPauseChance = getDouble(config, "Spawning.caravan_pause_chance", 0.12D);
            caravanPauseMinSeconds = getInt(config, "Spawning.caravan_pause_min_seconds", 2);
            caravanPauseMaxSeconds = getInt(config, "Spawning.caravan_pause_max_seconds", 5);

            minVillagers = getInt(config, "Composition.min_villagers", 2);
            maxVillagers = getInt(config, "Composition.max_villagers", 3);
            minAnimals = getInt(config, "Composition.min_animals", 1);
            maxAnimals = getInt(config, "Composition.max_animals", 2);
            enableChestedAnimals = getBoolean(config, "Composition.enable_chested_animals", true);
            minChestedAnimals = getInt(config, "Composition.min_chested_animals", 1);
            maxChestedAnimals = getInt(config, "Composition.max_chested_animals", 2);
            enableChestedAnimalLoot = getBoolean(config, "Composition.enable_chested_animal_loot", true);
            chestedLootWheatMin = getInt(config, "Composition.chested_loot_wheat_min", 4);
            chestedLootWheatMax = getInt(config, "Composition.chested_loot_wheat_max", 14);
            chestedLootHayMin = getInt(config, "Composition.chested_loot_hay_min", 1);
            chestedLootHayMax = getInt(config, "Composition.chested_loot_hay_max", 4);
            chestedLootEmeraldMin = getInt(config, "Composition.chested_loot_emerald_min", 0);
            chestedLootEmeraldMax = getInt(config, "Composition.chested_loot_emerald_max", 3);
            chestedLootLeatherMin = getInt(config, "Composition.chested_loot_leather_min", 0);
            chestedLootLeatherMax = getInt(config, "Composition.chested_loot_leather_max", 5);
            enableBiomeChestedAnimalLoot = getBoolean(config, "Composition.enable_biome_chested_animal_loot", true);
            // Runs before the three list reads, which would write default lists: a file with the
            // older per-item keys gets its lists built from them, and the reads below return those
            // lists.
            migrateLegacyBiomeLoot(config);
            // This assignment replaces the immutable list that migrateLegacyBiomeLoot may have put
            // in the field with a fresh ArrayList built from the stored entries.
            temperateChestLoot = getStringList(config, "Composition.temperate_chest_loot", List.of(
                    "minecraft:wheat,6,16",
                    "minecraft:hay_block,1,4",
                    "minecraft:emerald,1,4"
            ));
            desertChestLoot = getStringList(config, "Composition.desert_chest_loot", List.of(
                    "minecraft:cactus,4,14",
                    "minecraft:rabbit_hide,1,5",
                    "minecraft:dead_bush,1,4"
            ));
            coldChestLoot = getStringList(config, "Composition.cold_chest_loot", List.of(
                    "minecraft:sweet_berries,4,12",
                    "minecraft:coal,2,10",
                    "minecraft:leather,1,6"
            ));
            enableBiomeSpecificAnimals = getBoolean(config, "Composition.enable_biome_specific_animals", true);
            enableGolemGuard = getBoolean(config, "Composition.enable_golem_guard", true);
            golemSpawnChance = getDouble(config, "Composition.golem_spawn_chance", 0.35D);

            minTrades = getInt(config, "Trading.min_trades", 10);
            // With both defaults at 10, normalizeMaxCount leaves the range at 10..10; a file with
            // min 12 and max 8 ends up as 12..12.
            maxTrades = getInt(config, "Trading.max_trades", 10);

            enableMiniRaids = getBoolean(config, "Mini_Raid.enable_mini_raids", true);
            // 40 ticks is two seconds at Minecraft's usual 20 ticks per second.
            checkIntervalTicks = getInt(config, "Mini_Raid.check_interval_ticks", 40);
            playerDetectionRadius = getDouble(config, "Mini_Raid.player_detection_radius", 24D);
            raidTriggerSeconds = getInt(config, "Mini_Raid.raid_trigger_seconds", 25);
            raidChance = getDouble(config, "Mini_Raid.raid_chance", 0.06D);
            raidSpawnRadius = getDouble(config, "Mini_Raid.raid_spawn_radius", 22D);
            minRaiders = getInt(config, "Mini_Raid.min_raiders", 2);
            maxRaiders = getInt(config, "Mini_Raid.max_raiders", 5);
            xpRewardForRaid = getInt(config, "Mini_Raid.xp_reward_for_raid", 8);
            xpRewardForAdvancement = getInt(config, "Mini_Raid.xp_reward_for_advancement", 14);
            minDiscountPercent = getInt(config, "Mini_Raid.min_discount_percent", 50);
            maxDiscountPercent = getInt(config, "Mini_Raid.max_discount_percent", 60);
            // Kept as a raw string; nothing here checks that it is a valid resource id.
            raidRewardAdvancementId = getString(config, "Mini_Raid.raid_reward_advancement_id", "bettercaravans:savior_of_caravan");
            raidWinSound = getString(config, "Mini_Raid.raid_win_sound", "minecraft:ui.toast.challenge_complete");
            soundRadius = getDouble(config, "Mini_Raid.sound_radius", 40D);
            enableRaidersGlow = getBoolean(config, "Mini_Raid.enable_raiders_glow", true);
            raidersGlowDurationTicks = getInt(config, "Mini_Raid.raiders_glow_duration_ticks", 200);
            enableRaidStartSound = getBoolean(config, "Mini_Raid.enable_raid_start_sound", true);
            raidStartSound = getString(config, "Mini_Raid.raid_start_sound", "minecraft:event.raid.horn");
            // Volume and pitch go through getFloat, which narrows any stored number, so a 1 in the
            // file reads as 1.0F.
            raidStartSoundVolume = getFloat(config, "Mini_Raid.raid_start_sound_volume", 1.0F);
            raidStartSoundPitch = getFloat(config, "Mini_Raid.raid_start_sound_pitch", 1.0F);
            raidStartSoundRadius = getDouble(config, "Mini_Raid.raid_start_sound_radius", 48D);

            enableCaravanStops = getBoolean(config, "WorldGen.enable_caravan_stops", true);
            // The default of 0.005 is read as a double with no range check.
            structureGenerationChance = getDouble(config, "WorldGen.structure_generation_chance", 0.005D);
            minStopChunkDistance = getInt(config, "WorldGen.min_stop_chunk_distance", 32);
            stopHayBalesMin = getInt(config, "WorldGen.stop_hay_bales_min", 2);
            stopHayBalesMax = getInt(config, "WorldGen.stop_hay_bales_max", 5);
            stopBarrelEnabled = getBoolean(config, "WorldGen.stop_barrel_enabled", true);
            stopBarrelWheatMin = getInt(config, "WorldGen.stop_barrel_wheat_min", 6);
            stopBarrelWheatMax = getInt(config, "WorldGen.stop_barrel_wheat_max", 20);
            stopBarrelEmeraldMin = getInt(config, "WorldGen.stop_barrel_emerald_min", 1);
            stopBarrelEmeraldMax = getInt(config, "WorldGen.stop_barrel_emerald_max", 4);
            stopMinPlayerDistance = getInt(config, "WorldGen.stop_min_player_distance", 128);
            stopPlacementsPerTick = getInt(config, "WorldGen.stop_placements_per_tick", 2);
            stopWaterAvoidRadius = getInt(config, "WorldGen.stop_water_avoid_radius", 6);

            enableCommands = getBoolean(config, "Commands.enable_commands", false);

            // Each min is clamped before its max so that the max comparison uses the clamped
            // value. For example, min -2 and max -5 become 0 and 0, and min 3 and max 1 become 3
            // and 3.
            minVillagers = normalizeMinCount(minVillagers);
            maxVillagers = normalizeMaxCount(minVillagers, maxVillagers);
            minAnimals = normalizeMinCount(minAnimals);
            maxAnimals = normalizeMaxCount(minAnimals, maxAnimals);
            minChestedAnimals = normalizeMinCount(minChestedAnimals);
            maxChestedAnimals = normalizeMaxCount(minChestedAnimals, maxChestedAnimals);
            minTrades = normalizeMinCount(minTrades);
            maxTrades = normalizeMaxCount(minTrades, maxTrades);
            minRaiders = normalizeMinCount(minRaiders);
            maxRaiders = normalizeMaxCount(minRaiders, maxRaiders);

            // Writes the defaults and migrated lists added during this pass back to disk before
            // the file handle is closed.
            config.save();
            config.close();
            // Reached only when nothing above threw, so isLoaded is true only after a full read,
            // clamp and save.
            loaded = true;
        } catch (Exception exception) {
            // Logged rather than rethrown, so callers see the failure only through isLoaded or the
            // field values.
            BetterCaravans.LOGGER.error("Failed to load config", exception);
        }
    }

    /**
     * False before any call to load and after a first call that failed.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * An absent key is written with its default so the saved file lists it; a present key goes
     * straight to the library's getInt.
     */
    private static int getInt(CommentedFileConfig config, String path, int def) {
        if (!config.contains(path)) {
            config.set(path, def);
            return def;
        }
        return config.getInt(path);
    }

    /**
     * Reading through Number accepts both TOML integers and floats, so a stored 180 returns 180.0.
     * A non-numeric stored value throws ClassCastException at the assignment, which load catches.
     */
    private static double getDouble(CommentedFileConfig config, String path, double def) {
        if (!config.contains(path)) {
            config.set(path, def);
            return def;
        }
        Number value = config.get(path);
        // A null value falls back to the default without writing it to the file.
        return value == null ? def : value.doubleValue();
    }

    /**
     * Follows the same rules as getDouble but narrows with floatValue, so a stored 0.5 returns
     * 0.5F.
     */
    private static float getFloat(CommentedFileConfig config, String path, float def) {
        if (!config.contains(path)) {
            config.set(path, def);
            return def;
        }
        Number value = config.get(path);
        return value == null ? def : value.floatValue();
    }

    /**
     * A stored non-boolean value throws ClassCastException at the assignment below.
     */
    private static boolean getBoolean(CommentedFileConfig config, String path, boolean def) {
        if (!config.contains(path)) {
            config.set(path, def);
            return def;
        }
        Boolean value = config.get(path);
        // A null value yields false whatever def is, so a key that defaults to true reads as false
        // in that case.
        return value != null && value;
    }

    /**
     * A stored number or other non-string throws ClassCastException at the assignment; a null
     * value falls back to def.
     */
    private static String getString(CommentedFileConfig config, String path, String def) {
        if (!config.contains(path)) {
            config.set(path, def);
            return def;
        }
        String value = config.get(path);
        return value == null ? def : value;
    }

    /**
     * Returns a new mutable list on each call, and the config always gets its own copy, so
     * changing the returned list never touches the stored one.
     */
    private static List<String> getStringList(CommentedFileConfig config, String path, List<String> def) {
        if (!config.contains(path)) {
            config.set(path, new ArrayList<>(def));
            return new ArrayList<>(def);
        }

        Object raw = config.get(path);
        // Only a TOML array is accepted; any other stored type, such as a single string, is
        // replaced by the default list at the end.
        if (raw instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object value : list) {
                if (value != null) {
                    // Non-string elements are converted to text, so a number 5 becomes "5", and
                    // trimming turns " minecraft:coal,2,10 " into "minecraft:coal,2,10".
                    String text = String.valueOf(value).trim();
                    if (!text.isEmpty()) {
                        result.add(text);
                    }
                }
            }
            // An empty array, or one holding only nulls or blanks, counts as unset: the default is
            // written and returned.
            if (result.isEmpty()) {
                config.set(path, new ArrayList<>(def));
                return new ArrayList<>(def);
            }
            // The cleaned list is returned but not written back, so the file keeps its untrimmed
            // entries.
            return result;
        }

        config.set(path, new ArrayList<>(def));
        return new ArrayList<>(def);
    }

    /**
     * For each biome list key absent from a file that has that biome's older per-item keys, builds
     * a three-entry list from the per-item id/min/max keys and stores it under the list key.
     * Reading those per-item keys also writes any missing ones with their defaults.
     */
    private static void migrateLegacyBiomeLoot(CommentedFileConfig config) {
        // The presence of item_1_id alone is enough to trigger the conversion, and the legacy keys
        // stay in the file alongside the new list.
        if (!config.contains("Composition.temperate_chest_loot") && config.contains("Composition.temperate_loot_item_1_id")) {
            String t1 = getString(config, "Composition.temperate_loot_item_1_id", "minecraft:wheat");
            int t1min = getInt(config, "Composition.temperate_loot_item_1_min", 6);
            int t1max = getInt(config, "Composition.temperate_loot_item_1_max", 16);
            String t2 = getString(config, "Composition.temperate_loot_item_2_id", "minecraft:hay_block");
            int t2min = getInt(config, "Composition.temperate_loot_item_2_min", 1);
            int t2max = getInt(config, "Composition.temperate_loot_item_2_max", 4);
            String t3 = getString(config, "Composition.temperate_loot_item_3_id", "minecraft:emerald");
            int t3min = getInt(config, "Composition.temperate_loot_item_3_min", 1);
            int t3max = getInt(config, "Composition.temperate_loot_item_3_max", 4);
            // For example, item 1 stored as minecraft:wheat with 6 and 16 becomes the entry
            // "minecraft:wheat,6,16", the same format as the default list; min and max are not
            // checked against each other.
            temperateChestLoot = List.of(
                    toLootEntry(t1, t1min, t1max),
                    toLootEntry(t2, t2min, t2max),
                    toLootEntry(t3, t3min, t3max)
            );
            // Stored as an ArrayList copy so that the later getStringList read finds a List and
            // keeps these entries.
            config.set("Composition.temperate_chest_loot", new ArrayList<>(temperateChestLoot));
        }

        // Same conversion as the temperate block, using the desert defaults for any missing item
        // keys.
        if (!config.contains("Composition.desert_chest_loot") && config.contains("Composition.desert_loot_item_1_id")) {
            String d1 = getString(config, "Composition.desert_loot_item_1_id", "minecraft:cactus");
            int d1min = getInt(config, "Composition.desert_loot_item_1_min", 4);
            int d1max = getInt(config, "Composition.desert_loot_item_1_max", 14);
            String d2 = getString(config, "Composition.desert_loot_item_2_id", "minecraft:rabbit_hide");
            int d2min = getInt(config, "Composition.desert_loot_item_2_min", 1);
            int d2max = getInt(config, "Composition.desert_loot_item_2_max", 5);
            String d3 = getString(config, "Composition.desert_loot_item_3_id", "minecraft:dead_bush");
            int d3min = getInt(config, "Composition.desert_loot_item_3_min", 1);
            int d3max = getInt(config, "Composition.desert_loot_item_3_max", 4);
            desertChestLoot = List.of(
                    toLootEntry(d1, d1min, d1max),
                    toLootEntry(d2, d2min, d2max),
                    toLootEntry(d3, d3min, d3max)
            );
            config.set("Composition.desert_chest_loot", new ArrayList<>(desertChestLoot));
        }

        // Same conversion for the cold biome keys and defaults.
        if (!config.contains("Composition.cold_chest_loot") && config.contains("Composition.cold_loot_item_1_id")) {
            String c1 = getString(config, "Composition.cold_loot_item_1_id", "minecraft:sweet_berries");
            int c1min = getInt(config, "Composition.cold_loot_item_1_min", 4);
            int c1max = getInt(config, "Composition.cold_loot_item_1_max", 12);
            String c2 = getString(config, "Composition.cold_loot_item_2_id", "minecraft:coal");
            int c2min = getInt(config, "Composition.cold_loot_item_2_min", 2);
            int c2max = getInt(config, "Composition.cold_loot_item_2_max", 10);
            String c3 = getString(config, "Composition.cold_loot_item_3_id", "minecraft:leather");
            int c3min = getInt(config, "Composition.cold_loot_item_3_min", 1);
            int c3max = getInt(config, "Composition.cold_loot_item_3_max", 6);
            coldChestLoot = List.of(
                    toLootEntry(c1, c1min, c1max),
                    toLootEntry(c2, c2min, c2max),
                    toLootEntry(c3, c3min, c3max)
            );
            config.set("Composition.cold_chest_loot", new ArrayList<>(coldChestLoot));
        }
    }

    /**
     * Joins the three parts with commas, so ("minecraft:coal", 2, 10) gives "minecraft:coal,2,10".
     */
    private static String toLootEntry(String itemId, int min, int max) {
        return itemId + "," + min + "," + max;
    }

    /**
     * Raises negatives to zero: -3 becomes 0 and 4 stays 4.
     */
    private static int normalizeMinCount(int value) {
        return Math.max(0, value);
    }

    /**
     * Raises max to min when it is lower, so (2, 1) gives 2 and (2, 5) gives 5; load passes a min
     * that has already gone through normalizeMinCount.
     */
    private static int normalizeMaxCount(int min, int max) {
        return Math.max(min, max);
    }
}
