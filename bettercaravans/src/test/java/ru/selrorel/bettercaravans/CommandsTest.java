/*
 * Exercises the bettercaravans command tree end to end. Each test starts a fresh server through
 * TestHost with commands on, then adds one player and issues commands. It checks the exact reply
 * text, then the entities, blocks, experience, advancements and chat that result. Because replies
 * are compared as whole strings, rewording a message breaks these tests. The last test starts a
 * second server in the same game directory to show that the commands disappear when the config
 * turns them off.
 */
package ru.selrorel.bettercaravans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.equine.Mule;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selrorel.bettercaravans.trade.CaravanTradeManager;

class CommandsTest {
    /**
     * Structure chance zero means chunk loading builds no stop, so the stop test begins with none
     * found and only the command places one.
     */
    private static final String COMMANDS_ON = """
            [WorldGen]
            structure_generation_chance = 0.0
            [Commands]
            enable_commands = true
            """;

    /**
     * JUnit gives each test its own empty directory, so config and trade files written by one test
     * never reach another.
     */
    @TempDir
    Path gameDir;
    private MinecraftServer server;
    private ServerPlayer player;

    @BeforeEach
    void start() throws Exception {
        server = TestHost.start(gameDir, COMMANDS_ON);
        player = TestHost.player(server);
    }

    @Test
    void spawnPutsACaravanOnTheRingAndSpawnHereAtThePlayerButNeverBesideAnother() {
        assertEquals("Spawned a caravan", TestHost.command(server, "bettercaravans spawn"));
        // Only the squared distance is offered, so its square root gives the real distance from
        // the player to the spawned trader.
        double distance = Math.sqrt(TestHost.entities(server, WanderingTrader.class).get(0).distanceToSqr(player));
        // A plain spawn must land in a ring from 63 to 142 blocks around the player, both ends
        // included.
        assertTrue(distance >= 63 && distance <= 142, "distance " + distance);

        // Moving far from the first caravan lets spawn here succeed once, and the second call on
        // the same spot is refused because a caravan already stands there.
        player.setPos(1000.5D, 64, 1000.5D);
        assertEquals("Spawned a caravan", TestHost.command(server, "bettercaravans spawn here"));
        assertEquals(2, TestHost.entities(server, WanderingTrader.class).size());
        // The new trader stands on the player's block, since 1000.5 floors to 1000.
        assertEquals(new BlockPos(1000, 64, 1000), TestHost.entities(server, WanderingTrader.class).get(1).blockPosition());
        assertEquals("Could not spawn a caravan here", TestHost.command(server, "bettercaravans spawn here"));
    }

    @Test
    void despawnRemovesTheNearestCaravanWithItsMembers() {
        assertEquals("No caravan found", TestHost.command(server, "bettercaravans despawn"));
        TestHost.command(server, "bettercaravans spawn here");
        assertEquals("Removed the nearest caravan", TestHost.command(server, "bettercaravans despawn"));
        // Only the player is left in the overworld, which shows the despawn took the trader
        // together with its villagers and animals.
        assertEquals(List.of(player), server.overworld().getAllEntities());
    }

    @Test
    void infoNamesPositionTargetRaidStateAndCounts() {
        TestHost.command(server, "bettercaravans spawn here");
        int villagers = TestHost.entities(server, Villager.class).size();
        int mules = TestHost.entities(server, Mule.class).size();
        // The villager and mule counts are read back from the world, so the expected text holds
        // whatever the composition; the target is the value reported for a caravan spawned at the
        // origin.
        assertEquals("Caravan at 0, 64, 0; target: 96, 64, 48; raid: inactive; villagers: " + villagers + "; animals: " + mules,
                TestHost.command(server, "bettercaravans info"));
        TestHost.command(server, "bettercaravans raid start");
        assertTrue(TestHost.command(server, "bettercaravans info").contains("raid: active"));
    }

    @Test
    void raidStartSpawnsTaggedGlowingRaidersAndKillEnemiesRewardsThePlayer() {
        TestHost.command(server, "bettercaravans spawn here");
        assertEquals("The nearest caravan is not being raided", TestHost.command(server, "bettercaravans raid kill_enemies"));

        assertEquals("Started a raid on the nearest caravan", TestHost.command(server, "bettercaravans raid start"));
        List<Pillager> raiders = TestHost.entities(server, Pillager.class);
        // A raid brings between two and five pillagers, both ends included.
        assertTrue(raiders.size() >= 2 && raiders.size() <= 5);
        String leader = TestHost.entities(server, WanderingTrader.class).get(0).getStringUUID();
        for (Pillager raider : raiders) {
            // Every raider stores the leader's UUID string under this persistent-data key, which
            // links it to its caravan.
            assertEquals(leader, raider.getPersistentData().getString("bettercaravans.raid_leader").orElseThrow());
            assertNotNull(raider.getEffect(MobEffects.GLOWING));
        }

        assertEquals("Killed the raiders of the nearest caravan", TestHost.command(server, "bettercaravans raid kill_enemies"));
        assertTrue(raiders.stream().noneMatch(Pillager::isAlive));
        assertEquals(22, player.totalExperience);
        assertTrue(TestHost.hasAdvancement(player, "bettercaravans:savior_of_caravan"));
        // The regex 5\d accepts any discount from 50 to 59 percent.
        assertTrue(player.getMessages().stream().anyMatch(message -> message.getString().matches("The caravan thanks you: 5\\d% off its trades")));
    }

    @Test
    void stopPlaceBuildsTheCampAndGrantsTheFinderAndStopFindMeasuresToIt() {
        assertEquals("No caravan stop found", TestHost.command(server, "bettercaravans stop find"));
        assertEquals("Placed a caravan stop", TestHost.command(server, "bettercaravans stop place"));

        ServerLevel level = server.overworld();
        // The stop is built around a campfire at 2, 64, 2 near the player, with logs north and
        // south, fences east and west and a barrel at the south-east corner.
        BlockPos center = new BlockPos(2, 64, 2);
        assertTrue(level.getBlockState(center).is(Blocks.CAMPFIRE));
        assertTrue(level.getBlockState(center.north()).is(Blocks.OAK_LOG) && level.getBlockState(center.south()).is(Blocks.OAK_LOG));
        assertTrue(level.getBlockState(center.east()).is(Blocks.OAK_FENCE) && level.getBlockState(center.west()).is(Blocks.OAK_FENCE));
        Container barrel = (Container) level.getBlockEntity(center.south().east());
        boolean hasWheat = false;
        // The barrel is scanned slot by slot because the wheat may sit in any slot.
        for (int slot = 0; slot < barrel.getContainerSize(); slot++) {
            hasWheat |= barrel.getItem(slot).getItem() == Items.WHEAT;
        }
        assertTrue(hasWheat);
        assertTrue(TestHost.hasAdvancement(player, "bettercaravans:caravan_stop_finder"));

        player.setPos(12.5D, 64, 2.5D);
        // The player's block is ten blocks east of the campfire, and the reply states that as 10.
        assertEquals("Nearest caravan stop at 2, 64, 2 (10 blocks away)", TestHost.command(server, "bettercaravans stop find"));
    }

    @Test
    void tradeReloadReadsTheServersTradeFilesAgain() throws Exception {
        // Loading a pack with an empty trade list first means the four entries afterwards can only
        // come from the reload command reading the server's trade files.
        CaravanTradeManager.reload(TestHost.tradePack(gameDir, "{\"trades\": []}"));
        assertEquals("Reloaded caravan trades", TestHost.command(server, "bettercaravans trade_reload"));
        assertEquals(4, CaravanTradeManager.getEntries().size());
    }

    @Test
    void onlyOperatorsSeeTheCommandsAndOnlyWhileTheConfigEnablesThem() throws Exception {
        // A moderator-level player is below the level the commands need, so the dispatcher answers
        // as if the command did not exist.
        ServerPlayer guest = new ServerPlayer(server.overworld(), "Guest", PermissionSet.forLevel(PermissionLevel.MODERATORS));
        server.getCommands().performPrefixedCommand(guest.createCommandSourceStack(), "bettercaravans spawn here");
        assertEquals("Unknown or incomplete command: bettercaravans spawn here", guest.getMessages().get(0).getString());

        // The fresh server shares the game directory but has commands off, so even the call that
        // worked before gets the unknown-command reply.
        server = TestHost.start(gameDir, "[Commands]\nenable_commands = false\n");
        assertEquals("Unknown or incomplete command: bettercaravans info", TestHost.command(server, "bettercaravans info"));
    }
}
