/*
 * Parses the arguments of /cad, resolves the target player once before the switch and hands each
 * sub-command to a CommandHandlerInterface, then answers the sender with one line. Because the
 * player check runs first, every player sub-command inside the switch can rely on a non-null
 * player.
 */
package com.bravarix.commandad;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Runs /cad: reload, mode, reward, clear, clearall, check, info and link.
 */
public class CommandHandler {
    /**
     * Accepted values for "mode", compared in lower case; setMode still receives the argument as
     * typed.
     */
    private static final List<String> modes = Arrays.asList("all", "sequential", "random", "weighted");
    /**
     * Sub-commands that need an online player; for these a missing or offline player ends the
     * command before the switch.
     */
    private static final List<String> playerCommands = Arrays.asList("reward", "clear", "check", "link");
    private static final String usage = "Usage: /cad reload | mode <all|sequential|random|weighted> | reward <player> | clear <player> | clearall | check <player> | info | link [player]";
    private CommandHandlerInterface handler;

    public CommandHandler(CommandHandlerInterface handler) {
        this.handler = handler;
    }

    /**
     * Always returns true, so Bukkit never adds its own usage reply; bad input gets the usage
     * string from here instead.
     */
    public boolean runCommand(CommandSender sender, Command cmd, String label, String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        Player player = null;
        // The second argument names the player for every sub-command; only "link" with no argument
        // falls back to the sender, and only when the sender is a player, so "/cad link" from the
        // console gets the usage text.
        if (args.length > 1) {
            player = Bukkit.getPlayer(args[1]);
        } else if (sub.equals("link") && sender instanceof Player) {
            player = (Player) sender;
        }
        if (playerCommands.contains(sub) && player == null) {
            // An offline name gets a "not online" reply, while a missing name gets the usage text.
            sender.sendMessage(args.length > 1 ? "Player " + args[1] + " is not online." : usage);
            return true;
        }
        switch (sub) {
            case "reload":
                handler.loadConfigCommand();
                sender.sendMessage("CommandAd config reloaded.");
                break;
            case "mode":
                if (args.length > 1 && modes.contains(args[1].toLowerCase())) {
                    handler.setMode(args[1]);
                    sender.sendMessage("Reward mode set to " + args[1].toLowerCase() + ".");
                } else {
                    sender.sendMessage(usage);
                }
                break;
            case "reward":
                handler.rewardPlayer(player);
                sender.sendMessage("Rewarding " + player.getName() + ".");
                break;
            case "clear":
                handler.clearCooldown(player.getName());
                sender.sendMessage("Cooldown cleared for " + player.getName() + ".");
                break;
            case "clearall":
                handler.clearCooldowns();
                sender.sendMessage("All cooldowns cleared.");
                break;
            case "check":
                if (handler.onCooldown(player.getName())) {
                    // Rounds the remaining milliseconds up to whole minutes: 61000 ms gives (61000
                    // + 59999) / 60000 = 2, and 300000 ms gives exactly 5.
                    long minutes = (handler.cooldownLeft(player.getName()) + 59999) / 60000;
                    sender.sendMessage(player.getName() + " is on cooldown for " + minutes + " more minutes.");
                } else {
                    sender.sendMessage(player.getName() + " is not on cooldown.");
                }
                break;
            case "info":
                sender.sendMessage("Member ID: " + handler.GetMemberID() + ", server ID: " + handler.getServerID()
                        + ", cooldown: " + handler.getCooldownMinutes() + " minutes.");
                break;
            case "link":
                handler.sendLink(player, "");
                sender.sendMessage("Link requested for " + player.getName() + ".");
                break;
            default:
                sender.sendMessage(usage);
        }
        return true;
    }
}
