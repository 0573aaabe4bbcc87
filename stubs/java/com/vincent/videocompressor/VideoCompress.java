// Stand-in for the video compressor of com.vincent.videocompressor (VideoCompress, with its
// CompressListener and the running VideoCompressTask).
// It does not re-encode: it copies the source file to the destination on a background thread,
// reporting start, progress in percent, and success or failure to the listener from that thread.
package com.vincent.videocompressor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {

    /** The listener the app passes to compressVideo(). */
    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /** A running compression, which the app may cancel. */
    public static class VideoCompressTask {
        private final Thread thread;
        private volatile boolean cancelled;

        VideoCompressTask(final String source, final String destination, final CompressListener listener) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    copy(source, destination, listener);
                }
            }, "video-compress");
        }

        void start() {
            thread.start();
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            if (cancelled) return false;
            cancelled = true;
            if (mayInterruptIfRunning) thread.interrupt();
            return true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private void copy(String source, String destination, CompressListener listener) {
            if (listener != null) listener.onStart();
            boolean ok = false;
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(destination)) {
                long total = new java.io.File(source).length();
                long done = 0;
                byte[] buffer = new byte[64 * 1024];
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (listener != null && total > 0) listener.onProgress(done * 100f / total);
                }
                ok = !cancelled;
            } catch (IOException e) {
                ok = false;
            }
            if (cancelled || listener == null) return;
            if (ok) {
                listener.onProgress(100f);
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        }
    }

    /**
     * Starts "compressing" source into destination. The quality level (the app passes a number
     * of threads) is accepted and ignored.
     */
    public static VideoCompressTask compressVideo(String source, String destination, int quality, CompressListener listener) {
        VideoCompressTask task = new VideoCompressTask(source, destination, listener);
        task.start();
        return task;
    }
}
