// Stand-in for the server API: the Paper API cannot be had here.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public final class World {

    private final String name;
    private final Environment environment;
    private long time;
    private boolean storm;
    private boolean thundering;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public long getTime() {
        return time;
    }

    /**
     * Stores the value as given; Bukkit's setTime keeps the relative time within 0 to 23999, which
     * this stub does not.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    /**
     * The online players standing in this world.
     */
    public List<Player> getPlayers() {
        return Bukkit.server.players.values().stream().filter(p -> p.getWorld() == this).map(Player.class::cast).toList();
    }

    @Override
    public String toString() {
        return "world " + name + ": time " + time + ", storm " + storm + ", thundering " + thundering;
    }

    public enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
