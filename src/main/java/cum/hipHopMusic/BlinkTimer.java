package cum.hipHopMusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis while running is set.
 * The owner starts it by posting tick with the interval and setting running; stop() ends the chain.
 */
final class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    final Runnable tick;

    BlinkTimer(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                // Checked first, so a tick already queued when stop() ran does nothing.
                if (BlinkTimer.this.running) {
                    task.run();
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.intervalMillis);
                }
            }
        };
    }

    void stop() {
        this.handler.removeCallbacks(this.tick);
        this.running = false;
    }
}
