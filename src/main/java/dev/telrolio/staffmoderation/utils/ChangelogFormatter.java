/*
 * Prepares free-form changelog text for an embed: forEmbed repairs markdown spacing and unbalanced
 * markers, turns short headings into bold lines, then cuts the result to a length limit.
 * Truncation runs last so the limit also covers the asterisks added by heading conversion. It
 * rebalances markers again because a cut can split a pair. The balancing helpers drop the last
 * unmatched marker rather than adding a closing one.
 */
package dev.telrolio.staffmoderation.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for making arbitrary changelog text safe for embeds.
 */
public final class ChangelogFormatter {

    private ChangelogFormatter() {
    }

    private static final Pattern HEADING_LINE = Pattern.compile("^(#{1,3})\\s*(.*?)\\s*#*\\s*$");
    private static final Pattern LIST_MARKER_NO_SPACE = Pattern.compile("^([-*])(?=\\S)(?!\\*)");

    /**
     * Formats arbitrary changelog text so it remains valid once it reaches embeds.
     *
     * @param raw             original text
     * @param maxLength       maximum number of characters allowed
     * @return formatted text or null when input is blank
     */
    public static String forEmbed(String raw, int maxLength) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        String fixed = autoFix(raw);
        String withBold = convertHeadings(fixed);
        return truncateSafely(withBold, maxLength);
    }

    /**
     * Attempts to repair common markdown issues such as missing heading and list marker spaces,
     * unmatched emphasis, and unmatched code markers.
     */
    public static String autoFix(String input) {
        String softened = input.replace("\t", "    ");
        // The -1 limit keeps trailing empty lines, so blank lines survive until the final collapse
        // and trim.
        String[] lines = softened.split("\n", -1);
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            line = rstrip(line);

            // "##Fixes" becomes "## Fixes"; four or more hashes never match, because at every
            // length the negative lookahead rejects a following hash.
            Matcher headingMatcher = Pattern.compile("^(#{1,3})(?=\\S)(?!#)").matcher(line);
            if (headingMatcher.find()) {
                line = headingMatcher.replaceFirst(headingMatcher.group(1) + " ");
            }

            // "-item" becomes "- item", while a line opening with "**" is left alone so bold text
            // is not turned into a bullet.
            Matcher listMarkerMatcher = LIST_MARKER_NO_SPACE.matcher(line);
            if (listMarkerMatcher.find()) {
                line = listMarkerMatcher.replaceFirst(listMarkerMatcher.group(1) + " ");
            }

            builder.append(line);
            if (i < lines.length - 1) {
                builder.append('\n');
            }
        }

        String result = builder.toString();
        result = balanceMarker(result, "**");
        result = balanceMarker(result, "`");
        result = balanceSingleAsterisk(result);
        result = result.replaceAll("\n{3,}", "\n\n");
        return result.trim();
    }

    private static String rstrip(String input) {
        int end = input.length();
        while (end > 0 && Character.isWhitespace(input.charAt(end - 1))) {
            end--;
        }
        return input.substring(0, end);
    }

    private static String balanceMarker(String text, String marker) {
        int occurrences = countOccurrences(text, marker);
        // Occurrences are counted without overlap, so "**a** **b" has three and loses the last
        // one, giving "**a** b".
        if (occurrences % 2 == 0) {
            return text;
        }
        int lastIndex = text.lastIndexOf(marker);
        return text.substring(0, lastIndex) + text.substring(lastIndex + marker.length());
    }

    private static String balanceSingleAsterisk(String text) {
        // Bold pairs and "* " list bullets are masked in place, so they are neither counted nor
        // removed as emphasis.
        String masked = text.replace("**", "\0\0").replaceAll("(?m)^( *)\\* ", "$1\0 ");
        // Masking with NUL characters keeps the string's length unchanged, so the index of the
        // last single asterisk found in masked is also valid in text.
        int singles = countOccurrences(masked, "*");
        if (singles % 2 == 0) {
            return text;
        }
        int lastIndex = masked.lastIndexOf('*');
        return text.substring(0, lastIndex) + text.substring(lastIndex + 1);
    }

    private static int countOccurrences(String text, String target) {
        int count = 0;
        int index = 0;
        while ((index = text.indexOf(target, index)) != -1) {
            count++;
            index += target.length();
        }
        return count;
    }

    public static String convertHeadings(String input) {
        String[] lines = input.split("\n", -1);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher matcher = HEADING_LINE.matcher(line);
            // "## Fixes ##" becomes "**Fixes**", preceded by a blank line unless the output is
            // empty or already ends in one; the bold line always ends with a newline, even when it
            // is the last line.
            if (matcher.matches() && !matcher.group(2).isBlank()) {
                if (builder.length() > 0 && !endsWithBlankLine(builder)) {
                    builder.append('\n');
                }
                builder.append("**").append(matcher.group(2).trim()).append("**\n");
            } else {
                builder.append(line);
                if (i < lines.length - 1) {
                    builder.append('\n');
                }
            }
        }
        return builder.toString();
    }

    private static boolean endsWithBlankLine(StringBuilder builder) {
        String content = builder.toString();
        return content.endsWith("\n\n") || content.isEmpty();
    }

    public static String truncateSafely(String input, int limit) {
        if (input.length() <= limit) {
            return input;
        }
        if (limit <= 3) {
            // Only a prefix of the ellipsis fits, so a limit of 2 gives ".." and a limit of zero
            // or less gives an empty string.
            return "...".substring(0, Math.max(0, limit));
        }

        int target = limit - 3;
        // Prefer the latest line break or space; fall back to a hard cut if it is too early
        int breakpoint = Math.max(input.lastIndexOf('\n', target), input.lastIndexOf(' ', target));
        // A missing break gives -1, which also falls below target / 2; with limit 100, target is
        // 97, and a last space at 40 forces a hard cut at 97.
        if (breakpoint < target / 2) {
            breakpoint = target;
        }
        // The break character is excluded and the text trimmed before "..." is added, so the
        // result never exceeds limit, since the balancing afterwards only removes characters.
        String truncated = input.substring(0, Math.max(0, Math.min(breakpoint, input.length()))).trim();
        truncated += "...";
        truncated = balanceMarker(truncated, "**");
        truncated = balanceMarker(truncated, "`");
        return balanceSingleAsterisk(truncated);
    }
}
