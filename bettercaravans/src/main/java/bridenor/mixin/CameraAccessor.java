/*
 * Lets other code set the Camera detached field through a Mixin accessor.
 */
package bridenor.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Camera.class)
public interface CameraAccessor {

    /**
     * Mixin supplies the body, so callers cast a Camera to this interface and call it.
     */
    @Accessor
    void setDetached(boolean detached);

}
