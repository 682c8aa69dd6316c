/*
 * Queues each download request on a single worker thread: onStartCommand adds the FROM_URI key to
 * queuedKeys and submits download, and the worker task then clears the key and stops the service
 * once nothing is queued. A CANCEL request marks a queued key in cancelledKeys, which download
 * checks before starting and after each buffer read. Every outcome goes out as a local broadcast
 * that newResult builds from a copy of the request's extras.
 */
package com.BrimeVik.Joyce;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED; ERROR (ERROR_MESSAGE) for an answer
 * that is not 2xx, has one of the UNACCEPTABLE_MIME_TYPES or breaks off; CANCELLED once the CANCEL
 * action for FROM_URI reaches a queued or running download. Every broadcast carries the extras of
 * the download's request.
 */
public class FileDownloader extends Service {
    /**
     * One worker thread, so requests run one after another in the order they arrive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keys submitted and not yet finished; concurrent because the main thread and the worker both
     * change it.
     */
    private final Set<String> queuedKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Keys asked to stop; download reads this before starting and after every buffer read.
     */
    private final Set<String> cancelledKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Newest start id; volatile because the worker reads it in stopIfIdle. stopSelf(int) stops the
     * service only if no newer start has come in meanwhile, so a request arriving then keeps it
     * alive.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        final String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        if ("com.BrimeVik.Joyce.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (this.queuedKeys.contains(key)) {
                this.cancelledKeys.add(key);
            } else {
                // Nothing of this key is queued here: the cancel ends it at once.
                sendResult("CANCELLED", intent);
                stopIfIdle();
            }
            return Service.START_NOT_STICKY;
        }
        // A fresh request clears an older cancel of the same key, so it is not cancelled before it
        // starts.
        this.cancelledKeys.remove(key);
        this.queuedKeys.add(key);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // Runs after every outcome of download, which turns IOExceptions into ERROR
                // broadcasts itself.
                FileDownloader.this.queuedKeys.remove(key);
                FileDownloader.this.cancelledKeys.remove(key);
                stopIfIdle();
            }
        });
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Downloads already queued still run to their end.
        this.executor.shutdown();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (this.queuedKeys.isEmpty()) {
            stopSelf(this.lastStartId);
        }
    }

    /**
     * Checks in order: an earlier cancel, an existing file, then the HTTP request.
     */
    private void download(Intent request) {
        String key = request.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.BrimeVik.Joyce.extra.TO_PATH"));
        if (this.cancelledKeys.contains(key)) {
            sendResult("CANCELLED", request);
            return;
        }
        // Without OVERWRITE a file already at TO_PATH is kept as the download.
        if (file.exists() && !request.getBooleanExtra("com.BrimeVik.Joyce.extra.OVERWRITE", false)) {
            sendResult("DOWNLOADED", request);
            return;
        }
        sendResult("DOWNLOADING", request);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = request.getStringExtra("com.BrimeVik.Joyce.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request and reads the status line; a 404, for example, gives an
            // ERROR with the code and the message.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                sendError(request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.BrimeVik.Joyce.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Drops parameters and case before the lookup: 'Audio/MPEG; charset=x' becomes
                // 'audio/mpeg', so list entries must be lowercase to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(request, getString(R.string.download_error_mime_type, mimeType));
                    return;
                }
            }
            // -1 when the server gives no length, and TOTAL_BYTES is then -1.
            long total = connection.getContentLength();
            in = connection.getInputStream();
            // Since Android 11 only the system makes the app's external files folder, on this call.
            getExternalFilesDir(null);
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            // 16 KB chunks; a cancel takes effect within one chunk's read.
            byte[] buffer = new byte[16384];
            long done = 0;
            long lastReport = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // This return still passes through finally, which deletes the partial file.
                if (this.cancelledKeys.contains(key)) {
                    sendResult("CANCELLED", request);
                    return;
                }
                out.write(buffer, 0, count);
                done += count;
                // At most two progress reports a second, and one at the end.
                long now = SystemClock.elapsedRealtime();
                // lastReport starts at 0, so the first chunk normally reports at once, since
                // elapsed time since boot is far past 500 ms.
                if (now - lastReport >= 500) {
                    lastReport = now;
                    sendProgress(request, done, total);
                }
            }
            // Closed before complete is set, so a write that fails on close counts as an ERROR and
            // the file is removed.
            out.close();
            out = null;
            sendProgress(request, done, total);
            complete = true;
            sendResult("DOWNLOADED", request);
        } catch (IOException e) {
            // Some IOExceptions carry no message; toString then gives the class name instead.
            sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            if (connection != null) {
                connection.disconnect();
            }
            // A partial file is not kept.
            if (!complete) {
                // Any exit before complete, an HTTP or MIME-type rejection included, removes
                // whatever is at TO_PATH.
                file.delete();
            }
        }
    }

    private Intent newResult(String result, Intent request) {
        // The action is the broadcast prefix plus the result name, such as the prefix followed by
        // PROGRESS; receivers' filters must list the default category to match.
        Intent intent = new Intent("com.BrimeVik.Joyce.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver tell which download, and which TO_PATH, the
        // broadcast is about.
        intent.putExtras(request);
        return intent;
    }

    private void sendResult(String result, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newResult(result, request));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = newResult("PROGRESS", request);
        intent.putExtra("com.BrimeVik.Joyce.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.BrimeVik.Joyce.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = newResult("ERROR", request);
        intent.putExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
