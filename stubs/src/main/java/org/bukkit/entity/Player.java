// Stand-in for the server API: the Paper API cannot be had here.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.audience.Audience;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * A player is a command sender and, as on Paper, an Adventure audience for chat components.
 */
public interface Player extends CommandSender, Audience {

    UUID getUniqueId();

    World getWorld();

    boolean isOnline();

    GameMode getGameMode();
}
