/*
 * Runs queued file downloads on the IntentService worker thread and reports each step through
 * in-app local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which
 * holds a Wi-Fi lock while HttpDownloader writes the target file and a ProgressBroadcaster relays
 * progress. Cancel intents are caught in onStartCommand on the main thread, which sets the
 * volatile cancelled flags read by the worker and the progress callback. Each broadcast copies the
 * request's extras, so receivers can match it to their request.
 */
package com.weltatec.blackpinksongallnew;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link IntentService} to download a file in the background. You must send download request intents to start this service.
 *
 */
public class FileDownloader extends IntentService {

    /**
     * The action for an {@link Intent} to cancel a file download.
     *
     * Optional extra: {@link #EXTRA_FROM_URI}
     * Optional extra: {@link #EXTRA_TIMESTAMP}
     */
    public static final String ACTION_CANCEL = "com.weltatec.blackpinksongallnew.FileDownloader.action.CANCEL";

    /**
     * Actions of the local broadcasts: DOWNLOADING when a transfer starts, PROGRESS per chunk, and
     * DOWNLOADED, ERROR or CANCELLED as outcomes.
     */
    public static final String BROADCAST_PROGRESS = "com.weltatec.blackpinksongallnew.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.weltatec.blackpinksongallnew.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.weltatec.blackpinksongallnew.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.weltatec.blackpinksongallnew.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.weltatec.blackpinksongallnew.FileDownloader.broadcast.CANCELLED";

    /**
     * FROM_URI and TO_PATH are both required on a request; broadcasts reset FROM_URI, and
     * DOWNLOADING and DOWNLOADED also reset TO_PATH to the resolved file path.
     */
    public static final String EXTRA_FROM_URI = "com.weltatec.blackpinksongallnew.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.weltatec.blackpinksongallnew.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.weltatec.blackpinksongallnew.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.weltatec.blackpinksongallnew.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.weltatec.blackpinksongallnew.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.weltatec.blackpinksongallnew.extra.ERROR_MESSAGE";

    /**
     * (Optional) Allows you to pass your own desired "Accept" header for the HTTP request. Example:<br /><br />
     *     "application/octet-stream"
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.weltatec.blackpinksongallnew.extra.ACCEPT_HEADER";

    /**
     * (Optional) Allows you to pass a list of MIME (content) types that will result in an error and be rejected. Example:<br /><br />
     *     ArrayList&lt;String&gt; unacceptableMimeTypes = new ArrayList&lt;String&gt;();<br />
     *     unacceptableMimeTypes.add("text/html"); <br />
     *     unacceptableMimeTypes.add("text/plain"); <br />
     *     intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes); <br />
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.weltatec.blackpinksongallnew.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * (Optional) A boolean value that determines whether to download the file even if it's already cached. Defaults to true.
     */
    public static final String EXTRA_OVERWRITE = "com.weltatec.blackpinksongallnew.extra.OVERWRITE";

    /**
     * URI and timestamp of the request being handled, written by the worker thread and read by
     * onStartCommand on the main thread to decide whether a cancel applies; volatile makes the
     * writes visible across the two threads.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to choose the cancelled broadcast.
     */
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Callback of the transfer in progress, replaced for each request so that a cancel can stop
     * progress reporting for the current transfer.
     */
    volatile ProgressBroadcaster progressListener;

    public FileDownloader() {
        // The name labels the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every send method and the progress
        // callback use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags both the service and the live callback, so a transfer still running sees the stop.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand alone; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A missing EXTRA_TIMESTAMP is stored as 0, which onStartCommand treats as carrying no
        // ordering.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is fetched again unless the caller
        // passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if(currentUri != null && toPath != null) {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked first, so a transfer that returns after a cancel reports cancelled rather
            // than downloaded; a null result without a cancel needs no broadcast here because
            // downloadFile already sent the error.
            if (cancelled) {
                sendCancelledBroadcast(currentUri, intent);
            } else if(downloadedFile != null) {
                sendDownloadedBroadcast(currentUri, downloadedFile.getAbsolutePath(), intent);
            }
        }else{
            // currentUri may be null here, in which case the error broadcast carries a null
            // FROM_URI.
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Downloads the file associated with the passed URI. If the {@link #EXTRA_ACCEPT_HEADER} extra was set on the
     * download intent, send that along as the request. If the {@link #EXTRA_UNACCEPTABLE_MIME_TYPES} extra was set on
     * the download intent, verify the response doesn't use one of those. The start of the download is broadcast,
     * and if the download fails, an error is broadcast.
     * Returns the downloaded file, or null if the download failed.
     *
     * @param uri The URI to start a new download for.
     * @param intent The download request intent. Included in all broadcasts.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                      boolean overwriteExisting, Intent intent)
    {
        if(uri == null || toPath == null)
        {
            return null;
        }
        File saveFile = new File(toPath);
        if(saveFile.isDirectory())
        {
            String filename = URLUtil.guessFileName(uri, null, null);
            if(filename == null)
            {
                // Not caught by the IOException handler below, so it propagates out of
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            saveFile = new File(saveFile, filename);
        }
        // With overwrite off, an existing file is returned untouched with no DOWNLOADING or
        // PROGRESS broadcast, and onHandleIntent reports it as downloaded.
        if(!overwriteExisting && saveFile.exists())
        {
            return saveFile;
        }
        // A Wi-Fi lock keeps the radio awake during the transfer; it is obtained through the
        // application context.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        File destinationFile = null;
        try
        {
            if(wifiLock != null)
            {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try
                {
                    // A failed acquire is only logged; the download goes on without the lock.
                    wifiLock.acquire();
                }catch(UnsupportedOperationException ex)
                {
                    ex.printStackTrace();
                }
            }
            String localPathOut = saveFile.getAbsolutePath();
            sendDownloadingBroadcast(uri, localPathOut, intent);
            // The callback gets its own copy of the request intent and is stored in the field
            // before the transfer starts, so a cancel can reach it.
            progressListener = new ProgressBroadcaster(uri, new Intent(intent));
            // Blocks until the transfer ends; an IOException skips the assignment below, leaving
            // the result null.
            HttpDownloader.download(uri, saveFile, acceptHeader, unacceptableMimeTypes, progressListener);
            destinationFile = saveFile;
        }catch(IOException ex)
        {
            ex.printStackTrace();
            // The exception message becomes EXTRA_ERROR_MESSAGE, alongside the request's extras.
            sendErrorBroadcast(uri, ex.getMessage(), intent);
        }finally
        {
            // Released only if held, since the acquire above may have failed or been skipped.
            if(wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }
        return destinationFile;
    }

    /**
     * Runs on the main thread for each start request, so a cancel is seen here while the worker is
     * still busy with an earlier download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean isNewer = true;
                // A cancel older than the current download is ignored: current timestamp 500 and
                // cancel timestamp 400 give isNewer false; a 0 on either side keeps it true.
                if(newTimestamp != 0 && timestamp != 0 && newTimestamp < timestamp) {
                    isNewer = false;
                }
                // A cancel with no URI stops whatever is running; with a URI it must be non-empty,
                // equal the current one and not be older.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && isNewer)) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(currentUri, intent);
                    // Ends the service once the cancel is recorded and announced.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, still goes to the IntentService queue; onHandleIntent
        // drops the cancel there.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            // The request's extras are copied first, so the FROM_URI and TO_PATH put after them
            // replace any caller values.
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Guards against a request with no extras, such as a cancel intent that carries only its
        // action.
        if(intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloadedBroadcast(String fromUri, String localPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, localPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Relays HttpDownloader progress as PROGRESS broadcasts carrying the bytes received so far and
     * the total.
     */
    final class ProgressBroadcaster implements HttpDownloader.ProgressCallback {
        private String uri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;
        
        ProgressBroadcaster(String uri, Intent originalIntent) {
            this.uri = uri;
            this.originalIntent = originalIntent;
        }
        
        @Override
        public final int getChunkSize() {
            // Reports at least every 2 MiB: 5 percent of 100,000,000 bytes is 5,000,000, used as
            // is; for 10,000,000 bytes 5 percent is 500,000, so 2,097,152 is used. Before
            // setTotalBytes the total is 0 and the floor applies.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }
        
        @Override
        public final boolean onProgress(long currentBytes) {
            if(!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returns true once a cancel has set the flag, and no broadcast is sent from then on.
            return cancelled;
        }
        
        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both getChunkSize and the EXTRA_TOTAL_BYTES of later progress broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
