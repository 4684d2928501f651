// Stand-in for the RuneLite ClientThread (external, not available): work queued for the render thread.
package net.runelite.client.callback;

import com.google.inject.Singleton;

import java.util.concurrent.ConcurrentLinkedQueue;

@Singleton
public class ClientThread {
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public void invoke(Runnable work) {
        queue.add(work);
    }

    /** Runs the work queued before this call; work queued while draining waits for the next drain. */
    public void drain() {
        for (int n = queue.size(); n > 0; n--) {
            Runnable work = queue.poll();
            if (work == null) return;
            work.run();
        }
    }
}
