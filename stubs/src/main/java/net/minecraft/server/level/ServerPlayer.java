// Stand-in for Minecraft's ServerPlayer: a named player with permissions, messages, sounds heard, experience and advancements.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public int totalExperience;
    private final String name;
    private final PermissionSet permissions;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private final List<Component> messages = new ArrayList<>();
    private final List<SoundEvent> heardSounds = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name, PermissionSet permissions) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, level().getServer(), this, permissions, false);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Messages are kept for reading back rather than sent to a client.
        messages.add(message);
    }

    public List<Component> getMessages() {
        return messages;
    }

    public void hear(SoundEvent sound) {
        heardSounds.add(sound);
    }

    public List<SoundEvent> getHeardSounds() {
        return heardSounds;
    }

    public void giveExperiencePoints(int amount) {
        // Only the total rises here, while Minecraft also updates the level and progress within
        // it.
        totalExperience += amount;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }
}
