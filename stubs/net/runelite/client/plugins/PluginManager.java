// Stand-in for the RuneLite PluginManager (external, not available): starts and stops the HD plug-in.
package net.runelite.client.plugins;

import com.google.inject.Singleton;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.runelite.client.plugins.hd.HdPlugin;

@Singleton
public class PluginManager {
    private final Set<HdPlugin> active = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Starting a running plug-in does nothing. */
    public void startPlugin(HdPlugin plugin) throws Exception {
        if (active.add(plugin)) {
            try {
                plugin.startUp();
            } catch (Exception error) {
                active.remove(plugin);
                throw error;
            }
        }
    }

    /** Stopping a plug-in that is not running does nothing. */
    public void stopPlugin(HdPlugin plugin) throws Exception {
        if (active.remove(plugin)) {
            plugin.shutDown();
        }
    }
}
