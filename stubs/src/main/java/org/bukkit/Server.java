// Stand-in for the Minecraft server that hosts TPSTab: it loads plugins/*.jar, ticks 20 times a second,
// measuring the rate into recentTps, and runs console lines. Not the real server.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

// The server is also the console, which has every permission.
public class Server implements CommandSender {

    // Ticks a second, measured; 20 until then, as in Spigot.
    public final double[] recentTps = {20};
    public final PrintStream out;
    final Map<String, Player> players = new LinkedHashMap<>();
    private final File folder;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Map<Runnable, long[]> tasks = new HashMap<>();
    private long currentTick;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
    }

    // Spigot's server hands on the one that holds recentTps; here that is itself.
    public Server getServer() {
        return this;
    }

    // Loads and enables a plugin from its jar, or a folder of its classes and plugin.yml.
    @SuppressWarnings("unchecked")
    public void load(File path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml = new Yaml().load(loader.findResource("plugin.yml").openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        ((Map<String, Map<String, Object>>) yml.get("commands")).forEach((name, command) ->
                commands.put(name, new PluginCommand(name, (String) command.get("usage"), plugin)));
        ((Map<String, Map<String, Object>>) yml.get("permissions")).forEach((name, permission) ->
                permissionDefaults.put(name, permission.get("default")));
        plugin.init(new File(folder, "plugins/" + yml.get("name")), commands);
        plugin.onEnable();
    }

    @Override
    public void sendMessage(String message) {
        out.println(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    // Whether plugin.yml gives a permission to all; else it is for operators.
    public boolean grantsByDefault(String permission) {
        return Boolean.TRUE.equals(permissionDefaults.get(permission));
    }

    /**
     * One entry per runnable and no task returned; Bukkit's scheduler gives each call its own
     * cancellable task.
     */
    public void schedule(Runnable task, long delay, long period) {
        tasks.put(task, new long[] {currentTick + delay, period});
    }

    public synchronized void tick() {
        tasks.forEach((task, first) -> {
            if (currentTick >= first[0] && (currentTick - first[0]) % first[1] == 0) {
                task.run();
            }
        });
        currentTick++;
    }

    // Runs one console line; false for "stop".
    public synchronized boolean console(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "stop":
                return false;
            case "join":
                players.put(words[1], new Player(words[1], Integer.parseInt(words[2]), line.endsWith(" op")));
                break;
            case "as":
                dispatch(players.get(words[1]), line.split(" ", 3)[2], false);
                break;
            case "tab":
                dispatch(this, line.substring(4), true);
                break;
            default:
                dispatch(this, line, false);
        }
        return true;
    }

    // Runs a command line, or with tab prints its completions.
    private void dispatch(CommandSender sender, String line, boolean tab) {
        String[] words = line.replaceFirst("^/", "").split(" ", tab ? -1 : 0);
        PluginCommand command = commands.get(words[0].toLowerCase());
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else if (tab) {
            out.println(command.tabComplete(sender, words[0], args));
        } else {
            command.execute(sender, words[0], args);
        }
    }

    private void loop() {
        long start = System.nanoTime();
        long measured = start;
        for (long ticks = 1; ; ticks++) {
            tick();
            LockSupport.parkNanos(start + ticks * 50_000_000L - System.nanoTime());
            if (ticks % 20 == 0) {
                long now = System.nanoTime();
                // One figure per 20 ticks; Spigot's recentTps keeps three averages, over 1, 5 and
                // 15 minutes.
                recentTps[0] = 20e9 / (now - measured);
                measured = now;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        Thread ticking = new Thread(server::loop);
        ticking.setDaemon(true);
        ticking.start();
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine() && server.console(in.nextLine())) {
        }
        System.exit(0);
    }
}
