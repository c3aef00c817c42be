package cum.hipHopMusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services to bound clients in the same process.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so a client that keeps the binder does not keep a destroyed service alive.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
