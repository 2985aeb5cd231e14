package bridenor.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.mixin.MixinClassLoader;

class CameraAccessorTest {
    /**
     * The loader applies bridenor.mixins.json, as neoforge.mods.toml lists it, to the client
     * Camera; the accessor's setter then writes the camera's own field.
     */
    @Test
    void theModsMixinConfigMakesTheCameraDetachable() throws Exception {
        Object camera = MixinClassLoader.client().loadClass("net.minecraft.client.Camera").getConstructor().newInstance();
        ((CameraAccessor) camera).setDetached(true);
        assertEquals(true, camera.getClass().getMethod("isDetached").invoke(camera));
    }
}
