// Stand-in for Minecraft's PermissionSet: what a command source has.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet ALL_PERMISSIONS = permission -> true;

    boolean hasPermission(Permission permission);

    /**
     * An operator of the given level: command levels up to it, nothing else.
     */
    static PermissionSet forLevel(PermissionLevel level) {
        return permission -> permission instanceof Permission.HasCommandLevel needed && needed.level().compareTo(level) <= 0;
    }
}
