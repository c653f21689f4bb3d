package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.utils.WebhookUtil;

import java.io.File;
import java.time.Instant;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Staff kicks: counts them for escalation and reports them to the moderation webhook.
 */
public class KickManager {

    private final StaffModeration plugin;
    private String modWebhookUrl = "";

    public KickManager(StaffModeration plugin) {
        this.plugin = plugin;
        loadWebhookConfig();
    }

    /**
     * Kicks share mod-webhook in discord.yml with mutes. If the file is missing, the previous URL
     * is kept.
     */
    public void loadWebhookConfig() {
        File webhookFile = new File(plugin.getDataFolder(), "discord.yml");
        if (webhookFile.exists()) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(webhookFile);
            modWebhookUrl = config.getString("mod-webhook", "");
        }
    }

    /**
     * The plain reason is handed to the kick: KickListener turns every kick message into the
     * kick-screen-layout screen, so building the screen here too would nest one in the other.
     */
    public void kick(Player target, String reason, String staff) {
        String name = target.getName();
        plugin.getDatabaseManager().incrementKickCount(target.getUniqueId(), name);
        plugin.getScheduler().runAtEntity(target, () -> target.kickPlayer(reason));
        plugin.getLogger().info(name + " was kicked by " + staff + ": " + reason);
        sendWebhook(name, reason, staff);
    }

    private void sendWebhook(String player, String reason, String staff) {
        if (modWebhookUrl == null || modWebhookUrl.isEmpty() || modWebhookUrl.startsWith("YOUR_")) return;
        // 16753920 is 0xFFA500 (orange).
        String json = "{"
                + "\"username\": \"StaffModeration\","
                + "\"embeds\": [{"
                + "\"title\": \"StaffModeration Kick System\","
                + "\"color\": 16753920,"
                + "\"thumbnail\": {\"url\": \"https://mc-heads.net/avatar/" + WebhookUtil.escapeJson(player) + "/100\"},"
                + "\"fields\": ["
                + "{\"name\": \"Player\", \"value\": \"**" + WebhookUtil.escapeJson(player) + "**\", \"inline\": true},"
                + "{\"name\": \"Staff\", \"value\": \"**" + WebhookUtil.escapeJson(staff) + "**\", \"inline\": true},"
                + "{\"name\": \"Reason\", \"value\": \"`" + WebhookUtil.escapeJson(reason) + "`\", \"inline\": false}"
                + "],"
                + "\"timestamp\": \"" + Instant.now() + "\""
                + "}]"
                + "}";
        WebhookUtil.postJson(plugin, modWebhookUrl, json);
    }
}
