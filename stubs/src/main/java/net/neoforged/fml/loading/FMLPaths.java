// Stand-in for NeoForge's FMLPaths: the game directory the host was started in.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path;

    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath();
    }

    public Path get() {
        return path;
    }
}
