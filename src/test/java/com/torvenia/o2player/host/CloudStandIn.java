package com.torvenia.o2player.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/cloud/cloud.py (the stand-in for the remote web services: music-service SOAP API, the maker's cloud,
 * the radio list, the music SDK's REST and OAuth, the update check) as a child process for a run or a test, and points
 * the app's remote addresses at it through the system properties the code reads at each call.
 */
public class CloudStandIn implements AutoCloseable {

    public static final int PORT = 8090;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** The settings that name the remote hosts; each is read where the app makes its call. */
    private static final String[] PROPERTIES = {"o2player.cloud.base", "o2player.cloud.us.base", "o2player.radio.base",
            "o2player.smapi.base", "o2player.musicsdk.base", "o2player.update.base"};

    private final Process process;

    private CloudStandIn(Process process) {
        this.process = process;
    }

    /** Starts the stand-in on 127.0.0.1:8090, waits until it serves, and points the app at it. */
    public static CloudStandIn start() throws Exception {
        ProcessBuilder pb = new ProcessBuilder("python3", "-u", "stubs/cloud/cloud.py", "--port", String.valueOf(PORT))
                .directory(new File(System.getProperty("user.dir")));
        // ProcessBuilder cannot open the error log in a directory that does not exist, so the
        // directory is made first.
        new File("target").mkdirs();
        pb.redirectError(new File("target/cloud.log"));
        Process p = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (!"ready".equals(line)) {
            p.destroyForcibly();
            throw new IllegalStateException("cloud stand-in did not start: " + line);
        }
        pointAppAt(BASE);
        return new CloudStandIn(p);
    }

    /** Points every remote address of the app at base (a stand-in started elsewhere, for a run). */
    public static void pointAppAt(String base) {
        for (String property : PROPERTIES) {
            System.setProperty(property, base);
        }
    }

    @Override
    public void close() throws Exception {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        // Waiting for the exit means the port is released before another start.
        process.destroy();
        process.waitFor();
    }
}
