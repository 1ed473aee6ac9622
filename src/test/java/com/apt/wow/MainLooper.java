/*
 * Lets tests wait for a condition while Robolectric's main looper is paused and other threads run
 * in real time.
 */
package com.apt.wow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs Robolectric's paused main looper in 100 ms steps, as the device's clock would. */
public final class MainLooper {
    private MainLooper() {
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advances the looper's clock and runs the tasks due by then, so delayed posts also
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Leaves real time for other threads.
            Thread.sleep(5);
        }
    }
}
