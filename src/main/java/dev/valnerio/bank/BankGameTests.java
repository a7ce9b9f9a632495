/*
 * Game tests for the bank's cash notes, fixed-term deposits and request sessions. Each test builds
 * a trade console and a fake player holding an open trade menu, then drives either BankCashService
 * directly or BankNetwork.execute with requests stamped with that menu's container id and nonce.
 * Assertions compare ledger balances, deposit lists and inventory slots before and after, so
 * rejected actions must leave no trace. Every test closes its menus in a finally block, and the
 * rules-combination test also restores world time, bank accounts and market rules it changed on
 * the shared server.
 */
package dev.valnerio.bank;

import com.mojang.authlib.GameProfile;

import dev.valnerio.config.MarketRules;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.registry.ModContent;
import dev.valnerio.team.TeamRegistry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("valnerio_bank")
@PrefixGameTestTemplate(false)
public final class BankGameTests {
	/**
	 * Every test runs in the same empty structure; with the class-prefix option turned off, the
	 * template is looked up by this bare name.
	 */
	private static final String TEMPLATE = "terminal_crafting_empty";

	private BankGameTests() {
	}

	@GameTest(template = TEMPLATE)
	public static void everyDenominationAndWholeInventoryQuantityRoundTripsWithoutValueCreation(
			GameTestHelper helper) {
		Fixture fixture = fixture(helper);
		try {
			// The ledger belongs to the server, but each fixture player has a random UUID, so its
			// balance starts fresh in every test.
			CreditLedger ledger = CreditLedger.get(fixture.player.f_8924_);
			// The credit is far larger than any withdrawal below, so only capacity and count rules
			// can make a withdrawal fail here.
			ledger.credit(fixture.player.m_20148_(), 100_000_000_000_000L);
			for (BankDenomination denomination : BankDenomination.values()) {
				// 1 is one note, 64 is a full stack, 65 spills into a second slot, and 36 * 64 =
				// 2304 fills all 36 main inventory slots exactly.
				for (int count : new int[]{1, 64, 65, 36 * 64}) {
					// The balance is read before each round trip, so each denomination and count
					// pair is checked against its own starting point.
					long balance = ledger.view(fixture.player.m_20148_()).balance();
					helper.m_246336_(BankCashService.exchange(ledger, fixture.player.m_20148_(),
							fixture.player.m_150109_(), denomination, count, true) == BankStatus.SUCCESS,
							"Whole withdrawal failed: " + denomination + "/" + count);
					helper.m_246336_(BankCashService.noteCounts(fixture.player.m_150109_())
							.get(denomination.ordinal()) == count, "Withdrawal did not deliver every requested note");
					// The debit must equal the denomination's fixed cents times the count, for
					// example 64 notes of a 100-cent denomination remove 6400.
					helper.m_246336_(ledger.view(fixture.player.m_20148_()).balance()
							== balance - denomination.cents() * count, "Withdrawal debited the wrong fixed denomination");
					// Withdrawing 65 or more notes must split into stacks of at most 64 rather
					// than overfilling one slot.
					for (int slot = 0; slot < 36; slot++) {
						helper.m_246336_(fixture.player.m_150109_().m_8020_(slot).m_41613_() <= 64,
								"Bank created an oversized stack");
					}
					helper.m_246336_(BankCashService.exchange(ledger, fixture.player.m_20148_(),
							fixture.player.m_150109_(), denomination, count, false) == BankStatus.SUCCESS,
							"Whole deposit failed");
					// The deposit must restore the balance and remove every delivered note, so the
					// inventory's item list must be all empty again.
					helper.m_246336_(ledger.view(fixture.player.m_20148_()).balance() == balance
							&& fixture.player.m_150109_().f_35974_.stream().allMatch(ItemStack::m_41619_),
							"Cash round-trip created value or retained notes");
				}
			}
		} finally {
			// Closing the menu in finally releases it even when an assertion throws partway
			// through.
			fixture.menu.m_6877_(fixture.player);
		}
		helper.m_177412_();
	}

	@GameTest(template = TEMPLATE)
	public static void capacityAndPartialStackBoundariesRejectWholeRequestsWithoutDroppingMoney(
			GameTestHelper helper) {
		Fixture fixture = fixture(helper);
		try {
			CreditLedger ledger = CreditLedger.get(fixture.player.f_8924_);
			ledger.credit(fixture.player.m_20148_(), 1_000_000L);
			// All 36 slots are filled with a filler item before slot 0 is replaced, leaving no
			// empty slot anywhere.
			for (int slot = 0; slot < 36; slot++) {
				fixture.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
			}
			// 63 notes leave room for exactly one more note of this denomination and nothing else.
			fixture.player.m_150109_().m_6836_(0, new ItemStack(BankContent.note(BankDenomination.ONE), 63));
			List<ItemStack> before = inventory(fixture);
			CreditLedger.AccountView balance = ledger.view(fixture.player.m_20148_());
			// Asking for 2 notes when only 1 fits must fail as a whole, rather than delivering one
			// and charging for two or dropping the extra.
			helper.m_246336_(BankCashService.exchange(ledger, fixture.player.m_20148_(), fixture.player.m_150109_(),
					BankDenomination.ONE, 2, true) == BankStatus.INVENTORY_FULL,
					"Partial space was treated as whole capacity");
			// The snapshot from before the rejected request must match both the account view and
			// all 36 slots.
			unchanged(helper, fixture, before, balance);
			helper.m_246336_(BankCashService.exchange(ledger, fixture.player.m_20148_(), fixture.player.m_150109_(),
					BankDenomination.ONE, 1, true) == BankStatus.SUCCESS, "Exact partial-stack capacity was rejected");
			helper.m_246336_(fixture.player.m_150109_().m_8020_(0).m_41613_() == 64,
					"Partial stack did not reach 64");
			// After the top-up slot 0 holds 64 notes, so depositing 65 must fail for lack of cash
			// instead of taking the 64 it can find.
			helper.m_246336_(BankCashService.exchange(ledger, fixture.player.m_20148_(), fixture.player.m_150109_(),
					BankDenomination.ONE, 65, false) == BankStatus.INSUFFICIENT_CASH,
					"Deposit accepted missing cash");
		} finally {
			fixture.menu.m_6877_(fixture.player);
		}
		helper.m_177412_();
	}

	@GameTest(template = TEMPLATE)
	public static void forgedNbtAndLookalikesCannotChangeRegisteredFaceValueOrClaimAnotherPlayersInventory(
			GameTestHelper helper) {
		Fixture fixture = fixture(helper);
		try {
			CreditLedger ledger = CreditLedger.get(fixture.player.f_8924_);
			// A plain vanilla item (paper per the failure message) carries tags that imitate a
			// banknote's amount and denomination.
			ItemStack fake = new ItemStack(Items.f_42516_, 64);
			fake.m_41784_().m_128356_("amount", 1_000_000_000L);
			fake.m_41784_().m_128359_("denomination", "10m");
			fixture.player.m_150109_().m_6836_(0, fake);
			// Only registered note items count as cash, so the forged tags cannot satisfy a
			// deposit of even one note.
			helper.m_246336_(BankCashService.exchange(ledger, fixture.player.m_20148_(),
					fixture.player.m_150109_(), BankDenomination.TEN_MILLION, 1, false)
					== BankStatus.INSUFFICIENT_CASH, "NBT converted paper into banknotes");
			ItemStack note = new ItemStack(BankContent.note(BankDenomination.ONE), 1);
			// A real note with a huge "amount" tag checks that face value comes from the
			// denomination, not from stack data.
			note.m_41784_().m_128356_("amount", Long.MAX_VALUE);
			fixture.player.m_150109_().m_6836_(1, note);
			UUID other = UUID.randomUUID();
			// The inventory belongs to the fixture player, so an exchange in another UUID's name
			// must be refused.
			helper.m_246336_(BankCashService.exchange(ledger, other,
					fixture.player.m_150109_(), BankDenomination.ONE, 1, false)
					== BankStatus.INVALID_REQUEST, "Cash exchange accepted someone else's inventory");
			helper.m_246336_(BankCashService.exchange(ledger, fixture.player.m_20148_(),
					fixture.player.m_150109_(), BankDenomination.ONE, 1, false) == BankStatus.SUCCESS,
					"Real note could not be deposited");
			// A fresh account plus one ONE note should hold exactly 100, so the forged tag was
			// ignored; the paper in slot 0 must still match its original.
			helper.m_246336_(ledger.view(fixture.player.m_20148_()).balance() == 100
					&& ItemStack.m_41728_(fake, fixture.player.m_150109_().m_8020_(0)),
					"NBT changed face value or destroyed unrelated paper");
		} finally {
			fixture.menu.m_6877_(fixture.player);
		}
		helper.m_177412_();
	}

	@GameTest(template = TEMPLATE)
	public static void sessionNonceReplayAndOwnershipAreEnforcedByTheActualNetworkExecutionPath(GameTestHelper helper) {
		Fixture fixture = fixture(helper);
		try {
			CreditLedger ledger = CreditLedger.get(fixture.player.f_8924_);
			// The team wallet with a random id is an unrelated balance; the snapshots below report
			// only the personal balance.
			ledger.credit(fixture.player.m_20148_(), 10_000L);
			ledger.credit(WalletId.team(UUID.randomUUID()), 100_000L);
			// Arguments after the action are request id, amount, term or denomination option, and
			// deposit id; here id 1 opens a 1,000 deposit with option 30.
			BankRequestC2S open = request(fixture, 1, BankAction.OPEN_DEPOSIT, 1_000L, 30, 0L);
			BankSnapshot first = BankNetwork.execute(fixture.player, open);
			helper.m_246336_(first.status() == BankStatus.SUCCESS && first.deposits().size() == 1
					&& first.personalBalance() == 9_000L, "Deposit intent did not create one personal deposit");
			// Re-sending the same id-1 request must return the cached snapshot rather than run
			// again, leaving one deposit.
			helper.m_246336_(BankNetwork.execute(fixture.player, open).equals(first)
					&& ledger.bankAccounts().deposits(fixture.player.m_20148_()).size() == 1,
					"Replay created another deposit");
			// Both forged requests reuse id 2 and fail session checks, so they fail before any
			// replay rule is applied.
			BankRequestC2S wrongNonce = new BankRequestC2S(fixture.menu.f_38840_, fixture.menu.nonce() + 1, 2,
					BankAction.CLAIM_DEPOSIT, 0L, 0, first.deposits().get(0).id());
			helper.m_246336_(BankNetwork.execute(fixture.player, wrongNonce).status()
					== BankStatus.INVALID_SESSION, "Wrong nonce authorized a claim");
			BankRequestC2S wrongContainer = new BankRequestC2S(fixture.menu.f_38840_ + 1, fixture.menu.nonce(), 2,
					BankAction.CLAIM_DEPOSIT, 0L, 0, first.deposits().get(0).id());
			helper.m_246336_(BankNetwork.execute(fixture.player, wrongContainer).status()
					== BankStatus.INVALID_SESSION, "Wrong container authorized a claim");
			// Claiming before maturity returns only the principal: 9,000 + 1,000 = 10,000, with no
			// interest and no deposit left.
			BankSnapshot early = BankNetwork.execute(fixture.player,
					request(fixture, 3, BankAction.CLAIM_DEPOSIT, 0L, 0, first.deposits().get(0).id()));
			helper.m_246336_(early.status() == BankStatus.SUCCESS && early.personalBalance() == 10_000L
					&& early.deposits().isEmpty(), "Early withdrawal did not return exactly the principal");
			// Id 3 has already been accepted, so a lower id 2 counts as replayed even though it
			// was never executed.
			helper.m_246336_(BankNetwork.execute(fixture.player,
					request(fixture, 2, BankAction.OPEN_DEPOSIT, 1_000L, 30, 0L)).status()
					== BankStatus.REPLAYED_REQUEST, "Reordered old request was executed");
			helper.m_246336_(BankNetwork.execute(fixture.player,
					request(fixture, 4, BankAction.CLAIM_DEPOSIT, 0L, 0, first.deposits().get(0).id())).status()
					== BankStatus.DEPOSIT_NOT_FOUND, "Deposit was claimed twice");
			// Replacing the player's open menu means the bank menu named by the request is no
			// longer the open one.
			fixture.player.f_36096_ = fixture.player.f_36095_;
			helper.m_246336_(BankNetwork.execute(fixture.player,
					request(fixture, 5, BankAction.WITHDRAW_CASH, 1, 0, 0L)).status()
					== BankStatus.INVALID_SESSION, "Closed bank session minted cash");
			// None of the rejected requests after the early claim may move the 10,000 balance.
			helper.m_246336_(ledger.view(fixture.player.m_20148_()).balance() == 10_000L,
					"Rejected request changed balance");
		} finally {
			fixture.menu.m_6877_(fixture.player);
		}
		helper.m_177412_();
	}

	@GameTest(template = TEMPLATE)
	public static void malformedCashRequestsAndFullBalancePreserveEverySlot(GameTestHelper helper) {
		Fixture fixture = fixture(helper);
		try {
			CreditLedger ledger = CreditLedger.get(fixture.player.f_8924_);
			// At the maximum balance, depositing even one 100-cent note would exceed the limit.
			ledger.credit(fixture.player.m_20148_(), CreditLedger.MAX_BALANCE);
			fixture.player.m_150109_().m_6836_(0, new ItemStack(BankContent.note(BankDenomination.ONE), 1));
			List<ItemStack> before = inventory(fixture);
			CreditLedger.AccountView balance = ledger.view(fixture.player.m_20148_());
			helper.m_246336_(BankCashService.exchange(ledger, fixture.player.m_20148_(), fixture.player.m_150109_(),
					BankDenomination.ONE, 1, false) == BankStatus.BALANCE_LIMIT,
					"Cash deposit overflowed personal balance");
			// 0 and -1 are not positive, 2305 is one more than the 2304 notes a full inventory can
			// hold, and Long.MAX_VALUE tests overflow.
			for (long count : new long[]{0L, -1L, 2305L, Long.MAX_VALUE}) {
				helper.m_246336_(BankCashService.exchange(ledger, fixture.player.m_20148_(),
						fixture.player.m_150109_(), BankDenomination.ONE, count, true)
						== BankStatus.INVALID_REQUEST, "Invalid note count was accepted");
			}
			for (int option : new int[]{-1, 11, Integer.MAX_VALUE}) {
				// Request ids 1, 11 and Integer.MAX_VALUE rise across iterations, so each bad
				// option reaches the option check instead of being refused as a replay.
				helper.m_246336_(BankNetwork.execute(fixture.player,
						request(fixture, option == -1 ? 1 : option, BankAction.WITHDRAW_CASH, 1L, option, 0L)).status()
						== BankStatus.INVALID_REQUEST, "Unknown banknote type was accepted");
			}
			// After the balance-limit and invalid-count rejections, no slot and no part of the
			// account view may differ from the snapshot.
			unchanged(helper, fixture, before, balance);
		} finally {
			fixture.menu.m_6877_(fixture.player);
		}
		helper.m_177412_();
	}

	@GameTest(template = TEMPLATE)
	public static void otherPlayersCannotObserveOrClaimDepositsAndNewMenusRejectOldNonces(GameTestHelper helper) {
		// Both fixtures build menus with container id 1 at the same console, so only ownership and
		// nonce tell their sessions apart.
		Fixture first = fixture(helper);
		Fixture second = fixture(helper);
		try {
			CreditLedger ledger = CreditLedger.get(first.player.f_8924_);
			// The first player's whole 1,000 goes into the deposit opened below.
			ledger.credit(first.player.m_20148_(), 1_000L);
			ledger.credit(second.player.m_20148_(), 2_000L);
			BankSnapshot opened = BankNetwork.execute(first.player,
					request(first, 1, BankAction.OPEN_DEPOSIT, 1_000L, 30, 0L));
			helper.m_246336_(opened.status() == BankStatus.SUCCESS, "Owner deposit could not be opened");
			// The second player names the first player's real deposit id but must get not-found,
			// an empty list and an unchanged 2,000.
			BankSnapshot other = BankNetwork.execute(second.player,
					request(second, 1, BankAction.CLAIM_DEPOSIT, 0L, 0, opened.deposits().get(0).id()));
			helper.m_246336_(other.status() == BankStatus.DEPOSIT_NOT_FOUND && other.deposits().isEmpty()
					&& other.personalBalance() == 2_000L, "Bank leaked or transferred another player's deposit");
			// The new menu reuses the old container id but gets a fresh nonce, like reopening the
			// console.
			TradeMenu reopened = new TradeMenu(first.menu.f_38840_, first.player.m_150109_(),
					TradeAccess.forConsole(helper.m_177449_(new BlockPos(2, 1, 2))), TradeMenu.createNonce());
			first.player.f_36096_ = reopened;
			// request() still reads the first, replaced menu, so this claim carries the old nonce
			// and must be refused.
			helper.m_246336_(BankNetwork.execute(first.player,
					request(first, 2, BankAction.CLAIM_DEPOSIT, 0L, 0, opened.deposits().get(0).id())).status()
					== BankStatus.INVALID_SESSION, "Reused container id accepted the old session nonce");
			// The refused claim must not have consumed the deposit, which stays as the only one
			// for the owner.
			helper.m_246336_(ledger.bankAccounts().deposits(first.player.m_20148_()).size() == 1,
					"Stale session consumed the owner's deposit");
			reopened.m_6877_(first.player);
		} finally {
			first.menu.m_6877_(first.player);
			second.menu.m_6877_(second.player);
		}
		helper.m_177412_();
	}

	@GameTest(template = TEMPLATE)
	public static void sixtyFourTradingRuleCombinationsLeaveCashAndFixedDepositsIndependent(GameTestHelper helper) {
		// This test changes server-wide state, so the original rules, day time and saved bank
		// accounts are captured first and restored in the outer finally.
		MinecraftServer server = helper.m_177100_().m_7654_();
		ServerLevel world = server.m_129783_();
		CreditLedger ledger = CreditLedger.get(server);
		MarketRulesData rules = MarketRulesData.get(server);
		MarketRules originalRules = rules.rules();
		long originalDayTime = world.m_46468_();
		Tag originalBank = ledger.bankAccounts().save();
		TeamRegistry teams = TeamRegistry.get(server);
		ResourceLocation iron = new ResourceLocation("minecraft", "iron_ingot");
		ResourceLocation diamond = new ResourceLocation("minecraft", "diamond");
		try {
			// The rules use six scenario bits, so 64 iterations cover every combination once.
			for (int scenario = 0; scenario < 64; scenario++) {
				Fixture fixture = fixture(helper);
				UUID owner = fixture.player.m_20148_();
				UUID teamId = null;
				try {
					// Bit 0 sets the first value, bit 5 sets the second and third together, bit 4
					// the fourth, bit 1 the fifth, and bits 2 and 3 the two flags.
					MarketRules combination = new MarketRules(
							(scenario & 1) == 0 ? 0 : 100,
							(scenario & 0b100000) == 0 ? 1L : 0L,
							(scenario & 0b100000) == 0 ? 0L : 100L,
							(scenario & 0b010000) == 0 ? 0 : 400,
							(scenario & 2) == 0 ? 0 : 100,
							(scenario & 4) != 0,
							(scenario & 8) != 0);
					helper.m_246336_(rules.updateRules(rules.revision(), combination),
							"Could not install bank isolation rules");
					ledger.credit(owner, 1_000_000L);
					// The two sales use opposite flags; later checks expect iron to end up
					// unlocked and diamond not.
					ledger.creditAndRecordSale(owner, 1L, iron, false);
					ledger.creditAndRecordSale(owner, 1L, diamond, true);
					Optional<CreditLedger.CommodityView> ironBefore = ledger.commodity(owner, iron);
					Optional<CreditLedger.CommodityView> diamondBefore = ledger.commodity(owner, diamond);
					long personalBefore = ledger.view(owner).balance();
					// The team name takes the first 8 characters of the owner's UUID, keeping
					// names distinct across scenarios since each fixture has a fresh UUID.
					TeamRegistry.CreateResult created = teams.create(owner,
							"BankIso" + owner.toString().substring(0, 8));
					helper.m_246336_(created.successful(), "Could not create isolated bank test team");
					teamId = created.team().orElseThrow().id();
					WalletId teamWallet = WalletId.team(teamId);
					ledger.credit(teamWallet, 500_000L);
					// Setting the team wallet as active checks that bank actions still use the
					// personal balance, not the selected wallet.
					helper.m_246336_(teams.setActiveWallet(owner, WalletId.Scope.TEAM,
							teams.member(owner).orElseThrow().revision()).successful(),
							"Could not select team wallet");
					CreditLedger.AccountView teamBefore = ledger.view(teamWallet);
					rules.record(owner, MarketRulesData.worldDay(server), 100L);
					// The usage list, made of compound entries, is copied from the saved rules tag
					// so later saves can be compared against it.
					ListTag quotaBefore = rules.m_7176_(new CompoundTag()).m_128437_("usage", 10).m_6426_();
					PersonalMarketData market = PersonalMarketData.get(server);
					// Seeding price pressure gives the snapshot a non-empty value that banking
					// must not move.
					helper.m_246336_(market.apply(owner, iron, new BigDecimal("0.125"), market.clock(), 0L),
							"Could not seed personal market pressure");
					PersonalMarketData.Snapshot marketBefore = market.snapshot(owner);

					BankSnapshot cashOut = BankNetwork.execute(fixture.player,
							request(fixture, 1, BankAction.WITHDRAW_CASH, 2L, BankDenomination.ONE.ordinal(), 0L));
					// Two ONE notes at 100 each must debit exactly 200 regardless of the trading
					// rules.
					helper.m_246336_(cashOut.status() == BankStatus.SUCCESS
							&& cashOut.personalBalance() == personalBefore - 200L,
							"Trading rules changed banknote face value or blocked withdrawal: " + scenario);
					BankSnapshot cashIn = BankNetwork.execute(fixture.player,
							request(fixture, 2, BankAction.DEPOSIT_CASH, 2L, BankDenomination.ONE.ordinal(), 0L));
					helper.m_246336_(cashIn.status() == BankStatus.SUCCESS
							&& cashIn.personalBalance() == personalBefore,
							"Trading rules taxed cash deposits: " + scenario);

					BankSnapshot earlyOpen = BankNetwork.execute(fixture.player,
							request(fixture, 3, BankAction.OPEN_DEPOSIT, 10_101L, 60, 0L));
					// A 10,101 deposit for 60 days must always contract 252 interest, whatever the
					// rules.
					helper.m_246336_(earlyOpen.status() == BankStatus.SUCCESS
							&& earlyOpen.deposits().get(0).interest() == 252L,
							"Trading rules changed contracted simple interest: " + scenario);
					BankSnapshot earlyClaim = BankNetwork.execute(fixture.player,
							request(fixture, 4, BankAction.CLAIM_DEPOSIT, 0L, 0,
							earlyOpen.deposits().get(0).id()));
					helper.m_246336_(earlyClaim.status() == BankStatus.SUCCESS
							&& earlyClaim.personalBalance() == personalBefore,
							"Early bank withdrawal did not return exactly principal: " + scenario);
					// A second deposit with the same amount and term is opened so that it can be
					// claimed after maturity.
					BankSnapshot matureOpen = BankNetwork.execute(fixture.player,
							request(fixture, 5, BankAction.OPEN_DEPOSIT, 10_101L, 60, 0L));
					helper.m_246336_(matureOpen.status() == BankStatus.SUCCESS, "Could not open maturity case");
					// Moving the world clock forward by the 60-day term's duration makes the
					// deposit mature.
					world.m_8615_(originalDayTime + BankTerm.DAYS_60.durationTicks());
					BankSnapshot matureClaim = BankNetwork.execute(fixture.player,
							request(fixture, 6, BankAction.CLAIM_DEPOSIT, 0L, 0,
							matureOpen.deposits().get(0).id()));
					// A matured claim returns principal plus interest, so the balance ends 252
					// above where it started.
					helper.m_246336_(matureClaim.status() == BankStatus.SUCCESS
							&& matureClaim.personalBalance() == personalBefore + 252L
							&& matureClaim.deposits().isEmpty(),
							"Trading rules changed matured principal and interest: " + scenario);
					// The clock is wound back and the bank accounts advanced to that time before
					// the next scenario reuses the world.
					world.m_8615_(originalDayTime);
					ledger.bankAccounts().advance(ledger, originalDayTime);

					// The selected team wallet must stay active and its account view must still
					// equal the earlier one.
					helper.m_246336_(teams.activeWallet(owner).equals(teamWallet)
							&& ledger.view(teamWallet).equals(teamBefore),
							"Banking changed active team wallet or its balance/revision");
					helper.m_246336_(rules.m_7176_(new CompoundTag()).m_128437_("usage", 10)
							.equals(quotaBefore), "Banking consumed or reset trade quota");
					helper.m_246336_(ledger.commodity(owner, iron).equals(ironBefore)
							&& ledger.commodity(owner, diamond).equals(diamondBefore)
							&& ledger.isUnlocked(owner, iron) && !ledger.isUnlocked(owner, diamond),
							"Banking changed permanent learning or trade frequencies");
					// Cash exchange must not have learned any banknote as a traded commodity.
					for (BankDenomination denomination : BankDenomination.values()) {
						helper.m_246336_(ledger.commodity(owner,
								new ResourceLocation("valnerio", "banknote_" + denomination.token()))
								.isEmpty(), "Cash exchange learned a banknote as a commodity");
					}
					helper.m_246336_(market.snapshot(owner).equals(marketBefore),
							"Banking moved personal price pressure");
					helper.m_246336_(fixture.player.m_150109_().f_35974_.stream()
							.allMatch(ItemStack::m_41619_), "Completed cash round-trip left notes behind");
				} finally {
					// The per-scenario cleanup repeats the time reset so an assertion failure
					// mid-scenario cannot leak time or open menus.
					world.m_8615_(originalDayTime);
					ledger.bankAccounts().advance(ledger, originalDayTime);
					fixture.menu.m_6877_(fixture.player);
					if (teamId != null) {
						// Disbanding needs the team's current revision, looked up again because
						// the team may have changed since it was created.
						teams.disband(teamId, teams.find(teamId).orElseThrow().revision());
					}
				}
			}
		} finally {
			world.m_8615_(originalDayTime);
			// Reloading the saved bank state removes every deposit and account change the 64
			// scenarios made to the bank accounts.
			ledger.bankAccounts().load(originalBank);
			helper.m_246336_(rules.updateRules(rules.revision(), originalRules),
					"Could not restore bank isolation rules");
		}
		helper.m_177412_();
	}

	private static BankRequestC2S request(Fixture fixture, long id, BankAction action, long amount, int option,
			long deposit) {
		// Each request takes the menu's container id and nonce from the fixture's original menu,
		// even if the player has since opened another.
		return new BankRequestC2S(fixture.menu.f_38840_, fixture.menu.nonce(), id, action, amount, option, deposit);
	}

	private static List<ItemStack> inventory(Fixture fixture) {
		List<ItemStack> copies = new ArrayList<>();
		for (int slot = 0; slot < 36; slot++) {
			// Each slot is copied so later changes to the live stacks cannot alter the snapshot.
			copies.add(fixture.player.m_150109_().m_8020_(slot).m_41777_());
		}
		return copies;
	}

	private static void unchanged(GameTestHelper helper, Fixture fixture, List<ItemStack> before,
			CreditLedger.AccountView balance) {
		// The whole account view is compared, not just the balance, so any change it holds fails
		// the check.
		helper.m_246336_(CreditLedger.get(fixture.player.f_8924_).view(fixture.player.m_20148_()).equals(balance),
				"Rejected cash changed balance");
		for (int slot = 0; slot < 36; slot++) {
			helper.m_246336_(ItemStack.m_41728_(before.get(slot), fixture.player.m_150109_().m_8020_(slot)),
					"Rejected cash changed inventory slot " + slot);
		}
	}

	private static Fixture fixture(GameTestHelper helper) {
		BlockPos pos = helper.m_177449_(new BlockPos(2, 1, 2));
		// A support block is placed under the console before its two halves are set.
		helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
		BlockState state = ModContent.TRADE_CONSOLE.get().m_49966_();
		// Lower and upper halves are placed separately so the console occupies both of its blocks.
		helper.m_177100_().m_7731_(pos, state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
		helper.m_177100_().m_7731_(pos.m_7494_(), state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
		// The fake player has a random UUID so its accounts never collide with other fixtures; one
		// inherited method is overridden to return false.
		FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "BankTest")) {
			@Override
			public boolean m_9232_() {
				return false;
			}
		};
		// The player stands in front of the console, centred on the block half a block across and
		// one and a half along.
		player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
		TradeMenu menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(pos),
				TradeMenu.createNonce());
		// Making this menu the player's open menu is what BankNetwork.execute checks the request's
		// container id and nonce against.
		player.f_36096_ = menu;
		return new Fixture(player, menu);
	}

	private record Fixture(FakePlayer player, TradeMenu menu) {
	}
}
