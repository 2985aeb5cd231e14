// Stand-in for Minecraft's PathNavigation: records where its mob was sent and how fast; mobs don't walk here.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    private final Mob mob;
    private BlockPos targetPos;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return start(BlockPos.containing(x, y, z), null, speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return start(entity.blockPosition(), entity, speed);
    }

    /**
     * No path leads into a chunk that isn't loaded: the mob is then left with no path.
     */
    private boolean start(BlockPos pos, Entity entity, double speed) {
        if (!mob.level().hasChunkAt(pos)) {
            stop();
            return false;
        }
        targetPos = pos;
        targetEntity = entity;
        speedModifier = speed;
        return true;
    }

    public void stop() {
        targetPos = null;
        targetEntity = null;
    }

    /**
     * Done when there is no path or the mob stands in its last block.
     */
    public boolean isDone() {
        return targetPos == null || targetPos.equals(mob.blockPosition());
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public Entity getTargetEntity() {
        return targetEntity;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }
}
