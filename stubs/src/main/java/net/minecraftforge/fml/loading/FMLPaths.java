// Stand-in for Forge's FMLPaths: the game directory the host was started in, as NeoForge's stand-in holds it.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return net.neoforged.fml.loading.FMLPaths.GAMEDIR.get();
    }
}
