/*
 * Wraps one Adventure boss bar that starts green at progress 0 with a MiniMessage title.
 * updateBossBar sets the title, progress and color. The show and hide methods act on single
 * players, and removeBossBar hides it from everyone online.
 */
package me.zalviza.greetingsManager.utils;

import me.zalviza.greetingsManager.Greetings;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;

public class BossBarManager {
    private final Greetings plugin;
    private BossBar bossBar;
    private final MiniMessage miniMessage;

    public BossBarManager(Greetings plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.bossBar = BossBar.bossBar(
            miniMessage.deserialize("<gold>Welcomechain ◆</gold>"),
            0.0f,
            BossBar.Color.GREEN,
            BossBar.Overlay.PROGRESS
        );
    }

    public void updateBossBar(String text, float progress) {
        // The text is parsed as MiniMessage, so tags such as <gold> become styled components.
        Component component = miniMessage.deserialize(text);
        bossBar = bossBar.name(component);
        bossBar = bossBar.progress(progress);
        
        // Color follows progress: 0.75 and above is green, 0.25 up to 0.75 is yellow, and below
        // 0.25 is red. A progress of 0.5 gives yellow.
        if (progress >= 0.75f) {
            bossBar = bossBar.color(BossBar.Color.GREEN);
        } else if (progress >= 0.25f) {
            bossBar = bossBar.color(BossBar.Color.YELLOW);
        } else {
            bossBar = bossBar.color(BossBar.Color.RED);
        }
    }

    public void showBossBar(Player player) {
        player.showBossBar(bossBar);
    }

    public void hideBossBar(Player player) {
        player.hideBossBar(bossBar);
    }

    /**
     * Only players online at this call are hidden from; the bar object is kept and can be shown
     * again.
     */
    public void removeBossBar() {
        plugin.getServer().getOnlinePlayers().forEach(player -> {
            player.hideBossBar(bossBar);
        });
    }
}
