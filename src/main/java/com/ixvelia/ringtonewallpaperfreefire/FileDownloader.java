package com.ixvelia.ringtonewallpaperfreefire;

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

public class FileDownloader extends IntentService {
    /*
      ACTIONS AND EXTRAS
     */

    // specify Uri of file to be downloaded
    public static final String EXTRA_FROM_URI = "com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI";
    // specify the absolute path to where you want to save the file or a directory as the destination to this extra
    public static final String EXTRA_TO_PATH = "com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH";
    // set timestamp with current time to extra when you're making more than one request
    // with the same Uri and want to identify cancel requests specifically for them
    // if you're not going to make more than one request with the same Uri or it doesn't matter,
    // you do not have to include this extra
    public static final String EXTRA_TIMESTAMP = "com.sampleapps.ringtonewallpaperfreefire.extra.TIMESTAMP";
    // specify a non-null, non-empty value to let the server know which type of file to serve
    public static final String EXTRA_ACCEPT_HEADER = "com.sampleapps.ringtonewallpaperfreefire.extra.ACCEPT_HEADER";
    // specify a non-null, non-empty list of mime types that the server should not return
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sampleapps.ringtonewallpaperfreefire.extra.UNACCEPTABLE_MIME_TYPES";
    // specify whether to overwrite a previously downloaded file
    public static final String EXTRA_OVERWRITE = "com.sampleapps.ringtonewallpaperfreefire.extra.OVERWRITE";


    // set timestamp with current time to extra when you're making more than one cancel request
    // you do not have to include this extra if you are only ever making one cancel request
    // at a time to cancel a download request.
    public static final String ACTION_CANCEL = "com.sampleapps.ringtonewallpaperfreefire.FileDownloader.action.CANCEL";

    public static final String BROADCAST_PROGRESS = "com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.CANCELLED";

    // extra for error message in BROADCAST_ERROR broadcasts
    public static final String EXTRA_ERROR_MESSAGE = "com.sampleapps.ringtonewallpaperfreefire.extra.ERROR_MESSAGE";
    // extra for progress of the file fetch. used in BROADCAST_PROGRESS broadcasts.
    public static final String EXTRA_PROGRESS_BYTES = "com.sampleapps.ringtonewallpaperfreefire.extra.PROGRESS_BYTES";
    // extra for progress of the file fetch. used in BROADCAST_PROGRESS broadcasts.
    public static final String EXTRA_TOTAL_BYTES = "com.sampleapps.ringtonewallpaperfreefire.extra.TOTAL_BYTES";


    /**
     * These fields are written on the worker thread and read in onStartCommand on the main thread,
     * hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(
            String fromUriString, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        // check that both the source and the destination are given
        if (fromUriString == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // The file name is guessed from the URI alone, e.g. a URI ending in /song.mp3 yields
            // song.mp3.
            String filename = URLUtil.guessFileName(fromUriString, null, null);
            if (filename == null) {
                // Only IOException is caught below, so this exception leaves onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File (toFile, filename);
        }

        // An existing file is returned without fetching. The caller then reports it as downloaded,
        // and no DOWNLOADING broadcast is sent.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // execution is here means that file either doesn't exist or overwrite is true.
        // either case we are to overwrite.


        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock no matter how often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the error is logged and the download goes on without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            // let listeners know we've started download
            String absToPath = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            // These puts come after the copied extras, so they win. EXTRA_TO_PATH carries the
            // resolved file path even when the caller passed a directory.
            intent.putExtra(EXTRA_FROM_URI, fromUriString);
            intent.putExtra(EXTRA_TO_PATH, absToPath);
            broadcastManager.sendBroadcast(intent);

            // The listener is kept in a field so that onDestroy and a cancel request can flag the
            // running fetch.
            progressListener = new ProgressListener(fromUriString, new Intent(originalIntent));
            FileFetcher.fetch(fromUriString, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();

            // broadcast exception, if any; a cancelled download is reported as cancelled only
            if (!cancelled)
                broadcastError(fromUriString, e.getMessage(), originalIntent);
        } finally {
            // This is checked with isHeld because acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // This is reached after an IOException. It was broadcast as an error unless the download
        // was cancelled, in which case the caller sends CANCELLED.
        return null;
    }


    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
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
        // The running fetch sees this flag at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is not a download to run.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {

            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
        // Cancellation is checked before success, so a cancelled run never reports DOWNLOADED,
        // even if a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (downloadedFile != null) {
            String absToPath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, absToPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, while onHandleIntent processes queued intents one at a
        // time. Handling the cancel here lets it reach a download that is already running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean cancel = true;
                // Both timestamps must be set for the check to apply; 0 means none was given. A
                // cancel that is older than the current request is ignored. For example, a request
                // stamped 2000 is not cancelled by a cancel stamped 1500.
                if (cancelTimestamp != 0 && timestamp != 0) {
                    if (cancelTimestamp < timestamp) {
                        cancel = false;
                    }
                }
                // a cancel request without a Uri cancels the current download
                if (cancelFromUri == null
                        || cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && cancel) {
                    // && binds tighter than ||. A missing Uri cancels whatever is running,
                    // whatever its timestamp. Otherwise the Uri must be non-empty, must equal the
                    // current download's Uri, and must pass the timestamp check.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressListener implements FileFetcher.DownloadCallback {

        boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }


        @Override
        public final int getBufferSize() {
            // Worked numbers: a total of 100,000,000 bytes gives 5,000,000. An unknown or zero
            // total gives the 2 MiB floor of 2,097,152. The 5% share only wins above 40 MiB
            // (41,943,040 bytes).
            return Math.max((int) (totalBytes * 0.05) , 2 * 1024 * 1024); // 5% of the total, at least 2 MiB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(progressBytes);
            }
            // The cancel flag goes back to the fetcher on every progress call. After a cancel, no
            // further progress is broadcast.
            return cancelled;
        }

        private void broadcastProgress(long progressBytes) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }
}
