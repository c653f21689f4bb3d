/*
 * Calls private decision methods of DiscordManager by reflection on a plug-in that runs with no
 * Discord connection. Guild members, roles and users are dynamic proxies that answer only the few
 * methods the checks need and throw on any other, so a check that reaches further fails loudly.
 * Each test changes the live discord.yml configuration in memory, then calls the role checks, the
 * duration parser, the auto-mod loader, baltop sorting and paging, the owner check or field
 * truncation. Results and private fields are then read back.
 */
package dev.telrolio.staffmoderation.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Member;
import dev.telrolio.staffmoderation.libs.jda.api.entities.MessageEmbed;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Role;
import dev.telrolio.staffmoderation.libs.jda.api.entities.User;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * The parts of the Discord bot that decide without Discord: who counts as owner, staff or tester,
 * the AI action durations, the auto-mod word list, the /baltop pages and cut list fields. The plug-in
 * runs on the stand-in server with no bot token, so the bot itself stays off.
 */
class DiscordManagerTest {

    @TempDir Path dir;
    private StandInServer server;
    private DiscordManager discord;
    private FileConfiguration config;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir);
        discord = ((StaffModeration) Bukkit.getPluginManager().getPlugin("StaffModeration")).getDiscordManager();
        // This is the live discord configuration, so set calls change what the manager reads
        // without writing the file.
        config = discord.getDiscordConfig();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void staffTesterAndServerAboutRolesGateTheCommands() {
        // 900 becomes the staff role id, the tester id stays a placeholder, and the !serverabout
        // list starts empty.
        config.set("staffmod-role-id", "900");
        config.set("tester-role-id", "YOUR_TESTER_ROLE_ID_HERE");
        config.set("serverabout-allowed-roles", List.of());

        // A member passes the staff check through a role named staffmoderation or Staff, through
        // the configured id 900, or as an administrator without any role. A null member is
        // refused.
        assertTrue(is("hasStaffModerationRole", member(false, "staffmoderation")));
        assertTrue(is("hasStaffModerationRole", member(false, "Staff")));
        assertTrue(is("hasStaffModerationRole", member(false, "900:Moderators")));
        assertTrue(is("hasStaffModerationRole", member(true)));
        assertFalse(is("hasStaffModerationRole", member(false, "Member", "Tester")));
        assertFalse(is("hasStaffModerationRole", (Member) null));

        // A role named tester passes the tester check by its name.
        assertTrue(is("hasTesterRole", member(false, "tester")));
        // The shipped placeholder id is no role id.
        assertFalse(is("hasTesterRole", member(false, "YOUR_TESTER_ROLE_ID_HERE:Helpers")));

        // An empty list lets nobody run !serverabout, administrators included.
        assertFalse(is("hasServerAboutRole", member(true, "StaffModeration")));
        // Entries in the allowed list match either a role id, as 901 does, or a role name ignoring
        // case, as owners does against Owners.
        config.set("serverabout-allowed-roles", List.of("901", "owners"));
        assertTrue(is("hasServerAboutRole", member(false, "901:Admins")));
        assertTrue(is("hasServerAboutRole", member(false, "Owners")));
        assertFalse(is("hasServerAboutRole", member(false, "Staff")));
    }

    @Test
    void aiActionDurationsBecomeExpiriesAndAnythingElseIsPermanent() {
        // Expiries are absolute times, so each offset from now is compared with a five-second
        // allowance for the time the call takes.
        long now = System.currentTimeMillis();
        long week = (long) call("parseDurationToExpiry", "7d") - now;
        assertTrue(Math.abs(week - 7 * 86_400_000L) < 5_000, "7d was " + week + " ms");
        // The unit may follow a space and be upper case: 30 M gives thirty minutes, which is
        // 1,800,000 ms.
        long halfHour = (long) call("parseDurationToExpiry", "30 M") - now;
        assertTrue(Math.abs(halfHour - 30 * 60_000L) < 5_000, "30 M was " + halfHour + " ms");
        // Null, empty, a dash, text with no number, an unknown unit and a compound value all give
        // -1, the permanent marker.
        for (String permanent : Arrays.asList(null, "", "-", "soon", "7y", "1d2h")) {
            assertEquals(-1L, call("parseDurationToExpiry", permanent), String.valueOf(permanent));
        }
    }

    @Test
    void autoModMatchesWholeWordsOfTheConfiguredListIgnoringCase() {
        // With no list in discord.yml the built-in words apply.
        config.set("automod.banned-words", List.of());
        // loadAutoModConfig rebuilds the patterns from the configuration, so it has to be called
        // again after every change.
        call("loadAutoModConfig");
        // kys matches as a whole word after lower-casing, while the same letters inside skyscraper
        // do not.
        assertTrue(flagged("you should KYS now"));
        assertFalse(flagged("the skyscraper is tall"));

        // Entries are trimmed of surrounding spaces and matched ignoring case, and a phrase of
        // several words matches as a whole.
        config.set("automod.banned-words", List.of("  Free Nitro ", "scam.link"));
        config.set("automod.exempt-role-ids", List.of("77"));
        call("loadAutoModConfig");
        assertTrue(flagged("get FREE nitro here"));
        assertTrue(flagged("visit scam.link today"));
        // The dot is literal text, not "any character".
        assertFalse(flagged("visit scamXlink today"));
        // A configured list replaces the built-in words, so kys no longer matches, and nitros
        // fails because the match needs a word boundary after nitro.
        assertFalse(flagged("you should kys"));
        assertFalse(flagged("get free nitros"));
        // The exempt role ids are kept in a set exactly as given.
        assertEquals(List.of("77"), new ArrayList<>(field("autoModExemptRoles", java.util.Set.class)));
    }

    @Test
    void baltopPagesHoldTheConfiguredNumberOfRanks() {
        List<Map.Entry<OfflinePlayer, Double>> balances = new ArrayList<>();
        // Twenty-three players, P1 to P23, get balances from 1,000 to 23,000 in steps of one
        // thousand.
        for (int i = 1; i <= 23; i++) balances.add(Map.entry(Bukkit.getOfflinePlayer("P" + i), i * 1000.0));

        @SuppressWarnings("unchecked")
        List<Map.Entry<OfflinePlayer, Double>> richestFirst = (List<Map.Entry<OfflinePlayer, Double>>) call("sortBaltop", balances, true);
        assertEquals("P23", richestFirst.get(0).getKey().getName());
        // Page 3 starting at rank 21 shows the default page holds ten ranks, so 23 ranks need
        // three pages, and an empty list still counts as one page.
        assertEquals(3, call("totalBaltopPages", richestFirst));
        assertEquals(1, call("totalBaltopPages", List.of()));

        MessageEmbed last = embed(richestFirst, 3);
        assertEquals("Baltop 3/3", last.getTitle());
        // Balances are shown in thousands with a k suffix, so 3000 appears as 3k$.
        assertEquals(List.of("21. P3 - 3k$", "22. P2 - 2k$", "23. P1 - 1k$"), Arrays.asList(last.getDescription().split("\n")));
        // A page past the end shows the last one.
        assertEquals(last.getDescription(), embed(richestFirst, 9).getDescription());

        @SuppressWarnings("unchecked")
        List<Map.Entry<OfflinePlayer, Double>> poorestFirst = (List<Map.Entry<OfflinePlayer, Double>>) call("sortBaltop", balances, false);
        // Sorting with false puts the smallest balance first.
        assertTrue(embed(poorestFirst, 1).getDescription().startsWith("1. P1 - 1k$\n2. P2 - 2k$"));

        ((StaffModeration) Bukkit.getPluginManager().getPlugin("StaffModeration")).getConfig().set("baltop.players-per-page", 5);
        assertEquals(5, call("totalBaltopPages", richestFirst));
        assertEquals(5, embed(richestFirst, 2).getDescription().split("\n").length);
    }

    @Test
    void onlyTheConfiguredOwnerIsOwnerAndLongListsFitAField() {
        // The shipped discord.yml names no owner, so no account is one by its user name.
        assertFalse((boolean) call("isOwner", user("ExampleOwner")));
        config.set("owner-discord-name", "Boss");
        assertTrue((boolean) call("isOwner", user("boss")));

        // One hundred lines of 14 characters, 1,400 in all, are cut to exactly 1024, the limit for
        // an embed field value.
        assertEquals(1024, ((String) call("truncateField", "#1 Alice: lag\n".repeat(100))).length());
    }

    // ── helpers ─────────────────────────────────────────────────────────

    private static User user(String name) {
        // Only getId and getName are answered, and any other call throws, exposing a check that
        // relies on more of the user.
        return (User) Proxy.newProxyInstance(User.class.getClassLoader(), new Class<?>[] {User.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getId" -> "1";
                    case "getName" -> name;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    private MessageEmbed embed(List<Map.Entry<OfflinePlayer, Double>> sorted, int page) {
        // buildBaltopEmbed returns a builder, which is built here, and its last argument is true
        // in every call.
        return ((dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder) call("buildBaltopEmbed", sorted, page, true)).build();
    }

    private boolean flagged(String message) {
        @SuppressWarnings("unchecked")
        List<Pattern> patterns = field("autoModPatterns", List.class);
        // The message is lower-cased before matching, and find accepts a match anywhere in the
        // text.
        String lower = message.toLowerCase();
        return patterns.stream().anyMatch(p -> p.matcher(lower).find());
    }

    private boolean is(String check, Member member) {
        return (boolean) call(check, member);
    }

    /**
     * Invokes on the manager the first declared method with this name and argument count, so
     * overloads with equal counts are not told apart. A missing method or a failing call becomes
     * an AssertionError.
     */
    private Object call(String name, Object... args) {
        try {
            for (Method m : DiscordManager.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(discord, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Reads a private field of the manager and casts it to the requested type.
     */
    private <T> T field(String name, Class<T> type) {
        try {
            Field f = DiscordManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(discord));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A guild member with the given roles ("id:name", or a name whose id is the name itself). */
    private static Member member(boolean administrator, String... roles) {
        List<Role> list = new ArrayList<>();
        for (String r : roles) {
            // A role string without a colon serves as both id and name, so staffmoderation can
            // match by either, while the split limit of 2 keeps any further colon in the name.
            String[] idName = r.contains(":") ? r.split(":", 2) : new String[] {r, r};
            list.add((Role) Proxy.newProxyInstance(Role.class.getClassLoader(), new Class<?>[] {Role.class},
                    (p, m, a) -> switch (m.getName()) {
                        case "getId" -> idName[0];
                        case "getName" -> idName[1];
                        default -> throw new UnsupportedOperationException(m.getName());
                    }));
        }
        // hasPermission returns the administrator flag whatever permission is asked, and getRoles
        // returns the roles built above.
        return (Member) Proxy.newProxyInstance(Member.class.getClassLoader(), new Class<?>[] {Member.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getRoles" -> list;
                    case "hasPermission" -> administrator;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }
}
