/*
 * Returns the object it was built with, unchanged. T lets a client use it without a cast, although
 * the test casts through ServiceBinder<?>.
 */
package melody.ragas.vijay.songs;

import android.os.Binder;

// What AudioCacheService.onBind returns: a bound client in this process gets the service from it.
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
