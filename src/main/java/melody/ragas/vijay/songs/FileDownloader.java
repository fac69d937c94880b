/*
 * Each request broadcasts DOWNLOADING first, then PROGRESS after every chunk written, then
 * DOWNLOADED; any IOException on the way becomes ERROR with its text. The HTTP status and content
 * type are checked before the target file is opened, so a refused response creates no file.
 * broadcast is the one place that adds CATEGORY_DEFAULT and the start extras.
 */
package melody.ragas.vijay.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Fetches FROM_URI over HTTP into TO_PATH, one download after another on its worker thread. Each
// FileDownloader broadcast carries the start intent's extras back.
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent broadcast, Intent intent) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Start extras are added after the event's own, so a start extra with the same name would
        // replace it.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        broadcast(new Intent("melody.ragas.vijay.songs.FileDownloader.broadcast.DOWNLOADING"), intent);
        HttpURLConnection connection = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, which is an IOException, and ends
            // as ERROR.
            connection = (HttpURLConnection) new URL(
                intent.getStringExtra("melody.ragas.vijay.songs.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                intent.getStringExtra("melody.ragas.vijay.songs.extra.ACCEPT_HEADER"));
            int status = connection.getResponseCode();
            // A 404 reply gives the message "HTTP 404" plus the server's reason phrase. Codes
            // below 400 go on.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            // The content type without its parameters, such as "; charset=utf-8".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptables = intent.getStringArrayListExtra(
                "melody.ragas.vijay.songs.extra.UNACCEPTABLE_MIME_TYPES");
            // Matched exactly as sent, with no change of case, against entries such as
            // "text/html".
            if (unacceptables != null && unacceptables.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength is -1 when the length is unknown, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            long progress = 0;
            // FileOutputStream creates or truncates TO_PATH. Both streams close before DOWNLOADED
            // is sent.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(
                     intent.getStringExtra("melody.ragas.vijay.songs.extra.TO_PATH"))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    // The running byte count, for example 8192 after a full first chunk.
                    progress += n;
                    // One broadcast per read, so a 48000-byte file read at most 8192 bytes at a
                    // time gives at least six PROGRESS events.
                    broadcast(new Intent("melody.ragas.vijay.songs.FileDownloader.broadcast.PROGRESS")
                        .putExtra("melody.ragas.vijay.songs.extra.PROGRESS_BYTES", progress)
                        .putExtra("melody.ragas.vijay.songs.extra.TOTAL_BYTES", total), intent);
                }
            }
            broadcast(new Intent("melody.ragas.vijay.songs.FileDownloader.broadcast.DOWNLOADED"), intent);
        } catch (IOException e) {
            broadcast(new Intent("melody.ragas.vijay.songs.FileDownloader.broadcast.ERROR")
                .putExtra("melody.ragas.vijay.songs.extra.ERROR_MESSAGE", e.toString()), intent);
        } finally {
            if (connection != null) {
                // Runs on success and on failure; connection is still null if the URL could not be
                // built.
                connection.disconnect();
            }
        }
    }
}
