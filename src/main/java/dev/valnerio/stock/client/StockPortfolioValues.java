/*
 * Turns position quotes into cent amounts and display strings. Per-quote value, profit and equity
 * feed totals(), and summary() combines those totals with cash and realized gains. exact() and
 * money() format cents, and money() falls back to a suffixed short form when the exact text is too
 * wide.
 */
package dev.valnerio.stock.client;

import dev.valnerio.stock.account.StockAmounts;
import dev.valnerio.stock.account.StockDirection;
import dev.valnerio.stock.account.StockPositionMath;
import dev.valnerio.stock.network.StockQuote;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

public final class StockPortfolioValues {
  private static final BigInteger CENTS = BigInteger.valueOf(100L);
  private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000L);
  private static final String[] SUFFIXES = {"", "K", "M", "B", "T", "Q"};

  private StockPortfolioValues() {
  }

  public record Totals(BigInteger equity, BigInteger margin, BigInteger notional) {
    public BigInteger profit() {
      return equity.subtract(margin);
    }
  }

  public static BigInteger positionValue(StockQuote quote) {
    BigInteger raw = BigInteger.valueOf(quote.microShares()).multiply(BigInteger.valueOf(quote.price()));
    BigInteger scale = BigInteger.valueOf(StockAmounts.SHARES_SCALE);
    // Short positions round up so the liability is never understated.
    BigInteger value = quote.direction() == StockDirection.SHORT ? raw.add(scale.subtract(BigInteger.ONE)) : raw;
    // Long positions floor the division, so a raw product of 2.5 scale units gives 2 for a long
    // and 3 for a short.
    return value.divide(scale);
  }

  public static BigInteger profit(StockQuote quote) {
    BigInteger difference = positionValue(quote).subtract(BigInteger.valueOf(quote.costBasis()));
    // Shorts gain when value falls below cost basis, so the sign flips.
    return quote.direction() == StockDirection.SHORT ? difference.negate() : difference;
  }

  public static BigInteger equity(StockQuote quote) {
    return StockPositionMath.equityExact(quote.direction(), quote.microShares(), quote.costBasis(),
        quote.margin(), quote.price());
  }

  public static Totals totals(List<StockQuote> quotes) {
    BigInteger equity = BigInteger.ZERO, margin = BigInteger.ZERO, notional = BigInteger.ZERO;
    for (StockQuote quote : quotes) {
      // Positions with no shares add nothing to equity, margin or notional.
      if (quote.microShares() <= 0L) continue;
      equity = equity.add(equity(quote));
      margin = margin.add(BigInteger.valueOf(quote.margin()));
      notional = notional.add(positionValue(quote));
    }
    return new Totals(equity, margin, notional);
  }

  public static String exact(BigInteger cents) {
    BigInteger[] parts = cents.abs().divideAndRemainder(CENTS);
    String whole = String.format(Locale.ROOT, "%,d", parts[0]);
    int fraction = parts[1].intValueExact();
    // Trailing cent zeros are dropped: 150 becomes "$1.5", 100 becomes "$1" and 12345 becomes
    // "$123.45". A negative sign goes after the dollar sign.
    String decimal = fraction == 0 ? ""
        : "." + (fraction % 10 == 0 ? Integer.toString(fraction / 10)
        : String.format(Locale.ROOT, "%02d", fraction));
    return "$" + (cents.signum() < 0 ? "-" : "") + whole + decimal;
  }

  public static String money(BigInteger cents, int maxWidth, ToIntFunction<String> width) {
    String exact = exact(cents);
    if (width.applyAsInt(exact) <= maxWidth) return exact;
    BigDecimal value = new BigDecimal(cents.abs(), 2);
    int unit = 0;
    // Dividing by 1000 always terminates, so divide() without a scale is exact; 123456789 cents
    // reach 1.23456789 in unit M and print as "$1.23M".
    while (unit < SUFFIXES.length - 1 && value.compareTo(THOUSAND) >= 0) {
      value = value.divide(THOUSAND);
      unit++;
    }
    value = value.setScale(2, RoundingMode.HALF_UP);
    // Rounding can reach 1000 after the loop: 99999999 cents are 999.99999K, which rounds to
    // 1000.00 and moves up to "$1M". Past the last suffix the number simply grows.
    if (unit < SUFFIXES.length - 1 && value.compareTo(THOUSAND) >= 0) {
      value = value.divide(THOUSAND).setScale(2, RoundingMode.HALF_UP);
      unit++;
    }
    return "$" + (cents.signum() < 0 ? "-" : "") + value.stripTrailingZeros().toPlainString() + SUFFIXES[unit];
  }

  public static BigInteger[] summary(long cash, long realized, Totals totals) {
    // The six amounts form two groups of three, each led by its combined total: cash plus equity,
    // then each part; realized plus open profit, then each part.
    BigInteger available = BigInteger.valueOf(cash), settled = BigInteger.valueOf(realized);
    return new BigInteger[] {
        available.add(totals.equity()), available, totals.equity(),
        settled.add(totals.profit()), settled, totals.profit()
    };
  }

  public static long averagePrice(StockQuote quote) {
    // Cost per scaled share unit, capped at Long.MAX_VALUE; zero microShares makes
    // BigInteger.divide throw ArithmeticException.
    return BigInteger.valueOf(quote.costBasis()).multiply(BigInteger.valueOf(StockAmounts.SHARES_SCALE))
        .divide(BigInteger.valueOf(quote.microShares())).min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
  }

  public static String returnPercent(StockQuote quote) {
    if (quote.margin() == 0L) return "\u2014";
    // Profit as a percentage of margin, rounded half up to two places: profit 250 on margin 1000
    // gives "+25.00%".
    BigDecimal result = new BigDecimal(profit(quote)).multiply(BigDecimal.valueOf(100L))
        .divide(BigDecimal.valueOf(quote.margin()), 2, RoundingMode.HALF_UP);
    return (result.signum() >= 0 ? "+" : "") + result.toPlainString() + "%";
  }
}
