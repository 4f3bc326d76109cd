// Stand-in for the server that hosts the plug-in: the Paper API and server cannot be had here.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads one plug-in from its plugin.yml, enables it, and plays actions against it: worlds,
 * players, typed commands, tab completion and ticks. Each action returns what it printed.
 */
public final class Server {

    final Map<UUID, OnlinePlayer> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<String> output = new ArrayList<>();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            output.add("  console: " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "console";
        }
    };

    /**
     * Reads plugin.yml through the loader, creates its main class with the data folder
     * pluginsFolder/NAME and the declared commands, and enables it.
     */
    public Server(ClassLoader loader, File pluginsFolder) throws Exception {
        Bukkit.server = this;
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(name.toString().toLowerCase(Locale.ROOT), new PluginCommand(name.toString()));
        }
        Class<?> main = Class.forName((String) description.get("main"), true, loader);
        plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(new File(pluginsFolder, (String) description.get("name")), commands);
        plugin.onEnable();
    }

    /**
     * Plays one action and returns the action, each chat line that a player or the console
     * received, and each world's time and weather.
     */
    public String run(String action) {
        String[] words = action.split(" ", 3);
        output.add("> " + action);
        switch (words[0]) {
            case "world" -> worlds.put(words[1], new World(words[1],
                    words.length > 2 ? World.Environment.valueOf(words[2]) : World.Environment.NORMAL));
            case "join" -> {
                OnlinePlayer player = new OnlinePlayer(words[1], worlds.get(words[2]));
                players.put(player.uuid, player);
            }
            case "quit" -> players.remove(player(words[1]).uuid).online = false;
            case "move" -> player(words[1]).world = worlds.get(words[2]);
            case "gamemode" -> player(words[1]).gameMode = GameMode.valueOf(words[2]);
            case "permit" -> player(words[1]).permissions.add(words[2]);
            case "time" -> worlds.get(words[1]).setTime(Long.parseLong(words[2]));
            case "storm" -> {
                worlds.get(words[1]).setStorm(true);
                worlds.get(words[1]).setThundering(true);
            }
            case "say", "tab" -> type(words[0].equals("tab"), words[1].equals("console") ? console : player(words[1]), words[2]);
            case "tick" -> scheduler.tick(Long.parseLong(words[1]));
            case "disable" -> plugin.onDisable();
            default -> throw new IllegalArgumentException("Unknown action: " + action);
        }
        worlds.values().forEach(world -> output.add("  " + world));
        String printed = String.join("\n", output);
        output.clear();
        return printed;
    }

    /**
     * Hands a command typed in chat, "/name args", to the plug-in, or asks it for completions.
     */
    private void type(boolean complete, CommandSender sender, String typed) {
        String[] words = typed.replaceFirst("^/", "").split(" ", -1);
        // Only the declared command names are looked up, in lower case; aliases in plugin.yml are
        // not registered here, unlike Bukkit.
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else if (complete) {
            output.add("  completions: " + command.tabComplete(sender, words[0], args));
        } else {
            command.execute(sender, words[0], args);
        }
    }

    private OnlinePlayer player(String name) {
        return players.get(OnlinePlayer.uuidOf(name));
    }

    /**
     * Takes the plug-in jar's path and reads one action a line from standard input.
     */
    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        Server server = new Server(loader, new File("plugins"));
        System.out.println("enabled " + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println(server.run(line));
            }
        }
    }

    final class OnlinePlayer implements Player {

        private final UUID uuid;
        private final String name;
        private final Set<String> permissions = new HashSet<>();
        private World world;
        private GameMode gameMode = GameMode.SURVIVAL;
        private boolean online = true;

        private OnlinePlayer(String name, World world) {
            this.uuid = uuidOf(name);
            this.name = name;
            this.world = world;
        }

        private static UUID uuidOf(String name) {
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            output.add("  " + name + ": " + message);
        }

        @Override
        public void sendMessage(Component message) {
            // Records the component as Gson JSON in the output, where Paper would send it to the
            // player's client.
            output.add("  " + name + ": " + GsonComponentSerializer.gson().serialize(message));
        }

        /**
         * Grants only permissions added by a permit action; unlike Bukkit, neither operator status
         * nor a default declared in plugin.yml grants one.
         */
        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public GameMode getGameMode() {
            return gameMode;
        }
    }
}
