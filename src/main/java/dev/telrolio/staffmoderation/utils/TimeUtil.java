package dev.telrolio.staffmoderation.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations typed by staff ("30m", "1h", "7d") and the remaining time of a timed punishment.
 */
public final class TimeUtil {

    // The same units the Discord commands accept.
    private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*([smhdw])", Pattern.CASE_INSENSITIVE);

    private TimeUtil() {}

    /**
     * Returns milliseconds, or -1 when the text is not one number followed by s, m, h, d or w
     * (or the result would overflow). "0m" gives 0, which callers also treat as invalid.
     */
    public static long parseDuration(String text) {
        if (text == null) return -1L;
        Matcher m = DURATION.matcher(text.trim());
        if (!m.matches()) return -1L;
        long unit = switch (Character.toLowerCase(m.group(2).charAt(0))) {
            case 's' -> 1_000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            default -> 604_800_000L;
        };
        try {
            return Math.multiplyExact(Long.parseLong(m.group(1)), unit);
        } catch (ArithmeticException | NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * -1 is permanent. Example: 90,061,000 ms left gives "1d 1h 1m"; seconds are shown only
     * under a day.
     */
    public static String formatRemaining(long expiryEpochMs) {
        if (expiryEpochMs == -1L) return "Permanent";
        long remaining = expiryEpochMs - System.currentTimeMillis();
        if (remaining <= 0) return "Expired";

        // Rounded up, so a fresh 1m ban reads "1m" rather than "59s".
        long seconds = (remaining + 999) / 1000;
        long days = seconds / 86_400;
        long hours = seconds / 3_600 % 24;
        long minutes = seconds / 60 % 60;
        seconds %= 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (seconds > 0 && days == 0) sb.append(seconds).append("s");
        return sb.toString().trim();
    }
}
