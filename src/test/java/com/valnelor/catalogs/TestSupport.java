/*
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
package com.valnelor.catalogs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valnelor.catalogs.stubs.CatalogService;

import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the stand-in service, and waiting for the app's AsyncTasks by idling the
 * main looper in a bounded loop.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Each call goes through CatalogService.start(); callers use it both to reach the service's
     * records and, before launching the app, to have the service running.
     */
    public static CatalogService service() {
        return CatalogService.start();
    }

    /**
     * Each round runs whatever the main looper has due without moving its clock, then tests the
     * condition, so results posted back from background threads are seen; fail throws and ends the
     * loop after 30 s of real time, and the 10 ms sleep lets those threads progress.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        // peek leaves the intent in place for the get below, which consumes it.
        waitUntil("a started activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
