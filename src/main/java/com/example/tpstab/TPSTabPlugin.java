/*
 * Shows the server's TPS, an MSPT figure derived from it, and each player's ping in every online
 * player's tab-list footer, refreshed by a repeating task that also pushes the same line to the
 * action bar of players who turned it on. onEnable loads the config, then the language messages
 * (which depend on the config's language setting), then starts that task. The /tpstab command
 * offers help, a reload that rereads both config and messages into the shared flags and message
 * map, a per-player action-bar toggle, and a CPU and memory report.
 */
package com.example.tpstab;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class TPSTabPlugin extends JavaPlugin implements TabCompleter {

    private boolean showTps;
    private boolean showPing;
    private boolean showMspt;
    /**
     * Action-bar toggle per player UUID; a missing entry counts as off, so every player starts
     * without the action bar until they run the hotbar subcommand once.
     */
    private Map<UUID, Boolean> playerHotbarStatus = new HashMap<>();
    /**
     * Texts from the language file, keyed by the entries under "messages"; every user-facing text
     * except the stat labels is looked up here.
     */
    private Map<String, String> messages = new HashMap<>();
    /**
     * "#.##" keeps at most two decimals and drops trailing zeros, so 2.50 prints as "2.5" and 3.0
     * as "3".
     */
    private static final DecimalFormat df = new DecimalFormat("#.##");

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so loadConfig has a file to read;
        // loadMessages must come after loadConfig because it reads the language from the config.
        saveDefaultConfig();
        loadConfig();
        loadMessages();
        getCommand("tpstab").setTabCompleter(this);
        startUpdateTask();
    }

    private void loadConfig() {
        // Rereads config.yml from disk so that the reload subcommand picks up edits made while the
        // server runs.
        reloadConfig();
        FileConfiguration config = getConfig();
        showTps = config.getBoolean("settings.show-tps", true);
        showPing = config.getBoolean("settings.show-ping", true);
        showMspt = config.getBoolean("settings.show-mspt", true);
    }

    private void loadMessages() {
        String language = getConfig().getString("settings.language", "en");
        // With language "en" this resolves to lang/messages_en.yml inside the plugin's data
        // folder.
        File messageFile = new File(getDataFolder(), "lang/messages_" + language + ".yml");

        if (!messageFile.exists()) {
            // The false flag keeps an existing copy, so a file an admin has edited is never
            // overwritten.
            saveResource("lang/messages_" + language + ".yml", false);
        }

        FileConfiguration messageConfig = YamlConfiguration.loadConfiguration(messageFile);
        // Entries are added without clearing the map first, so after a reload any key absent from
        // the new file keeps its earlier text.
        for (String key : messageConfig.getConfigurationSection("messages").getKeys(false)) {
            messages.put(key, messageConfig.getString("messages." + key));
        }
    }

    private String getMessage(String key) {
        // Falls back to the key itself, so a missing "reload" entry makes the reply read "reload".
        return messages.getOrDefault(key, key);
    }

    private void updateHotbar(Player player) {
        if (!playerHotbarStatus.getOrDefault(player.getUniqueId(), false)) {
            return;
        }

        double tps = getTPS();
        // MSPT is derived from TPS rather than measured: 20 TPS gives 50 ms and 16 TPS gives 62.5
        // ms, while the -1 that getTPS returns on failure becomes -1 and is shown as "N/A".
        double mspt = tps > 0 ? (1000.0 / tps) : -1; // 计算MSPT
        String tpsFormatted = String.format("%.2f", tps);
        String msptFormatted = mspt >= 0 ? String.format("%.2f", mspt) : "N/A";

        StringBuilder messageBuilder = new StringBuilder();
        if (showPing) {
            int ping = player.getPing();
            ChatColor pingColor = getPingColor(ping);
            messageBuilder.append(ChatColor.WHITE).append("Ping: ").append(pingColor).append(ping).append(" ms ");
        }
        if (showTps) {
            ChatColor tpsColor = getTPSColor(tps);
            messageBuilder.append(ChatColor.WHITE).append("TPS: ").append(tpsColor).append(tpsFormatted).append(" ");
        }
        if (showMspt) {
            ChatColor msptColor = getMSPTColor(mspt);
            messageBuilder.append(ChatColor.WHITE).append("MSPT: ").append(msptColor).append(msptFormatted).append(" ms");
        }
        // Trimming drops the trailing space left when a later section is turned off, e.g. ping
        // alone ends in "ms " before the trim.
        String message = messageBuilder.toString().trim();
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
    }

    private void startUpdateTask() {
        // Runs on the main server thread with no initial delay and a period of 20 ticks, about
        // once per second at full speed, so Bukkit calls inside are allowed.
        new BukkitRunnable() {
            @Override
            public void run() {
                // The footer is set for every player first; the action bar follows only for
                // players whose toggle is on.
                updateTabList();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updateHotbar(player);
                }
            }
        }.runTaskTimer(this, 0, 20L);
    }

    private void updateTabList() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            int ping = player.getPing();
            // TPS is looked up again for each player, so one failing lookup prints a stack trace
            // once per online player per run.
            double tps = getTPS();
            double mspt = tps > 0 ? (1000.0 / tps) : -1; // 计算MSPT

            String tpsFormatted = String.format("%.2f", tps);
            String msptFormatted = mspt >= 0 ? String.format("%.2f", mspt) : "N/A";

            StringBuilder footerBuilder = new StringBuilder();
            if (showPing) {
                ChatColor pingColor = getPingColor(ping);
                footerBuilder.append(ChatColor.WHITE).append("Ping: ").append(pingColor).append(ping).append(" ms ");
            }
            if (showTps) {
                ChatColor tpsColor = getTPSColor(tps);
                footerBuilder.append(ChatColor.WHITE).append("TPS: ").append(tpsColor).append(tpsFormatted).append(" ");
            }
            if (showMspt) {
                ChatColor msptColor = getMSPTColor(mspt);
                footerBuilder.append(ChatColor.WHITE).append("MSPT: ").append(msptColor).append(msptFormatted).append(" ms");
            }
            // Builds the same sections as updateHotbar but sends them as the tab-list footer,
            // regardless of the player's action-bar toggle.
            player.setPlayerListFooter(footerBuilder.toString().trim());
        }
    }

    private ChatColor getTPSColor(double tps) {
        // Lower bounds are inclusive: 18.0 is green, 17.99 yellow, 9.99 red, and the -1 failure
        // value is red.
        if (tps >= 18) {
            return ChatColor.GREEN;
        } else if (tps >= 10) {
            return ChatColor.YELLOW;
        } else {
            return ChatColor.RED;
        }
    }

    private ChatColor getMSPTColor(double mspt) {
        // Upper bounds are inclusive: 50 ms (20 TPS) is green and 62.5 ms (16 TPS) is yellow.
        if (mspt <= 50) {
            return ChatColor.GREEN;
        } else if (mspt <= 100) {
            return ChatColor.YELLOW;
        } else {
            return ChatColor.RED;
        }
    }

    private ChatColor getPingColor(int ping) {
        // Ping thresholds are inclusive: 150 ms is yellow and 151 ms is red.
        if (ping <= 50) {
            return ChatColor.GREEN;
        } else if (ping <= 150) {
            return ChatColor.YELLOW;
        } else {
            return ChatColor.RED;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("tpstab")) {
            // A bare /tpstab shows the same help as /tpstab help.
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                showHelp(sender);
                return true;
            } else if (args[0].equalsIgnoreCase("reload")) {
                if (sender.hasPermission("tpstab.reload")) {
                    loadConfig();
                    loadMessages();
                    sender.sendMessage(ChatColor.GREEN + getMessage("reload"));
                    return true;
                } else {
                    sender.sendMessage(ChatColor.RED + getMessage("no_permission"));
                    return true;
                }

            } else if (args[0].equalsIgnoreCase("hotbar")) {
                // Both checks share one else branch, so the console, which is not a Player, also
                // receives the no_permission message.
                if (sender.hasPermission("tpstab.hotbar") && sender instanceof Player) {
                    Player player = (Player) sender;
                    UUID playerId = player.getUniqueId();
                    boolean currentStatus = playerHotbarStatus.getOrDefault(playerId, false);
                    // Flipping the stored value means the first use enables the action bar,
                    // because an absent entry reads as false.
                    playerHotbarStatus.put(playerId, !currentStatus);
                    sender.sendMessage(ChatColor.GREEN + getMessage("hotbar_toggle").replace("{status}", !currentStatus ? getMessage("enabled") : getMessage("disabled")));
                    return true;
                } else {
                    sender.sendMessage(ChatColor.RED + getMessage("no_permission"));
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("cpu")) {
                if (sender.hasPermission("tpstab.cpu")) {
                    showCpuUsage(sender);
                    return true;
                } else {
                    sender.sendMessage(ChatColor.RED + getMessage("no_permission"));
                    return true;
                }
            }
        }
        // Returning false for an unknown subcommand makes Bukkit show the command's usage text.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (command.getName().equalsIgnoreCase("tpstab")) {
            // Only the first argument is completed; the typed text is lowercased and matched as a
            // prefix, so an empty argument offers all four subcommands.
            if (args.length == 1) {
                if ("help".startsWith(args[0].toLowerCase())) {
                    completions.add("help");
                }
                if ("reload".startsWith(args[0].toLowerCase())) {
                    completions.add("reload");
                }
                if ("hotbar".startsWith(args[0].toLowerCase())) {
                    completions.add("hotbar");
                }
                if ("cpu".startsWith(args[0].toLowerCase())) {
                    completions.add("cpu");
                }
            }
        }
        return completions;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "-----------TPSTab Plugin Commands-----------");
        sender.sendMessage(ChatColor.GOLD + "/tpstab help" + ChatColor.WHITE + " - " + getMessage("help_description"));
        sender.sendMessage(ChatColor.GOLD + "/tpstab reload" + ChatColor.WHITE + " - " + getMessage("reload_description"));
        sender.sendMessage(ChatColor.GOLD + "/tpstab hotbar" + ChatColor.WHITE + " - " + getMessage("hotbar_description"));
        sender.sendMessage(ChatColor.GOLD + "/tpstab cpu" + ChatColor.WHITE + " - " + getMessage("cpu_description"));
    }

    private void showCpuUsage(CommandSender sender) {
        // The com.sun.management variant of the bean is requested because only it exposes
        // getSystemCpuLoad, which reports a fraction that is scaled to a percentage below.
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        // 获取CPU使用率
        double systemLoad = osBean.getSystemCpuLoad() * 100;

        // 获取内存使用情况
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        // These figures cover only the heap the JVM has currently reserved, so total is the
        // reserved size rather than the maximum it may grow to.
        long usedMemory = totalMemory - freeMemory;

        sender.sendMessage(ChatColor.GOLD + "---------------TPSTab Plugin---------------");
        sender.sendMessage(ChatColor.GREEN + getMessage("cpu_usage").replace("{usage}", df.format(systemLoad)));
        sender.sendMessage(ChatColor.GREEN + getMessage("total_memory").replace("{memory}", formatBytes(totalMemory)));
        sender.sendMessage(ChatColor.GREEN + getMessage("used_memory").replace("{memory}", formatBytes(usedMemory)));
        sender.sendMessage(ChatColor.GREEN + getMessage("free_memory").replace("{memory}", formatBytes(freeMemory)));
    }

    private String formatBytes(long bytes) {
        // Picks the largest unit that reaches 1, e.g. 1536 bytes gives kb 1.5 and prints "1.5 KB",
        // while 3221225472 bytes prints "3 GB".
        double kb = bytes / 1024.0;
        double mb = kb / 1024.0;
        double gb = mb / 1024.0;
        if (gb >= 1) {
            return df.format(gb) + " GB";
        } else if (mb >= 1) {
            return df.format(mb) + " MB";
        } else if (kb >= 1) {
            return df.format(kb) + " KB";
        } else {
            return bytes + " B";
        }
    }

    private double getTPS() {
        try {
            // Calls getServer on the Bukkit server object by reflection, then reads its public
            // recentTps array; any lookup or cast error lands in the catch.
            Object minecraftServer = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            Field recentTpsField = minecraftServer.getClass().getField("recentTps");
            double[] recentTps = (double[]) recentTpsField.get(minecraftServer);
            return recentTps[0]; // 获取最近1分钟的TPS
        } catch (Exception e) {
            e.printStackTrace();
            // -1 marks a failed lookup; callers turn it into an "N/A" MSPT and a red TPS value.
            return -1;
        }
    }
}
