/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * local broadcasts that carry the caller's original extras. onHandleIntent reads the request
 * extras. downloadFile then resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * DownloadManager together with a DownloadProgressListener. The outcome becomes a DOWNLOADED,
 * CANCELLED or ERROR broadcast. Cancel requests arrive through onStartCommand on the main thread
 * and set the volatile cancelled flags on both the service and the current listener. onDestroy
 * sets those same flags.
 */
package com.ixlerel.dev2092.app59576;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling file download requests.
 */
public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate, and every notify method sends through it, so broadcasting depends on
     * onCreate having run first.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced on each download in downloadFile, and read by onStartCommand and onDestroy to flag
     * cancellation on the running transfer.
     */
    DownloadProgressListener progressListener;

    /**
     * These fields are written on one thread and read on the other, hence volatile. The worker
     * writes fromUri and timestamp for the current download, and the main thread writes cancelled.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.ixlerel.dev2092.app59576.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_PROGRESS = "com.ixlerel.dev2092.app59576.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.ixlerel.dev2092.app59576.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.ixlerel.dev2092.app59576.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_ACTION_CANCELLED = "com.ixlerel.dev2092.app59576.FileDownloader.broadcast.CANCELLED";

    // ACTION's are used to send commands to the service
    public static final String ACTION_CANCEL = "com.ixlerel.dev2092.app59576.FileDownloader.action.CANCEL";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev2092.app59576.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixlerel.dev2092.app59576.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev2092.app59576.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev2092.app59576.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev2092.app59576.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev2092.app59576.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev2092.app59576.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev2092.app59576.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev2092.app59576.extra.ERROR_MESSAGE";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the stale-cancel check in
        // onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing target is replaced unless the caller opts
        // out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both source and destination are required; without either one, only an ERROR broadcast is
        // sent.
        if (fromUri == null || toPath == null) {
            notifyError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation takes precedence over a returned file. A null result means an ERROR
        // broadcast has already gone out, so nothing more is sent.
        if (cancelled) {
            notifyCancelled(fromUri, intent);
        } else if (downloadedFile != null) {
            notifyDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean cancel = true;
                // Example: with a running timestamp of 2000 and a cancel timestamp of 1500, the
                // download continues; a zero on either side lets the cancel through.
                if (cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp) { // a cancel request older than the running download is ignored
                    cancel = false;
                }
                // An empty cancelFromUri never matches, and the timestamp check applies only when
                // a URI is given.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(this.fromUri) && cancel)) { // if cancelFromUri not provided, cancel whatever is running
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    notifyCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still handed to IntentService, which queues it for onHandleIntent
        // like any other request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle download action in the provided background thread with the provided
     * parameters.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            // For a directory target, a filename is guessed from the URL and placed inside it. A
            // null guess throws IllegalArgumentException, which the IOException handler below does
            // not catch.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, filename);
            }
            // With overwrite off, an existing file is returned untouched, and onHandleIntent still
            // reports it as downloaded.
            if (!overwrite && toFile.exists()) return toFile;
            // keep wifi awake while the download runs
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Appbuilder-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }
                String filePath = toFile.getAbsolutePath();
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras are copied first, so the fromUri and resolved path put
                // afterwards override any same-named values.
                if (intent != null) notifyIntent.putExtras(intent.getExtras());
                notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
                notifyIntent.putExtra(EXTRA_TO_PATH, filePath);
                localBroadcastManager.sendBroadcast(notifyIntent);

                // The listener gets its own copy of the request intent for progress broadcasts. It
                // is kept in the field so that cancel requests and onDestroy can reach it.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                DownloadManager.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException ie) {
                ie.printStackTrace();
                notifyError(fromUri, ie.getMessage(), intent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Each notify method builds a fresh intent with the default category, copies the request
     * extras, adds its own fields and sends it locally.
     */
    private void notifyDownloaded(String fromUri, String toPath, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) notifyIntent.putExtras(intent.getExtras());
        notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
        notifyIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    private void notifyError(String fromUri, String errorMessage, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ACTION_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) notifyIntent.putExtras(intent.getExtras());
        notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
        notifyIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    private void notifyCancelled(String fromUri, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ACTION_CANCELLED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may come without extras, so they are copied only when present.
        if (intent != null && intent.getExtras() != null) notifyIntent.putExtras(intent.getExtras());
        notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a transfer still in progress sees
        // onProgress return true while the service is torn down.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Bridges DownloadManager's callbacks to PROGRESS broadcasts and holds the cancel flag for one
     * download.
     */
    final class DownloadProgressListener implements DownloadManager.ProgressCallback {

        private String sourceUri;
        private Intent intent;
        /**
         * Stays at zero until setTotalBytes is called; both progress broadcasts and getBufferSize
         * read it.
         */
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String sourceUri, Intent originalIntentThatCalledThis) {
            this.sourceUri = sourceUri;
            this.intent = originalIntentThatCalledThis;
        }

        @Override
        public final void setTotalBytes(long numberOfBytes) {
            this.totalBytes = numberOfBytes;
        }

        @Override
        public final boolean onProgress(long totalBytesRead) {
            // No PROGRESS broadcast is sent after cancellation, and the return value is true
            // exactly when this download has been cancelled.
            if (!cancelled) notifyProgress(sourceUri, totalBytesRead, totalBytes, intent);
            return cancelled;
        }

        private void notifyProgress(String fromUri, long bytes, long totalBytes, Intent intent) {
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_ACTION_PROGRESS);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) notifyIntent.putExtras(intent.getExtras());
            notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
            notifyIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
            notifyIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            localBroadcastManager.sendBroadcast(notifyIntent);
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never under 2,097,152 bytes. For 100 MB (104,857,600
            // bytes), 5% is 5,242,880, which is used. For 10 MB, 5% is 524,288, so 2 MB is used.
            // An unknown total of 0 also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2); // at least 2MB buffer size
        }
    }
}
