/*
 * Drives the terminal's settings panel through TerminalClient clicks and typed text. It checks
 * that edits preview at once, that Apply saves the appearance, wallpaper and shortcut choices, and
 * that Discard rolls a preview back. It also tests wallpaper ids, imports, deletion and the
 * settings search directly. The settings file and the wallpaper library are shared, so restore
 * resets both after every test.
 */
package dev.valnerio.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.theme.WallpaperLibrary;
import dev.valnerio.config.AppearancePreferences;
import dev.valnerio.config.ClientConfig;
import dev.valnerio.config.TerminalShortcutPreferences;
import dev.valnerio.network.TerminalClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J24: the terminal's settings panel as the local player uses it, and the wallpaper rules under it. */
class AppearanceSettingsTest {
    private ServerPlayer alex;

    @AfterEach
    void restore() throws IOException {
        // Defaults are saved and applied again, and every imported image is deleted, so one test's
        // choices never reach the next.
        if (alex != null) TerminalClient.close(alex);
        ClientConfig.saveGeneralPreferences(AppearancePreferences.Settings.defaults(), TerminalShortcutPreferences.defaults(), false);
        UiTheme.use(AppearancePreferences.Settings.defaults());
        for (WallpaperLibrary.Entry entry : WallpaperLibrary.userImages()) WallpaperLibrary.delete(entry.id());
    }

    @Test
    void shadowOffWallpapersAndBankHiddenAreAppliedFromTheSettingsPanel() throws IOException {
        alex = TerminalClient.player();
        TerminalClient.open(alex);
        Minecraft mc = Minecraft.m_91087_();
        // The press with an empty label leads to the settings panel, where the search box is
        // clicked next.
        TerminalClient.press("");
        // Found by a Chinese word; the edit previews at once.
        TerminalClient.click("Search settings");
        mc.typeText("阴影");
        TerminalClient.click("Text shadow");
        TerminalClient.click("Off");
        // Shadow is already off after the click, before anything is applied.
        assertFalse(UiText.shadow());

        TerminalClient.click("Background");
        TerminalClient.click("Cat Nap");
        assertEquals("builtin:cat_nap", UiTheme.current().image());
        Path dir = Files.createTempDirectory("valnerio-drop");
        // A dropped file that is not a PNG is refused with a message; a real PNG dropped next is
        // accepted.
        mc.dropFiles(List.of(Files.writeString(dir.resolve("notes.txt"), "not an image")));
        assertTrue(TerminalClient.frame().contains("Could not import the image."));
        mc.dropFiles(List.of(Files.write(dir.resolve("sunset.png"), png())));
        assertTrue(TerminalClient.frame().contains("Image imported; save to keep it."));

        TerminalClient.click("Shortcuts");
        TerminalClient.click("Bank");
        // Clicking Bank under Shortcuts turns it off, and Apply saves the shadow, image and
        // shortcut choices together.
        TerminalClient.click("Apply");
        AppearancePreferences.Settings saved = AppearancePreferences.load();
        assertFalse(saved.textShadow());
        assertEquals(WallpaperLibrary.userImages().get(0).id(), saved.image());
        // The display name is the dropped file's name without .png.
        assertEquals("sunset", WallpaperLibrary.userImages().get(0).displayName());
        assertEquals(List.of(TerminalShortcutPreferences.Entry.STOCKS), TerminalShortcutPreferences.load());

        TerminalClient.click("Back");
        List<String> header = mc.f_91080_.m_6702_().stream().filter(c -> c instanceof AbstractWidget w && w.f_93624_)
                .map(c -> ((AbstractWidget) c).m_6035_().getString()).toList();
        // Only visible widgets count: the header now shows Stocks and no longer Bank.
        assertTrue(header.contains("Stocks") && !header.contains("Bank"), header.toString());
    }

    @Test
    void previewRollsBackOnDiscard() {
        alex = TerminalClient.player();
        TerminalClient.open(alex);
        TerminalClient.press("");
        TerminalClient.click("Search settings");
        Minecraft.m_91087_().typeText("shadow");
        TerminalClient.click("Text shadow");
        TerminalClient.click("Off");
        assertFalse(UiText.shadow());
        TerminalClient.click("Back");
        // Discard restores the saved shadow setting, both in the live text and in the file.
        TerminalClient.click("Discard");
        assertTrue(UiText.shadow());
        assertTrue(AppearancePreferences.load().textShadow());
    }

    @Test
    void wallpaperIdsNameOnlyLibraryEntries() throws IOException {
        assertTrue(AppearancePreferences.isManagedImage("builtin:cat_nap"));
        // A user id must be user: plus 64 lowercase characters and .png; uppercase letters, a
        // short name, an empty or unknown builtin, and a plain path are all refused.
        assertTrue(AppearancePreferences.isManagedImage("user:" + "a".repeat(64) + ".png"));
        for (String id : List.of("builtin:", "builtin:unknown", "user:" + "A".repeat(64) + ".png", "user:abc.png", "/tmp/x.png")) {
            assertFalse(AppearancePreferences.isManagedImage(id), id);
        }
        // read refuses a plain file path and only reads library ids.
        assertThrows(IllegalArgumentException.class, () -> WallpaperLibrary.read("/etc/passwd"));
        assertTrue(WallpaperLibrary.read("builtin:jade_mist").length > 0);

        // An import is named by its content: the same bytes twice keep one entry.
        String id = WallpaperLibrary.importPng(png(), "a.png");
        // The id comes from the bytes, so a different file name gives the same id.
        assertEquals(id, WallpaperLibrary.importPng(png(), "b.png"));
        assertTrue(AppearancePreferences.isManagedImage(id));
        assertEquals(1, WallpaperLibrary.userImages().size());
        // Bytes that are not a PNG are refused with an IOException.
        assertThrows(IOException.class, () -> WallpaperLibrary.importPng("GIF89a".getBytes(), "c.gif"));

        // Only an imported image that neither the saved settings nor the draft use can be deleted.
        assertFalse(WallpaperGallery.canDelete("builtin:cat_nap", "", ""));
        // An imported image cannot be deleted while either of the other two arguments names it,
        // and a builtin image can never be deleted.
        assertFalse(WallpaperGallery.canDelete(id, id, ""));
        assertFalse(WallpaperGallery.canDelete(id, "", id));
        assertTrue(WallpaperGallery.canDelete(id, "builtin:cat_nap", ""));
        assertThrows(IllegalArgumentException.class, () -> WallpaperLibrary.delete("builtin:cat_nap"));
        WallpaperLibrary.delete(id);
        assertEquals(List.of(), WallpaperLibrary.userImages());
    }

    @Test
    void settingsSearchMatchesLabelsPagesAndAliases() {
        // Only the background page key is translated; every other key serves as its own label.
        Function<String, String> english = key -> key.endsWith("page.background") ? "Background" : key;
        assertEquals(List.of(), SettingsDirectory.search("  ", english));
        assertEquals("textShadow", SettingsDirectory.search("字体阴影", english).get(0).key());
        // backgr is a prefix of Background, and it gives four entries.
        assertEquals(4, SettingsDirectory.search("backgr", english).size());
        // Search ignores case: BANK finds only the bank shortcut entry.
        assertEquals(List.of("shortcutBank"), SettingsDirectory.search("BANK", english).stream().map(SettingsDirectory.Entry::key).toList());
    }

    /** A small PNG made for the purpose. */
    private static byte[] png() throws IOException {
        // A 4×3 RGB image with one coloured pixel, encoded as PNG, gives real image bytes for the
        // library to accept.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xC86432);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
