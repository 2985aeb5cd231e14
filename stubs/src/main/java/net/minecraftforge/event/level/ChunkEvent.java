// Stand-in for Forge's ChunkEvent: Load is posted when a chunk of a level has loaded; shaped as NeoForge's stand-in.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ChunkEvent {
    private ChunkEvent() {
    }

    public static class Load extends net.neoforged.neoforge.event.level.ChunkEvent.Load {
        public Load(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }
}
