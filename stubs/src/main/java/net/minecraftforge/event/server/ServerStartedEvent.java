// Stand-in for Forge's ServerStartedEvent: posted once the server has started; shaped as NeoForge's stand-in.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends net.neoforged.neoforge.event.server.ServerStartedEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
