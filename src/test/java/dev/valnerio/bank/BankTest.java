/*
 * Exercises the bank's server rules by building BankRequestC2S requests and passing them to
 * BankNetwork.execute, as the server would for a player whose trade terminal is open at a placed
 * console. Each test uses its own fake player, funds it through the shared CreditLedger, and
 * checks statuses, balances, notes and deposits. Amounts are in hundredths of a dollar, so a $1
 * note is 100.
 */
package dev.valnerio.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.valnerio.TestGame;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** The bank's rules, through BankNetwork.execute as the server runs a request from the bank screen. */
class BankTest {
    /**
     * All sessions share this console position, and open places the console again each time.
     */
    private static final BlockPos CONSOLE = new BlockPos(300, 64, 300);

    private final ServerLevel level = TestGame.server().m_129783_();
    private final CreditLedger ledger = CreditLedger.get(level.m_7654_());
    /**
     * Incremented before each send, so every request carries a new id.
     */
    private long requestId;

    private record Session(FakePlayer player, TradeMenu menu) {
        UUID id() {
            return player.m_20148_();
        }
    }

    /** A player at a trade console with its terminal open, as the bank screen's requests find it. */
    private Session open(String name) {
        // A block goes under the console, then the console's lower and upper halves, so the
        // terminal has a complete two-block console to belong to.
        level.m_7731_(CONSOLE.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState console = ModContent.TRADE_CONSOLE.get().m_49966_();
        level.m_7731_(CONSOLE, console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        level.m_7731_(CONSOLE.m_7494_(), console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        // Standing half a block in on x and 1.5 on z puts the player in front of the console and
        // close to it.
        player.m_6034_(CONSOLE.m_123341_() + 0.5, CONSOLE.m_123342_(), CONSOLE.m_123343_() + 1.5);
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(CONSOLE), TradeMenu.createNonce());
        // The menu becomes the player's open container, and each request carries its id and nonce.
        player.f_36096_ = menu;
        return new Session(player, menu);
    }

    private BankSnapshot send(Session session, BankAction action, long amount, int option, long depositId) {
        return BankNetwork.execute(session.player(), new BankRequestC2S(session.menu().f_38840_,
                session.menu().nonce(), ++requestId, action, amount, option, depositId));
    }

    /** Refused with that status, with balance, revision and every main slot left as they were. */
    private void refused(BankStatus status, Session session, BankAction action, long amount, int option, long depositId) {
        CreditLedger.AccountView before = ledger.view(session.id());
        List<ItemStack> slots = new ArrayList<>();
        // The slots are copied, so later changes to the live stacks cannot alter the snapshot
        // taken before the request.
        for (int slot = 0; slot < 36; slot++) slots.add(session.player().m_150109_().m_8020_(slot).m_41777_());
        assertEquals(status, send(session, action, amount, option, depositId).status(), action + " " + amount);
        assertEquals(before, ledger.view(session.id()));
        for (int slot = 0; slot < 36; slot++)
            assertTrue(ItemStack.m_41728_(slots.get(slot), session.player().m_150109_().m_8020_(slot)), "slot " + slot);
    }

    @Test
    void cashRoundTripsAtFaceValueAndRefusalsChangeNothing() {
        Session alex = open("BankCash");
        ledger.credit(alex.id(), 100_000L);
        int one = BankDenomination.ONE.ordinal();
        var inventory = alex.player().m_150109_();

        BankSnapshot out = send(alex, BankAction.WITHDRAW_CASH, 65, one, 0L);
        assertEquals(BankStatus.SUCCESS, out.status());
        // 65 one-dollar notes at 100 each: 100_000 - 6_500 = 93_500.
        assertEquals(93_500L, out.personalBalance());
        assertEquals(65, out.noteCounts().get(one));
        // A stack holds 64, so the 65th note starts slot 1.
        assertEquals(64, inventory.m_8020_(0).m_41613_());

        // A single ten-million note costs more than the 93_500 left.
        refused(BankStatus.INSUFFICIENT_BALANCE, alex, BankAction.WITHDRAW_CASH, 1, BankDenomination.TEN_MILLION.ordinal(), 0L);
        refused(BankStatus.INSUFFICIENT_CASH, alex, BankAction.DEPOSIT_CASH, 66, one, 0L);
        refused(BankStatus.INVALID_REQUEST, alex, BankAction.WITHDRAW_CASH, 0, one, 0L);
        // 2305 is one past 36 slots of 64, and it is refused as invalid rather than as a full
        // inventory.
        refused(BankStatus.INVALID_REQUEST, alex, BankAction.WITHDRAW_CASH, 2305, one, 0L);
        // An option one past the last denomination is out of range.
        refused(BankStatus.INVALID_REQUEST, alex, BankAction.DEPOSIT_CASH, 1, BankDenomination.values().length, 0L);
        // Paper tagged like a note is not cash; a note is known by its item alone.
        ItemStack forged = new ItemStack(Items.f_42516_, 1);
        forged.m_41784_().m_128356_("amount", 1_000_000_000L);
        inventory.m_6836_(2, forged);
        refused(BankStatus.INSUFFICIENT_CASH, alex, BankAction.DEPOSIT_CASH, 1, BankDenomination.TEN_MILLION.ordinal(), 0L);

        // With every other slot taken, only the 63 free places of the partial stack are room.
        for (int slot = 2; slot < 36; slot++) inventory.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        refused(BankStatus.INVENTORY_FULL, alex, BankAction.WITHDRAW_CASH, 64, one, 0L);
        assertEquals(BankStatus.SUCCESS, send(alex, BankAction.WITHDRAW_CASH, 63, one, 0L).status());
        // Clearing the filler also removes the forged paper from slot 2.
        for (int slot = 2; slot < 36; slot++) inventory.m_6836_(slot, ItemStack.f_41583_);

        // 65 + 63 = 128 notes, and 93_500 - 6_300 = 87_200; depositing all 128 adds 12_800, back
        // to 100_000.
        BankSnapshot back = send(alex, BankAction.DEPOSIT_CASH, 128, one, 0L);
        assertEquals(BankStatus.SUCCESS, back.status());
        assertEquals(100_000L, back.personalBalance());
        assertTrue(inventory.f_35974_.stream().allMatch(ItemStack::m_41619_));

        // A deposit that would take the wallet past its ceiling is refused whole.
        assertEquals(BankStatus.SUCCESS, send(alex, BankAction.WITHDRAW_CASH, 1, one, 0L).status());
        // Tops the balance up to exactly MAX_BALANCE, so depositing even one note would cross it.
        ledger.credit(alex.id(), CreditLedger.MAX_BALANCE - ledger.view(alex.id()).balance());
        refused(BankStatus.BALANCE_LIMIT, alex, BankAction.DEPOSIT_CASH, 1, one, 0L);
    }

    @Test
    void depositRefusalsChangeNothingAndASetBackDayTimeDoesNotTurnTheBankClockBack() {
        Session alex = open("BankSaver");
        Session other = open("BankOther");
        ledger.credit(alex.id(), 10_000L);
        long start = level.m_46468_();
        try {
            // Opening 1_000 for 30 days leaves 9_000, so 9_001 is one too many; 31 is not a term
            // and 0 is not an amount.
            BankDeposit first = send(alex, BankAction.OPEN_DEPOSIT, 1_000L, 30, 0L).deposits().get(0);
            refused(BankStatus.INSUFFICIENT_BALANCE, alex, BankAction.OPEN_DEPOSIT, 9_001L, 30, 0L);
            refused(BankStatus.INVALID_REQUEST, alex, BankAction.OPEN_DEPOSIT, 1_000L, 31, 0L);
            refused(BankStatus.INVALID_REQUEST, alex, BankAction.OPEN_DEPOSIT, 0L, 30, 0L);
            // An id that was never issued, and another player's real deposit, both read as not
            // found.
            refused(BankStatus.DEPOSIT_NOT_FOUND, alex, BankAction.CLAIM_DEPOSIT, 0L, 0, first.id() + 1_000);
            refused(BankStatus.DEPOSIT_NOT_FOUND, other, BankAction.CLAIM_DEPOSIT, 0L, 0, first.id());

            // Set back, the day time does not turn the bank clock back: a new deposit still needs its whole term.
            level.m_8615_(start + 500_000L);
            // Sending a request after the jump lets the bank clock see it; this claim takes the
            // first deposit back early, returning its 1_000.
            send(alex, BankAction.CLAIM_DEPOSIT, 0L, 0, first.id());
            // Set back to start, day time is now behind the bank clock.
            level.m_8615_(start);
            BankDeposit second = send(alex, BankAction.OPEN_DEPOSIT, 1_000L, 30, 0L).deposits().get(0);
            level.m_8615_(start + BankTerm.DAYS_30.durationTicks() - 1);
            // The first deposit is already claimed, so this request serves to read bankTime one
            // tick short of a full term after the second deposit opened.
            BankSnapshot before = send(alex, BankAction.CLAIM_DEPOSIT, 0L, 0, first.id());
            assertFalse(second.mature(before.bankTime()));
            level.m_8615_(start + BankTerm.DAYS_30.durationTicks());
            BankSnapshot claimed = send(alex, BankAction.CLAIM_DEPOSIT, 0L, 0, second.id());
            assertEquals(BankStatus.SUCCESS, claimed.status());
            // 9_000 + 1_000 from the early first claim - 1_000 for the second + 1_010 at maturity
            // = 10_010, so one 30-day term pays 10 on 1_000.
            assertEquals(10_010L, claimed.personalBalance());
        } finally {
            // Restores day time and calls advance with start, so other tests do not inherit this
            // test's times.
            level.m_8615_(start);
            ledger.bankAccounts().advance(ledger, start);
        }
    }

    @Test
    void depositsKeepThroughTheLedgerSaveAndUnreadableBankDataIsKeptUnavailable() {
        Session alex = open("BankKeeper");
        ledger.credit(alex.id(), 5_000L);
        BankDeposit deposit = send(alex, BankAction.OPEN_DEPOSIT, 2_000L, 60, 0L).deposits().get(0);
        // The whole ledger is written out, and its bank_accounts entry is read into a fresh
        // BankAccounts kept apart from the live one.
        CompoundTag saved = ledger.m_7176_(new CompoundTag());
        BankAccounts loaded = new BankAccounts();
        loaded.load(saved.m_128423_("bank_accounts"));
        assertTrue(loaded.available());
        assertEquals(List.of(deposit), loaded.deposits(alex.id()));
        assertEquals(ledger.bankAccounts().time(), loaded.time());
        // The live ledger still holds the deposit, so claiming it early returns 2_000 and the
        // balance is back at 5_000.
        assertEquals(BankStatus.SUCCESS, send(alex, BankAction.CLAIM_DEPOSIT, 0L, 0, deposit.id()).status());

        StringTag unreadable = StringTag.m_129297_("not a bank");
        // Data that cannot be read as a bank leaves it unavailable; opening a deposit is refused
        // and the balance stays at 5_000.
        loaded.load(unreadable);
        assertFalse(loaded.available());
        assertEquals(BankStatus.BANK_UNAVAILABLE, loaded.open(ledger, alex.id(), 1_000L, 30));
        assertEquals(5_000L, ledger.view(alex.id()).balance());
        // save hands back the unreadable tag as it was, so saving does not replace data that could
        // not be read.
        assertEquals(unreadable, loaded.save());
    }
}
