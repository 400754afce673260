/*
 * until alternates 50 ms of idle time on the main looper with 50 ms of real sleep, so background
 * threads can finish and post their results back. It checks the condition after each slice and
 * throws "timed out" once 20 s have passed without it holding.
 */
package rw.umuseke;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// Lets the app's background work and main looper run until a condition holds
final class Jobs {
	static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
