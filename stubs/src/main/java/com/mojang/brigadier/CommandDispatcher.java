// Stand-in for Brigadier's CommandDispatcher: literal trees registered by name, run from a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the words of the line down the literal trees; a word with no matching literal that the
     * source may use, or a line that ends on a node with nothing to run, is refused.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<LiteralArgumentBuilder<S>> children = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = children.stream()
                    .filter(child -> child.getLiteral().equals(word) && child.getRequirement().test(source))
                    .findFirst()
                    .orElseThrow(() -> new CommandSyntaxException("Unknown or incomplete command: " + input));
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
