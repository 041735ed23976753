/*
 * Operations /cad needs from the plug-in: cooldown bookkeeping by player name, config reload,
 * reward mode, link requests and the ids shown by "info".
 */
package com.bravarix.commandad;

import org.bukkit.entity.Player;

/**
 * What the /cad sub-commands ask of the plug-in.
 */
public interface CommandHandlerInterface {
    void clearCooldowns();
    void clearCooldown(String player);
    boolean onCooldown(String player);
    long cooldownLeft(String player);
    void loadConfigCommand();
    void rewardPlayer(Player player);
    void setMode(String mode);
    void sendLink(Player player, String message);
    int getServerID();
    int getCooldownMinutes();
    int GetMemberID();
}
