/*
 * Downloads one URL to a file per queued request on the IntentService worker thread, announcing
 * each stage through local broadcasts. onHandleIntent reads the request extras into shared fields,
 * then downloadFile fetches through DownloadHelper while holding a Wi-Fi lock, and a
 * ProgressReporter turns byte counts into progress broadcasts. A cancel intent is acted on in
 * onStartCommand on the main thread, where it sets the volatile cancelled flags that the worker
 * and the reporter read. Each broadcast copies the originating intent's extras when it has any, so
 * receivers can match it to their own request.
 */
package com.mivorio.dev137436.app343890;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Cancels the running download; onStartCommand matches it by EXTRA_FROM_URI and
     * EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app343890.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app343890.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app343890.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app343890.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app343890.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app343890.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app343890.extra.FROM_URI"; // String
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app343890.extra.TIMESTAMP"; // long
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app343890.extra.TO_PATH"; // String
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app343890.extra.ACCEPT_HEADER"; // String
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app343890.extra.UNACCEPTABLE_MIME_TYPES"; // ArrayList<String>
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app343890.extra.OVERWRITE"; // boolean
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app343890.extra.ERROR_MESSAGE"; // String
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app343890.extra.PROGRESS_BYTES"; // long
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app343890.extra.TOTAL_BYTES"; // long

    /**
     * Describe the request now being handled: written by onHandleIntent on the worker thread and
     * read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set on the main thread by a cancel or onDestroy and read on the worker after downloadFile
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download and kept in a field so a cancel arriving mid-transfer can flag
     * it.
     */
    ProgressReporter reporter;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent source)
    {
        File file = null;
        if (from != null && to != null) {
            File toFile = new File(to);
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(from, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // An existing file with overwrite false is returned untouched, so the caller reports
            // it as downloaded.
            if (overwrite || !toFile.exists()) {
                // Keeps Wi-Fi on during the transfer; since the lock is not reference counted, the
                // single release in finally frees it, and that release runs only if acquire
                // succeeded.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String filename = toFile.getAbsolutePath();
                    // DOWNLOADING is sent before connecting and carries the resolved absolute
                    // target path.
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_DOWNLOADING);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (source != null) {
                        notifyIntent.putExtras(source.getExtras());
                    }
                    notifyIntent.putExtra(EXTRA_FROM_URI, from);
                    notifyIntent.putExtra(EXTRA_TO_PATH, filename);
                    broadcastManager.sendBroadcast(notifyIntent);

                    // Created and published before connecting so onStartCommand and onDestroy can
                    // reach it during the transfer.
                    reporter = new ProgressReporter(from, new Intent(source));
                    if (from == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = DownloadHelper.openConnection(from, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // A disallowed content type becomes FileNotFoundException, an IOException,
                        // so it follows the same catch path: ERROR broadcast and a null result.
                        if (unacceptableMimeTypes != null && DownloadHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        DownloadHelper.downloadToFile(connection, toFile, reporter);
                    }

                    // Reached only without an IOException; onHandleIntent checks cancelled before
                    // treating this as success.
                    file = toFile;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(from, e.getMessage(), source);
                }
                finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
            else
                file = toFile;
        }
        return file;
    }

    /**
     * The source extras go in first, so the URI given here replaces any EXTRA_FROM_URI they held.
     */
    private void broadcastCancelled(String from, Intent source) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null && source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras order as broadcastCancelled, plus the error message for receivers to show.
     */
    private void broadcastError(String from, String errorMessage, Intent source) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null && source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a transfer still running see cancellation through the reporter while the service is
        // torn down.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Requests run one at a time here; a missing URL or path yields ERROR, and overwrite defaults
     * to true. Cancellation is reported before success, and a null file sends nothing more because
     * the error was already broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored so a later cancel can be matched to this running request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (outputFile != null) {
                String path = outputFile.getAbsolutePath();
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(BROADCAST_DOWNLOADED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    notifyIntent.putExtras(intent.getExtras());
                }
                notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
                notifyIntent.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(notifyIntent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still downloading.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                long itemTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                boolean shouldRespond = true;
                // A cancel older than the running request is ignored: stamp 100 against a running
                // 200 does not respond; a zero on either side skips the check.
                if (itemTimestamp != 0L && timestamp != 0L && itemTimestamp < timestamp) {
                    shouldRespond = false;
                }
                // A null URI cancels whatever is running; otherwise the URI must equal the current
                // one, and an empty string never matches.
                if (from == null || (from.length() > 0 && from.equals(fromUri) && shouldRespond)) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * DownloadHelper drives this: it receives the total size, asks for a buffer size and reports
     * bytes received.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener {

        private long total;
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String from, Intent source) {
            fromUri = from;
            intent = source;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            total = bytes;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // A total of 104857600 bytes gives 5242880; 10485760 gives 524288, which is raised to
            // 2097152, as is an unknown total of 0.
            return Math.max((int)(total * 0.05), 2097152);
        }

        @Override
        public final boolean reportProgress(long progress) {
            // Sends PROGRESS with the current and total byte counts unless cancelled, then returns
            // the cancelled flag so the caller can tell the download was cancelled.
            if (!cancelled) {
                Intent reportIntent = new Intent();
                reportIntent.setAction(BROADCAST_PROGRESS);
                reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    reportIntent.putExtras(intent.getExtras());
                }
                reportIntent.putExtra(EXTRA_FROM_URI, fromUri);
                reportIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                reportIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                broadcastManager.sendBroadcast(reportIntent);
            }
            return cancelled;
        }
    }
}
