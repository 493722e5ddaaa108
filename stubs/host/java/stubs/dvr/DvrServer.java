// Stand-in for the user's DVR (the recorder the app talks to): its ayapi over HTTP on 127.0.0.1,
// with state of its own seeded from JSON and changed by the calls it gets.
package stubs.dvr;

import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DvrServer {
    private static final Pattern PARENT = Pattern.compile("\\$parent\\s*==\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private JSONObject state = new JSONObject("{\"username\":\"admin\",\"password\":\"secret\",\"language\":\"en\",\"notifications\":true}");

    public DvrServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public synchronized void seed(String stateJson) {
        state = new JSONObject(stateJson);
    }

    public synchronized String getState() {
        return state.toString();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.equals("/ayapi")) {
                answer = ayapi(ex.getRequestURI().getRawQuery());
            } else if ("GET".equals(method) && path.equals("/state")) {
                answer = getState();
            } else if ("POST".equals(method) && path.equals("/seed")) {
                seed(body(ex));
                answer = "{\"success\":true}";
            } else if ("POST".equals(method) && path.equals("/event")) {
                answer = addEvent(new JSONObject(body(ex))).toString();
            } else {
                answer = "{\"success\":false,\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            answer = new JSONObject().put("success", false).put("error", String.valueOf(e)).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private synchronized String ayapi(String query) {
        String method = "";
        JSONArray args = new JSONArray();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (pair.startsWith("method=")) method = value;
            else if (pair.startsWith("args=")) args = new JSONArray(value);
        }
        if (!state.optString("username").equals(args.optString(0, null))
                || !state.optString("password").equals(args.optString(1, null))) {
            return fail("authentication failed").toString();
        }
        switch (method) {
            case "ay_object_list": return objectList(args).toString();
            case "ay_camera_command": return cameraCommand(args).toString();
            case "ay_add_job": return addJob(args).toString();
            case "ay_event_list": return eventList(args).toString();
            case "ay_recordings": return recordings(args).toString();
            default: return fail("unknown method").toString();
        }
    }

    private static JSONObject fail(String error) {
        return new JSONObject().put("success", false).put("error", error);
    }

    private JSONArray list(String key) {
        if (!state.has(key)) state.put(key, new JSONArray());
        return state.getJSONArray(key);
    }

    private JSONObject objectList(JSONArray args) {
        JSONArray types = args.optJSONArray(2);
        Matcher m = PARENT.matcher(args.optString(9, ""));
        String parent = m.find() ? m.group(1) : null;
        JSONArray data = new JSONArray();
        for (Object o : list("objects")) {
            JSONObject obj = (JSONObject) o;
            boolean typeOk = types == null || types.toList().contains(obj.optString("objtype"));
            if (typeOk && (parent == null || parent.equals(obj.optString("parent")))) data.put(obj);
        }
        return new JSONObject().put("success", true).put("data", data);
    }

    private JSONObject cameraCommand(JSONArray args) {
        list("commands").put(new JSONObject().put("camera", args.getInt(2)).put("type", args.getString(3))
                .put("command", args.getJSONArray(4)));
        return new JSONObject().put("success", true);
    }

    private JSONObject addJob(JSONArray args) {
        JSONArray jobs = list("jobs");
        int id = jobs.length() + 1;
        jobs.put(new JSONObject().put("id", id).put("type", args.getString(2)).put("info", args.getJSONObject(3)));
        return new JSONObject().put("success", true).put("data", new JSONObject().put("id", id));
    }

    private JSONObject eventList(JSONArray args) {
        if (!state.optBoolean("notifications", true)) {
            return fail("notifications unsupported").put("unsupported", true);
        }
        long since = args.getLong(2);
        Object t = args.opt(3);
        JSONObject tags = t instanceof JSONObject ? (JSONObject) t : new JSONObject(String.valueOf(t));
        List<JSONObject> found = new ArrayList<>();
        for (Object o : list("events")) {
            JSONObject e = (JSONObject) o;
            if (e.getLong("ts") > since && tags.optBoolean(e.optString("tag"), false)) found.add(e);
        }
        found.sort((a, b) -> Long.compare(a.getLong("ts"), b.getLong("ts")));
        return new JSONObject().put("success", true).put("language", state.optString("language", "en"))
                .put("data", new JSONArray(found));
    }

    private JSONObject recordings(JSONArray args) {
        List<Object> cameras = args.getJSONArray(2).toList();
        String start = digits(args.getString(3)), end = digits(args.getString(4));
        List<JSONObject> found = new ArrayList<>();
        for (Object o : list("recordings")) {
            JSONObject r = (JSONObject) o;
            String date = digits(r.getString("date"));
            if (cameras.contains(r.optString("camera")) && date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                found.add(new JSONObject().put("date", r.getString("date")).put("type", r.optString("type")));
            }
        }
        found.sort((a, b) -> a.getString("date").compareTo(b.getString("date")));
        return new JSONObject().put("success", true).put("data", new JSONArray(found));
    }

    // "yyyy-MM-dd HH:mm:ss" or "yyyyMMddHHmmss..." -> "yyyyMMddHHmmss"
    private static String digits(String date) {
        String d = date.replaceAll("[^0-9]", "");
        return d.length() > 14 ? d.substring(0, 14) : d;
    }

    public synchronized JSONObject addEvent(JSONObject event) {
        JSONArray events = list("events");
        long last = 0;
        for (Object o : events) last = Math.max(last, ((JSONObject) o).getLong("ts"));
        if (!event.has("ts")) event.put("ts", Math.max(System.currentTimeMillis() / 1000, last + 1));
        events.put(event);
        return new JSONObject().put("success", true).put("ts", event.getLong("ts"));
    }

    public static void main(String[] args) throws Exception {
        DvrServer dvr = new DvrServer(Integer.parseInt(args[0]));
        if (args.length > 1) dvr.seed(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        dvr.start();
        System.out.println("DVR stand-in on http://127.0.0.1:" + dvr.getPort());
    }
}
