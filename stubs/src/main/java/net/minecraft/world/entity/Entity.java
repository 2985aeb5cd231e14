// Stand-in for Minecraft's Entity: a UUID, a level, a position and rotation, and persistent data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public abstract class Entity {
    private final ServerLevel level;
    private final UUID uuid = UUID.randomUUID();
    private final CompoundTag persistentData = new CompoundTag();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private boolean removed;

    /**
     * The type is ignored here, while Minecraft keeps it on the entity.
     */
    protected Entity(EntityType<?> type, ServerLevel level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public ServerLevel level() {
        return level;
    }

    public RandomSource getRandom() {
        // Every entity here draws from its level's seeded random, unlike Minecraft, where each
        // entity has a random of its own.
        return level.getRandom();
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Moves the entity and turns it; the pitch is not kept here.
     */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
    }

    public double distanceToSqr(double otherX, double otherY, double otherZ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public boolean isAlive() {
        return !removed;
    }

    /**
     * Takes the entity out of its level.
     */
    public void discard() {
        removed = true;
        level.removeEntity(this);
    }
}
