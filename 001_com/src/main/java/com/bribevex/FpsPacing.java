package com.bribevex;

import java.util.concurrent.locks.LockSupport;

public final class FpsPacing {
	public static void waitFor(long waitNanos) {
		// Returns at once for zero or negative waits.
		if (waitNanos <= 0) return;
		if (FpsOptions.browser) {
			try {
				Thread.sleep(waitNanos / 1_000_000, (int) (waitNanos % 1_000_000));
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of losing it.
				Thread.currentThread().interrupt();
			}
			return;
		}
		// Parks until about 0.7 ms remain, then yields.
		long spinMargin = 700_000;
		long end = System.nanoTime() + waitNanos;
		// Park for most of the wait, then yield through the last stretch for accuracy.
		for (long remaining; (remaining = end - System.nanoTime()) > 0;) {
			if (remaining > 1_000_000) LockSupport.parkNanos(remaining - spinMargin);
			else Thread.yield();
		}
	}
}
