/*
 * The app's start on this host (no app logic): Robolectric plays the device. It starts the DVR
 * stand-in, launches Calvato from the launcher's intent or from a notification's intent
 * (-Dlaunch.action, -Dlaunch.id, -Dlaunch.event), then reads standard input to its end, one line a
 * step, and after each step prints what the app did (AppHost.report) and what the DVR stand-in was
 * asked to do (camera commands, jobs). "$DVR" in a line stands for
 * the DVR stand-in's address. Steps:
 *   ACTION JSON-ARGS                      a call of the page to the VideoLive plug-in
 *   intent ACTION [id=N] [event=JSON]     an intent to the running app
 *   boot | network wifi|mobile|none       a broadcast
 *   tap X Y | longpress X Y | drag X1 Y1 X2 Y2   a touch on the player view
 *   back | wait MS                        the back key; let time pass
 *   allow                                 the permission dialog's Allow
 *   dvr-event JSON                        an event happens at the DVR stand-in
 * Run it with stubs/start (README).
 */
package stubs.host;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONObject;

import stubs.dvr.DvrServer;

// A phone held in landscape, as the player asks (Robolectric does not rotate on request).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class Launcher {
    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        // The app's own output goes to a log file, so standard output shows the steps.
        PrintStream log = new PrintStream(new FileOutputStream("target/app.log"), true);
        System.setOut(log);
        System.setErr(log);

        DvrServer dvr = new DvrServer(Integer.getInteger("dvr.port", 0));
        String seed = System.getProperty("dvr.seed", "stubs/dvr-seed.json");
        dvr.seed(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        dvr.start();
        String address = "127.0.0.1:" + dvr.getPort();
        out.println("dvr: " + address);

        Intent intent = null;
        if (System.getProperty("launch.action") != null) {
            intent = intent(System.getProperty("launch.action"), System.getProperty("launch.id"), System.getProperty("launch.event"));
        }
        AppHost host = new AppHost().start(intent);
        out.print(host.report());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim().replace("$DVR", address);
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("$ " + line);
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "intent":
                    String id = null, event = null;
                    for (int i = 2; i < w.length; i++) {
                        if (w[i].startsWith("id=")) id = w[i].substring(3);
                        // event= takes the rest of the line, spaces and all, so it must come last;
                        // a non-integer id stops the run.
                        if (w[i].startsWith("event=")) event = line.substring(line.indexOf("event=") + 6);
                    }
                    host.newIntent(intent(w[1], id, event));
                    break;
                case "boot": host.boot(); break;
                case "network": host.network(w[1]); break;
                case "tap": host.touch(f(w[1]), f(w[2]), f(w[1]), f(w[2]), 0); break;
                case "longpress": host.touch(f(w[1]), f(w[2]), f(w[1]), f(w[2]), 1500); break;
                case "drag": host.touch(f(w[1]), f(w[2]), f(w[3]), f(w[4]), 0); break;
                case "back": host.back(); break;
                case "wait": host.waitMs(Long.parseLong(w[1])); break;
                case "allow": host.allow(); break;
                case "dvr-event": dvr.addEvent(new JSONObject(line.substring(w[0].length()).trim())); break;
                default:
                    // Any other first word is a VideoLive action; with no arguments the plug-in
                    // gets an empty string.
                    String args = line.length() > w[0].length() ? line.substring(w[0].length()).trim() : "";
                    host.exec(w[0], args);
            }
            out.print(host.report());
            out.print(dvrReport(dvr));
        }
        dvr.stop();
    }

    private final Map<String, Integer> dvrSeen = new HashMap<String, Integer>();

    /** The camera commands and jobs the DVR stand-in got since the last step. */
    private String dvrReport(DvrServer dvr) {
        StringBuilder out = new StringBuilder();
        JSONObject state = new JSONObject(dvr.getState());
        for (String key : new String[] {"command", "job"}) {
            JSONArray list = state.optJSONArray(key + "s");
            int seen = dvrSeen.containsKey(key) ? dvrSeen.get(key) : 0;
            for (int i = seen; list != null && i < list.length(); i++) {
                out.append("dvr ").append(key).append(": ").append(list.get(i)).append('\n');
            }
            dvrSeen.put(key, list == null ? 0 : list.length());
        }
        return out.toString();
    }

    private static Intent intent(String action, String id, String event) {
        Intent intent = new Intent(action);
        if (id != null) intent.putExtra("id", Integer.parseInt(id));
        if (event != null) intent.putExtra("event", event);
        return intent;
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }
}
