/*
 * Builds one client ForgeConfigSpec in a static initializer: catalog sort fields, terminal fields,
 * then the sections defined by StockPreferences, AppearancePreferences and
 * TerminalShortcutPreferences on the same builder, so all of them share one spec. Getters read the
 * stored values, and the save methods set values and then persist them. saveGeneralPreferences
 * restores the fullscreen flag when the nested appearance save throws. Terminal tools are kept as
 * one list of "world/player=tool" strings, at most one entry per world and player pair.
 */
package dev.valnerio.config;

import dev.valnerio.stock.client.StockPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-local UI preferences. */
public final class ClientConfig {
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.ConfigValue<String> CATALOG_SORT;
    private static final ForgeConfigSpec.BooleanValue CATALOG_SORT_ASCENDING;
    private static final ForgeConfigSpec.BooleanValue TERMINAL_FULLSCREEN;
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> TERMINAL_TOOLS;

    private ClientConfig() {}

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("catalog");
        CATALOG_SORT = builder.define("sort", "ADDED", ClientConfig::isCatalogSort);
        CATALOG_SORT_ASCENDING = builder.define("ascending", false);
        builder.pop();
        builder.push("terminal");
        TERMINAL_FULLSCREEN = builder.define("fullscreen", false);
        TERMINAL_TOOLS = builder.defineListAllowEmpty(
            "lastTools", List.of(), ClientConfig::isTerminalToolPreference);
        builder.pop();
        // These calls assign the other classes' static config fields, so their load and save
        // methods work only once this initializer has run.
        StockPreferences.define(builder);
        AppearancePreferences.define(builder);
        TerminalShortcutPreferences.define(builder);
        SPEC = builder.build();
    }

    public static String catalogSort() {
        return CATALOG_SORT.get();
    }

    public static boolean catalogSortAscending() {
        return CATALOG_SORT_ASCENDING.get();
    }

    public static boolean terminalFullscreen() {
        return TERMINAL_FULLSCREEN.get();
    }

    public static void saveGeneralPreferences(
        AppearancePreferences.Settings appearance,
        List<TerminalShortcutPreferences.Entry> shortcuts,
        boolean terminalFullscreen
    ) {
        // The old flag is kept so it can be reset if the nested save throws. The new flag is set
        // first so the nested persist includes it.
        boolean previousTerminalFullscreen = terminalFullscreen();
        TERMINAL_FULLSCREEN.set(terminalFullscreen);
        try {
            AppearancePreferences.save(appearance, shortcuts);
        } catch (RuntimeException failure) {
            TERMINAL_FULLSCREEN.set(previousTerminalFullscreen);
            throw failure;
        }
    }

    public static void rememberCatalogSort(String sort, boolean ascending) {
        CATALOG_SORT.set(sort);
        CATALOG_SORT_ASCENDING.set(ascending);
        // One save persists both values set above.
        CATALOG_SORT.save();
    }

    static boolean isCatalogSort(Object value) {
        return value instanceof String sort
            && (sort.equals("ADDED") || sort.equals("PRICE") || sort.equals("TRADES"));
    }

    /**
     * Returns the tool part of the first entry with this world and player prefix, or "CRAFTING"
     * when no entry matches.
     */
    public static String terminalTool(String worldKey, UUID playerId) {
        String prefix = worldKey + "/" + playerId + "=";
        return TERMINAL_TOOLS.get().stream()
            .filter(entry -> entry.startsWith(prefix))
            .map(entry -> entry.substring(prefix.length()))
            .findFirst()
            .orElse("CRAFTING");
    }

    public static void rememberTerminalTool(String worldKey, UUID playerId, String tool) {
        String prefix = worldKey + "/" + playerId + "=";
        String preference = prefix + tool;
        // Skips invalid combinations and unchanged tools, so repeated calls with the same tool
        // cause no write. For example, a worldKey of "w" fails the check because "w" is not a
        // UUID.
        if (!isTerminalToolPreference(preference) || terminalTool(worldKey, playerId).equals(tool)) return;
        List<String> tools = new ArrayList<>(TERMINAL_TOOLS.get());
        // Drops any earlier entry for this pair before appending, which keeps at most one entry
        // per pair.
        tools.removeIf(entry -> entry.startsWith(prefix));
        tools.add(preference);
        TERMINAL_TOOLS.set(tools);
        TERMINAL_TOOLS.save();
    }

    static boolean isTerminalToolPreference(Object value) {
        if (!(value instanceof String entry)) return false;
        // The limit of -1 keeps trailing empty parts, so "a/b=" yields three parts with an empty
        // tool and is rejected rather than collapsing to two parts.
        String[] parts = entry.split("[/=]", -1);
        if (parts.length != 3 || (!parts[2].equals("CRAFTING") && !parts[2].equals("FURNACE"))) return false;
        try {
            // Parsing and re-printing each part rejects strings that UUID.fromString accepts but
            // that differ from the printed form, such as uppercase hex.
            return UUID.fromString(parts[0]).toString().equals(parts[0])
                && UUID.fromString(parts[1]).toString().equals(parts[1]);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
