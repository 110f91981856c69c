// Stand-in for the Bukkit/Spigot server API: a player, who prints what they see.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final int ping;
    private final boolean op;
    private String footer;

    public Player(String name, int ping, boolean op) {
        this.name = name;
        this.ping = ping;
        this.op = op;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public int getPing() {
        return ping;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Operators pass every check here, even permissions whose default is false, which Bukkit
        // denies them.
        return op || Bukkit.getServer().grantsByDefault(permission);
    }

    public void setPlayerListFooter(String footer) {
        // A null footer throws here, whereas Bukkit takes null as clearing the footer.
        if (!footer.equals(this.footer)) {
            this.footer = footer;
            Bukkit.getServer().out.println("[" + name + " footer] " + footer);
        }
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        public void sendMessage(ChatMessageType type, BaseComponent component) {
            String place = type.name().toLowerCase().replace('_', ' ');
            Bukkit.getServer().out.println("[" + name + " " + place + "] " + component.toPlainText());
        }
    }
}
