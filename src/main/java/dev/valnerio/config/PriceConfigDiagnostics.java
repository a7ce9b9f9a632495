/*
 * Collects configuration errors and warnings, each tied to a file and an entry, so that a whole
 * file can be checked before deciding whether to reject it. throwIfErrors logs every error and the
 * warnings, then throws with a short summary. logWarnings logs the warnings at most once per
 * instance.
 */
package dev.valnerio.config;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public final class PriceConfigDiagnostics {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int SUMMARY_ITEMS = 3;
    private static final int SUMMARY_ITEM_LENGTH = 200;

    private final List<Problem> errors = new ArrayList<>();
    private final List<Problem> warnings = new ArrayList<>();
    /**
     * Set after the first logWarnings call, so a throwIfErrors followed by logWarnings, or
     * repeated calls, log each warning only once.
     */
    private boolean warningsLogged;

    public void error(Path file, String entry, String reason) {
        errors.add(new Problem(file, entry, reason));
    }

    public void warning(Path file, String entry, String reason) {
        warnings.add(new Problem(file, entry, reason));
    }

    public int errorCount() {
        return errors.size();
    }

    public int warningCount() {
        return warnings.size();
    }

    public void throwIfErrors() throws IOException {
        if (errors.isEmpty()) return;
        for (Problem problem : errors) {
            LOGGER.error("Valnerio price configuration error in {} at '{}': {}",
                problem.file(), problem.entry(), problem.reason());
        }
        logWarnings();
        // The message gives both counts but details only the first few errors; for example, five
        // errors yield '5 error(s), 0 warning(s). ' followed by three details.
        throw new IOException("Price configuration rejected: " + errorCount() +
            " error(s), " + warningCount() + " warning(s). " + summarize(errors));
    }

    public String warningSummary() {
        // Returns an empty string when there are no warnings.
        return warnings.isEmpty()
            ? ""
            : warningCount() + " warning(s): " + summarize(warnings);
    }

    public void logWarnings() {
        if (warningsLogged) return;
        for (Problem problem : warnings) {
            LOGGER.warn("Valnerio price configuration warning in {} at '{}': {}",
                problem.file(), problem.entry(), problem.reason());
        }
        warningsLogged = true;
    }

    private static String summarize(List<Problem> problems) {
        List<String> details = new ArrayList<>();
        // Only the first SUMMARY_ITEMS problems are shown, and each detail is cut to
        // SUMMARY_ITEM_LENGTH characters plus '...', so long keys or reasons can't swell the
        // message.
        for (Problem problem : problems.subList(0, Math.min(SUMMARY_ITEMS, problems.size()))) {
            String detail = problem.file().getFileName() + " ['" + problem.entry() + "']: " +
                problem.reason();
            details.add(detail.length() <= SUMMARY_ITEM_LENGTH
                ? detail
                : detail.substring(0, SUMMARY_ITEM_LENGTH) + "...");
        }
        return String.join("; ", details) + ". See log for all details.";
    }

    private record Problem(Path file, String entry, String reason) { }
}
