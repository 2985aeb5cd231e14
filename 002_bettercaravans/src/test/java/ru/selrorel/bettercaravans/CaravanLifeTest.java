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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class CaravanLifeTest {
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

    @TempDir
    Path gameDir;

    private static void tickToMultipleOf(MinecraftServer server, int step) {
        do {
            server.tickServer();
        } while (server.overworld().getGameTime() % step != 0);
    }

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
        MinecraftServer server = TestHost.start(gameDir, QUIET.replace("spawn_chance = 0.0", """
                spawn_chance = 1.0
                min_spawn_delay_seconds = 1
                max_spawn_delay_seconds = 1
                min_distance_between_caravans = 1000.0
                """));
        TestHost.tick(server, 19);
        assertEquals(0, TestHost.entities(server, WanderingTrader.class).size());
        TestHost.tick(server, 1);
        WanderingTrader trader = TestHost.entities(server, WanderingTrader.class).get(0);
        double distance = Math.sqrt(trader.distanceToSqr(TestHost.player(server)));
        assertTrue(distance >= 63 && distance <= 142, "distance " + distance);
        assertEquals(64, trader.blockPosition().getY());
        TestHost.tick(server, 400);
        assertEquals(1, TestHost.entities(server, WanderingTrader.class).size());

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
        MinecraftServer server = TestHost.start(gameDir, QUIET.replace("spawn_chance = 0.0", """
                spawn_chance = 1.0
                min_spawn_delay_seconds = 1
                max_spawn_delay_seconds = 1
                min_distance_between_caravans = 1000.0
                spawn_min_distance = 20.0
                spawn_max_distance = 20.0
                """) + "[Composition]\ngolem_spawn_chance = 1.0\n");
        TestHost.tick(server, 20);
        WanderingTrader trader = TestHost.entities(server, WanderingTrader.class).get(0);
        assertFalse(trader.getOffers().isEmpty());
        assertEquals(Launcher.VILLAGE, trader.getNavigation().getTargetPos());

        List<Villager> villagers = TestHost.entities(server, Villager.class);
        List<Mule> mules = TestHost.entities(server, Mule.class);
        assertTrue(villagers.size() >= 2 && villagers.size() <= 3);
        assertTrue(mules.size() >= villagers.size() + 1 && mules.size() <= 2 * (villagers.size() + 1));
        double dx = Launcher.VILLAGE.getX() - trader.getX();
        double dz = Launcher.VILLAGE.getZ() - trader.getZ();
        for (Mob follower : TestHost.entities(server, Mob.class)) {
            if (follower instanceof Villager || follower instanceof Mule) {
                assertTrue((follower.getX() - trader.getX()) * dx + (follower.getZ() - trader.getZ()) * dz < 0);
                assertTrue(Math.sqrt(follower.distanceToSqr(trader)) <= 2.8 * (villagers.size() + mules.size()) + 2);
            }
        }

        Set<Entity> holders = new HashSet<>();
        int chested = 0;
        for (Mule mule : mules) {
            assertTrue(mule.getLeashHolder() == trader || mules.contains(mule.getLeashHolder()));
            holders.add(mule.getLeashHolder());
            if (mule.hasChest()) {
                chested++;
                assertTrue(Set.of("wheat", "hay_block", "emerald").containsAll(lootIds(mule.getInventory())));
            }
        }
        assertEquals(mules.size(), holders.size());
        assertTrue(chested >= 1 && chested <= 2);
        assertEquals(trader.blockPosition().offset(2, 0, 2), TestHost.entities(server, IronGolem.class).get(0).blockPosition());
    }

    @Test
    void theBiomeChoosesTheAnimalsAndTheChestLoot() throws Exception {
        MinecraftServer server = TestHost.start(gameDir, QUIET);
        ServerPlayer player = TestHost.player(server);
        server.overworld().setBiome(Identifier.tryParse("minecraft:desert"));
        TestHost.command(server, "bettercaravans spawn here");
        assertFalse(TestHost.entities(server, Camel.class).isEmpty());
        assertTrue(TestHost.entities(server, AbstractChestedHorse.class).isEmpty());

        server.overworld().setBiome(Identifier.tryParse("minecraft:snowy_plains"));
        player.setPos(1000, 64, 1000);
        TestHost.command(server, "bettercaravans spawn here");
        Set<String> cold = new HashSet<>();
        for (Llama llama : TestHost.entities(server, Llama.class)) {
            cold.addAll(lootIds(llama.getInventory()));
        }
        assertTrue(Set.of("sweet_berries", "coal", "leather").containsAll(cold) && !cold.isEmpty(), cold.toString());

        server = TestHost.start(gameDir, QUIET + "[Composition]\nenable_biome_specific_animals = false\nenable_biome_chested_animal_loot = false\n");
        server.overworld().setBiome(Identifier.tryParse("minecraft:desert"));
        TestHost.command(server, "bettercaravans spawn here");
        Set<String> generic = new HashSet<>();
        for (Mule mule : TestHost.entities(server, Mule.class)) {
            generic.addAll(lootIds(mule.getInventory()));
        }
        assertTrue(generic.containsAll(Set.of("wheat", "hay_block")) && Set.of("wheat", "hay_block", "emerald", "leather").containsAll(generic), generic.toString());
    }
}
