/*
 * Tests the anti-VPN verdict at three levels: the VpnResult rule on its own, and the manager's
 * local-address and country checks on a running server. The third level is a full login checked
 * against a local HTTP service that answers as ip-api.com. That last test depends on the hosts
 * file the JVM is pointed at and is tagged so it can run apart from the others.
 */
package dev.telrolio.staffmoderation.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telrolio.staffmoderation.StaffModeration;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;
import standin.services.Services;

/** The anti-VPN verdict a login gets from a lookup, and what it does when the lookup fails. */
class AntiVpnManagerTest {

    @Test
    void aFailedLookupLetsInOnlyWhenFailOpenAndABlacklistedCountryIsRefused() {
        // The first argument marks a failed lookup, and such a result is allowed only when allowed
        // gets true. A result with either other flag set is refused even then, while one with no
        // flags passes even with false.
        AntiVpnManager.VpnResult failed = new AntiVpnManager.VpnResult(true, false, false);
        assertTrue(failed.allowed(true));
        assertFalse(failed.allowed(false));
        assertFalse(new AntiVpnManager.VpnResult(false, false, true).allowed(true));
        assertFalse(new AntiVpnManager.VpnResult(false, true, false).allowed(true));
        assertTrue(new AntiVpnManager.VpnResult(false, false, false).allowed(false));
    }

    @Test
    void localAddressesSkipTheLookupAndCountryCodesMatchIgnoringCase(@TempDir Path dir) throws ReflectiveOperationException {
        StandInServer server = StandInServer.start(dir);
        try {
            AntiVpnManager vpn = ((StaffModeration) Bukkit.getPluginManager().getPlugin("StaffModeration")).getAntiVpnManager();
            // Loopback, the private IPv4 ranges and IPv6 loopback must be answered without any
            // lookup, so none of the three flags may be set.
            for (String local : List.of("127.0.0.1", "10.1.2.3", "192.168.0.4", "172.20.5.6", "::1")) {
                AntiVpnManager.VpnResult r = vpn.check(local);
                assertFalse(r.lookupFailed || r.isVpnOrProxy || r.blacklistedCountry, local);
            }
            // isCountryBlacklisted is private, so it is reached by reflection through its (String,
            // List) signature.
            Method blacklisted = AntiVpnManager.class.getDeclaredMethod("isCountryBlacklisted", String.class, List.class);
            blacklisted.setAccessible(true);
            // gb and UK match each other in either direction, codes match ignoring case, and
            // neither an empty code nor DE matches a list holding only US.
            assertEquals(true, blacklisted.invoke(vpn, "gb", List.of("UK")));
            assertEquals(true, blacklisted.invoke(vpn, "UK", List.of("gb")));
            assertEquals(true, blacklisted.invoke(vpn, "kp", List.of("US", "KP")));
            assertEquals(false, blacklisted.invoke(vpn, "", List.of("US")));
            assertEquals(false, blacklisted.invoke(vpn, "DE", List.of("US")));
        } finally {
            server.stop();
        }
    }

    /** Against the ip-api stand-in, which plugin/pom.xml reaches through the hosts file named for this JVM. */
    @Test
    @Tag("stand-in-services")
    void aReloadAppliesTheHostingSettingToAnAddressAlreadyLookedUp(@TempDir Path dir) throws IOException {
        Path hosts = Path.of(System.getProperty("jdk.net.hosts.file"));
        Files.createDirectories(hosts.getParent());
        Files.writeString(hosts, "127.0.0.1 ip-api.com\n");
        // Only ip-api (http) is needed: without the key store, which DiscordBotTest makes, the https stand-ins stay off.
        for (String p : List.of("keyStore", "keyStorePassword", "trustStore", "trustStorePassword")) System.clearProperty("javax.net.ssl." + p);
        Services.start(dir);
        StandInServer server = StandInServer.start(dir);
        try {
            // While hosting is not treated as VPN, Dan's address passes on his first login.
            assertFalse(server.line("join Dan 198.51.100.20").contains("refused"));
            server.line("quit Dan");
            Path file = dir.resolve("plugins/StaffModeration/cores/anti-vpn.yml");
            // After the setting is switched and reloaded, the same address that was already looked
            // up must be refused on the next login.
            Files.writeString(file, Files.readString(file).replace("treat-hosting-as-vpn: false", "treat-hosting-as-vpn: true"));
            server.line("staffmodreload");
            assertTrue(server.line("join Dan 198.51.100.20").contains("[login refused Dan]"));
        } finally {
            server.stop();
        }
    }
}
