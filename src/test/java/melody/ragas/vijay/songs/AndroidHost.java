/*
 * A service is found by the component class name of an intent and created on first use, by a start
 * or a bind, then kept until stop. loop stands in for Android's scheduling: started intents wait
 * in the shadow application's queue until it runs them, and main-thread messages wait until it
 * idles the looper.
 */
package melody.ragas.vijay.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Android's part under Robolectric, for ExampleClient and the tests: it runs each service that is
// started, one instance a class as Android keeps it, binds clients to it, and turns the main
// thread's loop.
public class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and kept in creation order, so stop destroys services in that order.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * One counter for all services, so the start ids that onStartCommand sees only grow.
     */
    private int startId;

    private ServiceController<? extends Service> controller(Intent intent) {
        // Needs an explicit intent, because an action-only intent has no component.
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                // The first intent becomes the service's own intent and create runs once. Later
                // intents reach the service only through withIntent.
                services.put(name, Robolectric.buildService(type, intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
        }
        return services.get(name);
    }

    // Hands the service's binder, as Android hands it to the client's ServiceConnection.
    public IBinder bind(Intent intent) {
        // Creates the service without a start command if nothing has started it yet.
        return controller(intent).get().onBind(intent);
    }

    // Runs the start requests made so far, then the main thread's messages that are due.
    public void loop() {
        // getNextStartedService removes each intent it returns. A start made by a service during
        // this loop is therefore also run before the looper idles.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            controller(intent).withIntent(intent).startCommand(0, ++startId);
        }
        // Runs the main-thread messages due now, such as local broadcasts sent from worker
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Loops until done holds, for ten seconds at most.
    public void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // loop runs before every check, so work that loop itself triggers can make done true.
        for (loop(); !done.getAsBoolean(); loop()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Gives IntentService worker threads time to post their results.
            Thread.sleep(5);
        }
    }

    // Destroys the services, as Android does when they are stopped.
    public void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Cleared so that a start or bind after stop builds fresh instances;
        // stoppingSavesAChangedCache needs this for the saver that is started on destroy.
        services.clear();
    }
}
