// Stand-in for Forge's RegisterCommandsEvent: posted when the server's commands are built; shaped as NeoForge's stand-in.
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

public class RegisterCommandsEvent extends net.neoforged.neoforge.event.RegisterCommandsEvent {
    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        super(dispatcher);
    }
}
