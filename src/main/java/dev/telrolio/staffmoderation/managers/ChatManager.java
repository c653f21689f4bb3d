/*
 * Holds one flag for whether global chat is frozen. toggleChat flips it and announces the change
 * to every player and to the log, while toggle and setChatFrozen change it without announcing.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ChatManager {

    private boolean chatFrozen = false;

    public boolean isChatFrozen() {
        return chatFrozen;
    }

    public void toggleChat(StaffModeration plugin, Player staff) {
        // Flipped before the message is built so the broadcast and log report the new state.
        chatFrozen = !chatFrozen;

        String state = chatFrozen ? "&#ff5555&lLOCKED" : "&#55ff55&lUNLOCKED";
        Bukkit.broadcastMessage(
            plugin.getMessageManager().color(
                "&#34e8eb&lCHAT &8» &7Global chat has been " + state + " &7by &f"
                + staff.getName()));

        plugin.getLogger().info("Global chat " + (chatFrozen
                ? "frozen" : "unfrozen") + " by " + staff.getName());
    }

    /**
     * Flips the state silently; FreezeChatCommand does the broadcast.
     */
    public void toggle() {
        chatFrozen = !chatFrozen;
    }

    public void setChatFrozen(boolean frozen) {
        this.chatFrozen = frozen;
    }
}
