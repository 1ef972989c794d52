package app.cloudphone.support;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Reads a file on a background thread and hands its bytes to the listener on the main thread. */
public class FileReadTask {

    /** Override what is wanted; by default nothing is done with the result. */
    public static class Listener {
        /**
         * Listener is a class with empty bodies, so callers override only the method they need.
         */
        public void onRead(File file, byte[] bytes) {
        }

        public void onFailed(File file, IOException e) {
        }
    }

    private final Listener listener;

    public FileReadTask(Listener listener) {
        this.listener = listener;
    }

    public void execute(File file) {
        // The Handler is bound to the main looper, so callbacks reach the main thread whichever
        // thread calls execute.
        Handler main = new Handler(Looper.getMainLooper());
        // Each call starts its own thread. Calls are neither queued nor ordered.
        new Thread(() -> {
            try {
                // The whole file is held in memory.
                byte[] bytes = Files.readAllBytes(file.toPath());
                main.post(() -> listener.onRead(file, bytes));
            } catch (IOException e) {
                main.post(() -> listener.onFailed(file, e));
            }
        }, "FileReadTask").start();
    }
}
