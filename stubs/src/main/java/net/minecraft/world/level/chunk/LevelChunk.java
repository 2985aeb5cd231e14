// Stand-in for Minecraft's LevelChunk: a loaded chunk, its heights and the ticks players spent near it.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final ServerLevel level;
    private final ChunkPos pos;
    private long inhabitedTime;

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void setInhabitedTime(long inhabitedTime) {
        this.inhabitedTime = inhabitedTime;
    }

    /**
     * Takes coordinates inside the chunk, 0 to 15.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, (pos.x() << 4) + (x & 15), (pos.z() << 4) + (z & 15));
    }
}
