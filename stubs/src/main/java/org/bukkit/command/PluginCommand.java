// Stand-in for the Bukkit API's PluginCommand (no Minecraft server is served)
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // A disabled plug-in's command gets a chat message and false here, where Bukkit throws a
        // CommandException.
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("/" + commandLabel + " is not available: its plug-in is disabled.");
            return false;
        }
        if (!testPermission(sender)) return true;
        // Exceptions from the executor propagate as they are; Bukkit wraps them in a
        // CommandException.
        boolean handled = getExecutor().onCommand(sender, this, commandLabel, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer
                : getExecutor() instanceof TabCompleter t ? t : null;
        List<String> result = source == null ? null : source.onTabComplete(sender, this, alias, args);
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }

    /** The executor set, or else the owning plug-in (a JavaPlugin executes its own commands). */
    public CommandExecutor getExecutor() {
        return executor != null ? executor : (CommandExecutor) owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public Plugin getPlugin() { return owningPlugin; }
}
