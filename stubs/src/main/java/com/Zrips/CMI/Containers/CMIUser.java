// Stand-in (stubs/) for CMI's user record: whether the player is vanished (toggled by the console's "cmi vanish NAME").
package com.Zrips.CMI.Containers;

public class CMIUser {
    private boolean vanished;

    public boolean isVanished() {
        return vanished;
    }

    public void setVanished(boolean vanished) {
        this.vanished = vanished;
    }
}
