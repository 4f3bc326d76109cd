/*
 * Runs per-world chat votes that let players skip to day or to night. The /voteday and /votenight
 * commands either start a vote or, with a single yes or no argument, record a ballot. Each ballot
 * is followed by a check that either applies the time change or ends the vote early, and a
 * scheduled task expires any vote still open. Running votes live in one map keyed by lower-cased
 * world name, so each world has at most one vote. Every exit path goes through endVote, which
 * removes the entry and cancels its timer.
 */
package com.elnotor.dirtsleep;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class DirtSleepPlugin extends JavaPlugin implements TabExecutor {

    /**
     * Holds at most one open vote per world, keyed by the world name in lower case. Entries are
     * added only in startVote and removed by endVote, reload or disable.
     */
    private final Map<String, ActiveVote> activeVotes = new HashMap<>();

    @Override
    public void onEnable() {
        // Copies the bundled config.yml only when no config file exists yet, so every message and
        // vote setting below has a source.
        saveDefaultConfig();

        // getCommand returns null for a command missing from plugin.yml, so requireNonNull makes
        // enabling fail loudly instead of leaving the command unhandled.
        Objects.requireNonNull(getCommand("voteday")).setExecutor(this);
        Objects.requireNonNull(getCommand("voteday")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("votenight")).setExecutor(this);
        Objects.requireNonNull(getCommand("votenight")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("dirtsleep")).setExecutor(this);
        Objects.requireNonNull(getCommand("dirtsleep")).setTabCompleter(this);
    }

    @Override
    public void onDisable() {
        // Cancels pending timeout tasks so none fires against a disabled plugin.
        for (ActiveVote vote : activeVotes.values()) {
            if (vote.timeoutTask != null) {
                vote.timeoutTask.cancel();
            }
        }
        activeVotes.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // For /voteday and /votenight, exactly one argument equal to yes or no is a ballot. Any
        // other argument list, including a mistyped one such as "/voteday foo", starts a new vote.
        if (command.getName().equalsIgnoreCase("voteday")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(color("&cOnly players can use /voteday."));
                return true;
            }

            if (args.length == 1 && (args[0].equalsIgnoreCase("yes") || args[0].equalsIgnoreCase("no"))) {
                handleResponseVote(player, VoteType.DAY, args[0].equalsIgnoreCase("yes"));
                return true;
            }

            startVote(player, VoteType.DAY);
            return true;
        }

        if (command.getName().equalsIgnoreCase("votenight")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(color("&cOnly players can use /votenight."));
                return true;
            }

            if (args.length == 1 && (args[0].equalsIgnoreCase("yes") || args[0].equalsIgnoreCase("no"))) {
                handleResponseVote(player, VoteType.NIGHT, args[0].equalsIgnoreCase("yes"));
                return true;
            }

            startVote(player, VoteType.NIGHT);
            return true;
        }

        if (command.getName().equalsIgnoreCase("dirtsleep")) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("dirtsleep.admin")) {
                    sender.sendMessage(message("messages.no-permission"));
                    return true;
                }

                // After a reload the stored required counts and vote settings may no longer match
                // the config, so every running vote is cancelled and dropped without announcing a
                // result.
                reloadConfig();

                for (ActiveVote vote : activeVotes.values()) {
                    if (vote.timeoutTask != null) {
                        vote.timeoutTask.cancel();
                    }
                }
                activeVotes.clear();

                sender.sendMessage(message("messages.reloaded"));
                return true;
            }

            sender.sendMessage(message("messages.usage"));
            return true;
        }

        return false;
    }

    private void startVote(Player starter, VoteType type) {
        // Checks run cheapest first: whether the vote type is enabled, then the world, then the
        // time window, then whether a vote is already running.
        if (!getConfig().getBoolean("vote-" + type.configName + ".enabled", true)) {
            starter.sendMessage(message(type == VoteType.DAY ? "messages.disabled" : "messages.night-disabled"));
            return;
        }

        World world = starter.getWorld();

        if (!isWorldEnabled(world)) {
            starter.sendMessage(message("messages.world-disabled"));
            return;
        }

        if (!canStartVote(world, type)) {
            starter.sendMessage(message(type == VoteType.DAY ? "messages.not-night" : "messages.not-day"));
            return;
        }

        String worldKey = world.getName().toLowerCase(Locale.ROOT);

        if (activeVotes.containsKey(worldKey)) {
            starter.sendMessage(message("messages.vote-already-running"));
            return;
        }

        int requiredYesVotes = getRequiredVotes(world, type);
        // Duration has a floor of 5 seconds and is converted to ticks at 20 per second, so the
        // default 30 seconds becomes 600 ticks.
        long durationSeconds = Math.max(5L, getConfig().getLong("vote-session.duration-seconds", 30L));

        ActiveVote activeVote = new ActiveVote(type, requiredYesVotes);
        // The starter is counted as a yes vote automatically.
        activeVote.yesVotes.add(starter.getUniqueId());

        // The lambda captures the World, not the key, so timeoutVote looks up whatever vote is
        // stored for that world when the task fires.
        activeVote.timeoutTask = Bukkit.getScheduler().runTaskLater(this, () -> timeoutVote(world), durationSeconds * 20L);

        activeVotes.put(worldKey, activeVote);

        String startedMessage = message(type == VoteType.DAY ? "messages.vote-started-day" : "messages.vote-started-night")
                .replace("%player%", starter.getName())
                .replace("%yes%", String.valueOf(activeVote.yesVotes.size()))
                .replace("%no%", String.valueOf(activeVote.noVotes.size()))
                .replace("%required%", String.valueOf(requiredYesVotes));

        String clickPrompt = message("messages.click-prompt");

        for (Player player : world.getPlayers()) {
            player.sendMessage(startedMessage);
            player.sendMessage(clickPrompt);
            sendClickableVoteMessage(player, type);
        }

        // Checks right away, because the starter's vote alone can decide the result. With one
        // eligible player and "50%", required is ceil(0.5) = 1 and the vote passes at once. With
        // an absolute requirement of 5 and only 3 eligible players, the vote fails at once.
        checkVoteResult(world);
    }

    private void handleResponseVote(Player player, VoteType commandType, boolean yes) {
        World world = player.getWorld();
        String worldKey = world.getName().toLowerCase(Locale.ROOT);

        ActiveVote activeVote = activeVotes.get(worldKey);

        if (activeVote == null) {
            player.sendMessage(message("messages.no-active-vote"));
            return;
        }

        if (activeVote.type != commandType) {
            player.sendMessage(message("messages.wrong-vote-command"));
            return;
        }

        // Clearing both sets first lets a player switch sides. Because the sets hold UUIDs,
        // repeating the same choice does not count twice.
        activeVote.yesVotes.remove(player.getUniqueId());
        activeVote.noVotes.remove(player.getUniqueId());

        if (yes) {
            activeVote.yesVotes.add(player.getUniqueId());
            player.sendMessage(message("messages.vote-yes-confirm"));
        } else {
            activeVote.noVotes.add(player.getUniqueId());
            player.sendMessage(message("messages.vote-no-confirm"));
        }

        broadcastVoteStatus(world, activeVote);
        checkVoteResult(world);
    }

    private void broadcastVoteStatus(World world, ActiveVote activeVote) {
        // Removes stale ballots before counting, so the broadcast totals match those used by
        // checkVoteResult.
        cleanupInvalidVotes(world, activeVote);

        String path = activeVote.type == VoteType.DAY ? "messages.vote-progress-day" : "messages.vote-progress-night";

        String msg = message(path)
                .replace("%yes%", String.valueOf(activeVote.yesVotes.size()))
                .replace("%no%", String.valueOf(activeVote.noVotes.size()))
                .replace("%required%", String.valueOf(activeVote.requiredYesVotes));

        broadcast(world, msg);
    }

    /**
     * Decides a vote if it can already be decided. requiredYesVotes stays fixed from the start of
     * the vote, but the eligible count is recounted on each call, so players who leave or join the
     * world shift the early-fail limit.
     */
    private void checkVoteResult(World world) {
        String worldKey = world.getName().toLowerCase(Locale.ROOT);
        ActiveVote activeVote = activeVotes.get(worldKey);

        if (activeVote == null) {
            return;
        }

        cleanupInvalidVotes(world, activeVote);

        int yesVotes = activeVote.yesVotes.size();
        int noVotes = activeVote.noVotes.size();
        int requiredYes = activeVote.requiredYesVotes;
        int eligible = getEligiblePlayers(world, activeVote.type);

        if (yesVotes >= requiredYes) {
            if (activeVote.type == VoteType.DAY) {
                makeDay(world);
                broadcast(world, message("messages.vote-passed"));
            } else {
                makeNight(world);
                broadcast(world, message("messages.night-vote-passed"));
            }

            endVote(world);
            return;
        }

        // The vote fails early once the required yes count can no longer be reached.
        int remainingPossibleYes = Math.max(0, eligible - noVotes);

        // Example: with 4 eligible, 2 required and 3 no votes, only 4 - 3 = 1 yes is still
        // possible, which is less than 2, so the vote fails.
        if (remainingPossibleYes < requiredYes) {
            broadcast(world, message("messages.vote-failed"));
            endVote(world);
        }
    }

    /**
     * Runs from the scheduled task. It returns quietly when the world's vote has already ended,
     * and otherwise announces expiry and ends the vote.
     */
    private void timeoutVote(World world) {
        String worldKey = world.getName().toLowerCase(Locale.ROOT);
        ActiveVote activeVote = activeVotes.get(worldKey);

        if (activeVote == null) {
            return;
        }

        cleanupInvalidVotes(world, activeVote);

        if (activeVote.type == VoteType.DAY) {
            broadcast(world, message("messages.vote-expired"));
        } else {
            broadcast(world, message("messages.night-vote-expired"));
        }

        endVote(world);
    }

    /**
     * This is the only shared way a vote is closed. Cancelling the timer here stops a finished
     * vote's task from later expiring a newer vote in the same world.
     */
    private void endVote(World world) {
        String worldKey = world.getName().toLowerCase(Locale.ROOT);
        ActiveVote activeVote = activeVotes.remove(worldKey);

        if (activeVote != null && activeVote.timeoutTask != null) {
            activeVote.timeoutTask.cancel();
        }
    }

    /**
     * Drops ballots from players who went offline, changed world, became spectators or now count
     * as bypassed.
     */
    private void cleanupInvalidVotes(World world, ActiveVote activeVote) {
        activeVote.yesVotes.removeIf(uuid -> !isEligibleVoter(world, uuid, activeVote.type));
        activeVote.noVotes.removeIf(uuid -> !isEligibleVoter(world, uuid, activeVote.type));
    }

    private boolean isEligibleVoter(World world, UUID uuid, VoteType type) {
        Player player = Bukkit.getPlayer(uuid);

        if (player == null || !player.isOnline()) {
            return false;
        }

        if (!player.getWorld().equals(world)) {
            return false;
        }

        if (player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }

        // When exclude-bypass is true, which is the default, players with dirtsleep.bypass are not
        // allowed to vote. When it is false, the permission does not matter.
        boolean excludeBypass = getConfig().getBoolean("vote-" + type.configName + ".exclude-bypass", true);
        return !excludeBypass || !player.hasPermission("dirtsleep.bypass");
    }

    /**
     * Counts the world's non-spectator players, minus bypass holders if they are excluded. These
     * are the same rules isEligibleVoter applies to each ballot.
     */
    private int getEligiblePlayers(World world, VoteType type) {
        int eligible = 0;
        boolean excludeBypass = getConfig().getBoolean("vote-" + type.configName + ".exclude-bypass", true);

        for (Player player : world.getPlayers()) {
            if (player.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }

            if (excludeBypass && player.hasPermission("dirtsleep.bypass")) {
                continue;
            }

            eligible++;
        }

        // The floor of 1 keeps percentage requirements and the early-fail check from working with
        // zero players.
        return Math.max(1, eligible);
    }

    /**
     * Reads the worlds list under vote-day for both vote types. An empty list allows every world,
     * and names are matched exactly, including case.
     */
    private boolean isWorldEnabled(World world) {
        List<String> worlds = getConfig().getStringList("vote-day.worlds");
        return worlds.isEmpty() || worlds.contains(world.getName());
    }

    private boolean canStartVote(World world, VoteType type) {
        // Only overworld-type environments have a day cycle this code works with, so the Nether
        // and the End are always refused.
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return false;
        }

        long time = world.getTime();

        if (type == VoteType.DAY) {
            if (!getConfig().getBoolean("vote-day.only-during-night", true)) {
                return true;
            }

            int nightStartsAt = getConfig().getInt("vote-day.night-starts-at", 12542);
            // A day vote opens from night-starts-at up to the end of the 24000-tick day, which
            // defaults to 12542–23999.
            return time >= nightStartsAt && time < 24000;
        }

        if (!getConfig().getBoolean("vote-night.only-during-day", true)) {
            return true;
        }

        // A night vote opens from tick 0 up to, but not including, day-ends-at.
        int dayEndsAt = getConfig().getInt("vote-night.day-ends-at", 12542);
        return time >= 0 && time < dayEndsAt;
    }

    /**
     * Computes the yes count needed to pass once, when the vote starts. The value is either a
     * percentage of eligible players rounded up or a plain integer, and is never less than 1.
     */
    private int getRequiredVotes(World world, VoteType type) {
        int eligible = getEligiblePlayers(world, type);
        String raw = getConfig().getString("vote-" + type.configName + ".required-votes", "50%");

        if (raw == null) {
            return 1;
        }

        raw = raw.trim();

        // Either a percentage of eligible players or an absolute count.
        if (raw.endsWith("%")) {
            String percentText = raw.substring(0, raw.length() - 1).trim();

            try {
                double percent = Double.parseDouble(percentText);
                // Example: with "50%" and 5 eligible players, ceil(5 × 0.5) = 3. With 4 players it
                // is exactly 2.
                int required = (int) Math.ceil(eligible * (percent / 100.0));
                return Math.max(1, required);
            } catch (NumberFormatException ignored) {
                return 1;
            }
        }

        try {
            // An absolute count is not capped at the number of eligible players. A count above it
            // makes checkVoteResult fail the vote straight away. Zero or negative values become 1.
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Sets the time to tick 1000, early morning, and also clears rain and thunder.
     */
    private void makeDay(World world) {
        world.setTime(1000);
        world.setStorm(false);
        world.setThundering(false);
    }

    /**
     * Sets tick 13000, just after nightfall. Weather is not changed.
     */
    private void makeNight(World world) {
        world.setTime(13000);
    }

    /**
     * Sends clickable Adventure components. Clicking one makes the client run the matching yes or
     * no command as that player, which reaches handleResponseVote.
     */
    private void sendClickableVoteMessage(Player player, VoteType type) {
        String yesCommand = type == VoteType.DAY ? "/voteday yes" : "/votenight yes";
        String noCommand = type == VoteType.DAY ? "/voteday no" : "/votenight no";

        Component yes = Component.text("[YES]", NamedTextColor.GREEN)
                .clickEvent(ClickEvent.runCommand(yesCommand));

        Component spacer = Component.text(" ", NamedTextColor.GRAY);

        Component no = Component.text("[NO]", NamedTextColor.RED)
                .clickEvent(ClickEvent.runCommand(noCommand));

        player.sendMessage(yes.append(spacer).append(no));
    }

    /**
     * Sends only to players currently in the given world, not to the whole server.
     */
    private void broadcast(World world, String message) {
        for (Player player : world.getPlayers()) {
            player.sendMessage(message);
        }
    }

    /**
     * Puts the coloured prefix into %prefix% and then translates & colour codes in the whole text.
     * A path missing from the config gives an empty message.
     */
    private String message(String path) {
        String prefix = color(getConfig().getString("messages.prefix", "&8[&bDirtSleep&8] &7"));
        String text = getConfig().getString(path, "");
        return color(text.replace("%prefix%", prefix));
    }

    /**
     * Turns & codes into section-sign colour codes. Null input is treated as an empty string.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    /**
     * Suggests the subcommands whose start matches the first argument, ignoring case. For a later
     * argument or any other command it returns an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("dirtsleep") && args.length == 1) {
            return Arrays.asList("reload").stream()
                    .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }

        if ((command.getName().equalsIgnoreCase("voteday") || command.getName().equalsIgnoreCase("votenight")) && args.length == 1) {
            return Arrays.asList("yes", "no").stream()
                    .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * configName is the middle part of the config keys, as in vote-day.* or vote-night.*.
     */
    private enum VoteType {
        DAY("day"),
        NIGHT("night");

        private final String configName;

        VoteType(String configName) {
            this.configName = configName;
        }
    }

    /**
     * Holds the state of one world's vote. The yes and no sets are kept disjoint by
     * handleResponseVote.
     */
    private static final class ActiveVote {
        private final VoteType type;
        private final int requiredYesVotes;
        private final Set<UUID> yesVotes = new HashSet<>();
        private final Set<UUID> noVotes = new HashSet<>();
        /**
         * Set right after construction in startVote and cancelled by endVote, reload or disable.
         */
        private BukkitTask timeoutTask;

        private ActiveVote(VoteType type, int requiredYesVotes) {
            this.type = type;
            this.requiredYesVotes = requiredYesVotes;
        }
    }
}
