/*
 * Declares the server operations the commands call and the value types they exchange. PriceView
 * ties whether a price is present to its source, so callers can tell why an item has no price.
 * ReloadResult carries the counts from a price reload, and BackendFailure is the checked error
 * each operation may throw, always with a non-null message.
 */
package dev.valnerio.command;

import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Server-side Valnerio operations used by the commands. */
public interface ValemCommandBackend {
    /** Where a visible price comes from, or why there is none. */
    enum PriceSource {
        MANUAL,
        BUILT_IN,
        RECIPE_DERIVED,
        INELIGIBLE,
        BANNED,
        UNPRICED
    }

    /** A priced result is non-empty; every non-price state is explicitly distinguishable. */
    record PriceView(PriceSource source, OptionalLong price) {
        /**
         * For example, priced(MANUAL, 0) and withoutPrice(BUILT_IN) both throw, as does
         * priced(BANNED, 5), while withoutPrice(BANNED) passes.
         */
        public PriceView {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(price, "price");
            boolean pricedSource = source == PriceSource.MANUAL
                    || source == PriceSource.BUILT_IN
                    || source == PriceSource.RECIPE_DERIVED;
            if (pricedSource != price.isPresent() || price.isPresent() && price.getAsLong() <= 0L) {
                throw new IllegalArgumentException("Only priced sources may carry a positive price");
            }
        }

        public static PriceView priced(PriceSource source, long price) {
            return new PriceView(source, OptionalLong.of(price));
        }

        public static PriceView withoutPrice(PriceSource source) {
            return new PriceView(source, OptionalLong.empty());
        }
    }

    record ReloadResult(int anchorCount, int catalogEntryCount, String warningMessage) {
        /**
         * Counts of zero are accepted; negative counts and a null warning are rejected.
         */
        public ReloadResult {
            Objects.requireNonNull(warningMessage, "warningMessage");
            if (anchorCount < 0 || catalogEntryCount < 0) {
                throw new IllegalArgumentException("Reload counts cannot be negative");
            }
        }
    }

    /**
     * A checked exception, so every command that calls the backend must handle failure.
     */
    final class BackendFailure extends Exception {
        public BackendFailure(String message) {
            super(Objects.requireNonNull(message, "message"));
        }

        public BackendFailure(String message, Throwable cause) {
            super(Objects.requireNonNull(message, "message"), cause);
        }
    }

    PriceView inspect(MinecraftServer server, ResourceLocation itemId) throws BackendFailure;

    /**
     * Each mutator returns whether the stored state changed; in the default implementation a false
     * result also means no reload took place.
     */
    boolean setPrice(MinecraftServer server, ResourceLocation itemId, long price) throws BackendFailure;

    boolean resetPrice(MinecraftServer server, ResourceLocation itemId) throws BackendFailure;

    boolean addBan(MinecraftServer server, ResourceLocation itemId) throws BackendFailure;

    boolean removeBan(MinecraftServer server, ResourceLocation itemId) throws BackendFailure;

    List<ResourceLocation> bannedItems(MinecraftServer server) throws BackendFailure;

    ReloadResult reloadPrices(MinecraftServer server) throws BackendFailure;
}
