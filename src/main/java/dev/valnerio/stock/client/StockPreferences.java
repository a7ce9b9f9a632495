/*
 * Keeps order-unit choices and per-world watchlists in a Forge config section named "stocks".
 * define() must run first, because every other method reads the static values it assigns. Each
 * watchlist is one string "world/player=TICKER,TICKER". load() parses the matching entry into
 * company ordinals, and remember() rewrites it after checking it with validEntry().
 */
package dev.valnerio.stock.client;

import dev.valnerio.stock.market.StockCompany;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraftforge.common.ForgeConfigSpec;

public final class StockPreferences {
  private static ForgeConfigSpec.ConfigValue<List<? extends String>> watchlists;
  private static ForgeConfigSpec.BooleanValue buyByAmount, sellByAmount;

  private StockPreferences() {
  }

  public static void define(ForgeConfigSpec.Builder builder) {
    builder.push("stocks");
    watchlists = builder.defineListAllowEmpty("watchlists", List.of(), StockPreferences::validEntry);
    buyByAmount = builder.define("buyByAmount", true);
    sellByAmount = builder.define("sellByAmount", false);
    builder.pop();
  }

  public static boolean byAmount(boolean buy) {
    return (buy ? buyByAmount : sellByAmount).get();
  }

  public static void rememberOrderUnit(boolean buy, boolean byAmount) {
    ForgeConfigSpec.BooleanValue preference = buy ? buyByAmount : sellByAmount;
    // Unchanged values skip set and save, so no config write happens.
    if (preference.get() == byAmount) return;
    preference.set(byAmount);
    preference.save();
  }

  public static Set<Integer> load(String worldKey, UUID player) {
    Set<Integer> result = new HashSet<>();
    if (worldKey == null || player == null) return result;
    String prefix = worldKey + "/" + player + "=";
    watchlists.get().stream().filter(value -> value.startsWith(prefix)).findFirst().ifPresent(value -> {
      String list = value.substring(prefix.length());
      if (list.isEmpty()) return;
      // Tickers are parsed with StockCompany.valueOf and stored as ordinals, so a round trip with
      // remember() needs ticker() to equal the constant name and byId to accept ordinals.
      for (String ticker : list.split(",")) result.add(StockCompany.valueOf(ticker).ordinal());
    });
    return result;
  }

  public static void remember(String worldKey, UUID player, Set<Integer> selected) {
    if (worldKey == null || player == null) return;
    String prefix = worldKey + "/" + player + "=";
    String symbols = selected.stream().sorted().map(id -> StockCompany.byId(id).ticker())
        .collect(Collectors.joining(","));
    String entry = prefix + symbols;
    // validEntry also requires the world key to be a canonical UUID string, so other keys throw
    // here before the list is touched.
    if (!validEntry(entry)) throw new IllegalArgumentException("Invalid stock watchlist identity");
    List<String> entries = new ArrayList<>(watchlists.get());
    entries.removeIf(value -> value.startsWith(prefix));
    // An empty selection removes the entry instead of storing an empty list.
    if (!selected.isEmpty()) entries.add(entry);
    watchlists.set(entries);
    watchlists.save();
  }

  static boolean validEntry(Object value) {
    if (!(value instanceof String entry)) return false;
    // The -1 limit keeps a trailing empty part, so "world/player=" still splits into three parts.
    String[] parts = entry.split("[/=]", -1);
    if (parts.length != 3) return false;
    try {
      // Round-tripping through UUID.fromString rejects non-canonical forms such as uppercase hex.
      if (!UUID.fromString(parts[0]).toString().equals(parts[0])
          || !UUID.fromString(parts[1]).toString().equals(parts[1])) return false;
      if (parts[2].isEmpty()) return true;
      String[] symbols = parts[2].split(",", -1);
      if (symbols.length > StockCompany.COUNT) return false;
      Set<StockCompany> seen = new HashSet<>();
      // Unknown tickers, including empty ones from doubled commas, make valueOf throw and fall to
      // the catch; a repeated ticker fails the set add.
      for (String ticker : symbols) if (!seen.add(StockCompany.valueOf(ticker))) return false;
      return true;
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }
}
