package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.gui.RatingGUI;
import dev.telrolio.staffmoderation.managers.DiscordManager;
import dev.telrolio.staffmoderation.utils.EmbedConfig;
import dev.telrolio.staffmoderation.utils.WebhookUtil;

import java.time.Instant;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

/**
 * Listens for:
 *  1. Inventory clicks in the RatingGUI.
 *  2. Chat messages from players who are awaiting a rating message.
 */
public class RatingChatListener implements Listener {

    /**
     * Holds the star count chosen in the GUI until the player's next chat message.
     */
    private static final String METADATA_KEY = "awaiting_rating_message";

    private final StaffModeration plugin;

    public RatingChatListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------------------------
    // Inventory click — star selection
    // -------------------------------------------------------------------------

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        String expected = plugin.getMessageManager().color(RatingGUI.TITLE);
        if (!title.equals(expected)) return;

        // Cancelled before the slot check, so filler and non-star clicks cannot move items either.
        event.setCancelled(true);

        // The raw slot, so a click in the player's own inventory below never counts as a star.
        int slot       = event.getRawSlot();
        int starRating = -1;
        for (int i = 0; i < RatingGUI.STAR_SLOTS.length; i++) {
            if (RatingGUI.STAR_SLOTS[i] == slot) { starRating = i + 1; break; }
        }
        if (starRating == -1) return;

        starRating = Math.max(1, Math.min(5, starRating));

        player.closeInventory();
        // Stays set until the player's next chat message, which is then taken as the rating text.
        player.setMetadata(METADATA_KEY, new FixedMetadataValue(plugin, starRating));
        player.sendMessage(plugin.getMessageManager().color(
            EmbedConfig.msg(plugin, "rating.prompt-message", "Type your rating message in chat now. Type 'cancel' to cancel.")));
    }

    // -------------------------------------------------------------------------
    // Chat intercept
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!player.hasMetadata(METADATA_KEY)) return;

        // While a rating is pending, every chat message is hidden from public chat, including
        // "cancel".
        event.setCancelled(true);

        // Defaults to 5 if no value is found. If several plugins set values, the last one wins.
        int stars = 5;
        for (MetadataValue mv : player.getMetadata(METADATA_KEY)) stars = mv.asInt();
        // Removed before the cancel check, so one message always ends the pending state.
        player.removeMetadata(METADATA_KEY, plugin);

        String message = event.getMessage();
        // Case-insensitive, so "CANCEL" also cancels.
        if (message.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.getMessageManager().color(
                EmbedConfig.msg(plugin, "rating.cancelled", "&#ff5555&l\u2716 &cRating cancelled.")));
            return;
        }

        final int finalStars = stars;
        plugin.getScheduler().runAsync(() -> submitRating(player, finalStars, message));
    }

    // -------------------------------------------------------------------------
    // Submit rating
    // -------------------------------------------------------------------------

    /** Saves the rating to the DB, fires a Discord webhook, and DMs the player. */
    private void submitRating(Player player, int rating, String msg) {
        // Save to database
        plugin.getDatabaseManager().addPlayerRating(player.getUniqueId(), player.getName(), rating, msg);

        // Send webhook
        sendRatingWebhook(player, rating, msg);

        // Confirm in-game
        player.sendMessage(plugin.getMessageManager().color(
            EmbedConfig.msg(plugin, "rating.submitted", "&#55ff55&l\u2714 &aThanks for rating &e%server%&a!")
            .replace("%server%", plugin.getServerName())));

        // DM the player on Discord if their account is linked
        if (plugin.getLinkManager() == null) return;
        // The Discord DM needs both a linked account and a connected bot. If either is missing,
        // the DM is skipped and the rating is still saved and posted.
        String discordId = plugin.getLinkManager().getDiscordId(player.getUniqueId());
        if (discordId == null) return;

        DiscordManager dm = plugin.getDiscordManager();
        if (dm == null || dm.getJda() == null) return;

        String dmMsg = EmbedConfig.msg(plugin, "rating.dm-thanks",
                "Thank you for rating **%server%**! We appreciate your feedback.")
                .replace("%server%", plugin.getServerName());
        // Each step (user lookup, DM channel, send) has an empty failure handler, so a closed DM
        // or an unknown ID is ignored.
        dm.getJda().retrieveUserById(discordId).queue(u ->
            u.openPrivateChannel().queue(pc ->
                pc.sendMessage(dmMsg).queue(s -> {}, e -> {}),
            e -> {}),
        e -> {});
    }

    // -------------------------------------------------------------------------
    // Webhook
    // -------------------------------------------------------------------------

    /**
     * Posts a Discord webhook embed with the player's avatar thumbnail, the
     * linked Discord account (or "Not linked"), the IGN, the star rating,
     * the message, a server footer and a timestamp.
     */
    private void sendRatingWebhook(Player player, int rating, String message) {
        FileConfiguration cfg = plugin.getDiscordManager() != null
                ? plugin.getDiscordManager().getDiscordConfig() : null;
        String url = cfg != null ? cfg.getString("rating-webhook", "") : "";
        // An empty or "YOUR_"-prefixed URL skips only the webhook. The database save has already
        // run in submitRating.
        if (url.isEmpty() || url.startsWith("YOUR_")) return;

        // Linked Discord (may be null if not linked)
        String discordId = plugin.getLinkManager() != null
                ? plugin.getLinkManager().getDiscordId(player.getUniqueId()) : null;
        // The same link state drives both the Discord and IGN fields, so they always agree.
        boolean isLinked = discordId != null;

        // Discord field value: show mention if linked, else "Not linked"
        String discordField = isLinked
                ? "<@" + discordId + ">"
                : EmbedConfig.msg(plugin, "rating.not-linked", "Not linked");

        // IGN field: player name if linked, else "Not linked/<name>"
        String ignField = isLinked ? player.getName() : EmbedConfig.msg(plugin, "rating.not-linked", "Not linked") + "/" + player.getName();

        // Build star string: clamp 1-5
        int safeRating = Math.max(1, Math.min(5, rating));
        // The star string uses the clamped value, while the colour below uses the raw rating.
        StringBuilder stars = new StringBuilder();
        for (int s = 0; s < safeRating; s++) stars.append("\u2b50"); // ⭐
        String starsStr = stars.toString();

        // The mask drops the alpha byte, so ARGB 0xFFFF0000 becomes 16711680, the 24-bit colour
        // number Discord expects.
        int colorInt = EmbedConfig.ratingColor(plugin, rating).getRGB() & 0xFFFFFF;

        // Timestamp in ISO-8601 for Discord to render in the viewer's local time
        String isoTimestamp = Instant.now().toString();

        // IGN used for the thumbnail avatar (always the player's actual name)
        String playerName = WebhookUtil.escapeJson(player.getName());

        // Config text and player text go through escapeJson. The colour, stars and timestamp are
        // generated here and inserted unescaped. A blank message becomes "*(no message)*".
        String json =
            "{\"username\": \"StaffModeration\"," +
            "\"embeds\": [{" +
                "\"color\": " + colorInt + "," +
                "\"thumbnail\": {\"url\": \"https://mc-heads.net/avatar/" + playerName + "/100\"}," +
                "\"fields\": [" +
                    "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-discord", "Discord")) + "\", \"value\": \"" + WebhookUtil.escapeJson(discordField) + "\", \"inline\": true}," +
                    "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-ign", "In game name(IGN)")) + "\", \"value\": \"" + WebhookUtil.escapeJson(ignField) + "\", \"inline\": true}," +
                    "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-ratings", "Ratings")) + "\", \"value\": \"" + starsStr + "\", \"inline\": false}," +
                    "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-message", "Message:")) + "\", \"value\": \"" + WebhookUtil.escapeJson(message.isBlank() ? "*(no message)*" : message) + "\", \"inline\": false}" +
                "]," +
                "\"footer\": {\"text\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.footer", "%server% | Server Rating").replace("%server%", plugin.getServerName())) + "\"}," +
                "\"timestamp\": \"" + isoTimestamp + "\"" +
            "}]}";

        WebhookUtil.postJson(plugin, url, json);
    }
}
