// Stand-in (stubs/) for the server API's Sound: the sounds the plugin plays.
package org.bukkit;

public enum Sound {
    BLOCK_BELL_USE, BLOCK_NOTE_BLOCK_BELL, BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP, ITEM_TRIDENT_THUNDER
}
