/*
 * Checks that the NeoForge and the Forge entry classes each pass server events into the same
 * caravan logic, and that server start writes, reads and corrects the config file. The
 * parameterized test drives one server through a fixed order: ticks up to the first spawn, a raid
 * that is fought and ended, a trade interaction and a server stop. Each step's result stands for
 * one listener. The second test starts two servers in one directory to show that the file on disk
 * is completed and that the first run's caravan is gone in the second.
 */
package ru.selrorel.bettercaravans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LoaderTest {
    /**
     * A one-second delay with chance 1.0 makes the first caravan due on the twentieth tick, the
     * fixed 50 percent discount makes prices predictable, and stops may appear right beside the
     * player.
     */
    private static final String CONFIG = """
            [Spawning]
            min_spawn_delay_seconds = 1
            max_spawn_delay_seconds = 1
            spawn_chance = 1.0
            [Mini_Raid]
            min_discount_percent = 50
            max_discount_percent = 50
            [WorldGen]
            structure_generation_chance = 1.0
            stop_min_player_distance = 0
            [Commands]
            enable_commands = true
            """;

    @TempDir
    Path gameDir;

    /**
     * Each listener shows in what the manager does: the commands answer, a loaded chunk gives a
     * stop, the tick spawns on the twentieth tick (so Forge's START phase is not counted), an
     * attack makes a raid participant, deaths end the raid, the interaction applies the discount,
     * and stopping halts spawning.
     */
    @ParameterizedTest
    @ValueSource(classes = {BetterCaravansNeoForge.class, BetterCaravansForge.class})
    void eachLoaderForwardsEveryEventToTheManager(Class<?> modClass) throws Exception {
        MinecraftServer server = TestHost.start(modClass, gameDir, CONFIG);
        ServerPlayer player = TestHost.player(server);

        // After nineteen ticks a stop already exists from the chunks loaded at start, but no
        // trader has spawned yet.
        TestHost.tick(server, 19);
        assertTrue(TestHost.command(server, "bettercaravans stop find").startsWith("Nearest caravan stop at"));
        assertEquals(0, TestHost.entities(server, WanderingTrader.class).size());
        TestHost.tick(server, 1);
        List<WanderingTrader> traders = TestHost.entities(server, WanderingTrader.class);
        assertEquals(1, traders.size());

        assertEquals("Started a raid on the nearest caravan", TestHost.command(server, "bettercaravans raid start"));
        for (Pillager pillager : TestHost.entities(server, Pillager.class)) {
            // Hitting each raider before it dies makes the player a participant, so the reward
            // goes to them.
            player.attack(pillager);
            pillager.kill(server.overworld());
        }
        // The raid's end is handled on the next tick, after which the thanks is the last chat
        // line.
        TestHost.tick(server, 1);
        assertEquals("The caravan thanks you: 50% off its trades", player.getMessages().get(player.getMessages().size() - 1).getString());
        assertEquals(22, player.totalExperience);

        player.interactOn(traders.get(0));
        // The offer with a base cost of ten items is picked so that the 50 percent discount gives
        // exactly five.
        MerchantOffer wheat = traders.get(0).getOffers().stream().filter(offer -> offer.getBaseCostA().getCount() == 10).findFirst().orElseThrow();
        assertEquals(5, wheat.getCostA().getCount());

        int caravans = TestHost.entities(server, WanderingTrader.class).size();
        // After the stop, 200 ticks, ten times the spawn delay, must bring no new caravan.
        server.stop();
        TestHost.tick(server, 200);
        assertEquals(caravans, TestHost.entities(server, WanderingTrader.class).size());
    }

    @Test
    void serverStartWritesTheConfigReadsEditsClampsCountsAndResetsState() throws Exception {
        // This caravan belongs to the first server; the second one must report none.
        MinecraftServer first = TestHost.start(gameDir, "[Commands]\nenable_commands = true\n");
        assertEquals("Spawned a caravan", TestHost.command(first, "bettercaravans spawn here"));

        MinecraftServer second = TestHost.start(gameDir, """
                [Spawning]
                spawn_chance = 0.5
                [Composition]
                min_villagers = -2
                max_villagers = -5
                desert_loot_item_1_id = "minecraft:sand"
                [Trading]
                min_trades = 5
                max_trades = 3
                [Commands]
                enable_commands = true
                """);
        String written = Files.readString(gameDir.resolve("config/bettercaravans-common.toml"));
        // The written file holds keys the edited config left out, such as despawn_distance at
        // 220.0, so missing keys are filled with defaults.
        assertTrue(written.contains("despawn_distance = 220.0"), written);
        assertEquals(0.5D, BetterCaravansConfig.spawnChance);
        // Negative villager bounds are raised to zero.
        assertEquals(0, BetterCaravansConfig.minVillagers);
        assertEquals(0, BetterCaravansConfig.maxVillagers);
        // A minimum above the maximum lifts the maximum: min 5 and max 3 are read as max 5.
        assertEquals(5, BetterCaravansConfig.maxTrades);
        // A file from before the loot lists gets them built from its per-item keys.
        assertEquals("minecraft:sand,4,14", BetterCaravansConfig.desertChestLoot.get(0));
        // No per-item loot keys for the temperate list appear in the written file.
        assertFalse(written.contains("temperate_loot_item"), written);
        assertEquals("No caravan found", TestHost.command(second, "bettercaravans info"));
    }
}
