// Stand-in (stubs/) for the server API's OfflinePlayer: a player the server may have seen before.
package org.bukkit;

public interface OfflinePlayer {
    /** The name from the server's user cache, or null when the server has never seen the player. */
    String getName();
}
