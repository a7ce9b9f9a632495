// Stand-in of net.minecraft.commands.arguments.selector.EntitySelector for the mod's build and run; not the game's code.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player target: a name, or one of the selectors @p, @r, @a, @s. */
public class EntitySelector {
    private static final SimpleCommandExceptionType SELECTORS_NOT_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));
    private static final Random RANDOM = new Random();

    private final String playerName;
    private final char kind;

    /** A selector kind ('p', 'r', 'a', 's'), or a player name when kind is 0. */
    public EntitySelector(String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    /** getMaxResults */
    public int m_121138_() {
        return kind == 'a' ? Integer.MAX_VALUE : 1;
    }

    /** usesSelector */
    public boolean m_121162_() {
        return kind != 0;
    }

    /** findPlayers */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        if (m_121162_() && !source.m_6761_(2)) throw SELECTORS_NOT_ALLOWED.create();
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> result = new ArrayList<>();
        switch (kind) {
            case 0 -> {
                ServerPlayer player = source.m_81377_().m_6846_().m_11255_(playerName);
                if (player != null) result.add(player);
            }
            case 's' -> {
                if (source.m_81373_() instanceof ServerPlayer self) result.add(self);
            }
            case 'a' -> result.addAll(online);
            case 'r' -> {
                if (!online.isEmpty()) result.add(online.get(RANDOM.nextInt(online.size())));
            }
            default -> {
                // Distance is measured from the executing entity, or from the origin when there is
                // none, unlike Minecraft, which measures from the source's own position, such as a
                // command block's.
                double x = source.m_81373_() == null ? 0 : source.m_81373_().m_20185_();
                double y = source.m_81373_() == null ? 0 : source.m_81373_().m_20186_();
                double z = source.m_81373_() == null ? 0 : source.m_81373_().m_20189_();
                online.stream().min(Comparator.comparingDouble(p -> p.m_20275_(x, y, z))).ifPresent(result::add);
            }
        }
        return result;
    }
}
