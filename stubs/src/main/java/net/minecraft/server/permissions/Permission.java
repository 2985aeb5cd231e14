// Stand-in for Minecraft's Permission: what a command source may be asked to have.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
