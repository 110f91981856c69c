// Stand-in for the Bukkit/Spigot server API.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private final String usage;
    private final CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, CommandExecutor executor) {
        super(name);
        this.usage = usage;
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage);
        }
    }

    /**
     * With no completer set there is no fallback here, unlike Bukkit's list of player names.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer.onTabComplete(sender, this, alias, args);
    }
}
