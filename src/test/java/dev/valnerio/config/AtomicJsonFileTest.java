/*
 * Checks the atomic file writer: one write replaces another with no leftover temporary file, and a
 * write that fails at the temporary file leaves the previous contents whole.
 */
package dev.valnerio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtomicJsonFileTest {
    @Test
    void replacesTheFileAndLeavesTheOldOneWholeWhenAWriteFails(@TempDir Path folder) throws IOException {
        Path file = folder.resolve("item_values.json");
        AtomicJsonFile.write(file, "{\"minecraft:stone\": 1}\n");
        AtomicJsonFile.write(file, "{\"minecraft:stone\": 2}\n");
        assertEquals("{\"minecraft:stone\": 2}\n", Files.readString(file));
        // The temporary file sits next to the target with ".tmp" added, and a finished write must
        // leave none behind.
        assertFalse(Files.exists(folder.resolve("item_values.json.tmp")));

        // A folder where the temporary file must go makes the write fail before the target is touched.
        Files.createDirectories(folder.resolve("item_values.json.tmp").resolve("blocker"));
        // The folder at the temporary path makes this write throw.
        assertThrows(IOException.class, () -> AtomicJsonFile.write(file, "{\"minecraft:stone\": 3"));
        // The second write's contents survive the failed third write unchanged.
        assertEquals("{\"minecraft:stone\": 2}\n", Files.readString(file));
    }
}
