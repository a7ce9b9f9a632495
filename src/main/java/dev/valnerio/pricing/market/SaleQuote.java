/*
 * Turns up to MAX_LINES sale rows into per-row payouts and the new pressure for each item. Rows
 * are grouped by item, and all rows of an item must share one base price. Fixed pricing pays each
 * row its adjusted value times the sell percent, rounded down, times its quantity. Floating
 * pricing reads the item's pressure once, prices the combined quantity on the curve, and splits
 * the payout first among groups with equal adjusted value, then among rows by quantity. allocate
 * hands rounding leftovers to the largest remainders.
 */
package dev.valnerio.pricing.market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/**
 * Prices one complete sale batch: all rows of one item share a single pressure shift, and payouts are split across
 * rows by exact rational allocation. Totals are checked against long overflow.
 */
public record SaleQuote(long total, List<Long> subtotals, Map<ResourceLocation, BigDecimal> after) {
    public static final int MAX_LINES = 9;

    /**
     * The lists are copied, and an overflowing sum throws ArithmeticException instead of wrapping.
     */
    public SaleQuote {
        subtotals = List.copyOf(subtotals);
        after = Map.copyOf(after);
        long sum = 0;
        for (long subtotal : subtotals) {
            if (subtotal < 0) {
                throw new IllegalArgumentException("Negative sale subtotal");
            }
            sum = Math.addExact(sum, subtotal);
        }
        if (subtotals.isEmpty() || subtotals.size() > MAX_LINES || total != sum) {
            throw new IllegalArgumentException("Invalid sale quote");
        }
    }

    /**
     * The bounds match those sellTotal enforces: positive base, adjusted between zero and base,
     * positive quantity.
     */
    public record Input(ResourceLocation item, long base, long adjusted, int quantity) {
        public Input {
            Objects.requireNonNull(item);
            if (base <= 0 || adjusted < 0 || adjusted > base || quantity <= 0) {
                throw new IllegalArgumentException("Invalid sale input");
            }
        }
    }

    public static SaleQuote calculate(
            List<Input> inputs, boolean floating, int sellPercent, Function<ResourceLocation, BigDecimal> pressure) {
        inputs = List.copyOf(inputs);
        if (inputs.isEmpty() || inputs.size() > MAX_LINES || sellPercent < 0 || sellPercent > 100) {
            throw new IllegalArgumentException("Invalid sale batch");
        }
        List<Long> subtotals = new ArrayList<>(Collections.nCopies(inputs.size(), 0L));
        // A sorted map processes items in a fixed order, whatever the row order.
        Map<ResourceLocation, List<Integer>> items = new TreeMap<>();
        for (int index = 0; index < inputs.size(); index++) {
            items.computeIfAbsent(inputs.get(index).item(), ignored -> new ArrayList<>()).add(index);
        }
        Map<ResourceLocation, BigDecimal> after = new HashMap<>();
        for (var entry : items.entrySet()) {
            List<Integer> rows = entry.getValue();
            long base = inputs.get(rows.get(0)).base();
            int quantity = 0;
            // Rows with equal adjusted value share a group, so they receive the same per-unit
            // amount.
            Map<Long, List<Integer>> conditions = new TreeMap<>();
            for (int row : rows) {
                Input input = inputs.get(row);
                if (input.base() != base) {
                    throw new IllegalArgumentException("Conflicting base price for one item");
                }
                // Combined quantity is an int; an overflow throws.
                quantity = Math.addExact(quantity, input.quantity());
                conditions.computeIfAbsent(input.adjusted(), ignored -> new ArrayList<>()).add(row);
            }
            if (!floating) {
                for (int row : rows) {
                    Input input = inputs.get(row);
                    // Fixed pricing ignores pressure. Adjusted 75 at 50 percent pays 37 per unit,
                    // rounded down, so 4 units pay 148.
                    long unit = BigDecimal.valueOf(input.adjusted()).multiply(BigDecimal.valueOf(sellPercent))
                            .divide(BigDecimal.valueOf(100), 0, RoundingMode.DOWN).longValueExact();
                    subtotals.set(row, Math.multiplyExact(unit, input.quantity()));
                }
                // A fixed-price item leaves no entry in after.
                requireSaleValue(rows, subtotals, sellPercent);
                continue;
            }

            // Pressure is read once per item, so all of its rows act as one sale moving pressure
            // by the total quantity.
            BigDecimal state = PriceFluctuationCurve.normalize(base, pressure.apply(entry.getKey()));
            BigDecimal raw = PriceFluctuationCurve.rawSellTotal(base, state, quantity);
            after.put(entry.getKey(), PriceFluctuationCurve.shift(state, -quantity));
            // A group receives raw·adjusted·groupQuantity·sellPercent / (base·quantity·100). For
            // example, raw 200 for 2 units at base 100, one group with adjusted 100 at 100
            // percent, gives 200·100·2·100/(100·2·100) = 200.
            BigDecimal denominator = BigDecimal.valueOf(base).multiply(BigDecimal.valueOf(quantity))
                    .multiply(BigDecimal.valueOf(100));
            List<List<Integer>> groups = new ArrayList<>(conditions.values());
            List<BigDecimal> numerators = new ArrayList<>();
            for (List<Integer> group : groups) {
                long groupQuantity = 0;
                for (int row : group) {
                    groupQuantity += inputs.get(row).quantity();
                }
                numerators.add(raw.multiply(BigDecimal.valueOf(inputs.get(group.get(0)).adjusted()))
                        .multiply(BigDecimal.valueOf(groupQuantity)).multiply(BigDecimal.valueOf(sellPercent)));
            }
            List<Long> groupTotals = allocate(numerators, denominator);
            for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
                List<Integer> group = groups.get(groupIndex);
                List<BigDecimal> weights = new ArrayList<>();
                long groupQuantity = 0;
                for (int row : group) {
                    int count = inputs.get(row).quantity();
                    groupQuantity += count;
                    weights.add(BigDecimal.valueOf(groupTotals.get(groupIndex))
                            .multiply(BigDecimal.valueOf(count)));
                }
                // Weights sum to groupTotal·groupQuantity, so the row amounts add up exactly to
                // the group total.
                List<Long> amounts = allocate(weights, BigDecimal.valueOf(groupQuantity));
                for (int index = 0; index < group.size(); index++) {
                    subtotals.set(group.get(index), amounts.get(index));
                }
            }
            requireSaleValue(rows, subtotals, sellPercent);
        }

        // A sum that overflows a long throws.
        long total = 0;
        for (long amount : subtotals) {
            total = Math.addExact(total, amount);
        }
        return new SaleQuote(total, subtotals, after);
    }

    private static void requireSaleValue(List<Integer> rows, List<Long> subtotals, int sellPercent) {
        // Only the rows of the item just priced are checked; a sell percent of zero may pay
        // nothing.
        if (sellPercent > 0 && rows.stream().allMatch(row -> subtotals.get(row) == 0)) {
            throw new NoSaleValueException();
        }
    }

    /** Thrown when a sale item would pay nothing at a positive sell percent. */
    public static final class NoSaleValueException extends IllegalArgumentException {
        public NoSaleValueException() {
            super("A sale item has no payable value");
        }
    }

    /**
     * Largest-remainder rounding: each share is floored, then the units lost to flooring go one
     * each to the shares with the largest remainders, ties to the lower index. Numerators 5, 5, 5
     * over 6 floor to 0, 0, 0; floor(15/6) = 2, so indexes 0 and 1 get 1 each. With nonnegative
     * numerators the extra count is below the number of shares.
     */
    private static List<Long> allocate(List<BigDecimal> numerators, BigDecimal denominator) {
        List<Long> amounts = new ArrayList<>();
        List<Integer> priority = new ArrayList<>();
        List<BigDecimal> remainders = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        long allocated = 0;
        for (int index = 0; index < numerators.size(); index++) {
            BigDecimal numerator = numerators.get(index);
            long amount = numerator.divide(denominator, 0, RoundingMode.DOWN).longValueExact();
            amounts.add(amount);
            remainders.add(numerator.subtract(denominator.multiply(BigDecimal.valueOf(amount))));
            priority.add(index);
            sum = sum.add(numerator);
            allocated = Math.addExact(allocated, amount);
        }
        long total = sum.divide(denominator, 0, RoundingMode.DOWN).longValueExact();
        priority.sort(Comparator.<Integer, BigDecimal>comparing(remainders::get).reversed()
                .thenComparingInt(index -> index));
        for (int index = 0; index < total - allocated; index++) {
            int row = priority.get(index);
            amounts.set(row, Math.addExact(amounts.get(row), 1L));
        }
        return amounts;
    }
}
