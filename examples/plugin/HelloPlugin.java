/*
 * An example plugin written against the bribevex plugin API. onStart keeps the context and
 * registers the @Subscribe handlers, and the tick handler reads the player's tile from that
 * context. The overlay handler draws a boxed text line each frame, and onShutdown reports the
 * ticks counted.
 */
package example;

import com.bribevex.plugin.api.OverlayCanvas;
import com.bribevex.plugin.api.Plugin;
import com.bribevex.plugin.api.PluginContext;
import com.bribevex.plugin.api.Subscribe;
import com.bribevex.plugin.api.events.ChatMessageEvent;
import com.bribevex.plugin.api.events.DrawOverlayEvent;
import com.bribevex.plugin.api.events.GameTickEvent;
import com.bribevex.plugin.api.events.LoginStateEvent;

/** Example plugin: says hello, draws one overlay line and logs ticks, logins and chat. */
public final class HelloPlugin implements Plugin {
    /**
     * Set in onStart; the tick handler needs it for the tile position, so events are expected only
     * after start.
     */
    private PluginContext context;
    private int ticks;

    @Override
    public void onStart(PluginContext context) {
        this.context = context;
        // Without this registration none of the @Subscribe methods would be called.
        context.registerEvents(this);
        System.out.println("[hello] started on client " + context.getClientVersion());
    }

    @Override
    public void onShutdown() {
        System.out.println("[hello] stopped after " + ticks + " ticks");
    }

    @Subscribe
    public void onTick(GameTickEvent event) {
        ticks++;
        // Logs on ticks 1, 11, 21 and so on, which is once every ten ticks starting with the
        // first.
        if (ticks % 10 == 1) {
            System.out.println("[hello] tick " + event.getTick() + " logged in " + event.isLoggedIn()
                    + " at " + context.getTileX() + "," + context.getTileY());
        }
    }

    @Subscribe
    public void onLogin(LoginStateEvent event) {
        System.out.println("[hello] logged " + (event.isLoggedIn() ? "in" : "out"));
    }

    @Subscribe
    public void onChat(ChatMessageEvent event) {
        System.out.println("[hello] chat " + event.getType() + " <" + event.getSender() + "> " + event.getMessage());
    }

    @Subscribe
    public void onOverlay(DrawOverlayEvent event) {
        OverlayCanvas canvas = event.getCanvas();
        String text = "Hello from a plugin - tick " + ticks;
        // The box starts at x 6 and is 8 pixels wider than the text, which starts at x 10, so it
        // leaves 4 pixels of padding on each side. The box spans y 20 to 38, with the text at y
        // 34.
        canvas.fillRect(6, 20, canvas.textWidth(text) + 8, 18, 0x000000, 128);
        canvas.outlineRect(6, 20, canvas.textWidth(text) + 8, 18, 0xffff00);
        // Passing true draws the text with the canvas's black shadow.
        canvas.drawText(text, 10, 34, 0xffff00, true);
    }
}
