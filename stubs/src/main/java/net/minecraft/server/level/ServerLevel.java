// Stand-in for Minecraft's ServerLevel: a flat world with placed blocks, loaded chunks, entities, one biome and known structures.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.FluidState;

public class ServerLevel extends Level {
    /**
     * The flat ground is grass below this height and air from it up.
     */
    public static final int GROUND_HEIGHT = 64;

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final RandomSource random;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    private final Map<TagKey<Structure>, List<BlockPos>> structures = new HashMap<>();
    private Holder<Biome> biome;
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this.server = server;
        this.dimension = dimension;
        this.random = RandomSource.create(seed);
        setBiome(Identifier.withDefaultNamespace("plains"));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * One game tick: time moves on, loaded chunks count the tick as inhabited and effects run down.
     */
    public void tick() {
        gameTime++;
        for (LevelChunk chunk : chunks.values()) {
            chunk.setInhabitedTime(chunk.getInhabitedTime() + 1);
        }
        // Entities are not ticked here apart from their effects, unlike Minecraft, which ticks
        // each one.
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity instanceof LivingEntity living) {
                living.tickEffects();
            }
        }
    }

    public boolean addFreshEntity(Entity entity) {
        // A UUID already present replaces the old entity and still gives true here, unlike
        // Minecraft, which refuses a duplicate UUID and returns false.
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID());
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // The position is ignored: the whole level has one biome.
        return biome;
    }

    public void setBiome(Identifier id) {
        biome = new Holder.Reference<>(ResourceKey.create(id), new Biome());
    }

    public void addStructure(TagKey<Structure> tag, BlockPos pos) {
        structures.computeIfAbsent(tag, key -> new ArrayList<>()).add(pos);
    }

    /**
     * The nearest structure of the tag within the radius in blocks, measured flat; null if none.
     */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnownStructures) {
        BlockPos nearest = null;
        // The radius counts blocks here, where Minecraft counts chunks, and skipKnownStructures is
        // ignored.
        double best = (double) radius * radius;
        for (BlockPos pos : structures.getOrDefault(tag, List.of())) {
            double dx = pos.getX() - from.getX();
            double dz = pos.getZ() - from.getZ();
            if (dx * dx + dz * dz <= best) {
                best = dx * dx + dz * dz;
                nearest = pos;
            }
        }
        return nearest;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        if (placed != null) {
            return placed;
        }
        return (pos.getY() < GROUND_HEIGHT ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, no neighbour or client updates happen, and the block entity is
        // replaced even when the block stays the same.
        blocks.put(pos, state);
        blockEntities.remove(pos);
        BlockEntity blockEntity = state.getBlock().newBlockEntity();
        if (blockEntity != null) {
            blockEntities.put(pos, blockEntity);
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * The first height, from the ground up, that no motion-blocking block fills.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, and blocks below the ground height are never looked at.
        int y = GROUND_HEIGHT;
        while (getBlockState(new BlockPos(x, y, z)).getBlock().blocksMotion()) {
            y++;
        }
        return y;
    }

    /**
     * Loads a chunk that isn't loaded yet, new with no inhabited time, and tells the loader.
     */
    public LevelChunk loadChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        LevelChunk chunk = chunks.get(pos.pack());
        if (chunk == null) {
            chunk = new LevelChunk(this, pos);
            chunks.put(pos.pack(), chunk);
            server.hooks().onChunkLoad(chunk);
        }
        return chunk;
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(new ChunkPos(x, z).pack());
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Every player but the excepted one within 16 blocks, or 16 times a louder volume, hears it.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16.0D * Math.max(1.0F, volume);
        for (ServerPlayer player : players()) {
            if (player != except && player.blockPosition().distSqr(pos) <= range * range) {
                player.hear(sound);
            }
        }
    }
}
