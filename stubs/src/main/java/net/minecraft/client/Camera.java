// Stand-in for Minecraft's client Camera: whether it is detached from the player's eyes, which only Mixin accessors set.
package net.minecraft.client;

public class Camera {
    private boolean detached;

    public boolean isDetached() {
        return detached;
    }
}
