// Stand-in (stubs/) for the server API's Location: a place in the one world, known by the player standing there.
package org.bukkit;

public class Location {
    private final World world;
    final String playerName;

    public Location(World world, String playerName) {
        this.world = world;
        this.playerName = playerName;
    }

    public World getWorld() {
        return world;
    }
}
