/*
 * Computes a bank screen layout centered on the window, at most 960 wide with 16-pixel side
 * margins. It switches to the expanded top and bottom spacing once the screen is at least 640 by
 * 456.
 */
package dev.valnerio.client.screen;

record BankScreenLayout(int x, int width, int contentY, int contentHeight, int footerY, boolean expanded) {
    static BankScreenLayout of(int screenWidth, int screenHeight) {
        int width = Math.min(960, screenWidth - 32);
        boolean expanded = screenWidth >= 640 && screenHeight >= 456;
        int top = expanded ? 88 : 92;
        int bottom = screenHeight - (expanded ? 64 : 28);
        return new BankScreenLayout((screenWidth - width) / 2, width, top, bottom - top,
                screenHeight - 16, expanded);
    }

    int columnWidth() { return (width - 16) / 2; }
    int rightX() { return x + columnWidth() + 16; }
    int bottom() { return contentY + contentHeight; }
    /**
     * After reserving 80 pixels, each deposit takes 104 pixels, and the result is never below 1.
     * For example, a content height of 304 gives (304 - 80) / 104 = 2.
     */
    int depositsPerPage() { return Math.max(1, (contentHeight - 80) / 104); }
}
