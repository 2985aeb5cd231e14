/*
 * Tests when caravan stops are rolled for chunks, queued and built, using a small config helper
 * that varies generation chance, spacing, player distance and water radius. Built stops are
 * detected by campfires at height 64, found by scanning every column of a chunk range. Some tests
 * change BetterCaravansConfig.structureGenerationChance at runtime around chunk loads, so only
 * chunks loaded while it is 1.0 roll a stop. The tests then tick the server so queued stops get
 * placed.
 */
package ru.selrorel.bettercaravans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class StopTest {
    @TempDir
    Path gameDir;

    /**
     * Spawning is off in every variant so no caravan gets in the way of stop placement.
     */
    private static String config(double chance, int spacing, int playerDistance, int waterRadius) {
        return """
                [Spawning]
                spawn_chance = 0.0
                [WorldGen]
                structure_generation_chance = %s
                min_stop_chunk_distance = %d
                stop_min_player_distance = %d
                stop_water_avoid_radius = %d
                """.formatted(chance, spacing, playerDistance, waterRadius);
    }

    /**
     * The campfires of the stops placed in the given chunks.
     */
    private static List<BlockPos> campfires(ServerLevel level, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        // Only y 64 is checked, and the upper bound is exclusive: chunk 40 covers x 640 to 655.
        List<BlockPos> found = new ArrayList<>();
        for (int x = minChunkX * 16; x < (maxChunkX + 1) * 16; x++) {
            for (int z = minChunkZ * 16; z < (maxChunkZ + 1) * 16; z++) {
                if (level.getBlockState(new BlockPos(x, 64, z)).is(Blocks.CAMPFIRE)) {
                    found.add(new BlockPos(x, 64, z));
                }
            }
        }
        return found;
    }

    /**
     * Loads a square of (2 * radius + 1) squared chunks, so radius 2 loads 25.
     */
    private static void loadChunks(ServerLevel level, int centerX, int centerZ, int radius) {
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                level.loadChunk(x, z);
            }
        }
    }

    /**
     * Only a new chunk rolls, once a run, and only away from players.
     */
    @Test
    void aChunkQueuesAStopOnlyWhenNewUnrolledAndAwayFromPlayers() throws Exception {
        MinecraftServer server = TestHost.start(gameDir, config(0.0D, 0, 16, 0));
        ServerLevel level = server.overworld();
        ServerPlayer player = TestHost.player(server);
        BetterCaravansConfig.structureGenerationChance = 1.0D;
        // A chunk with inhabited time is not new, so its load event rolls nothing even at chance
        // 1.0.
        LevelChunk lived = new LevelChunk(level, new ChunkPos(30, 0));
        lived.setInhabitedTime(100L);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(lived, level));
        // Chunk 30 loads at chance 0, which uses up its roll, so posting its load again at 1.0
        // must not roll a second time.
        BetterCaravansConfig.structureGenerationChance = 0.0D;
        LevelChunk rolled = level.loadChunk(30, 0);
        BetterCaravansConfig.structureGenerationChance = 1.0D;
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(rolled, level));
        // Chunk 40 is new, unrolled and far from the player at the origin, so it gets the one
        // stop.
        level.loadChunk(40, 0);
        // The player stands inside chunk 62, 62 while it loads, within the 16-block distance, so
        // that chunk is refused.
        player.setPos(1000, 64, 1000);
        level.loadChunk(62, 62);
        player.setPos(0.5D, 64, 0.5D);

        TestHost.tick(server, 1);
        assertTrue(campfires(level, 30, 30, 0, 0).isEmpty());
        assertEquals(1, campfires(level, 40, 40, 0, 0).size());
        assertTrue(campfires(level, 62, 62, 62, 62).isEmpty());
    }

    /**
     * Every chunk around the joining player rolls; the stops away from the player are placed at
     * most two a tick, and with spacing only the first of them stays.
     */
    @Test
    void placementKeepsToItsRateAndSpacing() throws Exception {
        // With chance 1.0 and a 128-block player distance, the cap of two placements a tick leaves
        // exactly two stops after one tick.
        MinecraftServer server = TestHost.start(gameDir, config(1.0D, 0, 128, 0) + "stop_placements_per_tick = 2\n");
        TestHost.tick(server, 1);
        List<BlockPos> placed = campfires(server.overworld(), -10, 10, -10, 10);
        assertEquals(2, placed.size());
        for (BlockPos campfire : placed) {
            assertTrue(Math.sqrt(campfire.distSqr(Launcher.SPAWN)) >= 125);
        }

        // A spacing of 32 chunks leaves a single stop in the 21 by 21 chunk area, even after
        // twenty ticks.
        server = TestHost.start(gameDir, config(1.0D, 32, 128, 0));
        TestHost.tick(server, 20);
        assertEquals(1, campfires(server.overworld(), -10, 10, -10, 10).size());
    }

    /**
     * A stop waits for its water scan area and for the player to leave, is dropped near water,
     * and a player who then comes within 10 blocks finds it.
     */
    @Test
    void aQueuedStopWaitsForItsAreaAndThePlayerAvoidsWaterAndIsFound() throws Exception {
        MinecraftServer server = TestHost.start(gameDir, config(0.0D, 0, 16, 20));
        ServerLevel level = server.overworld();
        ServerPlayer player = TestHost.player(server);
        BetterCaravansConfig.structureGenerationChance = 1.0D;
        // Chunks 20 and -20 roll at chance 1.0, but two ticks build nothing because the area the
        // 20-block water scan needs is not loaded.
        level.loadChunk(20, 0);
        level.loadChunk(-20, 0);
        BetterCaravansConfig.structureGenerationChance = 0.0D;
        TestHost.tick(server, 2);
        assertTrue(campfires(level, -20, 20, 0, 0).isEmpty());

        // Radius 2 loads the neighbouring chunks that the water scan reaches.
        loadChunks(level, 20, 0, 2);
        loadChunks(level, -20, 0, 2);
        // Water one block below the surface at x 328, inside chunk 20, will rule out that stop.
        level.setBlock(new BlockPos(328, 63, 8), Blocks.WATER.defaultBlockState(), 2);
        // At x -312 the player stands inside chunk -20, so that stop keeps waiting.
        player.setPos(-312, 64, 8);
        TestHost.tick(server, 1);
        assertTrue(campfires(level, -20, -20, 0, 0).isEmpty());
        // Once the player leaves, the stop in chunk -20 is built and the one near water is
        // dropped.
        player.setPos(400, 64, 8);
        TestHost.tick(server, 1);
        assertTrue(campfires(level, 20, 20, 0, 0).isEmpty());
        List<BlockPos> placed = campfires(level, -20, -20, 0, 0);
        assertEquals(1, placed.size());

        BlockPos stop = placed.get(0);
        // Eleven blocks away the finder advancement stays ungranted for 40 ticks, while nine
        // blocks away it comes within 20.
        player.setPos(stop.getX() + 11, 64, stop.getZ());
        TestHost.tick(server, 40);
        assertFalse(TestHost.hasAdvancement(player, "bettercaravans:caravan_stop_finder"));
        player.setPos(stop.getX() + 9, 64, stop.getZ());
        TestHost.tick(server, 20);
        assertTrue(TestHost.hasAdvancement(player, "bettercaravans:caravan_stop_finder"));
    }
}
