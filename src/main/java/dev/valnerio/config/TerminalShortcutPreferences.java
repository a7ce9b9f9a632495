/*
 * Stores which terminal shortcuts are shown, as a Forge config list of Entry names. define must
 * run before load, save or set, since they use the value it registers. Reads and writes both
 * normalize to Entry declaration order and fall back to every entry when none is selected, so at
 * least one shortcut is always visible.
 */
package dev.valnerio.config;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TerminalShortcutPreferences {

    public static final int MIN_VISIBLE = 1;

    private static ForgeConfigSpec.ConfigValue<List<? extends String>> shortcuts;

    private TerminalShortcutPreferences() { }

    public enum Entry {
        STOCKS("screen.valnerio.tab.stocks"),
        BANK("screen.valnerio.trade.bank");

        private final String labelKey;

        Entry(String labelKey) {
            this.labelKey = labelKey;
        }

        public String labelKey() {
            return labelKey;
        }
    }

    public static List<Entry> defaults() {
        return List.of(Entry.values());
    }

    public static void define(ForgeConfigSpec.Builder builder) {
        builder.push("terminal");
        // The element validator accepts only strings that exactly match an Entry name.
        shortcuts = builder.defineListAllowEmpty(
            "shortcuts",
            defaults().stream().map(Enum::name).toList(),
            value -> value instanceof String name &&
                Arrays.stream(Entry.values()).anyMatch(entry -> entry.name().equals(name)));
        builder.pop();
    }

    public static List<Entry> load() {
        List<? extends String> names = shortcuts.get();
        // Order and duplicates in the stored list are ignored; for example, [BANK, STOCKS, BANK]
        // loads as [STOCKS, BANK].
        List<Entry> selected = Arrays.stream(Entry.values())
            .filter(entry -> names.contains(entry.name()))
            .toList();
        return selected.isEmpty() ? defaults() : selected;
    }

    public static void save(List<Entry> entries) {
        List<Entry> previous = load();
        set(entries);
        // If saving throws, the in-memory value is restored to what load returned beforehand, and
        // the failure is rethrown.
        try {
            shortcuts.save();
        } catch (RuntimeException failure) {
            set(previous);
            throw failure;
        }
    }

    static void set(List<Entry> entries) {
        // List.copyOf throws on a null list or a null element.
        List<Entry> checked = List.copyOf(entries);
        List<String> selected = Arrays.stream(Entry.values())
            .filter(checked::contains)
            .map(Enum::name)
            .toList();
        shortcuts.set(selected.isEmpty()
            ? defaults().stream().map(Enum::name).toList()
            : selected);
    }
}
