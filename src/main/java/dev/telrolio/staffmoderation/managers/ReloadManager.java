/*
 * Reloads the plugin's modules in one fixed sequence. Every step goes through run, which catches
 * its exception, records it in a shared error list and lets the next step proceed. When all steps
 * are done the sender gets a one-line summary and the console gets a timing line. Order matters:
 * stored data is saved before it is loaded back, and each YAML file is synced before the module
 * that reads it reloads.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Orchestrates a full reload of plugin data + config.
 * Three-phase approach: flush → sync → reload — errors are isolated
 * so a single failure never blocks the rest.
 */
public class ReloadManager {

    private final StaffModeration plugin;

    public ReloadManager(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /**
     * The elapsed time covers every step, including failed ones. Modules whose getter returns null
     * are skipped silently and are not counted as errors.
     */
    public void reloadAll(CommandSender sender) {
        long start = System.currentTimeMillis();
        List<String> errors = new ArrayList<>();

        // ── PHASE 1 ──────────────────────────────────────────────────────────
        // Save current in-memory state back to disk so nothing is lost before
        // we overwrite the collections with freshly loaded data.

        run(errors, "Save bans",     () -> { if (plugin.getBanManager()    != null) plugin.getBanManager().save(); });
        // The ban, mute and report managers are saved here and loaded again in the last phase, so
        // in-memory changes reach disk before the reload replaces them.
        run(errors, "Save mutes",    () -> { if (plugin.getMuteManager()   != null) plugin.getMuteManager().save(); });
        run(errors, "Save reports",  () -> { if (plugin.getReportManager() != null) plugin.getReportManager().save(); });

        // ── PHASE 2 ──────────────────────────────────────────────────────────
        // Sync the config files and reload the modules that read them.

        run(errors, "Sync config.yml",       () -> plugin.getConfigUpdater().update("config.yml"));
        // The config updater is not null-checked. If it were absent, each sync step would throw
        // inside run and be counted as one error apiece.
        run(errors, "Sync messages.yml",     () -> plugin.getConfigUpdater().update("messages.yml"));
        run(errors, "Sync discord.yml",      () -> plugin.getConfigUpdater().update("discord.yml"));
        // This step runs after discord.yml has been synced.
        run(errors, "Resync bot application profile", () -> { if (plugin.getDiscordManager() != null) plugin.getDiscordManager().resyncBotApplicationProfile(); });
        run(errors, "Sync gui.yml",          () -> plugin.getConfigUpdater().update("gui.yml"));
        run(errors, "Sync optimizer/redstone.yml",  () -> plugin.getConfigUpdater().updateInSubfolder("optimizer", "redstone.yml"));
        run(errors, "Sync cores/premium.yml",         () -> plugin.getConfigUpdater().updateInSubfolder("cores", "premium.yml"));
        run(errors, "Sync cores/anti-alts.yml",       () -> plugin.getConfigUpdater().updateInSubfolder("cores", "anti-alts.yml"));
        run(errors, "Sync cores/anti-vpn.yml",        () -> plugin.getConfigUpdater().updateInSubfolder("cores", "anti-vpn.yml"));
        run(errors, "Sync cores/anti-op.yml",         () -> plugin.getConfigUpdater().updateInSubfolder("cores", "anti-op.yml"));
        run(errors, "Sync cores/anti-advertise.yml",  () -> plugin.getConfigUpdater().updateInSubfolder("cores", "anti-advertise.yml"));
        run(errors, "Sync cores/coinflip.yml",        () -> plugin.getConfigUpdater().updateInSubfolder("cores", "coinflip.yml"));
        // PremiumManager.load rereads cores/premium.yml, so it has to follow that file's sync step
        // above to pick up any keys the sync added.
        run(errors, "Reload Premium toggles",         () -> { if (plugin.getPremiumManager() != null) plugin.getPremiumManager().load(); });
        run(errors, "Reload Anti-Alts",               () -> { if (plugin.getAntiAltsManager() != null) plugin.getAntiAltsManager().load(); });
        run(errors, "Reload Anti-VPN",                () -> { if (plugin.getAntiVpnManager() != null) plugin.getAntiVpnManager().load(); });
        run(errors, "Reload Anti-OP",                 () -> { if (plugin.getAntiOpManager() != null) plugin.getAntiOpManager().reload(); });
        run(errors, "Reload Anti-Advertise",          () -> { if (plugin.getAntiAdvertiseManager() != null) plugin.getAntiAdvertiseManager().load(); });
        run(errors, "Reload GUI Layout",               () -> { if (plugin.getGuiManager() != null) plugin.getGuiManager().load(); });
        run(errors, "Reload Coinflip",                 () -> { if (plugin.getCoinflipManager() != null) plugin.getCoinflipManager().reload(); });

        // ── PHASE 3 ──────────────────────────────────────────────────────────
        // Read the (now updated) YAML files back into memory.
        run(errors, "Bukkit reloadConfig", () -> plugin.reloadConfig());
        // Messages reload after reloadConfig, so they follow the freshly read main config.
        run(errors, "Messages",          () -> { if (plugin.getMessageManager() != null)  plugin.getMessageManager().load(); });
        run(errors, "Bans",              () -> { if (plugin.getBanManager()     != null)  plugin.getBanManager().load(); });
        run(errors, "Mutes",             () -> { if (plugin.getMuteManager()    != null)  plugin.getMuteManager().load(); });
        run(errors, "Reports",           () -> { if (plugin.getReportManager()  != null)  plugin.getReportManager().reload(); });
        run(errors, "Kick webhook",      () -> { if (plugin.getKickManager()    != null)  plugin.getKickManager().loadWebhookConfig(); });
        // The mute manager is used twice in this phase: its data loads first, then its webhook
        // settings.
        run(errors, "Mute webhook",      () -> { if (plugin.getMuteManager()    != null)  plugin.getMuteManager().loadWebhookConfig(); });
        run(errors, "Tier webhook",      () -> { if (plugin.getTierManager()    != null)  plugin.getTierManager().loadWebhookConfig(); });
        run(errors, "Discord",           () -> { if (plugin.getDiscordManager() != null)  plugin.getDiscordManager().reload(); });
        run(errors, "Maintenance",       () -> { if (plugin.getMaintenanceManager() != null) plugin.getMaintenanceManager().loadConfig(); });
        run(errors, "Optimizer",         () -> { if (plugin.getRedstoneOptimizer() != null)  plugin.getRedstoneOptimizer().reload(); });

        // ── RESULT ───────────────────────────────────────────────────────────
        long ms = System.currentTimeMillis() - start;
        // The sender's message and the log line both use the same ms value, so the two timings
        // match.
        sendResult(sender, errors, ms);
        // A run with two failures by the console would log something like "Reloaded by CONSOLE in
        // 42ms — 2 error(s), check console."
        plugin.getLogger().info("[StaffModeration] Reloaded by " + sender.getName()
                + " in " + ms + "ms" + (errors.isEmpty() ? "." : " — " + errors.size() + " error(s), check console."));
    }

    /**
     * Only Exception is caught, so Errors still propagate out of reloadAll. A failure is stored as
     * text such as "Sync gui.yml: IOException: <message>" and is also logged at severe level.
     */
    private void run(List<String> errors, String phase, Runnable action) {
        try {
            action.run();
        } catch (Exception ex) {
            String msg = phase + ": " + ex.getClass().getSimpleName() + ": " + ex.getMessage();
            errors.add(msg);
            plugin.getLogger().severe("[ReloadManager] " + phase + " failed: " + ex.getMessage());
        }
    }

    private void sendResult(CommandSender sender, List<String> errors, long ms) {
        // The summary holds only the error count and timing, and the details stay in the console
        // log written by run.
        MessageManager msg = plugin.getMessageManager();
        if (errors.isEmpty()) {
            // color() turns the ampersand codes into chat colours, e.g. "&aSuccessfully reloaded
            // &7in &f37ms&7." shows green, grey and white text.
            sender.sendMessage(msg.color("&aSuccessfully reloaded &7in &f" + ms + "ms&7."));
        } else {
            sender.sendMessage(msg.color(
                "&cReload completed with &f" + errors.size() + " &cerror(s) &7in &f" + ms + "ms&7. " +
                "Check console for details."
            ));
        }
    }
}
