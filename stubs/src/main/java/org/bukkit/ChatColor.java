// Stand-in for the Bukkit/Spigot server API.
package org.bukkit;

public enum ChatColor {
    /**
     * Six colours only; Bukkit's ChatColor has all of them and the formats too.
     */
    AQUA, GOLD, GREEN, RED, WHITE, YELLOW;

    // The colour code as servers send it: '§' and the colour's character.
    @Override
    public String toString() {
        return "\u00a7" + "b6acfe".charAt(ordinal());
    }
}
