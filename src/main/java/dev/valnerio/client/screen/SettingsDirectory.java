/*
 * Holds the fixed catalogue of settings entries, each tied to a page, a translatable label and a
 * list of English and Chinese search aliases. The search method filters that catalogue by a
 * case-insensitive substring and looks at the translated label, the translated page title and the
 * aliases. The layout methods compute the sidebar, content area, scrolling viewport and footer
 * positions from the screen rectangle. Everything is static, and the catalogue is immutable.
 */
package dev.valnerio.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

final class SettingsDirectory {
    /**
     * Each page's title translation key is built from its short name under the settings page
     * prefix.
     */
    enum Page {
        THEME("theme"),
        BACKGROUND("background"),
        SHORTCUTS("shortcuts"),
        PRICES("prices"),
        RULES("rules"),
        LIMITS("limits");

        private final String titleKey;

        Page(String name) {
            this.titleKey = "screen.valnerio.settings.page." + name;
        }

        /**
         * THEME, BACKGROUND, SHORTCUTS and PRICES count as general; RULES and LIMITS do not.
         */
        boolean general() {
            return this == THEME || this == BACKGROUND || this == SHORTCUTS || this == PRICES;
        }

        String titleKey() {
            return titleKey;
        }
    }

    /**
     * The key identifies the setting, the labelKey is passed through the caller's translator
     * during search, and the terms are extra aliases that are matched without translation.
     */
    record Entry(Page page, String key, String labelKey, List<String> terms) {
    }

    /**
     * A precomputed screen split; the group and navigation offsets and the navigation width are
     * derived from x and the sidebar width.
     */
    record Layout(
            int x,
            int y,
            int width,
            int height,
            int sidebarWidth,
            int contentX,
            int contentY,
            int contentWidth,
            int viewportY,
            int viewportHeight,
            int footerY
    ) {
        int groupX() {
            return x + 20;
        }

        int navigationX() {
            return x + 22;
        }

        int navigationWidth() {
            return sidebarWidth - 10;
        }
    }

    /**
     * List order is the order search returns matches in, because the stream filter keeps encounter
     * order. Some aliases, such as light and dark, appear on more than one entry, so one query can
     * match several settings.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry(Page.THEME, "style", "screen.valnerio.appearance.style", List.of(
                    "style", "controls", "classic", "rounded", "样式", "控件", "经典", "圆润")),
            new Entry(Page.THEME, "terminalFullscreen", "screen.valnerio.appearance.terminal_fullscreen",
                    List.of("fullscreen", "full screen", "trade interface", "全屏", "交易主界面", "铺满")),
            new Entry(Page.THEME, "terminalEffects", "screen.valnerio.appearance.terminal_effects",
                    List.of("terminal motion", "animation", "effects", "open", "close", "终端", "动态", "特效", "动画", "开关")),
            new Entry(Page.THEME, "accent", "screen.valnerio.appearance.palette", List.of(
                    "theme color", "accent", "palette", "hex", "主题色", "颜色", "配色")),
            new Entry(Page.THEME, "textColor", "screen.valnerio.appearance.text_color", List.of(
                    "text color", "font", "light", "dark", "custom", "文字", "字体", "浅色", "深色", "自定义")),
            new Entry(Page.THEME, "textShadow", "screen.valnerio.appearance.text_shadow", List.of(
                    "text shadow", "font shadow", "shadow", "文字阴影", "字体阴影", "阴影")),
            new Entry(Page.THEME, "stockColors", "screen.valnerio.appearance.stock_colors", List.of(
                    "stocks", "gain", "loss", "green up", "red up", "股票", "涨跌", "绿涨红跌", "红涨绿跌")),
            new Entry(Page.BACKGROUND, "image", "screen.valnerio.appearance.import", List.of(
                    "background image", "import", "picture", "png", "jpg", "背景图", "图片", "导入")),
            new Entry(Page.BACKGROUND, "opacity", "screen.valnerio.appearance.opacity", List.of(
                    "opacity", "transparency", "透明度", "不透明度")),
            new Entry(Page.BACKGROUND, "brightness", "screen.valnerio.appearance.brightness", List.of(
                    "brightness", "light", "dark", "亮度", "明暗", "太暗")),
            new Entry(Page.BACKGROUND, "focus", "screen.valnerio.appearance.focus_x", List.of(
                    "crop", "framing", "focus", "horizontal", "vertical", "裁切", "取景", "位置", "水平", "垂直")),
            new Entry(Page.SHORTCUTS, "shortcutStocks", "screen.valnerio.tab.stocks", List.of(
                    "shortcuts", "stock trading", "navigation", "快捷入口", "股票交易", "导航")),
            new Entry(Page.SHORTCUTS, "shortcutBank", "screen.valnerio.trade.bank", List.of(
                    "shortcuts", "bank", "navigation", "快捷入口", "银行", "导航")),
            new Entry(Page.PRICES, "itemPrices", "screen.valnerio.settings.page.prices", List.of(
                    "item prices", "ban", "unban", "物品定价", "禁用", "价格", "拼音")),
            new Entry(Page.RULES, "sellRatio", "screen.valnerio.settings.sell", List.of(
                    "sale settlement", "sell ratio", "percentage", "卖出", "出售", "结算", "比例")),
            new Entry(Page.RULES, "processingCost", "screen.valnerio.settings.processing_cost", List.of(
                    "processing cost", "crafting", "smelting", "工序成本", "加工", "合成", "烧炼")),
            new Entry(Page.RULES, "priceFluctuation", "screen.valnerio.settings.price_fluctuation", List.of(
                    "price fluctuation", "dynamic price", "价格浮动", "浮动价格")),
            new Entry(Page.RULES, "allItemsUnlocked", "screen.valnerio.settings.all_items_unlocked", List.of(
                    "unlock all items", "all items", "catalog", "全部商品", "全部解锁", "解锁")),
            new Entry(Page.RULES, "cycle", "screen.valnerio.settings.duration", List.of(
                    "order duration", "seconds", "instant", "成交", "时长", "秒", "即时")),
            new Entry(Page.LIMITS, "dailyLimit", "screen.valnerio.settings.daily_limit", List.of(
                    "daily limit", "orders", "count", "turnover", "每日", "次数", "金额", "限额")));

    private SettingsDirectory() {
    }

    static List<Entry> entries() {
        return ENTRIES;
    }

    // Matches the query against the translated label, the page title and the search aliases.
    static List<Entry> search(String query, Function<String, String> translate) {
        String term = normalize(query);
        // A blank query returns no results rather than the whole catalogue.
        if (term.isEmpty()) {
            return List.of();
        }
        // An entry matches if any one of the three sources contains the term, so a query matching
        // a page title returns every entry on that page.
        return ENTRIES.stream()
                .filter(entry -> normalize(translate.apply(entry.labelKey())).contains(term)
                        || normalize(translate.apply(entry.page().titleKey())).contains(term)
                        || entry.terms().stream().anyMatch(alias -> normalize(alias).contains(term)))
                .toList();
    }

    static Layout layout(int x, int y, int width, int height) {
        // Passing a label width of 0 means the sidebar is min(width / 3, 128).
        return layout(x, y, width, height, 0);
    }

    static Layout layout(int x, int y, int width, int height, int navigationLabelWidth) {
        // The viewport starts 76 below the top, and the footer sits 48 above the bottom; the
        // viewport height leaves an 8 gap before the footer.
        int viewportY = y + 76;
        int footerY = y + height - 48;
        // The sidebar is at least 128, or the label width plus 26 if wider, but never more than a
        // third of the width. For width 600 and label 80: max(128, 106) = 128 and min(200, 128) =
        // 128, giving contentX = x + 152 and contentWidth = 436. For width 300 the third wins at
        // 100.
        int sidebarWidth = Math.min(width / 3, Math.max(128, navigationLabelWidth + 26));
        return new Layout(
                x,
                y,
                width,
                height,
                sidebarWidth,
                x + sidebarWidth + 24,
                y + 36,
                width - sidebarWidth - 36,
                viewportY,
                footerY - viewportY - 8,
                footerY);
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps lowercasing independent of the user's locale, so the same query
        // matches the same entries everywhere. Both sides of each comparison are normalized the
        // same way.
        return value.strip().toLowerCase(Locale.ROOT);
    }
}
