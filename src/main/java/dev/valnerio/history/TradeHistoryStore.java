/*
 * Persists trade entries as JSON lines under root/<actor UUID>/<yyyy-MM>.jsonl, one file per UTC
 * month of recordedAtMillis, and pages them back newest first. append and page are synchronized on
 * the store, so they do not interleave on one instance. page walks month files in descending name
 * order and reads each one backward from its end through ReverseLines. It returns a Cursor holding
 * a month and the byte offset where the last returned line starts, and the next call resumes
 * before that offset. Write failures mark the actor in memory and with an .incomplete marker file.
 * Damaged lines found while reading are skipped and add only the in-memory mark.
 */
package dev.valnerio.history;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;

/** Per-actor trade journal store with one JSONL file per UTC month. */
public final class TradeHistoryStore {
    public static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * page clamps every requested limit into 1..MAX_PAGE_SIZE.
     */
    public static final int MAX_PAGE_SIZE = 50;
    /**
     * Longest row append will write and longest line ReverseLines keeps; longer lines read back as
     * oversized and are skipped as damaged.
     */
    public static final int MAX_RECORD_BYTES = 1_048_576;
    /**
     * Budget for the summed line bytes of one page, checked before adding each entry after the
     * first.
     */
    public static final int MAX_PAGE_BYTES = 1_048_576;

    private static final Gson JSON = new Gson();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A year that does not format as exactly four digits fails MONTH_PATTERN, and append rejects
     * it.
     */
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("uuuu-MM")
            .withZone(ZoneOffset.UTC);
    private static final String MONTH_PATTERN = "[0-9]{4}-(0[1-9]|1[0-2])";
    /**
     * Fields that must be present and non-null in a stored trade. batchItems is not listed because
     * single-stack entries carry it as null.
     */
    private static final List<String> FIELDS = List.of("id",
            "recordedAtMillis", "worldTime", "actor", "kind", "source", "itemId", "itemNbt",
            "count", "unitPrice", "total", "wallet", "balanceAfter");

    private final Path root;
    /**
     * Actors known to have gaps in their history during this process. It is filled by
     * markIncomplete and by page when page skips damaged lines, and nothing in this class removes
     * them.
     */
    private final Set<UUID> incompleteActors = new HashSet<>();

    public TradeHistoryStore(Path root) {
        this.root = Objects.requireNonNull(root, "root");
    }

    /**
     * Resuming reads the named month's file only before beforeOffset, then continues into older
     * months.
     */
    public record Cursor(String month, long beforeOffset) {
        public Cursor {
            if (month == null || !month.matches(MONTH_PATTERN) || beforeOffset < 0L) {
                throw new IllegalArgumentException("Invalid trade history cursor");
            }
        }
    }

    /**
     * next is null once the oldest file has been read or a read failed; incomplete reports known
     * gaps.
     */
    public record Page(List<TradeHistoryEntry> entries, Cursor next, boolean incomplete) {
        public Page { entries = List.copyOf(entries); }
    }

    /**
     * Returns false instead of throwing; a failed append has already marked the actor incomplete.
     */
    public synchronized boolean append(TradeHistoryEntry entry) {
        try {
            String month = MONTH.format(Instant.ofEpochMilli(entry.recordedAtMillis()));
            if (!month.matches(MONTH_PATTERN)) {
                throw new IOException("Trade date is outside the journal range");
            }
            JsonObject row = new JsonObject();
            row.addProperty("schema", 1);
            // Each row wraps the entry as {"schema":1,"trade":{...}} so that page can reject any
            // other schema number.
            row.add("trade", JSON.toJsonTree(entry));
            byte[] data = JSON.toJson(row).getBytes(StandardCharsets.UTF_8);
            // Longer rows are refused here because ReverseLines could not read them back whole.
            if (data.length > MAX_RECORD_BYTES) {
                throw new IOException("Trade record exceeds the journal line limit");
            }

            Path directory = root.resolve(entry.actor().toString());
            Files.createDirectories(directory);
            Path file = directory.resolve(month + ".jsonl");
            // Opening with READ as well as WRITE lets the last byte be inspected before appending.
            try (var channel = FileChannel.open(file, StandardOpenOption.CREATE,
                    StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                long end = channel.size();
                boolean needsSeparator = false;
                // If an earlier write stopped before its trailing newline, a separator is written
                // first so the new row starts on its own line. The partial row stays in the file,
                // and page later skips it as damaged.
                if (end > 0L) {
                    ByteBuffer last = ByteBuffer.allocate(1);
                    channel.position(end - 1L);
                    if (channel.read(last) != 1) throw new IOException("Cannot inspect journal tail");
                    needsSeparator = last.array()[0] != '\n';
                }
                channel.position(end);
                if (needsSeparator) writeFully(channel, ByteBuffer.wrap(new byte[] {'\n'}));
                writeFully(channel, ByteBuffer.wrap(data));
                // A missing trailing newline is repaired by the separator check on the next append.
                writeFully(channel, ByteBuffer.wrap(new byte[] {'\n'}));
            }
            return true;
        } catch (IOException | RuntimeException failure) {
            markIncomplete(entry.actor(), failure);
            return false;
        }
    }

    /**
     * Collects up to the clamped limit of entries. It starts just before the cursor, or at the end
     * of the newest month file when before is null.
     */
    public synchronized Page page(UUID actor, Cursor before, int requestedLimit) {
        // For example, a request of 0 becomes 1 and a request of 80 becomes 50.
        int limit = Math.max(1, Math.min(MAX_PAGE_SIZE, requestedLimit));
        Path directory = root.resolve(actor.toString());
        // The marker file carries incompleteness across restarts, because incompleteActors lives
        // only in memory.
        boolean incomplete = incompleteActors.contains(actor) || Files.exists(directory.resolve(".incomplete"));
        List<TradeHistoryEntry> entries = new ArrayList<>(limit);
        Cursor afterLast = null;
        int pageBytes = 0;
        boolean damaged = false;
        try {
            if (!Files.exists(directory)) return new Page(entries, null, incomplete);
            List<Path> files;
            try (Stream<Path> paths = Files.list(directory)) {
                // Only names like yyyy-MM.jsonl count, which excludes the .incomplete marker.
                // Zero-padded names sort newest first when compared descending.
                files = paths.filter(path -> path.getFileName().toString()
                                .matches(MONTH_PATTERN + "\\.jsonl"))
                        .filter(Files::isRegularFile)
                        .sorted(Comparator.comparing((Path path) -> path.getFileName().toString())
                                .reversed())
                        .toList();
            }
            // If the cursor's month file no longer exists, entries may be missing, so the page is
            // flagged incomplete, but older months are still read.
            if (before != null
                    && files.stream().noneMatch(path -> month(path).equals(before.month()))) {
                incomplete = true;
            }
            for (Path file : files) {
                String month = month(file);
                // Months newer than the cursor's month were already returned on earlier pages.
                if (before != null && month.compareTo(before.month()) > 0) continue;
                // Only the cursor's own month starts at its offset; older months are read from
                // their end.
                try (ReverseLines lines = new ReverseLines(file, before != null
                        && month.equals(before.month()) ? before.beforeOffset() : Long.MAX_VALUE)) {
                    // A cursor past the file's current size means the file has shrunk since that
                    // offset was recorded.
                    if (lines.cursorWasTruncated) incomplete = true;
                    for (Line line; (line = lines.next()) != null;) {
                        // Blank lines are skipped silently. An oversized line is not treated as
                        // empty and falls through to be counted as damage.
                        if (line.bytes.length == 0 && !line.oversized) continue;
                        TradeHistoryEntry entry;
                        try {
                            if (line.oversized) {
                                throw new IllegalArgumentException("Oversized journal line");
                            }
                            // The new decoder reports malformed input with
                            // CharacterCodingException, an IOException, so invalid UTF-8 makes the
                            // line count as damaged instead of being decoded with replacement
                            // characters.
                            String text = StandardCharsets.UTF_8.newDecoder()
                                    .decode(ByteBuffer.wrap(line.bytes)).toString();
                            JsonObject row = JsonParser.parseString(text).getAsJsonObject();
                            // A missing schema property makes get return null and throw here,
                            // which also counts as damage.
                            if (row.get("schema").getAsInt() != 1) {
                                throw new IllegalArgumentException("Unknown journal schema");
                            }
                            JsonObject trade = row.getAsJsonObject("trade");
                            // Requiring every field explicitly rejects a row cut short by a
                            // partial write, instead of deserializing it with values missing.
                            for (String field : FIELDS) {
                                if (!trade.has(field) || trade.get(field).isJsonNull()) {
                                    throw new IllegalArgumentException("Incomplete journal trade");
                                }
                            }
                            entry = JSON.fromJson(trade, TradeHistoryEntry.class);
                            // Entries are kept only if they belong to the actor whose directory is
                            // being read.
                            if (!entry.actor().equals(actor)) {
                                throw new IllegalArgumentException("Journal owner mismatch");
                            }
                        } catch (IOException | RuntimeException malformed) {
                            // Damaged lines are skipped but remembered, and the finally block then
                            // marks the actor in memory.
                            incomplete = true;
                            damaged = true;
                            continue;
                        }
                        // Stop at the entry limit or the page byte budget; the first entry
                        // is always accepted so a large record cannot stall paging.
                        if (entries.size() == limit || (!entries.isEmpty()
                                && pageBytes + line.bytes.length > MAX_PAGE_BYTES)) {
                            // The entry just read is not added. afterLast points at the start of
                            // the previous entry's line, so the next call reads this entry first.
                            return new Page(entries, afterLast, incomplete);
                        }
                        entries.add(entry);
                        pageBytes += line.bytes.length;
                        // The cursor stores the offset where this line starts. For example, a line
                        // occupying bytes 120..199 gives beforeOffset 120, so resuming reads only
                        // the bytes before 120.
                        afterLast = new Cursor(month, line.beforeOffset);
                    }
                } catch (IOException failure) {
                    // An unreadable file is logged and skipped, and older months are still read.
                    incomplete = true;
                    LOGGER.warn("Could not read item trade history for {} from {}",
                            actor, file, failure);
                }
            }
            // Reaching the end of the oldest file ends paging, so no next cursor is returned.
            return new Page(entries, null, incomplete);
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Could not read item trade history for {}", actor, failure);
            // Entries gathered before the failure are still returned, but without a cursor.
            return new Page(entries, null, true);
        } finally {
            // Marking here makes the damage show as incomplete on later pages. The warning appears
            // only when the actor was not already marked.
            if (damaged && incompleteActors.add(actor)) {
                LOGGER.warn("Skipped damaged item trade history lines for {}; original files were preserved", actor);
            }
        }
    }

    /**
     * The error is logged only the first time an actor is marked, but the marker file is rewritten
     * on every call, so it gets created even if an earlier attempt to write it failed.
     */
    void markIncomplete(UUID actor, Exception failure) {
        if (incompleteActors.add(actor)) {
            LOGGER.error("Completed item trades for {} could not be recorded; "
                    + "history may be incomplete", actor, failure);
        }
        try {
            Path directory = root.resolve(actor.toString());
            Files.createDirectories(directory);
            Files.writeString(directory.resolve(".incomplete"),
                    "At least one completed trade could not be recorded.\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException | RuntimeException ignored) {
            // The in-memory flag still covers this process.
        }
    }

    private static String month(Path file) {
        // Takes the yyyy-MM prefix; callers pass only files that matched the month file pattern.
        return file.getFileName().toString().substring(0, 7);
    }

    /**
     * FileChannel.write may write fewer bytes than remain, so the loop runs until the buffer is
     * drained.
     */
    private static void writeFully(FileChannel channel, ByteBuffer data) throws IOException {
        while (data.hasRemaining()) channel.write(data);
    }

    /**
     * beforeOffset is the file offset where the line starts. bytes are in file order and hold at
     * most MAX_RECORD_BYTES, with oversized set when more bytes were dropped.
     */
    private record Line(long beforeOffset, byte[] bytes, boolean oversized) {}

    /** Lazily reads at most 1 MiB per journal line while scanning newest to oldest. */
    private static final class ReverseLines implements AutoCloseable {
        private final FileChannel channel;
        /**
         * Caches the 8 KiB file block that holds the most recently read offset.
         */
        private final byte[] block = new byte[8192];
        /**
         * Starting at -1 with blockLength 0 guarantees that the first byteAt call loads a block.
         */
        private long blockStart = -1L;
        private int blockLength;
        /**
         * Offset just past the next unread byte; it moves toward 0 as lines are returned.
         */
        private long position;
        final boolean cursorWasTruncated;

        /**
         * before is Long.MAX_VALUE when reading from the end. A cursor beyond the file size is
         * clamped to the size and reported through cursorWasTruncated.
         */
        ReverseLines(Path path, long before) throws IOException {
            channel = FileChannel.open(path, StandardOpenOption.READ);
            long size = channel.size();
            position = Math.min(before, size);
            cursorWasTruncated = before != Long.MAX_VALUE && before > size;
        }

        /**
         * Returns the line ending just before position, without its newline, or null at the start
         * of the file. For the bytes "ab\ncd\n" (size 6), the first call skips the final newline,
         * collects d and c, and stops at offset 3, returning "cd" with beforeOffset 3. The second
         * call returns "ab" with beforeOffset 0.
         */
        Line next() throws IOException {
            if (position == 0L) return null;
            if (byteAt(position - 1L) == '\n') --position;
            ByteArrayOutputStream reversed = new ByteArrayOutputStream();
            boolean oversized = false;
            while (position > 0L) {
                int value = byteAt(--position);
                if (value == '\n') {
                    ++position;
                    break;
                }
                // Bytes beyond the limit are still consumed so the scan reaches the line start,
                // but they are not kept.
                if (reversed.size() < MAX_RECORD_BYTES) reversed.write(value);
                else oversized = true;
            }
            byte[] bytes = reversed.toByteArray();
            // The bytes were collected backward, so they are reversed in place into file order.
            for (int left = 0, right = bytes.length - 1; left < right; ++left, --right) {
                byte value = bytes[left];
                bytes[left] = bytes[right];
                bytes[right] = value;
            }
            return new Line(position, bytes, oversized);
        }

        /**
         * On a cache miss, loads the aligned block containing the offset. For example, offset
         * 20000 loads from 16384 up to 24575, or to the end of the file if that comes sooner.
         */
        private int byteAt(long offset) throws IOException {
            if (offset < blockStart || offset >= blockStart + blockLength) {
                blockStart = offset / block.length * block.length;
                channel.position(blockStart);
                ByteBuffer buffer = ByteBuffer.wrap(block);
                // Fills the block until it is full or read returns 0 or -1 at the end of the file.
                while (buffer.hasRemaining() && channel.read(buffer) > 0) { }
                blockLength = buffer.position();
                // If the file was truncated during the read, the requested offset lies past the
                // data actually loaded.
                if (offset >= blockStart + blockLength) {
                    throw new IOException("Journal changed while reading");
                }
            }
            return block[(int) (offset - blockStart)] & 0xff;
        }

        @Override
        public void close() throws IOException {
            // Closes the channel opened by the constructor; page closes it through
            // try-with-resources.
            channel.close();
        }
    }
}
