// Stand-in helper (not a game class): keeps each player's data (position, inventory, game mode) in <world>/playerdata.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerData {
    private PlayerData() {
    }

    private static File file(Path worldDir, ServerPlayer player) {
        return worldDir.resolve("playerdata").resolve(player.m_20148_() + ".dat").toFile();
    }

    /** Reads the player's saved data into it; returns false when the player has none yet. */
    public static boolean load(Path worldDir, ServerPlayer player) {
        File file = file(worldDir, player);
        if (!file.isFile()) return false;
        try {
            player.m_20258_(NbtIo.m_128937_(file));
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    /** Writes the player's data. */
    public static void save(Path worldDir, ServerPlayer player) {
        File file = file(worldDir, player);
        file.getParentFile().mkdirs();
        try {
            // Overwrites in place; the game swaps in a temp file, keeping .dat_old.
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }
}
