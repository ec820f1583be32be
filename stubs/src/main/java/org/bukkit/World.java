// Stand-in (stubs/) for the server API's World: spawning an entity prints it with the player it spawned at.
package org.bukkit;

public class World {
    private final Server server;

    World(Server server) {
        this.server = server;
    }

    public <T> T spawn(Location location, Class<T> clazz) {
        server.print(location.playerName, clazz.getSimpleName().toLowerCase() + " spawned");
        try {
            // Builds any class with a no-arg constructor, where Bukkit spawns only entities.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + clazz, e);
        }
    }
}
