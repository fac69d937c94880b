/*
 * Keeps the context in a static field so callers need none. setContext must run before
 * isConnected, or the context is null.
 */
package melody.ragas.vijay.songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether the active network is connected. AudioCacheService hands it its application
// context in onCreate.
public class ConnectivityChecker {

    /**
     * An application context, which lives as long as the process.
     */
    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the info is null, so the result is false.
        return network != null && network.isConnected();
    }
}
