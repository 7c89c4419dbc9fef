/*
 * Acts for the Android host in Robolectric tests: it records chosen local broadcasts, runs the
 * services the app started and pumps the main looper while other threads work. A test builds one
 * Host before its services so they register with a fresh LocalBroadcastManager; the recorded
 * intents then answer await. waitUntil and run are static helpers that tests also call on their
 * own.
 */
package com.elrizo.DarshanRavalSongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part: records the local broadcasts of some actions, runs the services that were
 * started, and runs the main looper while worker threads and background tasks do their part.
 */
class Host extends BroadcastReceiver {
    static final String EXTRA = "com.elrizo.DarshanRavalSongs.extra.";
    static final String CACHE = "com.elrizo.DarshanRavalSongs.AudioCache.";

    /**
     * Keeps every matching intent in arrival order and is never cleared, so counts grow across a
     * whole test.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    /**
     * Made before the services of a test. Android gives each run of the app a new
     * LocalBroadcastManager; Robolectric keeps the support library's static one from test to
     * test, with the receivers of earlier tests' services, so it is dropped here.
     */
    Host(String... actions) throws ReflectiveOperationException {
        // Clears the support library's static singleton through reflection, so the getInstance
        // call below builds a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for(String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so adding DEFAULT also lets intents
        // that carry that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Builds a fresh list each call, in arrival order, so callers may keep it without later
     * changes showing up.
     */
    List<Intent> of(String action) {
        List<Intent> result = new ArrayList<>();
        for(Intent intent : received) {
            if(action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Waits for at least count intents of the action and returns all of them, older ones included.
     */
    List<Intent> await(final String action, final int count) throws Exception {
        // The failure message captures received as it is at the time of the call.
        waitUntil(action + " in " + received, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return of(action).size() >= count;
            }
        });
        return of(action);
    }

    Intent await(String action) throws Exception {
        // Returns the first intent of that action, not the newest.
        return await(action, 1).get(0);
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked after each idle and before the deadline test, so a condition
        // met in the last pass still succeeds; fail throws and ends the loop.
        for(long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.call()) {
                return;
            }
            if(System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
        }
    }

    /**
     * Starts the next service that the app asked for, skipping other classes, as Android would.
     */
    static <T extends Service> T run(Class<T> service) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertTrue("no start of " + service.getSimpleName(), intent != null);
        } while(!service.getName().equals(intent.getComponent().getClassName()));
        // The instance is created and given one start with startId 1, then returned for
        // inspection.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }
}
