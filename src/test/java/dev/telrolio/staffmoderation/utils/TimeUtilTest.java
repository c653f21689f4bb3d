/*
 * Checks TimeUtil.parseDuration, which turns one number and one unit letter (s, m, h, d or w, in
 * either case, with surrounding spaces allowed) into milliseconds. It gives zero or less for
 * anything else.
 */
package dev.telrolio.staffmoderation.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The duration parser that /tempban, /tempmute, the GUI and chat prompts rest on. */
class TimeUtilTest {

    @Test
    void parsesEachUnit() {
        assertEquals(30_000L, TimeUtil.parseDuration("30s"));
        assertEquals(1_800_000L, TimeUtil.parseDuration("30m"));
        assertEquals(21_600_000L, TimeUtil.parseDuration(" 6H "));
        // 90 days is 90 × 86,400,000 = 7,776,000,000 ms, beyond int range, so the result must be a
        // long.
        assertEquals(7_776_000_000L, TimeUtil.parseDuration("90d"));
        assertEquals(1_209_600_000L, TimeUtil.parseDuration("2w"));
    }

    @Test
    void rejectsWhatIsNotOneNumberAndUnit() {
        for (String bad : new String[] {null, "", "  ", "abc", "10", "m", "5x", "-5m", "1.5h", "1h30m", "99999999999999999999d", "99999999999999999w"}) {
            assertTrue(TimeUtil.parseDuration(bad) <= 0, String.valueOf(bad));
        }
        assertEquals(0L, TimeUtil.parseDuration("0m"));
    }
}
