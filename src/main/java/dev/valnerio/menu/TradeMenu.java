/*
 * Container for a trade terminal opened either at a console block position or through a linked
 * item stack, combining a sale tray of up to nine slots, the player's inventory, four upgrade
 * slots, a 3x3 crafting grid and a small furnace. The constructor adds slots in the fixed order
 * the index constants assume, and the sale, crafting, furnace and upgrade slots gate moves on the
 * plugin-centre flag, the selected tool and the installed upgrades. Upgrades live in the console
 * block entity's container or, for a link, in a four-slot container written back to the bound
 * stack's tag. Six data slots sync the tool, the plugin-centre flag and four device values, and
 * button clicks change them. Each menu remembers its last 32 trade and wallet receipts by request
 * id, and the nonce plus container id identify a session.
 */
package dev.valnerio.menu;

import dev.valnerio.content.TerminalFurnace;
import dev.valnerio.content.TerminalUpgradeStorage;
import dev.valnerio.content.TradeConsoleBlockEntity;
import dev.valnerio.registry.ModContent;
import dev.valnerio.service.PendingTradeService;
import dev.valnerio.service.TradeReceipt;
import dev.valnerio.service.WalletTransferReceipt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.NotNull;

public final class TradeMenu extends AbstractContainerMenu {
	/**
	 * Menu indices follow the order slots are added in the constructor: sale 0–8, player 9–44
	 * (main inventory 9–35, hotbar 36–44), crafting upgrade 45, craft result 46, grid 47–55,
	 * furnace upgrade 56, pipe 57, furnace input 58, fuel 59, furnace result 60, batch-selling
	 * upgrade 61. UPGRADE_SLOT is the crafting upgrade, which sits at upgrade storage index 0.
	 */
	public static final int SALE_SLOT = 0, SALE_SLOT_START = 0, SALE_SLOT_END = 9,
		PLAYER_SLOT_START = 9, PLAYER_SLOT_END = 45, UPGRADE_SLOT = 45,
		CRAFT_RESULT_SLOT = 46, CRAFT_SLOT_START = 47, CRAFT_SLOT_END = 56,
		FURNACE_UPGRADE_SLOT = 56, PIPE_UPGRADE_SLOT = 57,
		FURNACE_INPUT_SLOT = 58,
		FURNACE_FUEL_SLOT = 59,
		FURNACE_RESULT_SLOT = 60, BATCH_SELLING_UPGRADE_SLOT = 61;
	/**
	 * Fixed copies of TradeLayout.BASE positions; the layout field is always BASE, so these match
	 * the live slot positions.
	 */
	@Deprecated(forRemoval = false) public static final int SALE_SLOT_X = TradeLayout.BASE.saleSlotX(),
		SALE_SLOT_Y = TradeLayout.BASE.saleSlotY(),
		INVENTORY_X = TradeLayout.BASE.inventoryX(), INVENTORY_Y = TradeLayout.BASE.inventoryY(),
		HOTBAR_Y = TradeLayout.BASE.hotbarY();
	private static final int REQUEST_CACHE_SIZE = 32;
	private final SimpleContainer saleTray = new SimpleContainer(9);
	private final CraftingContainer crafting = new TransientCraftingContainer(this, 3, 3);
	private final ResultContainer craftingResult = new ResultContainer();
	private final Inventory playerInventory;
	private final ItemStack boundLink;
	private final SimpleContainer upgrade;
	private final TerminalFurnace furnace;
	private final TradeConsoleBlockEntity consoleEntity;
	private boolean previousCraftingUpgrade, craftingViewActive = true;
	private int selectedTool;
	private boolean pluginCenterOpen;
	/**
	 * Holds the values received for data slots 2–5, and is read whenever consoleEntity is null or
	 * the level's f_46443_ flag is set.
	 */
	private final int[] clientDeviceData = new int[4];
	private final TradeAccess access;
	/**
	 * Never zero when produced by createNonce; matchesSession compares it together with the
	 * container id.
	 */
	private final long nonce;
	private final TradeLayout layout;
	/**
	 * Access-ordered map that drops its least recently used entry once it exceeds 32, so a lookup
	 * through completedRequest also refreshes that entry; the initial capacity of 33 fits the cap
	 * plus the entry being added.
	 */
	private final Map<Long, TradeReceipt> completedRequests = new LinkedHashMap<>(REQUEST_CACHE_SIZE + 1, 0.75F, true) {
		@Override protected boolean removeEldestEntry(Map.Entry<Long, TradeReceipt> eldest) { return size() > REQUEST_CACHE_SIZE; }
	};
	private final Map<Long, WalletTransferReceipt> completedWalletTransfers
		= new LinkedHashMap<>(REQUEST_CACHE_SIZE + 1, 0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, WalletTransferReceipt> eldest) {
				return size() > REQUEST_CACHE_SIZE;
			}
		};

	/**
	 * Reads fields in the order writeOpeningData writes them: the access first, then the nonce.
	 */
	public static TradeMenu fromNetwork(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
		TradeAccess access = TradeAccess.read(buffer);
		long nonce = buffer.readLong();
		return new TradeMenu(containerId, inventory, access, nonce);
	}

	public TradeMenu(int containerId, Inventory inventory, TradeAccess access, long nonce) {
		super(ModContent.TRADE_MENU.get(), containerId);
		this.access = access;
		this.playerInventory = inventory;
		// boundLink is resolved once and later compared by identity (==) in m_6875_,
		// tickLinkFurnace and both write-back paths, so the menu stays tied to this exact stack
		// object.
		this.boundLink = access instanceof TradeAccess.Link link
			? link.stack(inventory.f_35978_) : ItemStack.f_41583_;
		// consoleEntity is null when the level's f_46443_ flag is set or the access is not a
		// Console; the device-data and automation getters branch on that.
		this.consoleEntity = inventory.f_35978_.m_9236_().f_46443_
			|| !(access instanceof TradeAccess.Console console) ? null
			: TradeConsoleBlockEntity.getOrCreate(inventory.f_35978_.m_9236_(), console.pos());
		this.upgrade = createUpgradeStorage(inventory);
		// Link menus get their own furnace, given persistLinkFurnace as a callback; console menus
		// share the block entity's furnace.
		this.furnace = consoleEntity == null
			? new TerminalFurnace(this::persistLinkFurnace) : consoleEntity.furnace();
		// Saved furnace state is loaded only when the flag is unset and the stack carries a tag.
		if (!inventory.f_35978_.m_9236_().f_46443_ && consoleEntity == null && boundLink.m_41782_())
			this.furnace.load(boundLink.m_41783_());
		this.nonce = nonce;
		this.layout = TradeLayout.BASE;
		// Sale slots 0–8 hide while the plugin centre is open, and a cell is active only below
		// saleSlotCount(): for example cell 4 needs the batch-selling upgrade, because without it
		// the count is 1.
		for (int index = 0; index < 9; index++) {
			int cell = index;
			m_38897_(new Slot(saleTray, cell, layout.saleSlotX(cell), layout.saleSlotY(cell)) {
				@Override public boolean m_6659_() {
					return !pluginCenterOpen && cell < saleSlotCount();
				}
				@Override public boolean m_8010_(@NotNull Player player) {
					return m_6659_() && TradeMenu.this.m_6875_(player);
				}
				@Override public boolean m_5857_(@NotNull ItemStack stack) {
					return m_6659_() && TradeMenu.this.m_6875_(playerInventory.f_35978_);
				}
			});
		}
		// These calls must stay in this order, because the menu index constants and the quick-move
		// ranges assume it.
		addPlayerSlots(inventory);
		addCraftingSlots(inventory.f_35978_);
		addFurnaceSlots(inventory.f_35978_);
		// Batch-selling upgrade slot (menu index 61, storage index 3); removal goes through
		// canRemoveBatchSellingUpgrade, since dropping the upgrade shrinks saleSlotCount to 1 and
		// deactivates sale cells 1–8.
		m_38897_(new Slot(upgrade, 3, TradeLayout.pluginSlotX(3), TradeLayout.pluginSlotY(3)) {
			@Override public boolean m_6659_() { return pluginCenterOpen; }
			@Override public int m_6641_() { return 1; }
			@Override public boolean m_5857_(@NotNull ItemStack stack) {
				return m_6659_() && stack.m_150930_(ModContent.BATCH_SELLING_UPGRADE.get())
					&& TradeMenu.this.m_6875_(inventory.f_35978_);
			}
			@Override public boolean m_8010_(@NotNull Player player) {
				return m_6659_() && canRemoveBatchSellingUpgrade(player);
			}
		});
		addDeviceData();
	}

	/**
	 * Consoles return the block entity's container directly. Links get a four-slot container that,
	 * on each change, writes slots 0, 1 and 3 into the bound stack's tag under their keys. Slot 2
	 * is skipped because hasPipeUpgrade is false for links.
	 */
	private SimpleContainer createUpgradeStorage(Inventory inventory) {
		if (consoleEntity != null) return consoleEntity.upgradeContainer();
		SimpleContainer storage = new SimpleContainer(4) {
			@Override public void m_6596_() {
				super.m_6596_();
				// Writes back only where the f_46443_ flag is unset and the link still resolves to
				// the same stack object.
				if (!inventory.f_35978_.m_9236_().f_46443_ && access instanceof TradeAccess.Link link
					&& link.stack(inventory.f_35978_) == boundLink) {
					TerminalUpgradeStorage.write(boundLink.m_41784_(), m_8020_(0));
					TerminalUpgradeStorage.write(boundLink.m_41784_(), "valnerio_furnace_upgrade", m_8020_(1));
					TerminalUpgradeStorage.write(boundLink.m_41784_(), "valnerio_batch_selling_upgrade", m_8020_(3));
					// A tag left empty after writing is removed from the stack rather than kept.
					if (boundLink.m_41783_().m_128456_()) boundLink.m_41751_(null);
					inventory.m_6596_();
				}
			}
		};
		// Initial contents are read from the stack's tag, or from a fresh empty tag when the stack
		// has none.
		if (!inventory.f_35978_.m_9236_().f_46443_) {
			CompoundTag saved = boundLink.m_41783_() == null ? new CompoundTag() : boundLink.m_41783_().m_6426_();
			storage.m_6836_(0, TerminalUpgradeStorage.read(saved, ModContent.CRAFTING_UPGRADE.get()));
			storage.m_6836_(1, TerminalUpgradeStorage.read(saved, "valnerio_furnace_upgrade",
				ModContent.FURNACE_UPGRADE.get()));
			storage.m_6836_(3, TerminalUpgradeStorage.read(saved, "valnerio_batch_selling_upgrade",
				ModContent.BATCH_SELLING_UPGRADE.get()));
		}
		return storage;
	}

	/**
	 * Furnace write-back for link menus, using the same identity guard as the upgrade storage;
	 * empty tags are removed afterwards.
	 */
	private void persistLinkFurnace() {
		if (!playerInventory.f_35978_.m_9236_().f_46443_ && access instanceof TradeAccess.Link link
			&& link.stack(playerInventory.f_35978_) == boundLink) {
			furnace.save(boundLink.m_41784_());
			if (boundLink.m_41783_().m_128456_()) boundLink.m_41751_(null);
			playerInventory.m_6596_();
		}
	}

	/**
	 * Returns true whenever this menu owns the given stack, even if the furnace did not tick
	 * because the furnace upgrade is missing.
	 */
	public boolean tickLinkFurnace(ItemStack stack, ServerLevel level) {
		if (!(access instanceof TradeAccess.Link) || boundLink != stack) return false;
		if (hasFurnaceUpgrade()) furnace.tick(level);
		return true;
	}

	// Synced fields: selected tool, plugin centre state, then the four device values mirrored into clientDeviceData.
	private void addDeviceData() {
		// Scale example: a litProgress of 0.4567 is sent as 457, and furnaceLitProgress turns it
		// back into 0.457 on the receiving side.
		for (int index = 0; index < 6; index++) {
			int field = index;
			m_38895_(new DataSlot() {
				@Override public int m_6501_() { return switch (field) {
					case 0 -> selectedTool;
					case 1 -> pluginCenterOpen ? 1 : 0;
					case 2 -> consoleEntity == null
						? clientDeviceData[0] : consoleEntity.automaticSalePort().bindingKind();
					case 3 -> playerInventory.f_35978_.m_9236_().f_46443_
						? clientDeviceData[1] : Math.round(furnace.litProgress() * 1000.0F);
					case 4 -> playerInventory.f_35978_.m_9236_().f_46443_
						? clientDeviceData[2] : Math.round(furnace.cookProgress() * 1000.0F);
					default -> consoleEntity == null
						? clientDeviceData[3]
						: consoleEntity.automaticSalePort()
							.canConfigure(playerInventory.f_35978_.m_20148_()) ? 1 : 0;
				}; }
				// Field 0 sets the tool, field 1 the plugin flag, and fields 2–5 map to
				// clientDeviceData[0–3]; for example field 3 lands in index 1.
				@Override public void m_6422_(int value) {
					if (field == 0) selectedTool = value;
					else if (field == 1) pluginCenterOpen = value != 0;
					else clientDeviceData[field - 2] = value;
				}
			});
		}
	}

	/**
	 * Adds menu indices 56–60: the furnace and pipe upgrade slots, then the furnace input, fuel
	 * and result slots.
	 */
	private void addFurnaceSlots(Player player) {
		m_38897_(new Slot(upgrade, 1,
			TradeLayout.pluginSlotX(1), TradeLayout.pluginSlotY(1)) {
			@Override public boolean m_6659_() { return pluginCenterOpen; }
			@Override public int m_6641_() { return 1; }
			@Override public boolean m_5857_(@NotNull ItemStack stack) {
				return pluginCenterOpen && stack.m_150930_(ModContent.FURNACE_UPGRADE.get()) && m_6875_(player);
			}
			@Override public boolean m_8010_(@NotNull Player actor) {
				// The furnace upgrade can leave only when furnace.canUninstall() allows it.
				return pluginCenterOpen && furnace.canUninstall() && m_6875_(actor);
			}
		});
		m_38897_(new Slot(upgrade, 2, TradeLayout.pluginSlotX(2), TradeLayout.pluginSlotY(2)) {
			// Initialised from the storage when the slot is built, so an upgrade already installed
			// does not trigger configuration on the first change.
			private boolean previouslyInstalled = hasPipeUpgrade();

			@Override public boolean m_6659_() { return pluginCenterOpen && isConsole(); }
			@Override public int m_6641_() { return 1; }
			@Override public boolean m_5857_(@NotNull ItemStack stack) {
				return m_6659_() && stack.m_150930_(ModContent.PIPE_UPGRADE.get()) && m_6875_(player);
			}

			@Override public boolean m_8010_(@NotNull Player actor) {
				return m_6659_() && m_6875_(actor);
			}

			// Calls configure only on the transition from absent to installed, and only for a
			// console with a ServerPlayer.
			@Override public void m_6654_() {
				super.m_6654_();
				boolean installed = hasPipeUpgrade();
				if (installed && !previouslyInstalled && consoleEntity != null
					&& player instanceof ServerPlayer serverPlayer)
					consoleEntity.automaticSalePort().configure(serverPlayer, false);
				previouslyInstalled = installed;
			}
		});
		// Furnace slots are usable only while the furnace tool (selectedTool 1) is chosen and the
		// furnace upgrade is installed.
		m_38897_(new Slot(furnace, 0, 27, 259) {
			@Override public boolean m_6659_() { return furnaceSlotsActive(); }
			@Override public boolean m_5857_(@NotNull ItemStack stack) {
				return m_6659_() && m_6875_(player);
			}
			@Override public boolean m_8010_(@NotNull Player actor) {
				return m_6659_() && m_6875_(actor);
			}
		});
		m_38897_(new Slot(furnace, 1, 27, 292) {
			@Override public boolean m_6659_() { return furnaceSlotsActive(); }
			@Override public boolean m_5857_(@NotNull ItemStack stack) {
				// Accepts fuel, or one Items.f_42446_ when the slot does not already hold that
				// item.
				return m_6659_() && m_6875_(player) && (TerminalFurnace.isFuel(stack)
					|| stack.m_150930_(Items.f_42446_) && !m_7993_().m_150930_(Items.f_42446_));
			}
			// Caps Items.f_42446_ at one per slot; other items keep the default limit.
			@Override public int m_5866_(@NotNull ItemStack stack) {
				return stack.m_150930_(Items.f_42446_) ? 1 : super.m_5866_(stack);
			}
			@Override public boolean m_8010_(@NotNull Player actor) {
				return m_6659_() && m_6875_(actor);
			}
		});
		m_38897_(new FurnaceResultSlot(player, furnace, 2, 65, 275) {
			@Override public boolean m_6659_() { return furnaceSlotsActive(); }
			@Override public boolean m_8010_(@NotNull Player actor) {
				return m_6659_() && m_6875_(actor);
			}

			// After the base handling of the taken stack, the furnace awards its stored experience
			// to a server player.
			@Override
			protected void m_5845_(ItemStack stack) {
				super.m_5845_(stack);
				if (player instanceof ServerPlayer serverPlayer)
					furnace.awardExperience(serverPlayer);
			}
		});
	}

	/**
	 * Adds menu indices 45–55: the crafting upgrade slot, the craft result slot, then the 3x3 grid
	 * in row-major order (cell = column + row × 3).
	 */
	private void addCraftingSlots(Player player) {
		m_38897_(new Slot(upgrade, 0, TradeLayout.pluginSlotX(0), TradeLayout.pluginSlotY(0)) {
			@Override public boolean m_6659_() { return pluginCenterOpen; }
			@Override public int m_6641_() { return 1; }
			@Override public boolean m_5857_(@NotNull ItemStack stack) {
				return m_6659_() && stack.m_150930_(ModContent.CRAFTING_UPGRADE.get())
					&& m_6875_(playerInventory.f_35978_);
			}
			@Override public boolean m_8010_(@NotNull Player actor) {
				return m_6659_() && canRemoveCraftingUpgrade(actor);
			}
			// Any change to the crafting upgrade recomputes the result, so the result clears as
			// soon as the upgrade is taken out.
			@Override public void m_6654_() { super.m_6654_(); updateCraftingResult(); }
		});
		// Taking the result also requires the base ResultSlot check after the tool and validity
		// checks.
		m_38897_(new ResultSlot(player, crafting, craftingResult, 0, 45, 310) {
			@Override public boolean m_6659_() { return craftingSlotsActive(); }
			@Override public boolean m_8010_(@NotNull Player actor) {
				return m_6659_() && m_6875_(actor) && super.m_8010_(actor);
			}
		});
		for (int row = 0; row < 3; row++)
			for (int column = 0; column < 3; column++) {
				int cell = column + row * 3;
				m_38897_(new Slot(crafting, cell, layout.craftingSlotX(cell), layout.craftingSlotY(cell)) {
					@Override public boolean m_6659_() { return craftingSlotsActive(); }
					@Override public boolean m_5857_(@NotNull ItemStack stack) {
						return m_6659_() && m_6875_(playerInventory.f_35978_);
					}
					@Override public boolean m_8010_(@NotNull Player actor) {
						return m_6659_() && m_6875_(actor);
					}
				});
			}
	}

	/**
	 * Loops until the random value is nonzero.
	 */
	public static long createNonce() {
		long value;
		do value = ThreadLocalRandom.current().nextLong(); while (value == 0L);
		return value;
	}

	/**
	 * Write order must match the reads in fromNetwork.
	 */
	public static void writeOpeningData(FriendlyByteBuf buffer, TradeAccess access, long nonce) {
		access.write(buffer);
		buffer.writeLong(nonce);
	}

	private void addPlayerSlots(Inventory inventory) {
		// Main rows map menu indices 9–35 to inventory slots 9–35 (row 1, column 2 → 2 + 9 + 9 =
		// 20); the hotbar row then maps menu 36–44 to inventory slots 0–8.
		for (int row = 0; row < 3; row++)
			for (int column = 0; column < 9; column++)
				addPlayerSlot(inventory, column + row * 9 + 9,
					layout.inventoryX() + column * TradeLayout.SLOT_STEP, layout.inventoryY() + row * TradeLayout.SLOT_STEP);
		for (int column = 0; column < 9; column++)
			addPlayerSlot(inventory, column, layout.inventoryX() + column * TradeLayout.SLOT_STEP, layout.hotbarY());
	}

	/**
	 * Slots the link access reports as owned refuse both taking and placing.
	 */
	private void addPlayerSlot(Inventory inventory, int inventorySlot, int x, int y) {
		m_38897_(new Slot(inventory, inventorySlot, x, y) {
			@Override public boolean m_8010_(@NotNull Player player) {
				return !isBoundInventorySlot(inventorySlot);
			}
			@Override public boolean m_5857_(@NotNull ItemStack stack) {
				return !isBoundInventorySlot(inventorySlot);
			}
		});
	}

	private boolean isBoundInventorySlot(int inventorySlot) {
		return access instanceof TradeAccess.Link link && link.ownsInventorySlot(inventorySlot);
	}
	/**
	 * Each has*Upgrade check requires the matching item with a count of exactly 1, in line with
	 * the slot overrides returning 1.
	 */
	public boolean hasCraftingUpgrade() {
		return upgrade.m_8020_(0).m_150930_(ModContent.CRAFTING_UPGRADE.get()) && upgrade.m_8020_(0).m_41613_() == 1;
	}
	public boolean hasFurnaceUpgrade() {
		return upgrade.m_8020_(1)
			.m_150930_(ModContent.FURNACE_UPGRADE.get())
			&& upgrade.m_8020_(1).m_41613_() == 1;
	}
	/**
	 * Always false for link access, whatever slot 2 holds.
	 */
	public boolean hasPipeUpgrade() {
		return isConsole() && upgrade.m_8020_(2).m_150930_(ModContent.PIPE_UPGRADE.get()) && upgrade.m_8020_(2).m_41613_() == 1;
	}
	public boolean hasBatchSellingUpgrade() {
		return upgrade.m_8020_(3).m_150930_(ModContent.BATCH_SELLING_UPGRADE.get())
			&& upgrade.m_8020_(3).m_41613_() == 1;
	}
	public int saleSlotCount() {
		return hasBatchSellingUpgrade() ? 9 : 1;
	}
	/**
	 * Refuses while this sale tray is busy. On a server console it also refuses if any player in
	 * the level has a TradeMenu open on the same console position whose tray is busy, since that
	 * console's upgrade container is shared.
	 */
	public boolean canRemoveBatchSellingUpgrade(Player player) {
		if (!m_6875_(player) || saleTrayBusy()) return false;
		if (!player.m_9236_().f_46443_ && access instanceof TradeAccess.Console console) {
			for (Player other : player.m_9236_().m_6907_()) {
				if (other.f_36096_ instanceof TradeMenu menu
					&& menu.access instanceof TradeAccess.Console
					&& ((TradeAccess.Console) menu.access).pos().equals(console.pos())
					&& menu.saleTrayBusy()) return false;
			}
		}
		return true;
	}
	/**
	 * Busy means the tray holds items or PendingTradeService has a pending trade for this menu's
	 * server player.
	 */
	private boolean saleTrayBusy() {
		return !saleTray.m_7983_() || playerInventory.f_35978_ instanceof ServerPlayer player
			&& PendingTradeService.hasPending(player.f_8924_, player.m_20148_());
	}
	public boolean isConsole() {
		return access instanceof TradeAccess.Console;
	}
	public TerminalFurnace getFurnaceContainer() { return furnace; }
	public int selectedTool() { return selectedTool; }
	public boolean isPluginCenterOpen() { return pluginCenterOpen; }
	/**
	 * For link menus this reads clientDeviceData[0], because there is no console entity to ask.
	 */
	public int automationBindingKind() {
		return consoleEntity == null ? clientDeviceData[0] : consoleEntity.automaticSalePort().bindingKind();
	}
	/**
	 * Requires the pipe upgrade first; the configure permission then comes from the console or
	 * from synced field 5.
	 */
	public boolean canConfigureAutomation() {
		return hasPipeUpgrade()
			&& (consoleEntity == null
			? clientDeviceData[3] != 0
			: consoleEntity.automaticSalePort().canConfigure(playerInventory.f_35978_.m_20148_()));
	}
	/**
	 * The synced value is in thousandths, so it is divided back by 1000.
	 */
	public float furnaceLitProgress() {
		return playerInventory.f_35978_.m_9236_().f_46443_
			? clientDeviceData[1] / 1000.0F : furnace.litProgress();
	}
	public float furnaceCookProgress() {
		return playerInventory.f_35978_.m_9236_().f_46443_
			? clientDeviceData[2] / 1000.0F : furnace.cookProgress();
	}
	/**
	 * Tool 0 is crafting and tool 1 is the furnace; each also needs its upgrade.
	 */
	private boolean craftingSlotsActive() { return selectedTool == 0 && hasCraftingUpgrade(); }
	private boolean furnaceSlotsActive() { return selectedTool == 1 && hasFurnaceUpgrade(); }
	public CraftingContainer getCraftingContainer() { return crafting; }

	public ResultContainer getCraftingResult() {
		return craftingResult;
	}

	public void setCraftingViewActive(boolean active) { craftingViewActive = active; }
	/**
	 * The view flag is set from outside and only narrows the slot-activity checks.
	 */
	public boolean isCraftingViewActive() { return craftingViewActive && craftingSlotsActive(); }
	public boolean isFurnaceViewActive() { return craftingViewActive && furnaceSlotsActive(); }
	/**
	 * Maps a player-range menu index to its inventory slot before asking the link; for example
	 * menu index 36 is inventory slot 0.
	 */
	public boolean isHostSlot(int menuSlotIndex) {
		return menuSlotIndex >= PLAYER_SLOT_START && menuSlotIndex < PLAYER_SLOT_END
			&& isBoundInventorySlot(f_38839_.get(menuSlotIndex).m_150661_());
	}

	/**
	 * Mirrors canRemoveBatchSellingUpgrade but checks the crafting grids instead of the sale
	 * trays.
	 */
	public boolean canRemoveCraftingUpgrade(Player player) {
		if (!m_6875_(player) || !crafting.m_7983_()) return false;
		if (!player.m_9236_().f_46443_ && access instanceof TradeAccess.Console console) {
			for (Player other : player.m_9236_().m_6907_()) {
				if (other.f_36096_ instanceof TradeMenu menu
					&& menu.access instanceof TradeAccess.Console
					&& ((TradeAccess.Console) menu.access).pos().equals(console.pos())
					&& !menu.crafting.m_7983_()) return false;
			}
		}
		return true;
	}

	@Override
	public boolean m_6366_(@NotNull Player player, int button) {
		// Button codes: 10/11 pick the crafting or furnace tool if its upgrade is present, 20/21
		// open or close the plugin centre, and 30/31 configure automation, with 31 passing true.
		// Any other code returns false without syncing.
		if (!m_6875_(player)) return false;
		if ((button == 10 && hasCraftingUpgrade()) || (button == 11 && hasFurnaceUpgrade()))
			selectedTool = button - 10;
		else if (button == 20 || button == 21) {
			pluginCenterOpen = button == 20;
			// Opening the plugin centre cancels any pending trade for this menu.
			if (pluginCenterOpen && player instanceof ServerPlayer serverPlayer)
				PendingTradeService.cancel(serverPlayer, this, 0L);
		} else if ((button == 30 || button == 31) && pluginCenterOpen && hasPipeUpgrade()) {
			// On the f_46443_ side the configure click is accepted without changing anything; the
			// server does the work.
			if (player.m_9236_().f_46443_) return true;
			if (!(player instanceof ServerPlayer serverPlayer) || !canConfigureAutomation()) return false;
			consoleEntity.automaticSalePort().configure(serverPlayer, button == 31);
		} else return false;
		m_38946_();
		return true;
	}

	@Override public void m_6199_(@NotNull Container container) { updateCraftingResult(); }

	/**
	 * Only runs for a ServerPlayer. It clears the recipe reference, and keeps the crafted item
	 * only if a recipe matches, m_40135_ allows it and the item passes m_246617_; otherwise the
	 * result is empty. The result is stored, set in the slot and sent straight to the client.
	 */
	private void updateCraftingResult() {
		if (!(playerInventory.f_35978_ instanceof ServerPlayer player)) return;
		ItemStack result = ItemStack.f_41583_;
		craftingResult.m_6029_(null);
		if (hasCraftingUpgrade()) {
			Optional<CraftingRecipe> recipe = player.f_8924_.m_129894_()
				.m_44015_(RecipeType.f_44107_, crafting, player.m_9236_());
			if (recipe.isPresent() && craftingResult.m_40135_(player.m_9236_(), player, recipe.get())) {
				ItemStack candidate = recipe.get().m_5874_(crafting, player.m_9236_().m_9598_());
				if (candidate.m_246617_(player.m_9236_().m_246046_())) result = candidate;
			}
		}
		craftingResult.m_6836_(0, result);
		m_150404_(CRAFT_RESULT_SLOT, result);
		player.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(f_38840_,
			m_182425_(), CRAFT_RESULT_SLOT, result));
	}

	@Override public void m_38946_() {
		// Falls back to the other tool when the selected one lost its upgrade; for example tool 0
		// with no crafting upgrade but a furnace upgrade switches to 1.
		if (selectedTool == 0 && !hasCraftingUpgrade() && hasFurnaceUpgrade()) selectedTool = 1;
		else if (selectedTool == 1 && !hasFurnaceUpgrade()) selectedTool = 0;
		boolean installed = hasCraftingUpgrade();
		// Recomputes the craft result only when the crafting upgrade's presence has changed since
		// the last call.
		if (previousCraftingUpgrade != installed) {
			previousCraftingUpgrade = installed;
			updateCraftingResult();
		}
		super.m_38946_();
	}

	@Override public void m_150399_(int slotId, int button, @NotNull ClickType type, @NotNull Player player) {
		if (!m_6875_(player)) return;
		// Clicks on inactive slots or on bound inventory slots are dropped before the base
		// handling.
		if (slotId >= 0 && slotId < f_38839_.size() && (!f_38839_.get(slotId).m_6659_()
			|| (f_38839_.get(slotId).f_40218_ == playerInventory
				&& isBoundInventorySlot(f_38839_.get(slotId).m_150661_())))) return;
		// SWAP clicks are dropped when the link reports that button as blocked.
		if (type == ClickType.SWAP && access instanceof TradeAccess.Link link && link.blocksSwap(button)) return;
		super.m_150399_(slotId, button, type, player);
	}

	@Override
	public boolean m_5882_(@NotNull ItemStack stack, @NotNull Slot slot) {
		// Refuses the craft result container, inactive slots and bound inventory slots before the
		// base check.
		return slot.f_40218_ != craftingResult && slot.m_6659_()
			&& (slot.f_40218_ != playerInventory
				|| !isBoundInventorySlot(slot.m_150661_())) && super.m_5882_(stack, slot);
	}

	public long nonce() { return nonce; }
	public TradeLayout layout() { return layout; }

	/**
	 * A request matches only if the container id and nonce agree, this menu is the player's open
	 * one and it is still valid.
	 */
	public boolean matchesSession(Player player, int expectedContainerId, long expectedNonce) {
		return f_38840_ == expectedContainerId && nonce == expectedNonce
			&& player.f_36096_ == this && m_6875_(player);
	}

	/**
	 * Copies all nine cells, including inactive ones, into an unmodifiable list.
	 */
	public List<ItemStack> saleStacks() {
		List<ItemStack> result = new ArrayList<>(9);
		for (int slot = 0; slot < 9; slot++) result.add(saleTray.m_8020_(slot).m_41777_());
		return List.copyOf(result);
	}

	/**
	 * Snapshots the tray, empties it, then syncs.
	 */
	public List<ItemStack> removeSaleStacks() {
		List<ItemStack> removed = saleStacks();
		saleTray.m_6211_();
		m_38946_();
		return removed;
	}

	/**
	 * Needs a full nine-entry snapshot, as produced by saleStacks; the entries are copied in.
	 */
	public void restoreSaleStacks(List<ItemStack> stacks) {
		if (stacks.size() != 9) throw new IllegalArgumentException("Expected a complete sale tray snapshot");
		for (int slot = 0; slot < 9; slot++) saleTray.m_6836_(slot, stacks.get(slot).m_41777_());
		m_38946_();
	}

	public Optional<TradeReceipt> completedRequest(long requestId) {
		return Optional.ofNullable(completedRequests.get(requestId));
	}

	/**
	 * Receipts are keyed by request id, and a repeated id replaces the earlier receipt.
	 */
	public void remember(TradeReceipt receipt) {
		completedRequests.put(receipt.requestId(), receipt);
	}

	public Optional<WalletTransferReceipt> completedWalletTransfer(long requestId) {
		return Optional.ofNullable(completedWalletTransfers.get(requestId));
	}

	public void remember(WalletTransferReceipt receipt) {
		completedWalletTransfers.put(receipt.requestId(), receipt);
	}

	/**
	 * On the side where the f_46443_ flag is set, link validity rests on access.isValid alone;
	 * elsewhere the link must still resolve to the same bound stack.
	 */
	@Override public boolean m_6875_(@NotNull Player player) {
		return access.isValid(player)
			&& (player.m_9236_().f_46443_
			|| !(access instanceof TradeAccess.Link link)
			|| link.stack(player) == boundLink);
	}

	/**
	 * Quick-move rules: the craft and furnace result slots send to the player range filling from
	 * the end, and on success the craft result runs its craft hook first. Player slots go to the
	 * active sale slots, or, with the plugin centre open, to the one upgrade slot matching the
	 * item. Every other slot goes back to the player range.
	 */
	@Override public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
		if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
		Slot source = f_38839_.get(index);
		if (!source.m_6657_() || !source.m_6659_() || !source.m_8010_(player)) return ItemStack.f_41583_;
		ItemStack original = source.m_7993_().m_41777_();
		ItemStack moving = source.m_7993_();
		boolean moved;
		if (index == CRAFT_RESULT_SLOT || index == FURNACE_RESULT_SLOT) {
			if (index == CRAFT_RESULT_SLOT) moving.m_41720_().m_7836_(moving, player.m_9236_(), player);
			moved = m_38903_(moving, PLAYER_SLOT_START, PLAYER_SLOT_END, true);
			if (moved) source.m_40234_(moving, original);
		} else if (index >= PLAYER_SLOT_START && index < PLAYER_SLOT_END) {
			if (!pluginCenterOpen) moved = m_38903_(moving, 0, saleSlotCount(), false);
			else {
				// For example, a crafting upgrade targets menu index 45; the pipe targets index 57
				// only on a console, and any other item gets -1 and does not move.
				int target = moving.m_150930_(ModContent.CRAFTING_UPGRADE.get()) ? UPGRADE_SLOT
					: moving.m_150930_(ModContent.FURNACE_UPGRADE.get()) ? FURNACE_UPGRADE_SLOT
					: moving.m_150930_(ModContent.BATCH_SELLING_UPGRADE.get()) ? BATCH_SELLING_UPGRADE_SLOT
					: moving.m_150930_(ModContent.PIPE_UPGRADE.get()) && isConsole() ? PIPE_UPGRADE_SLOT : -1;
				moved = target >= 0 && m_38903_(moving, target, target + 1, false);
			}
		} else moved = m_38903_(moving, PLAYER_SLOT_START, PLAYER_SLOT_END, true);

		// An empty return means nothing moved. When a partial move leaves the count unchanged, it
		// also returns empty so the caller stops retrying.
		if (!moved) return ItemStack.f_41583_;
		if (moving.m_41619_()) source.m_269060_(ItemStack.f_41583_);
		else source.m_6654_();
		if (moving.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
		source.m_142406_(player, moving);
		// Crafted results are also passed to m_36176_ after the take hook.
		if (index == CRAFT_RESULT_SLOT) player.m_36176_(moving, false);
		return original;
	}

	/**
	 * Cancels any pending trade before the base close and before the crafting grid and sale tray
	 * are handed to m_150411_; the result container is emptied first so the crafted preview is not
	 * included.
	 */
	@Override public void m_6877_(@NotNull Player player) {
		if (player instanceof ServerPlayer serverPlayer)
			PendingTradeService.cancel(serverPlayer, this, 0L);
		super.m_6877_(player);
		craftingResult.m_6211_();
		m_150411_(player, crafting);
		m_150411_(player, saleTray);
	}
}
