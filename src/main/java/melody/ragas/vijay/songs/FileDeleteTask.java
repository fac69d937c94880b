/*
 * AudioCacheMap uses it for evicted files. The callback is required, because onPostExecute calls
 * it without a check.
 */
package melody.ragas.vijay.songs;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file in the background and tells the callback, on the main thread, whether it is gone.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used.
        File file = new File(paths[0]);
        // Also true when the file was already gone. A directory with contents cannot be deleted
        // and still exists, so it gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
