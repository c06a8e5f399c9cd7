package com.torvenia.o2player.host;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Starts stubs/speaker/speaker.py (the speaker stand-in) as a child process for a run or a test, and asks it for its
 * state over the same control channel the app uses.
 */
public class SpeakerStandIn implements AutoCloseable {

    private final Process process;

    private SpeakerStandIn(Process process) {
        this.process = process;
    }

    /** Starts the speakers given as "NAME,MODEL,IP[,ID]" (none: the ones in speakers.json) and waits until ready. */
    public static SpeakerStandIn start(String... speakers) throws Exception {
        List<String> args = new ArrayList<>();
        for (String s : speakers) {
            args.add("--speaker");
            args.add(s);
        }
        return startWith(args.toArray(new String[0]));
    }

    /** Starts the stand-in with its own command-line options (e.g. --data FILE, --ring DEVICE:ALARM:SECONDS). */
    public static SpeakerStandIn startWith(String... options) throws Exception {
        // With -u, Python writes its output unbuffered, so the "ready" line reaches readLine() at
        // once. Relative paths resolve from the working directory.
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "-u", "stubs/speaker/speaker.py"));
        cmd.addAll(Arrays.asList(options));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir")));
        // Sends stderr to a file so the child never blocks on an unread pipe. The target directory
        // must exist, or start() throws.
        pb.redirectError(new File("target/speaker.log"));
        Process p = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the first line arrives. If the script exits before printing anything, this
        // is null and the message reads "did not start: null".
        String line = out.readLine();
        if (!"ready".equals(line)) {
            // Kills the child so a failed start leaves no process holding the speaker ports.
            p.destroyForcibly();
            throw new IllegalStateException("speaker stand-in did not start: " + line);
        }
        return new SpeakerStandIn(p);
    }

    /** Sends one control command the way the app does and returns the reply object. */
    public static JSONObject command(String ip, String path, String type, String data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":55688" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Only data is URL-encoded, so type and path must not contain '&' or '='.
        String body = "type=" + type + "&version=5.1&uuid=test&sessionId=0&data="
                + URLEncoder.encode(data, "UTF-8");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The "\A" delimiter reads the whole reply as one token. An empty reply makes next()
        // throw.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    /** The speaker's whole status (GET_ALL_STATUS data). */
    public static JSONObject status(String ip) throws Exception {
        return command(ip, "/query/audio", "GET_ALL_STATUS", "{}").getJSONObject("data");
    }

    /** The speaker's player state: the first play instance of its status (transport state, track, play mode, volume). */
    public static JSONObject playerState(String ip) throws Exception {
        // Only instance 0 is read. A status with no instances throws here.
        return status(ip).getJSONArray("instances").getJSONObject(0);
    }

    /** The speaker's transport state and a field of its current track, e.g. "PLAYING Morning Light". */
    public static String playing(String ip, String trackField) throws Exception {
        JSONObject state = playerState(ip);
        return state.getString("transportState") + " "
                + state.getJSONObject("currentTrackMetaData").getString(trackField);
    }

    /** Waits up to 5 s for the speaker at 127.0.0.1 to play what is expected (as {@link #playing}); else fails. */
    public static boolean plays(PhoneHost host, String trackField, String expected) throws Exception {
        // On timeout the state is read once more so the failure shows what is actually playing.
        // That read can differ from the last one waited on.
        return host.waitFor(5000, () -> playing("127.0.0.1", trackField).equals(expected))
                || Screens.failWith(playing("127.0.0.1", trackField));
    }

    @Override
    public void close() throws Exception {
        // Waits for the exit so the next start does not overlap this process.
        process.destroy();
        process.waitFor();
    }
}
