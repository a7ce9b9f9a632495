/*
 * Maps an order ticket's state (whether a position is held, opening or closing, the direction and
 * the leverage) to the string keys and row counts the ticket shows. Without a holding, the two
 * choices are buy and short. With one, they are the held direction's opening and closing actions.
 */
package dev.valnerio.stock.client;

import dev.valnerio.stock.account.StockDirection;

record StockTicketPresentation(boolean held, boolean opening, StockDirection direction, int leverage) {
  static final int RECEIPT_HEIGHT = 128;

  String primary() {
    return held ? action(direction, true) : "buy";
  }

  String secondary() {
    return held ? action(direction, false) : "direction.short";
  }

  String action() {
    return action(direction, opening);
  }

  static String action(StockDirection direction, boolean opening) {
    return direction == StockDirection.LONG
        ? opening ? "buy" : "sell"
        : opening ? "direction.short" : "buy_back";
  }

  boolean risk() {
    return opening && (direction == StockDirection.SHORT || leverage > 1);
  }

  String input(boolean byAmount) {
    if (!byAmount) {
      return "input." + (direction == StockDirection.LONG
          ? opening ? "buy_shares" : "sell_shares"
          : opening ? "short_shares" : "cover_shares");
    }
    return monetaryInput();
  }

  String monetaryInput() {
    if (!opening) return direction == StockDirection.LONG ? "input.sell_amount" : "input.cover_amount";
    return direction == StockDirection.LONG ? "input.contribution" : "input.short_margin";
  }

  String requiredFunds() {
    return direction == StockDirection.LONG ? "required.contribution" : "required.margin";
  }

  String unit(boolean byAmount) {
    // Amount input for opening a short is labelled as margin; every other amount-based order uses
    // by_amount.
    return !byAmount ? "by_shares" : opening && direction == StockDirection.SHORT ? "by_margin" : "by_amount";
  }

  int resultRows(boolean byAmount) {
    // Closing shows three rows; opening adds one when sized by shares and one when risky, so a
    // risky short sized by shares shows 5.
    return opening ? 3 + (byAmount ? 0 : 1) + (risk() ? 1 : 0) : 3;
  }

  String inputHelp(boolean byAmount) {
    return input(byAmount) + ".help";
  }

  String leverageHelp(int multiple) {
    return "leverage.help." + (direction == StockDirection.LONG ? "long" : "short") + "." + multiple;
  }

  String liquidationHelp() {
    return "liquidation_price.help." + (direction == StockDirection.LONG ? "long" : "short");
  }

  static String returnedCash(long delta) {
    return delta < 0 ? "extra_debit" : "cash_returned";
  }
}
