// Stand-in server's record of a known player (Bukkit's OfflinePlayer): name, uuid, op, granted permissions, statistics
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public final class Profile implements OfflinePlayer {

    private final StandInServer server;
    final String name;
    final UUID uuid;
    volatile boolean op;
    final Set<String> granted = new LinkedHashSet<>();
    final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    long firstPlayed;
    long lastPlayed;
    volatile SPlayer online;

    Profile(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    /** The uuid an offline-mode server gives a name. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online != null; }
    @Override public boolean hasPlayedBefore() { return lastPlayed > 0; }
    @Override public Player getPlayer() { return online; }
    @Override public boolean isOp() { return op; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastPlayed() { return lastPlayed; }

    @Override
    public void setOp(boolean value) {
        op = value;
        server.saveProfiles();
    }

    /**
     * Any statistic gives its stored count or 0 here, whereas Bukkit throws
     * IllegalArgumentException for a statistic that needs a block, item or entity type.
     */
    @Override
    public synchronized int getStatistic(Statistic statistic) {
        return stats.getOrDefault(statistic, 0);
    }

    synchronized void addStatistic(Statistic statistic, int amount) {
        stats.merge(statistic, amount, Integer::sum);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "OfflinePlayer{" + name + "}";
    }
}
