/*
 * Integration tests that start a game server through TestHost from a config text, spawn caravans
 * naturally or with the bettercaravans commands, advance the server tick by tick, and check the
 * entities, navigation targets, leashes and chest contents that result. Each test builds its
 * config from QUIET, either by replacing one of its lines or by appending a section. A test may
 * start a second server in the same temporary directory to compare settings. tickToMultipleOf and
 * lootIds are shared helpers that the tests call between ticks and asserts.
 */
package ru.selrorel.bettercaravans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.equine.Camel;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.equine.Mule;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class CaravanLifeTest {
    /**
     * Sets natural spawning, pauses, mini raids and structure generation to zero or off, and turns
     * commands on, so a caravan appears only when a test issues a command.
     */
    private static final String QUIET = """
            [Spawning]
            spawn_chance = 0.0
            caravan_pause_chance = 0.0
            [Mini_Raid]
            enable_mini_raids = false
            [WorldGen]
            structure_generation_chance = 0.0
            [Commands]
            enable_commands = true
            """;
    /**
     * Replaces the spawn_chance line of QUIET. A 1-second delay is 20 ticks, which is why the
     * spawning test ticks 19 times and then once more. The 1000-block spacing allows only one
     * caravan near the player.
     */
    private static final String SPAWNING_EVERY_SECOND = QUIET.replace("spawn_chance = 0.0", """
            spawn_chance = 1.0
            min_spawn_delay_seconds = 1
            max_spawn_delay_seconds = 1
            min_distance_between_caravans = 1000.0
            spawn_min_distance = 20.0
            spawn_max_distance = 30.0
            """);

    /**
     * JUnit supplies a fresh directory for each test method, so a test's servers never see another
     * test's config.
     */
    @TempDir
    Path gameDir;

    /**
     * The do-while always ticks at least once. At game time 10 with step 10 it runs to 20 rather
     * than staying at 10.
     */
    private static void tickToMultipleOf(MinecraftServer server, int step) {
        do {
            server.tickServer();
        } while (server.overworld().getGameTime() % step != 0);
    }

    /**
     * Asserts that slots 0 and 1 stay empty, so loot starts at slot 2. Only the item id paths are
     * collected, so duplicate stacks collapse into one entry.
     */
    private static Set<String> lootIds(Container container) {
        Set<String> ids = new HashSet<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                assertTrue(slot >= 2, "loot in slot " + slot);
                ids.add(stack.getItem().getId().getPath());
            }
        }
        return ids;
    }

    @Test
    void naturalSpawningWaitsItsDelayRollsItsChanceAndKeepsCaravansApart() throws Exception {
        MinecraftServer server = TestHost.start(gameDir, SPAWNING_EVERY_SECOND);
        // One tick short of the 20-tick delay, so no trader may exist yet.
        TestHost.tick(server, 19);
        assertEquals(0, TestHost.entities(server, WanderingTrader.class).size());
        TestHost.tick(server, 1);
        WanderingTrader trader = TestHost.entities(server, WanderingTrader.class).get(0);
        double distance = Math.sqrt(trader.distanceToSqr(TestHost.player(server)));
        // Allows one block of slack on each side of the configured 20 to 30 block range.
        assertTrue(distance >= 19 && distance <= 31, "distance " + distance);
        assertEquals(64, trader.blockPosition().getY());
        // About 20 more spawn rolls at chance 1.0 happen in these ticks, yet the count stays at
        // one because of the 1000-block spacing.
        TestHost.tick(server, 400);
        assertEquals(1, TestHost.entities(server, WanderingTrader.class).size());

        // Same 1-second delay but chance 0.0, so an empty world after 400 ticks shows that the
        // chance roll, not the delay, blocks spawning.
        server = TestHost.start(gameDir, QUIET.replace("spawn_chance = 0.0", "spawn_chance = 0.0\nmin_spawn_delay_seconds = 1\nmax_spawn_delay_seconds = 1"));
        TestHost.tick(server, 400);
        assertEquals(0, TestHost.entities(server, WanderingTrader.class).size());
    }

    /**
     * Plains: mules. Followers stand 2.8 blocks apart behind the trader, away from the village it
     * heads for; the mules are leashed in one chain from the trader; chested mules carry the
     * temperate loot from slot 2 on; the golem stands two blocks off.
     */
    @Test
    void aCaravanFormsALineBehindItsTraderTowardTheVillage() throws Exception {
        // A golem chance of 1.0 guarantees the golem that the last assertion reads.
        MinecraftServer server = TestHost.start(gameDir, SPAWNING_EVERY_SECOND + "[Composition]\ngolem_spawn_chance = 1.0\n");
        TestHost.tick(server, 20);
        WanderingTrader trader = TestHost.entities(server, WanderingTrader.class).get(0);
        assertFalse(trader.getOffers().isEmpty());
        assertEquals(Launcher.VILLAGE, trader.getNavigation().getTargetPos());

        List<Villager> villagers = TestHost.entities(server, Villager.class);
        List<Mule> mules = TestHost.entities(server, Mule.class);
        assertTrue(villagers.size() >= 2 && villagers.size() <= 3);
        // Each villager plus the trader gets one or two mules. For example, 2 villagers allow 3 to
        // 6 mules.
        assertTrue(mules.size() >= villagers.size() + 1 && mules.size() <= 2 * (villagers.size() + 1));
        double dx = Launcher.VILLAGE.getX() - trader.getX();
        double dz = Launcher.VILLAGE.getZ() - trader.getZ();
        for (Mob follower : TestHost.entities(server, Mob.class)) {
            if (follower instanceof Villager || follower instanceof Mule) {
                // A negative dot product with the trader-to-village vector puts the follower
                // behind the trader.
                assertTrue((follower.getX() - trader.getX()) * dx + (follower.getZ() - trader.getZ()) * dz < 0);
                // Spacing of 2.8 per member plus 2 blocks of slack. For example, 2 villagers and 4
                // mules allow 18.8 blocks.
                assertTrue(Math.sqrt(follower.distanceToSqr(trader)) <= 2.8 * (villagers.size() + mules.size()) + 2);
            }
        }

        Set<Entity> holders = new HashSet<>();
        int chested = 0;
        for (Mule mule : mules) {
            // A mule is held either by the trader or by another mule of the same caravan.
            assertTrue(mule.getLeashHolder() == trader || mules.contains(mule.getLeashHolder()));
            holders.add(mule.getLeashHolder());
            if (mule.hasChest()) {
                chested++;
                assertTrue(Set.of("wheat", "hay_block", "emerald").containsAll(lootIds(mule.getInventory())));
            }
        }
        // As many distinct holders as mules means no holder has two mules, so the leashes form one
        // chain.
        assertEquals(mules.size(), holders.size());
        assertTrue(chested >= 1 && chested <= 2);
        // The golem's block position is exactly 2 blocks along x and z from the trader's.
        assertEquals(trader.blockPosition().offset(2, 0, 2), TestHost.entities(server, IronGolem.class).get(0).blockPosition());
    }

    @Test
    void theBiomeChoosesTheAnimalsAndTheChestLoot() throws Exception {
        MinecraftServer server = TestHost.start(gameDir, QUIET);
        ServerPlayer player = TestHost.player(server);
        server.overworld().setBiome(Identifier.tryParse("minecraft:desert"));
        TestHost.command(server, "bettercaravans spawn here");
        assertFalse(TestHost.entities(server, Camel.class).isEmpty());
        // In desert the caravan uses camels, and no chested horse kind appears.
        assertTrue(TestHost.entities(server, AbstractChestedHorse.class).isEmpty());

        server.overworld().setBiome(Identifier.tryParse("minecraft:snowy_plains"));
        // Moves the player so the second caravan spawns away from the desert one.
        player.setPos(1000, 64, 1000);
        TestHost.command(server, "bettercaravans spawn here");
        Set<String> cold = new HashSet<>();
        for (Llama llama : TestHost.entities(server, Llama.class)) {
            cold.addAll(lootIds(llama.getInventory()));
        }
        assertTrue(Set.of("sweet_berries", "coal", "leather").containsAll(cold) && !cold.isEmpty(), cold.toString());

        // With both biome options off, a desert caravan falls back to mules and to the generic
        // loot, where wheat and hay are always present.
        server = TestHost.start(gameDir, QUIET + "[Composition]\nenable_biome_specific_animals = false\nenable_biome_chested_animal_loot = false\n");
        server.overworld().setBiome(Identifier.tryParse("minecraft:desert"));
        TestHost.command(server, "bettercaravans spawn here");
        Set<String> generic = new HashSet<>();
        for (Mule mule : TestHost.entities(server, Mule.class)) {
            generic.addAll(lootIds(mule.getInventory()));
        }
        assertTrue(generic.containsAll(Set.of("wheat", "hay_block")) && Set.of("wheat", "hay_block", "emerald", "leather").containsAll(generic), generic.toString());
    }

    @Test
    void theLeaderHeadsForTheVillageThenWandersOrTakesAKnownStop() throws Exception {
        MinecraftServer server = TestHost.start(gameDir, QUIET.replace("spawn_chance = 0.0", "spawn_chance = 0.0\ncaravan_wander_min_seconds = 1\ncaravan_wander_max_seconds = 1"));
        ServerPlayer player = TestHost.player(server);
        TestHost.command(server, "bettercaravans spawn here");
        player.setPos(50, 64, -50);
        // The known stop is expected 2 blocks along x and z from where the player stood.
        TestHost.command(server, "bettercaravans stop place");
        BlockPos stop = new BlockPos(52, 64, -48);
        WanderingTrader trader = TestHost.entities(server, WanderingTrader.class).get(0);

        // Aligns to a multiple of 10 ticks before reading the leader's target and its 0.24 speed
        // modifier.
        tickToMultipleOf(server, 10);
        assertEquals(Launcher.VILLAGE, trader.getNavigation().getTargetPos());
        assertEquals(0.24D, trader.getNavigation().getSpeedModifier());

        // Puts the leader 5 blocks from the village, so it counts as arrived and starts choosing
        // new targets.
        trader.setPos(Launcher.VILLAGE.getX() + 0.5D, 64, Launcher.VILLAGE.getZ() + 5.5D);
        int stops = 0;
        int wanders = 0;
        // Twelve picks of 20 ticks each, matching the 1-second wander time. Each pick is either
        // the placed stop or a wander point 31 to 97 blocks away, and both kinds must occur.
        for (int pick = 0; pick < 12; pick++) {
            TestHost.tick(server, 20);
            BlockPos target = trader.getNavigation().getTargetPos();
            double distance = Math.sqrt(target.distSqr(trader.blockPosition()));
            if (target.equals(stop)) {
                stops++;
            } else {
                assertTrue(distance >= 31 && distance <= 97, "distance " + distance);
                wanders++;
            }
        }
        assertTrue(stops > 0 && wanders > 0, stops + " stops, " + wanders + " wanders");
    }

    @Test
    void aPauseHoldsTheLeaderWhileFollowersKeepClosingUpAndLeashing() throws Exception {
        // The pause chance of 1.0 makes the pause certain. It lasts 3 seconds, which is 60 ticks.
        MinecraftServer server = TestHost.start(gameDir, QUIET.replace("caravan_pause_chance = 0.0", """
                caravan_pause_chance = 1.0
                caravan_pause_check_interval_seconds = 60
                caravan_pause_min_seconds = 3
                caravan_pause_max_seconds = 3
                """));
        TestHost.command(server, "bettercaravans spawn here");
        WanderingTrader trader = TestHost.entities(server, WanderingTrader.class).get(0);
        Villager villager = TestHost.entities(server, Villager.class).get(0);
        Mule mule = TestHost.entities(server, Mule.class).get(0);
        Entity holder = mule.getLeashHolder();

        // Moves the villager 30 blocks away, and unleashes the mule and moves it 11 blocks from
        // its former holder.
        villager.setPos(villager.getX() + 30, 64, villager.getZ());
        mule.setLeashedTo(null, true);
        mule.setPos(holder.getX() + 11, 64, holder.getZ());
        // After 59 ticks the leader stands still, while the villager paths to a caravan member at
        // 0.36 and the mule, 11 blocks off, stays unleashed.
        TestHost.tick(server, 59);
        assertTrue(trader.getNavigation().isDone());
        assertEquals(0.36D, villager.getNavigation().getSpeedModifier(), 1e-9);
        assertTrue(TestHost.entities(server, Mob.class).contains(villager.getNavigation().getTargetEntity()));
        assertNull(mule.getLeashHolder());

        // At 3 blocks the mule is leashed again to the same holder. By 70 ticks the 60-tick pause
        // has ended and the leader heads for the village again.
        mule.setPos(holder.getX() + 3, 64, holder.getZ());
        TestHost.tick(server, 11);
        assertSame(holder, mule.getLeashHolder());
        assertEquals(Launcher.VILLAGE, trader.getNavigation().getTargetPos());
    }

    @Test
    void aLeaderThatSatStillForFiveSamplesTakesADetour() throws Exception {
        MinecraftServer server = TestHost.start(gameDir, QUIET);
        TestHost.command(server, "bettercaravans spawn here");
        WanderingTrader trader = TestHost.entities(server, WanderingTrader.class).get(0);
        // Each pass ticks to a game time of 39 mod 40, stops the leader's navigation, then ticks
        // once, so every 40-tick sample sees a leader that has not moved.
        for (int sample = 0; sample < 6; sample++) {
            while (server.overworld().getGameTime() % 40 != 39) {
                server.tickServer();
            }
            trader.getNavigation().stop();
            server.tickServer();
        }
        // The detour target lies 31 to 57 blocks from the leader.
        double distance = Math.sqrt(trader.getNavigation().getTargetPos().distSqr(trader.blockPosition()));
        assertTrue(distance >= 31 && distance <= 57, "distance " + distance);
    }

    @Test
    void aCaravanEndsWithItsLifespanOrWithNoPlayerNearAndIsDroppedWithoutItsTrader() throws Exception {
        MinecraftServer server = TestHost.start(gameDir, QUIET.replace("spawn_chance = 0.0", "spawn_chance = 0.0\ncaravan_lifespan_days = 1") + "[Composition]\ngolem_spawn_chance = 1.0\n");
        ServerPlayer player = TestHost.player(server);
        TestHost.command(server, "bettercaravans spawn here");
        // The raid members add to the count that must stay unchanged until the lifespan ends.
        TestHost.command(server, "bettercaravans raid start");
        int members = server.overworld().getAllEntities().size();
        // One day is 24000 ticks, so tick 23999 keeps every member. The next tick removes them
        // all, leaving only the player.
        TestHost.tick(server, 23999);
        assertEquals(members, server.overworld().getAllEntities().size());
        TestHost.tick(server, 1);
        assertEquals(List.of(player), server.overworld().getAllEntities());

        TestHost.command(server, "bettercaravans spawn here");
        // With the player 300 blocks away, one tick is enough to end the caravan.
        player.setPos(300, 64, 0);
        TestHost.tick(server, 1);
        assertEquals(List.of(player), server.overworld().getAllEntities());

        player.setPos(0, 64, 0);
        TestHost.command(server, "bettercaravans spawn here");
        // Once its trader is gone, the caravan no longer drives its villager. A stopped navigation
        // therefore stays done after 20 ticks.
        TestHost.entities(server, WanderingTrader.class).get(0).discard();
        TestHost.tick(server, 1);
        Villager villager = TestHost.entities(server, Villager.class).get(0);
        villager.getNavigation().stop();
        TestHost.tick(server, 20);
        assertTrue(villager.getNavigation().isDone());
    }
}
