/*
 * Starts the campaign server as a separate Java process, reads its localhost:port from the first
 * output line and exposes that as domain; close ends the process. await lets a test poll a
 * condition while running Android's main looper, in place of the app's frames.
 */
package net.ixvatro.sqmk.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs stubs/server/CampaignServer.java in its own process on a free port, for tests and examples. */
public class StubServer implements Closeable {
    private final Process process;
    public final String domain;

    public StubServer(String key, String... extra) throws Exception {
        // Port 0 lets the server choose a free port; the key, the data file and any extra words
        // such as a mode follow. The paths are relative to the working directory.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/server/CampaignServer.java", "0", key, "stubs/server/data.txt"));
        command.addAll(Arrays.asList(extra));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // Blocks until the server prints its first line; stderr is merged into stdout, so an error
        // at start is what gets thrown here.
        String first = out.readLine();
        if (first == null || !first.contains("localhost:")) {
            throw new IllegalStateException("server did not start: " + first);
        }
        System.out.println(first);
        domain = first.replaceAll(".*(localhost:\\d+).*", "$1");
        // Reads and discards all later output on a daemon thread, so the server does not block on
        // a full pipe and the thread never keeps the JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    public void close() {
        process.destroy();
    }

    /** Runs the main looper, as the app's frames would, until done or 20 s have passed. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of an idle plus a 10 ms sleep make the 20 s limit; the check after the loop
        // lets a finish in the last round still pass.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
