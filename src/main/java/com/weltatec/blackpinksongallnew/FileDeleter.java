/*
 * Deletes a file on a new background thread per execute call and posts the boolean outcome to the
 * callback on the main thread, so the results of overlapping calls may arrive in any order.
 */
package com.weltatec.blackpinksongallnew;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on it.
 */
final class FileDeleter {
    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File.delete reports failure, a missing file included, as false rather than by
                // throwing.
                final boolean success = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(success);
                    }
                });
            }
        }).start();
    }
}
