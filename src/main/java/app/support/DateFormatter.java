/*
 * Turns epoch milliseconds into text through Instant.toString; negative counts give times before
 * 1970.
 */
package app.support;

import java.time.Instant;

public final class DateFormatter {
    /**
     * ISO-8601 in UTC, e.g. 1970-01-01T00:00:01.500Z.
     */
    public static String format(long timeInMillis) {
        return Instant.ofEpochMilli(timeInMillis).toString();
    }
}
