package com.ixlerel.dev2092.app59576;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP(S), reporting progress and stopping on request.
 */
public final class DownloadManager {

    private DownloadManager() {
    }

    /** Receives the size and progress of a download; {@link #onProgress} returns true to stop it. */
    public interface ProgressCallback {
        void setTotalBytes(long numberOfBytes);

        boolean onProgress(long totalBytesRead);

        int getBufferSize();
    }

    /**
     * Downloads fromUri into toFile. A response whose content type is in unacceptableMimeTypes, or
     * that is not 2xx, is refused with an IOException. A cancelled download returns normally. A
     * download that stops before its end, cancelled or failed while reading, leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        // openConnection does not connect yet. getResponseCode below sends the request, so the
        // Accept header must be set before it.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // A 3xx response that the connection returns is refused here as well.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is lowered, so "Text/HTML; charset=utf-8"
                // becomes "text/html". The set must therefore hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type: " + mimeType);
                }
            }
            // getContentLength gives -1 when the size is unknown or above the int range, so
            // callers see 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File parent = toFile.getAbsoluteFile().getParentFile();
            // The result of mkdirs is ignored. A missing directory surfaces as an IOException from
            // FileOutputStream.
            if (parent != null) parent.mkdirs();
            // The size must be positive. With zero, read returns 0 and never -1, and a negative
            // size throws.
            byte[] buffer = new byte[callback.getBufferSize()];
            long total = 0;
            boolean partial = false;
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(toFile)) {
                // Set only after both streams are open. From here, any early exit deletes the
                // file.
                partial = true;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // The finally block runs with partial still true, so a cancelled file is
                    // deleted and the method returns without error.
                    if (callback.onProgress(total)) return;
                }
                partial = false;
            } finally {
                // Callers take a file at toFile as a finished download, so a part is not left there.
                if (partial) toFile.delete();
            }
        } finally {
            // Runs on every path, including the refusals above.
            connection.disconnect();
        }
    }
}
