// Stand-in for the server API: the Paper API cannot be had here.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    /**
     * Online players only; an offline player gives null.
     */
    public static Player getPlayer(UUID uuid) {
        return server.players.get(uuid);
    }
}
