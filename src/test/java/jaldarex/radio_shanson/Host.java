/*
 * Runs the app's host side under Robolectric for the tests. It starts a StandInServer, installs
 * StandInMp3Decoder and points the PlayerConstants URLs at the server. It creates the two player
 * services and registers their binders, so bindService gets them back. Each step advances the main
 * looper by 100 ms and then plays the system's part: it destroys stopped services, runs
 * onStartCommand for started ones and starts a requested MainActivity one step later.
 * PlayerConstants is snapshotted once per JVM and restored on creation and close, so tests do not
 * see each other's statics.
 */
package jaldarex.radio_shanson;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import stubs.StandInMp3Decoder;
import stubs.StandInServer;

/**
 * The host's part under Robolectric: starts the stand-in server and points the settings at it,
 * runs the services that the app starts or binds, starts the activities that it starts and idles
 * the main looper in small steps.
 */
public class Host implements AutoCloseable {

    /**
     * Static so the snapshot is taken once, from the values of the first Host's run, and reused by
     * every later test in the same JVM.
     */
    private static Map<Field, Object> firstConstants;

    public final StandInServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, kept in creation order; create reuses it, so a started
     * service is the same instance that was bound.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Bound services are never destroyed by a stop or stopSelf, since the activity still holds
     * them.
     */
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * MainActivity intents seen in one step and started in the next.
     */
    private final List<Intent> startedActivities = new ArrayList<>();
    private ActivityController<MainActivity> activity;

    public Host() throws IOException {
        // Reset runs before the URLs are set, so the server address below wins over the restored
        // values.
        resetConstants();
        StandInMp3Decoder.install();
        server = StandInServer.start();
        PlayerConstants.Server_URL = server.url();
        PlayerConstants.radio_stancion = server.url() + "/radio";
        PlayerConstants.Preroll_Audio = server.url() + "/preroll.mp3";
    }

    /** PlayerConstants as the app starts with them, since a test's statics outlive it. */
    private static void resetConstants() {
        try {
            if (firstConstants == null) {
                firstConstants = new HashMap<>();
                for (Field f : PlayerConstants.class.getFields()) {
                    Object value = f.get(null);
                    // Lists are copied into the snapshot, so later changes to the live list cannot
                    // alter it.
                    firstConstants.put(f, value instanceof ArrayList ? new ArrayList<>((ArrayList<?>) value) : value);
                }
            }
            for (Map.Entry<Field, Object> e : firstConstants.entrySet()) {
                Object value = e.getValue();
                // Final fields are skipped because setting a static final field by reflection
                // throws IllegalAccessException.
                if (!Modifier.isFinal(e.getKey().getModifiers())) {
                    // Each restore hands out a fresh copy of each list, so one test's additions
                    // are not seen by the next.
                    e.getKey().set(null, value instanceof ArrayList ? new ArrayList<>((ArrayList<?>) value) : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app as the launcher does; the services it binds are created first. */
    public MainActivity launch() {
        // The services are created and registered before the activity, so the bindService calls
        // made during its setup find their binders.
        bind(PlayerService.class);
        bind(PlayerService_Plist.class);
        startActivity(new Intent(app, MainActivity.class));
        // Three steps let the first screen load before the test touches it.
        idle(300);
        return activity.get();
    }

    public MainActivity activity() {
        return activity.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // Gives null for a service that was never created or has been destroyed.
        return controller == null ? null : (T) controller.get();
    }

    private void bind(Class<? extends Service> type) {
        Service service = create(type);
        bound.add(type);
        Intent intent = new Intent(app, type);
        // onBind runs once here, and Robolectric returns that binder for every bindService call
        // with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    private Service create(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create only runs onCreate; onStartCommand is sent by step when the app starts the
            // service.
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type, controller);
        }
        return controller.get();
    }

    private void destroy(Class<?> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) controller.destroy();
    }

    private void startActivity(Intent intent) {
        if (activity != null && !activity.get().isFinishing()) {
            // A live activity gets the intent through onNewIntent, as with singleTop, instead of a
            // second instance.
            activity.pause().newIntent(intent).resume();
        } else {
            // setup takes the activity through create, start, resume and visible.
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
            // Robolectric records each bindService as a start too; the new screen starts nothing else.
            while (shadowOf(app).getNextStartedService() != null) {
            }
        }
    }

    /** One step: 100 ms of the main looper's clock, a little real time, then the host's calls. */
    @SuppressWarnings("unchecked")
    public void step() {
        // Only the looper's clock moves by 100 ms; real time moves by just the 15 ms sleep below,
        // so real-time timers fall behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and carries on with the step.
            Thread.currentThread().interrupt();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Class<?> type = typeOf(intent);
            // A stopped service is destroyed only when nothing binds it.
            if (!bound.contains(type)) destroy(type);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) typeOf(intent);
            // startId is always 1 and flags 0, and the service is created first if needed.
            create(type).onStartCommand(intent, 0, 1);
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            // Catches unbound services that called stopSelf, which leaves no stopped-service
            // record.
            if (!bound.contains(type) && shadowOf(services.get(type).get()).isStoppedBySelf()) destroy(type);
        }
        // An activity starts a step after it was asked for, as the system starts it after the caller goes on.
        for (Intent started : startedActivities) startActivity(started);
        startedActivities.clear();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Only MainActivity is started; intents for other activities are drained and dropped.
            if (MainActivity.class.getName().equals(intent.getComponent().getClassName())) startedActivities.add(intent);
        }
    }

    private static Class<?> typeOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void idle(int millis) {
        // Rounds up to whole steps, so idle(300) and idle(250) both run 3 steps and idle(0) runs
        // none.
        for (int t = 0; t < millis; t += 100) step();
    }

    /** Steps until the condition holds, for at most the given real seconds. */
    public boolean until(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each step, so one that already holds returns true
            // with no step; the deadline is in real time, not looper time.
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    @Override
    public void close() {
        // The activity goes first, then every service in creation order, then the statics are
        // reset, and the server is stopped last.
        if (activity != null) activity.pause().stop().destroy();
        for (Class<?> type : new ArrayList<>(services.keySet())) destroy(type);
        resetConstants();
        server.stop();
    }

    /** A cancelled timer takes no new task. */
    public static void assertCancelled(Timer timer) {
        // On a cancelled Timer, schedule throws IllegalStateException; on a live one the 60 s
        // delay keeps the empty task from running during the test, and the assertion fails.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }
}
