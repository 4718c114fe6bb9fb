package com.fenvofen.fenvofen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Runs the backend stand-in (stubs/backend) for the tests in its own process, and the app's work
final class TestSupport {

    /**
     * True once a server answers on port 443, whether or not this JVM launched it.
     */
    private static boolean started;
    private static Process backend;
    private static PausedExecutorService tasks;

    private TestSupport() {
    }

    // The screens' background tasks wait for until() or settle()
    static void setUp() throws Exception {
        tasks = new PausedExecutorService();
        // AsyncTasks now run only when tasks.runAll() is called, so the tests choose when
        // background work happens.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        startBackend();
    }

    // Starts the stand-in unless one already holds its ports; it stops with the test JVM
    private static synchronized void startBackend() throws Exception {
        // A backend left over from another JVM is reused and not started a second time.
        if (started || listening()) {
            started = true;
            return;
        }
        // Runs Backend.java in source-file mode with the same JDK; the path is relative, so the
        // tests must run from the module root.
        final Process process = backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/Backend.java").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Draining the output keeps the backend from blocking on a full pipe and shows its log
        // with the tests'.
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    System.out.println(line);
                }
            } catch (IOException e) {
            }
        });
        output.setDaemon(true);
        output.start();
        // Waits up to 600 × 100 ms = 60 s, and fails at once if the process exits.
        for (int i = 0; i < 600 && !listening(); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("the backend stand-in did not start");
            }
            Thread.sleep(100);
        }
        started = true;
    }

    // Stops the stand-in that the tests started; the next setUp() starts it again
    static synchronized void stopBackend() throws InterruptedException {
        backend.destroy();
        backend.waitFor();
        started = false;
    }

    private static boolean listening() {
        // Only 443 is probed; Backend starts port 80 first, so an answer here means both are up.
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // How often the stand-in has counted a set (a_set_wallpaper.php) or download of a wallpaper
    static int count(String endpoint, String wallpaperId) throws IOException {
        // A GET on these endpoints returns the count without adding to it.
        URL url = new URL("http://api.example/wallpapers_for_galaxy_note8/" + endpoint + "?wallpaper_id=" + wallpaperId);
        try (InputStream in = url.openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Keeps the digits after "count", e.g. {"result":1,"count":3} gives 3.
            return Integer.parseInt(json.replaceAll(".*\"count\":(\\d+).*", "$1"));
        }
    }

    // Runs the background tasks and the main looper, and gives Picasso real time, until the condition holds
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 s of real time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            tasks.runAll();
            // Real time passes because Picasso loads on its own threads, which the paused executor
            // does not run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    // Runs the background tasks, then what they handed to the main thread
    static void settle() {
        // Work queued to the executor by the main thread during idle() waits for the next call.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
