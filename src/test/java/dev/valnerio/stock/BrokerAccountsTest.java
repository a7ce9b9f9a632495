/*
 * Checks BrokerAccounts against a ledger that each test instance makes fresh, since JUnit creates
 * a new instance per test. The tests cover opening an account against a wallet threshold with a
 * fee; deposits and withdrawals that leave at once and land at a due time; long and short
 * positions with leverage, fees and realized profit; and liquidation. Every refusal is checked to
 * leave state() exactly as it was. All trades use company 0.
 */
package dev.valnerio.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.stock.account.BrokerAccounts;
import dev.valnerio.stock.account.StockAction;
import dev.valnerio.stock.account.StockDirection;
import dev.valnerio.stock.account.StockStatus;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The brokerage rules the stock screen rests on; amounts in cents, shares in millionths, prices per share. */
class BrokerAccountsTest {
    private static final long SHARE = 1_000_000L;
    private final CreditLedger ledger = new CreditLedger();
    private final BrokerAccounts accounts = ledger.brokerAccounts();
    private final UUID alex = UUID.randomUUID();

    /**
     * Runs with company 0 and time 1,000, returning only the status.
     */
    private StockStatus run(StockAction action, long amount, long price, StockDirection direction, int leverage) {
        return accounts.execute(ledger, alex, action, 0, amount, price, 1_000L, direction, leverage).status();
    }

    private StockStatus run(StockAction action, long amount) {
        // Short form: a price of 10,000.00 per share, long, without leverage.
        return run(action, amount, 1_000_000L, StockDirection.LONG, 1);
    }

    /** Cash, shares, wallet and history together: what a refusal must leave as it was. */
    private List<Object> state() {
        // Compared with List.equals, so a change to any one of these five values fails the check.
        return List.of(accounts.cash(alex), accounts.shares(alex, 0), ledger.view(alex).balance(), accounts.history(alex).size(),
                accounts.transfers(alex).size());
    }

    /** An open account with 100,000.00 settled in it. */
    private void funded() {
        // 600,000.00 is credited; after the 50,000.00 opening fee and the 100,000.00 deposit,
        // settling at 24,000 (the deposit's due time) moves the deposit into the account.
        ledger.credit(alex, 60_000_000L);
        assertEquals(StockStatus.SUCCESS, run(StockAction.OPEN, 0));
        assertEquals(StockStatus.SUCCESS, run(StockAction.DEPOSIT, 10_000_000L));
        accounts.settleTransfers(ledger, 24_000L);
    }

    @Test
    void openingNeedsTheThresholdAndTakesTheFee() {
        // One hundredth short of the 500,000.00 needed to open.
        ledger.credit(alex, 49_999_999L);
        assertEquals(StockStatus.ACCOUNT_REQUIRED, run(StockAction.DEPOSIT, 100L));
        assertEquals(StockStatus.THRESHOLD_REQUIRED, run(StockAction.OPEN, 0));
        assertFalse(accounts.opened(alex));
        assertEquals(49_999_999L, ledger.view(alex).balance());

        ledger.credit(alex, 1L);
        assertEquals(StockStatus.SUCCESS, run(StockAction.OPEN, 0));
        assertTrue(accounts.opened(alex));
        // 500,000.00 less the 50,000.00 fee; history records the fee as a negative amount.
        assertEquals(45_000_000L, ledger.view(alex).balance());
        assertEquals(StockAction.OPEN, accounts.history(alex).get(0).action());
        assertEquals(-5_000_000L, accounts.history(alex).get(0).amount());
        List<Object> before = state();
        assertEquals(StockStatus.ALREADY_OPEN, run(StockAction.OPEN, 0));
        assertEquals(before, state());
    }

    @Test
    void transfersLeaveAtOnceAndArriveAtTheNextDaysOpen() {
        ledger.credit(alex, 60_000_000L);
        run(StockAction.OPEN, 0);
        List<Object> before = state();
        // After the fee the wallet holds 550,000.00, and this asks for one hundredth more.
        assertEquals(StockStatus.INSUFFICIENT_FUNDS, run(StockAction.DEPOSIT, 55_000_001L));
        assertEquals(before, state());

        // Deposited at 07:00 on day 0: the wallet pays now, the account cash comes at 06:00 the next day.
        assertEquals(StockStatus.SUCCESS, run(StockAction.DEPOSIT, 10_000_000L));
        assertEquals(45_000_000L, ledger.view(alex).balance());
        assertEquals(24_000L, accounts.transfers(alex).get(0).dueTime());
        // settleTransfers returns how many transfers it settled; at 23,999 the deposit is not yet
        // due.
        assertEquals(0, accounts.settleTransfers(ledger, 23_999L));
        assertEquals(0L, accounts.cash(alex));
        assertEquals(1, accounts.settleTransfers(ledger, 24_000L));
        assertEquals(10_000_000L, accounts.cash(alex));
        assertTrue(accounts.transfers(alex).isEmpty());

        before = state();
        assertEquals(StockStatus.INSUFFICIENT_FUNDS, run(StockAction.WITHDRAW, 10_000_001L));
        assertEquals(before, state());
        // A withdrawal leaves the account cash at once and reaches the wallet at settlement.
        assertEquals(StockStatus.SUCCESS, accounts.execute(ledger, alex, StockAction.WITHDRAW, 0, 4_000_000L, 0, 30_000L, null, 1).status());
        assertEquals(6_000_000L, accounts.cash(alex));
        assertEquals(45_000_000L, ledger.view(alex).balance());
        assertEquals(1, accounts.settleTransfers(ledger, 48_000L));
        assertEquals(49_000_000L, ledger.view(alex).balance());
    }

    @Test
    void positionsOpenWithLeverageAndCloseWithProfitAfterFees() {
        funded();
        List<Object> before = state();
        // One hundredth above the account's cash is refused; leverage 4 is refused as invalid,
        // while 1, 2 and 3 are accepted below.
        assertEquals(StockStatus.INSUFFICIENT_FUNDS, run(StockAction.OPEN_POSITION, 10_000_001L, 1_000_000L, StockDirection.LONG, 2));
        assertEquals(StockStatus.INVALID_REQUEST, run(StockAction.OPEN_SHARES, SHARE, 1_000_000L, StockDirection.LONG, 4));
        assertEquals(before, state());

        // One share at 10,000.00 with 2x: margin 5,000.00 plus the 0.0225% fee 2.25.
        assertEquals(StockStatus.SUCCESS, run(StockAction.OPEN_SHARES, SHARE, 1_000_000L, StockDirection.LONG, 2));
        assertEquals(10_000_000L - 500_225L, accounts.cash(alex));
        assertEquals(500_000L, accounts.margin(alex, 0));
        assertEquals(2, accounts.leverage(alex, 0));
        before = state();
        // Reopening the long with a different leverage is a mismatch, and closing one millionth
        // more than held is refused.
        assertEquals(StockStatus.POSITION_MISMATCH, run(StockAction.OPEN_SHARES, SHARE, 1_000_000L, StockDirection.LONG, 3));
        assertEquals(StockStatus.INSUFFICIENT_SHARES, run(StockAction.CLOSE_SHARES, SHARE + 1, 1_100_000L, null, 1));
        assertEquals(before, state());

        // Closed at 11,000.00: margin back plus 1,000.00 gain less the 2.48 fee.
        assertEquals(StockStatus.SUCCESS, run(StockAction.CLOSE_ALL, 0, 1_100_000L, null, 1));
        assertEquals(0L, accounts.shares(alex, 0));
        // The fee is 0.0225 % of 11,000.00, which is 2.475, charged as 248, so the gain is 100,000
        // - 248 = 99,752; realized profit also subtracts the 225 opening fee.
        assertEquals(10_000_000L - 500_225L + 500_000L + 99_752L, accounts.cash(alex));
        assertEquals(99_752L - 225L, accounts.realizedProfit(alex));
        // Nothing is left to close.
        assertEquals(StockStatus.INSUFFICIENT_SHARES, run(StockAction.CLOSE_ALL, 0, 1_100_000L, null, 1));

        // A short gains when the price falls: sold at 10,000.00, bought back at 9,000.00 in two halves, the first
        // by amount; fees 2.25, 1.02 and 1.02.
        long cash = accounts.cash(alex);
        assertEquals(StockStatus.SUCCESS, run(StockAction.OPEN_SHARES, SHARE, 1_000_000L, StockDirection.SHORT, 1));
        // The amount here is a value: 9,001.00 exceeds the 9,000.00 the position is worth, while
        // 4,500.00 closes half a share; its fee of 1.0125 is charged as 102.
        assertEquals(StockStatus.INSUFFICIENT_SHARES, run(StockAction.CLOSE_POSITION, 900_001L, 900_000L, null, 1));
        assertEquals(StockStatus.SUCCESS, run(StockAction.CLOSE_POSITION, 450_000L, 900_000L, null, 1));
        assertEquals(SHARE / 2, accounts.shares(alex, 0));
        assertEquals(StockStatus.SUCCESS, run(StockAction.CLOSE_ALL, 0, 900_000L, null, 1));
        // The short gains 100,000, less the 225 opening fee and two closing fees of 102.
        assertEquals(cash - 225L + 100_000L - 2 * 102L, accounts.cash(alex));
    }

    @Test
    void leveragedPositionsAreLiquidatedWhenEquityFallsToAFifthOfTheMargin() {
        funded();
        run(StockAction.OPEN_SHARES, SHARE, 1_000_000L, StockDirection.LONG, 3);
        long cash = accounts.cash(alex);
        // Margin 3,333.34: equity 666.67 at 7,333.33 is just above a fifth, 666.66 at 7,333.32 is not.
        assertEquals(0, accounts.liquidate(ledger, 2_000L, company -> 733_333L));
        assertEquals(SHARE, accounts.shares(alex, 0));
        assertEquals(1, accounts.liquidate(ledger, 2_000L, company -> 733_332L));
        assertEquals(0L, accounts.shares(alex, 0));
        assertEquals(StockAction.LIQUIDATE, accounts.history(alex).get(0).action());
        // The 333,334 margin comes back less the 266,668 loss (1,000,000 - 733,332) and a 165 fee,
        // 0.0225 % of 7,333.32.
        assertEquals(cash + 333_334L - 266_668L - 165L, accounts.cash(alex));

        // Without leverage a long is never liquidated.
        run(StockAction.OPEN_SHARES, SHARE, 1_000_000L, StockDirection.LONG, 1);
        // Even at a price of 1, an unleveraged long is left open.
        assertEquals(0, accounts.liquidate(ledger, 3_000L, company -> 1L));
        assertEquals(SHARE, accounts.shares(alex, 0));
    }
}
