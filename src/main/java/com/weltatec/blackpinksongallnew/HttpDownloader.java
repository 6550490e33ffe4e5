package com.weltatec.blackpinksongallnew;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URI over HTTP into a file, reporting progress through a {@link ProgressCallback}.
 */
final class HttpDownloader {
    interface ProgressCallback {
        /**
         * Bytes to transfer between two onProgress calls.
         */
        int getChunkSize();

        /**
         * Returns true to stop the transfer; the partial file is then deleted.
         */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A status outside 2xx, or a content type in unacceptableMimeTypes, throws IOException and
     * writes nothing. The total is the Content-Length, -1 when the server sends none.
     */
    static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            final String contentType = connection.getContentType();
            final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }
            callback.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[8192];
                long current = 0, reported = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    current += count;
                    if (current - reported >= callback.getChunkSize()) {
                        reported = current;
                        stopped = callback.onProgress(current);
                    }
                }
                if (!stopped && reported != current) {
                    stopped = callback.onProgress(current);
                }
            }
            if (stopped) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
