// Stand-in for the Bukkit API's InvalidConfigurationException (no Minecraft server is served)
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
