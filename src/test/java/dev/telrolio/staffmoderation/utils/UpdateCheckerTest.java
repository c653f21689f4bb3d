/*
 * Calls the private isNewer through reflection on an UpdateChecker built with null. It then checks
 * that ChangelogFormatter.forEmbed, given a limit of 1024, returns a bulleted changelog unchanged.
 */
package dev.telrolio.staffmoderation.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

/** The update check announces a version only when it is newer than the running one, with its changelog. */
class UpdateCheckerTest {

    @Test
    void versionsCompareByNumberPartByPart() throws ReflectiveOperationException {
        Method isNewer = UpdateChecker.class.getDeclaredMethod("isNewer", String.class, String.class);
        isNewer.setAccessible(true);
        UpdateChecker checker = new UpdateChecker(null);
        // Parts compare as numbers, so 10 beats 9. A missing part acts as zero, so 1.0.0 equals
        // 1.0 while 1.0.1 is newer, and a -SNAPSHOT suffix does not keep 2.0 from beating 1.9.
        String[][] cases = {
            {"1.1.0", "1.0.0", "true"},
            {"1.0.10", "1.0.9", "true"},
            {"2", "1.9.9", "true"},
            {"1.0.1", "1.0", "true"},
            {"1.0.0", "1.0", "false"},
            {"1.0.0", "1.1.0", "false"},
            {"1.2.0", "1.2.0", "false"},
            {"2.0-SNAPSHOT", "1.9", "true"},
        };
        for (String[] c : cases) {
            assertEquals(Boolean.parseBoolean(c[2]), isNewer.invoke(checker, c[0], c[1]), c[0] + " newer than " + c[1]);
        }
    }

    @Test
    void changelogKeepsItsListBullets() {
        String changelog = "* Faster joins\n* Fixed *rare* lag\n* New GUI";
        // The "*rare*" inside a line stays as written, as do the leading asterisks.
        assertEquals(changelog, ChangelogFormatter.forEmbed(changelog, 1024));
    }
}
