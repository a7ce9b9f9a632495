/*
 * Presents wallpaper options as a paged grid of up to six reusable tiles, with two category
 * buttons, an import/delete button and a manage toggle. `open` and `category` load options from
 * `WallpaperLibrary` in `reload`, which clamps the page and calls `bind`. `bind` fills the tiles
 * for the current page, keeps thumbnails only for those tiles, and repositions everything through
 * `setBounds`. `refresh` then syncs button labels and states from the shared fields `selected`,
 * `saved`, `deletionTarget`, `userImages`, `managing` and `page`. A tile click either passes its
 * id to the `select` callback or, in manage mode, marks that tile as the deletion target.
 */
package dev.valnerio.client.screen;

import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.theme.WallpaperLibrary;
import dev.valnerio.client.theme.WallpaperThumbnails;
import dev.valnerio.client.widget.NavigationIcon;
import dev.valnerio.client.widget.TerminalButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Wallpaper category and page controller for the appearance settings. */
final class WallpaperGallery {
    private final Font font;
    private final Consumer<String> select;
    private final Consumer<String> failure;
    private final Runnable changed;
    private final WallpaperThumbnails thumbnails = new WallpaperThumbnails();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final List<Tile> tiles = new ArrayList<>();
    private final SettingsButton builtins;
    private final SettingsButton mine;
    private final SettingsButton importOrDelete;
    private final SettingsButton manage;
    private final TerminalButton previous;
    private final TerminalButton next;
    private List<Option> options = List.of();
    /**
     * `selected` is the dialog's current choice and `saved` is the value passed in as saved.
     * `canDelete` refuses a target equal to either, and `selected` marks the picked tile outside
     * manage mode.
     */
    private String selected = "";
    private String saved = "";
    /**
     * Id of the tile marked in manage mode. Empty means nothing is marked, and then delete stays
     * refused because `canDelete` needs a "user:" prefix.
     */
    private String deletionTarget = "";
    private boolean userImages;
    private boolean managing;
    private boolean visible;
    /**
     * Zero-based page index; `reload` clamps it into the range given by `pages()`.
     */
    private int page;
    private int x;
    private int y;
    private int width;
    /**
     * Placeholder geometry for width 306 and six options, used until `setBounds` rebuilds it from
     * the real width and option count.
     */
    private WallpaperGalleryLayout layout = WallpaperGalleryLayout.of(306, 6);

    WallpaperGallery(Font font, Consumer<String> select, Runnable importImage,
            Consumer<String> failure, Runnable changed) {
        this.font = font;
        this.select = select;
        this.failure = failure;
        this.changed = changed;
        builtins = button("builtins", () -> category(false));
        mine = button("mine", () -> category(true));
        // The same button deletes while managing and imports otherwise; `refresh` switches its
        // label to match.
        importOrDelete = button("import", () -> {
            if (managing) deleteSelected();
            else importImage.run();
        });
        // Clearing the target on every toggle stops a tile marked in an earlier manage session
        // from being deleted later.
        manage = button("manage", () -> {
            managing = !managing;
            deletionTarget = "";
            refresh();
        });
        // Exactly `PAGE_SIZE` tiles exist and are rebound for every page. The widget list holds
        // the four buttons, then the six tiles, then previous and next.
        for (int i = 0; i < WallpaperGalleryLayout.PAGE_SIZE; i++) {
            Tile tile = new Tile();
            tiles.add(tile);
            widgets.add(tile);
        }
        previous = navigation(false);
        next = navigation(true);
    }

    List<AbstractWidget> widgets() {
        return widgets;
    }

    int height() {
        return layout.height();
    }

    void open(String selection) {
        saved = selection;
        selected = selection;
        // The category comes from the selection's prefix, so a user image opens on the user tab.
        userImages = selection.startsWith("user:");
        managing = false;
        page = 0;
        reload();
    }

    void close() {
        thumbnails.close();
        managing = false;
        deletionTarget = "";
    }

    void hide() {
        // Thumbnails are closed only when the gallery was shown, so a second hide does not close
        // them again.
        if (visible) thumbnails.close();
        visible = false;
        // Hide every gallery widget; thumbnails are released if they were shown.
        widgets.forEach(widget -> widget.f_93624_ = false);
    }

    void selection(String selection, String savedSelection) {
        selected = selection;
        saved = savedSelection;
        refresh();
    }

    void applied() {
        reload();
    }

    void imported() {
        // Switch to the user category, clearing any pending deletion.
        category(true);
    }

    private SettingsButton button(String key, Runnable action) {
        SettingsButton result = new SettingsButton(0, 0, 1, 22, tr(key), action);
        widgets.add(result);
        return result;
    }

    private TerminalButton navigation(boolean forward) {
        TerminalButton button = new TerminalButton(0, 0, 28, 20,
                Component.m_237115_("screen.valnerio." + (forward ? "next_page" : "previous_page")),
                false, () -> {
                    // Paging only shifts the window over the current options; `bind` rebinds the
                    // tiles without reloading the library.
                    page += forward ? 1 : -1;
                    bind();
                    changed.run();
                }).navigationIcon(forward ? NavigationIcon.RIGHT : NavigationIcon.LEFT);
        button.m_257544_(Tooltip.m_257550_(button.m_6035_()));
        widgets.add(button);
        return button;
    }

    private void category(boolean user) {
        userImages = user;
        managing = false;
        deletionTarget = "";
        page = 0;
        reload();
        changed.run();
    }

    private void reload() {
        try {
            List<Option> found = new ArrayList<>();
            // The solid-colour option is offered only in the built-in category.
            if (!userImages) found.add(new Option("", tr("solid")));
            // Built-in entries are labelled through a translation key made from the id after
            // "builtin:". For example, "builtin:forest" uses "...gallery.wallpaper.forest", while
            // user entries show their display name as literal text.
            for (WallpaperLibrary.Entry entry : userImages
                    ? WallpaperLibrary.userImages() : WallpaperLibrary.builtins()) {
                Component label = entry.isBuiltin()
                        ? tr("wallpaper." + entry.id().substring("builtin:".length()))
                        : Component.m_237113_(entry.displayName());
                found.add(new Option(entry.id(), label));
            }
            options = List.copyOf(found);
        } catch (IOException exception) {
            options = List.of();
            failure.accept("library_failed");
        }
        // Keeps the page valid after the list shrinks. With page 3 and 7 options, `pages()` is 2,
        // so the page becomes 1.
        page = Math.max(0, Math.min(page, pages() - 1));
        bind();
    }

    private void bind() {
        // A pending deletion never carries over to a newly bound page.
        deletionTarget = "";
        // Page 1 gives start 6, so tiles 0–5 show options 6–11. Tiles past the end of the list get
        // a null option.
        int start = page * WallpaperGalleryLayout.PAGE_SIZE;
        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            tile.option = start + i < options.size() ? options.get(start + i) : null;
            if (tile.option != null) {
                tile.m_93666_(tile.option.label());
                tile.m_257544_(Tooltip.m_257550_(tile.option.label()));
            }
        }
        // Keep thumbnails only for the image options shown on this page.
        thumbnails.retain(tiles.stream().filter(tile -> tile.option != null && !tile.option.id().isEmpty())
                .map(tile -> tile.option.id()).toList());
        // Before any `setBounds` call the width is 0, so the default width of 306 is used.
        setBounds(x, y, width > 0 ? width : 306);
        refresh();
    }

    private int pages() {
        // Ceiling division with a minimum of one page. 0 or 6 options give 1 page, and 7 options
        // give 2.
        return Math.max(1,
                (options.size() + WallpaperGalleryLayout.PAGE_SIZE - 1) / WallpaperGalleryLayout.PAGE_SIZE);
    }

    private void refresh() {
        builtins.selected(!userImages);
        mine.selected(userImages);
        manage.m_93666_(tr(managing ? "done" : "manage"));
        manage.selected(managing);
        // Manage mode is offered only on the user tab when at least one image exists.
        manage.f_93623_ = userImages && !options.isEmpty();
        importOrDelete.m_93666_(tr(managing ? "delete" : "import"));
        // Outside manage mode import is always allowed. Inside it, delete follows `canDelete` for
        // the marked tile.
        importOrDelete.f_93623_ = !managing || canDelete(deletionTarget, saved, selected);
        // The in-use tooltip is shown only when a tile is marked but refused; in every other case
        // the tooltip is cleared with null.
        importOrDelete.m_257544_(managing && !deletionTarget.isEmpty() && !importOrDelete.f_93623_
                ? Tooltip.m_257550_(tr("delete_in_use")) : null);
        previous.f_93623_ = page > 0;
        next.f_93623_ = page + 1 < pages();
    }

    /** Only user images may be removed, and not while referenced by either the
     * saved configuration or the dialog draft. */
    static boolean canDelete(String target, String saved, String draft) {
        // Example: target "user:a" with saved "user:a" gives false, and an empty target gives
        // false because it lacks the prefix.
        return target.startsWith("user:") && !target.equals(saved) && !target.equals(draft);
    }

    private void deleteSelected() {
        // Rechecks the rule here, so a delete never runs on an unmarked or in-use target.
        if (!canDelete(deletionTarget, saved, selected)) return;
        try {
            WallpaperLibrary.delete(deletionTarget);
            deletionTarget = "";
            reload();
            changed.run();
        } catch (IOException exception) {
            // On failure the target stays marked and the list is not reloaded.
            failure.accept("delete_failed");
        }
    }

    void setBounds(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
        visible = true;
        // Layout is rebuilt from the current option count, so the rows and the paging footer
        // follow the list size.
        layout = WallpaperGalleryLayout.of(width, options.size());
        widgets.forEach(widget -> widget.f_93624_ = true);
        // Splits the width into two columns around the gap. For width 306, `half` is 149 and the
        // right-hand buttons start at x+157 with width 149.
        int half = (width - WallpaperGalleryLayout.GAP) / 2;
        place(builtins, x, y, half, 22);
        place(mine, x + half + WallpaperGalleryLayout.GAP, y, width - half - WallpaperGalleryLayout.GAP, 22);
        place(importOrDelete, x, y + 30, half, 22);
        place(manage, x + half + WallpaperGalleryLayout.GAP, y + 30, width - half - WallpaperGalleryLayout.GAP, 22);
        for (int i = 0; i < tiles.size(); i++) {
            WallpaperGalleryLayout.Rect bounds = layout.tile(i);
            Tile tile = tiles.get(i);
            place(tile, x + bounds.x(), y + bounds.y(), bounds.width(), bounds.height());
            // After the blanket assignment above, tiles with no option get `f_93624_` set back to
            // false.
            tile.f_93624_ = tile.option != null;
        }
        place(previous, x, y + layout.footerY(), 28, 20);
        place(next, x + width - 28, y + layout.footerY(), 28, 20);
        // Navigation buttons get `layout.paged()`, which is true only when there are more than
        // `PAGE_SIZE` options.
        previous.f_93624_ = next.f_93624_ = layout.paged();
        refresh();
    }

    private static void place(AbstractWidget widget, int x, int y, int w, int h) {
        widget.m_252865_(x);
        widget.m_253211_(y);
        widget.m_93674_(w);
        widget.setHeight(h);
    }

    void renderLabels(GuiGraphics graphics) {
        if (options.isEmpty()) {
            // The empty-list message is centred horizontally, 24 pixels below the grid top.
            graphics.m_280653_(font, tr("empty"), x + width / 2,
                    y + WallpaperGalleryLayout.GRID_TOP + 24, UiText.secondary());
        }
        if (layout.paged()) {
            // Page indicator such as "2 / 3", centred in the 20-pixel footer row.
            graphics.m_280137_(font, page + 1 + " / " + pages(), x + width / 2,
                    y + layout.footerY() + (20 - font.f_92710_) / 2, UiText.secondary());
        }
    }

    private static Component tr(String key) {
        return Component.m_237115_("screen.valnerio.appearance.gallery." + key);
    }

    private record Option(String id, Component label) {}

    private final class Tile extends AbstractButton {
        /**
         * Null for tiles beyond the end of the list on the current page.
         */
        private Option option;

        Tile() {
            super(0, 0, 1, 1, Component.m_237119_());
        }

        @Override
        public void m_5691_() {
            // In manage mode a click only marks the tile; the actual deletion runs from the
            // import/delete button.
            if (option == null) return;
            if (managing) {
                deletionTarget = option.id();
                refresh();
            } else {
                select.accept(option.id());
            }
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (option == null) return;
            // While managing, the highlight follows the deletion target instead of the current
            // selection.
            boolean picked = option.id().equals(managing ? deletionTarget : selected);
            UiTheme.frame(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_,
                    !picked && !m_198029_() ? -13349542 : -14624277, -15457492, 6.0F);
            // The image is inset 6 pixels on each side and leaves 26 pixels below it for the
            // label. A tile 149 wide gives an image 137 wide.
            int imageWidth = f_93618_ - 12;
            int imageHeight = f_93619_ - 26;
            // An empty id is the solid-colour option, drawn as a fill with the alpha bits forced
            // to fully opaque.
            if (option.id().isEmpty()) {
                graphics.m_280509_(m_252754_() + 6, m_252907_() + 6, m_252754_() + f_93618_ - 6,
                        m_252907_() + 6 + imageHeight, UiTheme.color(-16246750) | 0xff000000);
            } else {
                thumbnails.render(graphics, option.id(), m_252754_() + 6, m_252907_() + 6,
                        imageWidth, imageHeight, UiTheme.rounded() ? 3.0F : 0.0F);
            }
            if (picked) {
                // Draws the check mark in a 12-pixel box centred 14 pixels in from the tile's
                // top-right corner.
                int cx = m_252754_() + f_93618_ - 14;
                int cy = m_252907_() + 14;
                UiTheme.opaqueFill(graphics, cx - 6, cy - 6, 12, 12, -15590620, 3.0F);
                UiTheme.stroke(graphics, cx - 3, cy, cx - 1, cy + 2, 1.4f, -1378053);
                UiTheme.stroke(graphics, cx - 1, cy + 2, cx + 3, cy - 2, 1.4f, -1378053);
            }
            String label = option.label().getString();
            // Labels wider than the image are cut so that the text plus "…" fits within the image
            // width.
            if (font.m_92895_(label) > imageWidth) {
                label = font.m_92834_(label, Math.max(0, imageWidth - font.m_92895_("…"))) + "…";
            }
            graphics.m_280056_(font, label, m_252754_() + 6, m_252907_() + f_93619_ - 15,
                    UiText.primary(), false);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            output.m_169146_(NarratedElementType.TITLE, m_6035_());
        }
    }
}
