/*
 * Runs one Job on a new background thread and relays its outcome to a listener through a Handler
 * on the main looper. The Job gets the DownloadHandler itself, so each download call adds to the
 * same byte count and progress. Posts reach the main thread in the order they are made: start
 * first, then progress, then finish or error.
 */
package com.lormerex.museumsiam.Handler;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs downloads off the UI thread and reports them on it: downloadStart, downloadProgress (a
 * fraction of total bytes, or of each file's length when no total is known), then downloadFinish,
 * or downloadError when anything fails.
 */
public class DownloadHandler {

    public interface DownloadHandlerInterface {
        void downloadStart();

        void downloadProgress(Double progress);

        void downloadFinish();

        void downloadError(String message);
    }

    /**
     * The work of one download run, done off the UI thread.
     */
    public interface Job {
        void run(DownloadHandler downloader) throws IOException;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DownloadHandlerInterface listener;
    /**
     * Bytes expected over the whole run; 0 or less means progress is measured per file.
     */
    private final long total;
    /**
     * Bytes finished in earlier download calls of the same run; written only by the job thread.
     */
    private long done;

    public DownloadHandler(DownloadHandlerInterface listener, long total) {
        this.listener = listener;
        this.total = total;
    }

    public void start(final Job job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted before the job starts, so downloadStart reaches the listener before any
                // progress from the job.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.downloadStart();
                    }
                });
                try {
                    // Runs on the new thread; only an IOException is turned into downloadError,
                    // carrying its toString text.
                    job.run(DownloadHandler.this);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.downloadFinish();
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.downloadError(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Downloads url into target, reporting progress as it goes.
     */
    public void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // With a total, progress continues from done: total 1000, a first file of 400 bytes,
            // then 300 bytes into the second gives (400+300)/1000 = 0.7.
            long length = total > 0 ? total : connection.getContentLength();
            long start = total > 0 ? done : 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            long count = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                count += read;
                // When no total is given and the server sends no length, no progress is reported
                // for that file.
                if (length > 0) {
                    progress(Math.min(1.0, (start + count) / (double) length));
                }
            }
            out.close();
            in.close();
            // done grows only after a file completes, so the next file's progress starts where
            // this one ended.
            done += count;
        } finally {
            connection.disconnect();
        }
    }

    private void progress(final double fraction) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.downloadProgress(fraction);
            }
        });
    }
}
