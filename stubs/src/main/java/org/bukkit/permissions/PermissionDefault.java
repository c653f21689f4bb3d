// Stand-in for the Bukkit API's PermissionDefault (no Minecraft server is served): who holds a permission nobody set
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads a plugin.yml default (true, false, op, not op); null for anything else. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "admin" -> OP;
            case "notop", "!op", "notoperator", "!operator" -> NOT_OP;
            default -> null;
        };
    }
}
