// Stand-in server's console (Bukkit's ConsoleCommandSender): holds every permission; replies print as "[console] …"
package standin.server;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

final class Console implements ConsoleCommandSender {

    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    @Override public void sendMessage(String message) { server.out().print("[console]", message); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    /**
     * Always true; in Bukkit the console is an operator, so permissions defaulting to not-op are
     * false for it.
     */
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("The console is always op"); }
    @Override public Spigot spigot() { return new Spigot(this); }
}
