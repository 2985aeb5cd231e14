// Stand-in for Forge's ServerStoppingEvent: posted as the server begins to stop; shaped as NeoForge's stand-in.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends net.neoforged.neoforge.event.server.ServerStoppingEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
