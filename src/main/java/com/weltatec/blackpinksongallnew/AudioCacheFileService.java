package com.weltatec.blackpinksongallnew;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that read and write one cache file, a JSON array of the map's entries kept
 * in the app's files dir. Each answers with local broadcasts named after its own class
 * ("com.weltatec.blackpinksongallnew.NAME.broadcast.RESULT") that carry the request's extras back.
 */
abstract class AudioCacheFileService extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set when the service is destroyed while a request is handled; that request then answers
     * CANCELLED.
     */
    volatile boolean cancelled;
    private final boolean foreground;

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    /**
     * A service started with startForegroundService shows a notification on the cache's channel
     * until its work is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!foreground) return super.onStartCommand(intent, flags, startId);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    AudioCacheMap readCacheFile(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (InputStream in = openFileInput(name)) {
            byte[] bytes = new byte[(int) getFileStreamPath(name).length()];
            new DataInputStream(in).readFully(bytes);
            map.readJson(new JSONArray(new String(bytes, "UTF-8")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    void writeCacheFile(String name, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        }
    }

    void answer(String result, Intent request) {
        Intent broadcast = new Intent("com.weltatec.blackpinksongallnew." + getClass().getSimpleName()
                + ".broadcast." + (cancelled ? "CANCELLED" : result));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
