// Stand-in (stubs/) for the server API's Listener marker interface.
package org.bukkit.event;

public interface Listener {
}
