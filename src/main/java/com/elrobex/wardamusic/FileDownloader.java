/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage as a local
 * broadcast: DOWNLOADING before the transfer, PROGRESS during it, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras, and downloadFile resolves the target file,
 * holds a Wi-Fi lock and hands a fresh ProgressCallback to Downloader.download. Cancel requests
 * arrive through onStartCommand on the main thread, which sets the shared cancelled flag and the
 * callback's own flag; onProgress returns that flag to the downloader. Broadcasts copy the extras
 * of the intent they answer, so receivers can match them to their request.
 */
package com.elrobex.wardamusic;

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
    /**
     * One instance per download; totalBytes stays 0 until the downloader calls setTotalBytes,
     * which makes bufferSize fall back to its 2 MiB floor.
     */
    private final class ProgressCallback implements Downloader.Listener {
        boolean cancelled;
        private Intent originalIntent;
        private String sourceUrl;
        private long totalBytes;

        ProgressCallback(String sourceUrl, Intent originalIntent) {
            this.sourceUrl = sourceUrl;
            this.originalIntent = originalIntent;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int bufferSize() {
            // For a 100 MiB total, 5% is 5242880 bytes, above the floor, so the buffer is 5 MiB;
            // for 10 MiB, 5% is 524288, so 2097152 is used.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts go out, and true is returned to the
            // downloader instead.
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.elrobex.wardamusic.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.originalIntent != null) {
                    // Request extras are added first so the keys put below replace any same-named
                    // keys they carry.
                    intent.putExtras(this.originalIntent.getExtras());
                }
                intent.putExtra("com.elrobex.wardamusic.extra.FROM_URI", this.sourceUrl);
                intent.putExtra("com.elrobex.wardamusic.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.elrobex.wardamusic.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.localBroadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    LocalBroadcastManager localBroadcastManager;
    ProgressCallback progressCallback;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile; fromUri and timestamp identify the current download for
     * cancel matching.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or the existing file untouched when overwrite is false; returns
     * null when either argument is null, or after an ERROR broadcast when the download throws
     * IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                // A directory target gets a name guessed from the URL, e.g. a URL ending in
                // /song.mp3 yields song.mp3 inside that directory.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            if (!overwrite && file.exists()) {
                return file;
            }
            // The lock is not reference-counted, so the single release in finally frees it whether
            // the download returns, fails or throws.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String absolutePath = file.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("com.elrobex.wardamusic.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra("com.elrobex.wardamusic.extra.FROM_URI", fromUri);
                    intent.putExtra("com.elrobex.wardamusic.extra.TO_PATH", absolutePath);
                    this.localBroadcastManager.sendBroadcast(intent);
                    // Kept in a field so a cancel or onDestroy can flag the callback while the
                    // transfer runs.
                    this.progressCallback = new ProgressCallback(fromUri, new Intent(originalIntent));
                    Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressCallback);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
                    return null;
                }
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
            // Also reached when the transfer was cancelled, which is why onHandleIntent checks the
            // cancelled flag before treating this as a success.
            return file;
        }
        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.elrobex.wardamusic.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.elrobex.wardamusic.extra.FROM_URI", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }


    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.elrobex.wardamusic.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.elrobex.wardamusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrobex.wardamusic.extra.ERROR_MESSAGE", errorMessage);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before any intent is handled, since every broadcast goes through this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the running callback lets an in-flight download see the stop on its next
        // progress call.
        this.cancelled = true;

        if (this.progressCallback != null) {
            this.progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued copy is no download.
        if ("com.elrobex.wardamusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields so a later cancel can be matched to this download; a missing timestamp
        // reads as 0, which disables the staleness check.
        this.fromUri = intent.getStringExtra("com.elrobex.wardamusic.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.elrobex.wardamusic.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.elrobex.wardamusic.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.elrobex.wardamusic.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.elrobex.wardamusic.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.elrobex.wardamusic.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File toFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a transfer stopped midway reports CANCELLED even if
        // downloadFile returned a file.
        if (this.cancelled) {
            sendCancelledBroadcast(this.fromUri, intent);
        } else if (toFile != null) {
            Intent downloaded = new Intent();
            downloaded.setAction("com.elrobex.wardamusic.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloaded.putExtras(intent.getExtras());
            }
            downloaded.putExtra("com.elrobex.wardamusic.extra.FROM_URI", this.fromUri);
            downloaded.putExtra("com.elrobex.wardamusic.extra.TO_PATH", toFile.getAbsolutePath());
            this.localBroadcastManager.sendBroadcast(downloaded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.elrobex.wardamusic.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.elrobex.wardamusic.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.elrobex.wardamusic.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean notStale = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                // A null FROM_URI cancels whatever is running and an empty one cancels nothing;
                // otherwise the URI must equal the current download and not be stale, e.g. with a
                // current timestamp of 1000, a cancel stamped 900 is ignored while 0 or 1200
                // cancels.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && notStale)) {
                    this.cancelled = true;
                    if (this.progressCallback != null) {
                        this.progressCallback.cancelled = true;
                    }
                    sendCancelledBroadcast(this.fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, is passed on to the IntentService queue here.
        return super.onStartCommand(intent, flags, startId);
    }
}
