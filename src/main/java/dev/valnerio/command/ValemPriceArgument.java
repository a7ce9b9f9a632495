package dev.valnerio.command;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import dev.valnerio.value.ValemAmount;

import net.minecraft.network.chat.Component;

/** Adapts Valem amount parser failures to Minecraft command syntax failures. */
public final class ValemPriceArgument {
    private static final DynamicCommandExceptionType INVALID_PRICE =
            new DynamicCommandExceptionType(value -> Component.m_237110_(
                    "commands.valnerio.price.invalid", value));

    private ValemPriceArgument() {}

    /** Parses a strictly positive price or throws a Brigadier syntax error. */
    public static long parse(String raw) throws CommandSyntaxException {
        try {
            return ValemAmount.parsePositive(raw);
        } catch (IllegalArgumentException exception) {
            throw INVALID_PRICE.create(raw);
        }
    }
}
