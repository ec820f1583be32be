// Stand-in (stubs/) for the CMI plugin's entry point: present only when the server is started with CMI named.
package com.Zrips.CMI;

import org.bukkit.Bukkit;

public class CMI {
    private final PlayerManager playerManager = new PlayerManager();

    public static CMI getInstance() {
        return Bukkit.getServer().cmi;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
