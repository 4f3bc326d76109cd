// Stand-in for the server API: the Paper API cannot be had here.
package org.bukkit.command;

import java.util.List;

/**
 * A command that plugin.yml declares; the server hands what a sender types to its executor.
 */
public final class PluginCommand extends Command {

    private TabExecutor executor;
    private TabExecutor tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
