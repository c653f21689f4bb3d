// Stand-in server's online player (Bukkit's Player): what it receives is printed as "[to Name] …", "[title Name] …" and so on
package standin.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

public final class SPlayer implements Player {

    private final StandInServer server;
    final Profile profile;
    private final InetSocketAddress address;
    private final long joinTick;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private float flySpeed = 0.1f;
    private boolean invulnerable;
    private Entity spectatorTarget;
    private Player killer;
    private volatile ItemStack cursor;
    private final SPlayerInventory inventory = new SPlayerInventory(this);
    private final SInventory crafting = new SInventory(5, "Crafting", this);
    private InventoryView view;
    private final Map<UUID, Set<Plugin>> hidden = new ConcurrentHashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();

    SPlayer(StandInServer server, Profile profile, InetSocketAddress address, Location spawn) {
        this.server = server;
        this.profile = profile;
        this.address = address;
        this.location = spawn.clone();
        this.joinTick = server.getScheduler().currentTick();
        this.view = new SView(crafting, inventory, this, "Crafting");
    }

    private Out out() {
        return server.out();
    }

    // ---- identity

    @Override public String getName() { return profile.name; }
    @Override public String getDisplayName() { return profile.name; }
    @Override public UUID getUniqueId() { return profile.uuid; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public String getCustomName() { return null; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOnline() { return profile.online == this; }
    @Override public boolean hasPlayedBefore() { return profile.hasPlayedBefore(); }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public long getFirstPlayed() { return profile.firstPlayed; }
    @Override public long getLastPlayed() { return profile.lastPlayed; }
    @Override public int getStatistic(Statistic statistic) { return profile.getStatistic(statistic); }
    @Override public InetSocketAddress getAddress() { return address; }
    /**
     * Always 0 here, whereas Bukkit gives the connection's measured latency.
     */
    @Override public int getPing() { return 0; }

    // ---- permissions

    @Override public boolean isOp() { return profile.op; }
    @Override public void setOp(boolean value) { profile.setOp(value); }

    /** A permission granted by `perm`, or else the plugin.yml default (op when undeclared); children follow their parent. */
    @Override
    public boolean hasPermission(String name) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission p : server.getPluginManager().getPermissions()) {
            if (p.getDefault().getValue(isOp())) grant(effective, p.getName(), true);
        }
        synchronized (profile) {
            for (String node : profile.granted) grant(effective, node, true);
        }
        Boolean value = effective.get(name.toLowerCase(Locale.ROOT));
        if (value != null) return value;
        Permission declared = server.getPluginManager().getPermission(name);
        return declared != null ? declared.getDefault().getValue(isOp()) : isOp();
    }

    private void grant(Map<String, Boolean> effective, String node, boolean value) {
        String key = node.toLowerCase(Locale.ROOT);
        if (effective.containsKey(key) && effective.get(key) == value) return;
        effective.put(key, value);
        Permission p = server.getPluginManager().getPermission(key);
        if (p != null) p.getChildren().forEach((child, v) -> grant(effective, child, value == v));
    }

    // ---- what the player receives

    @Override
    public void sendMessage(String message) {
        out().print("[to " + getName() + "]", message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    @Override
    public Spigot spigot() {
        return new Spigot(this);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        out().print("[title " + getName() + "]", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out().raw("[sound " + getName() + "] " + sound);
    }

    @Override
    public void kickPlayer(String message) {
        if (!isOnline()) return;
        PlayerKickEvent event = new PlayerKickEvent(this, message, "\u00A7e" + getName() + " left the game");
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        out().print("[kick " + getName() + "]", event.getReason());
        server.disconnect(this, event.getLeaveMessage());
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    // ---- visibility, movement and state

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player == this) return;
        boolean wasVisible = canSee(player);
        hidden.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(plugin);
        if (wasVisible) out().raw("[sees " + getName() + "] " + player.getName() + " hidden");
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> by = hidden.get(player.getUniqueId());
        if (by == null) return;
        by.remove(plugin);
        if (by.isEmpty()) {
            hidden.remove(player.getUniqueId());
            out().raw("[sees " + getName() + "] " + player.getName() + " shown");
        }
    }

    @Override public boolean canSee(Player player) { return !hidden.containsKey(player.getUniqueId()); }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Flight is not allowed for " + getName());
        flying = value;
    }

    @Override public float getFlySpeed() { return flySpeed; }

    @Override
    public void setFlySpeed(float value) {
        if (value < -1f || value > 1f) throw new IllegalArgumentException("Fly speed must lie in [-1, 1]: " + value);
        flySpeed = value;
    }

    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * The mode changes without a PlayerGameModeChangeEvent, so no listener can cancel it, whereas
     * Bukkit fires that event first.
     */
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    /**
     * Moves the player and returns true without firing PlayerTeleportEvent, whereas Bukkit fires
     * that event and returns false when a listener cancels it.
     */
    @Override
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    @Override
    public void setSpectatorTarget(Entity entity) {
        if (gameMode != GameMode.SPECTATOR) throw new IllegalArgumentException("Only a spectator can follow an entity");
        spectatorTarget = entity;
    }

    @Override public Entity getSpectatorTarget() { return spectatorTarget; }
    @Override public int getTicksLived() { return (int) (server.getScheduler().currentTick() - joinTick); }
    /**
     * Always false here, so a player never dies, whereas a real player is dead between death and
     * respawn.
     */
    @Override public boolean isDead() { return false; }
    @Override public void remove() { }
    @Override public boolean hasAI() { return true; }
    @Override public void setAI(boolean ai) { }
    @Override public boolean isLeashed() { return false; }
    @Override public Player getKiller() { return killer; }

    void setKiller(Player killer) {
        this.killer = killer;
    }

    // ---- inventories

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public ItemStack getItemOnCursor() { return cursor; }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }
    @Override public InventoryView getOpenInventory() { return view; }
    /**
     * Does nothing here, since no client exists to resend the slots to.
     */
    @Override public void updateInventory() { }

    /**
     * Opens without firing InventoryOpenEvent, so a listener can't cancel the opening as it can on
     * a real server.
     */
    @Override
    public InventoryView openInventory(Inventory inv) {
        if (view.getTopInventory() != crafting) closeInventory();
        SView opened = new SView(inv, inventory, this, inv instanceof SInventory s ? s.title : "Chest");
        view = opened;
        if (inv instanceof SInventory s) s.viewers.add(this);
        out().raw("[inventory " + getName() + "] opened \"" + Out.strip(opened.getTitle()) + "\" (" + inv.getSize() + " slots)");
        printContents(inv);
        return opened;
    }

    /** Filled slots, the slots of identical items listed together (e.g. "0-3,5: GRAY_STAINED_GLASS_PANE"). */
    void printContents(Inventory inv) {
        Map<String, List<Integer>> slots = new LinkedHashMap<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && !item.getType().isAir()) slots.computeIfAbsent(SItemMeta.describe(item), k -> new ArrayList<>()).add(i);
        }
        slots.forEach((item, at) -> out().raw("  " + ranges(at) + ": " + item));
    }

    private static String ranges(List<Integer> at) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < at.size(); i++) {
            int start = at.get(i);
            while (i + 1 < at.size() && at.get(i + 1) == at.get(i) + 1) i++;
            if (sb.length() > 0) sb.append(',');
            sb.append(start);
            if (at.get(i) != start) sb.append('-').append(at.get(i));
        }
        return sb.toString();
    }

    @Override
    public void closeInventory() {
        InventoryView current = view;
        if (current.getTopInventory() == crafting) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(current));
        if (current.getTopInventory() instanceof SInventory s) s.viewers.remove(this);
        // What addItem cannot fit is dropped and lost here, whereas a real server drops that stack
        // at the player's feet.
        if (cursor != null) {
            // What the cursor held goes back into the player's own inventory.
            inventory.addItem(cursor);
            cursor = null;
        }
        if (view == current) {
            view = new SView(crafting, inventory, this, "Crafting");
            out().raw("[inventory " + getName() + "] closed \"" + Out.strip(current.getTitle()) + "\"");
        }
    }

    // ---- metadata

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        synchronized (list) {
            list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
            list.add(value);
        }
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> list = metadata.get(key);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    @Override
    public boolean hasMetadata(String key) {
        return !getMetadata(key).isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> list = metadata.get(key);
        if (list == null) return;
        synchronized (list) {
            list.removeIf(v -> v.getOwningPlugin() == owningPlugin);
            if (list.isEmpty()) metadata.remove(key);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof org.bukkit.OfflinePlayer p && p.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "Player{" + getName() + "}";
    }
}
