package cum.hipHopMusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the host's part under Robolectric, and nothing more: it creates the real services, hands
 * them the intents the app starts, registers their binders for bindService, and idles the main
 * looper, the services' worker loopers and the AsyncTask threads.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final AtomicInteger tasksRunning = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private int startId;

    Host() {
        // A new process: no receivers from earlier tests, no cache maps and no current playlist.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audio77284_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            this.tasksRunning.incrementAndGet();
            this.pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    this.tasksRunning.decrementAndGet();
                }
            });
        });
        // The bound services exist before anything binds, as on a device where binding creates them.
        bindable(AudioService.class, "cum.hipHopMusic.audio.action.START", "cum.hipHopMusic.audio.action.PLAY");
        bindable(AudioCacheService.class, "cum.hipHopMusic.AudioCache.action.START");
    }

    /** Registers the service's own binder for the intents the app binds it with. */
    private void bindable(Class<? extends Service> type, String... actions) {
        IBinder binder = service(type).onBind(new Intent(this.app, type));
        for (String action : actions) {
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, this.app, type), new ComponentName(this.app, type), binder);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = this.services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            this.services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and hands every started intent to its service, without waiting for the
     * services' workers. Returns whether any intent was handed on.
     */
    boolean handOn() {
        boolean handed = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(this.app).getNextStartedService()) != null; handed = true) {
            try {
                Service service = service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(started, 0, ++this.startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return handed;
    }

    /** Hands on every started intent and runs every looper and task until all are quiet. */
    Host idle() {
        long end = System.currentTimeMillis() + 20000;
        int quietRounds = 0;
        while (quietRounds < 3 && System.currentTimeMillis() < end) {
            if (handOn()) {
                quietRounds = 0;
                continue;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (this.tasksRunning.get() > 0) {
                quietRounds = 0;
                sleep(5);
            } else {
                quietRounds++;
            }
        }
        return this;
    }

    /** Lets time pass on the main looper (player timers, blinking), handing on what it starts. */
    Host advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        return idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
