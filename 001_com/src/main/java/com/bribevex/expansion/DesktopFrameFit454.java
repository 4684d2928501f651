/*
 * Resizes the desktop frame so that the applet's area becomes width by height, then enforces a
 * minimum of 765 by 503 plus the frame insets. Nothing happens when there is no window, when the
 * size is not positive or already matches, or when the applet is not inside the window. The work
 * runs on the event dispatch thread, and callers wait for it to finish.
 */
package com.bribevex.expansion;

import com.bribevex.GameWindow;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Re-packs the desktop game window around the applet at the requested size,
 * on the event dispatch thread.
 */
public final class DesktopFrameFit454 {
	private DesktopFrameFit454() {
	}

	public static void resize(final Applet applet, final int width, final int height, final boolean resizable,
			final boolean matchesCurrentSize) {
		final GameWindow window = GameWindow.getInstance();
		if (window == null || matchesCurrentSize || width <= 0 || height <= 0
				|| !SwingUtilities.isDescendingFrom(applet, window))
			return;
		final Runnable apply = new Runnable() {
			@Override
			public void run() {
				// Checked again because the applet may have left the window before this task runs.
				if (!SwingUtilities.isDescendingFrom(applet, window))
					return;
				window.setExtendedState(Frame.NORMAL);
				window.setResizable(resizable);
				// The minimum is cleared first so that pack can shrink the frame below the
				// previous minimum.
				window.setMinimumSize(new Dimension(0, 0));
				applet.setPreferredSize(new Dimension(width, height));
				applet.invalidate();
				window.pack();
				final Insets frameInsets = window.getInsets();
				// Set after pack, when the insets are known; insets of 8, 8, 31 and 8 give 781 by
				// 542.
				window.setMinimumSize(new Dimension(765
						+ frameInsets.left + frameInsets.right, 503
						+ frameInsets.top + frameInsets.bottom));
				window.validate();
			}
		};
		// invokeAndWait cannot be called from the dispatch thread, so the task runs directly here.
		if (EventQueue.isDispatchThread()) {
			apply.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(apply);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before failing.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted desktop resize", e);
		} catch (final InvocationTargetException e) {
			// Rethrows the task's own exception as the cause.
			throw new IllegalStateException("Desktop resize failed", e.getCause());
		}
	}
}
