/*
 * Starts the dispatch server (node server.js under stubs/dispatch-server) on a free local port the
 * first time start() is called in a JVM, and returns that same instance on later calls. The tests
 * then drive the server over HTTP with JSON. The POST endpoints under /control reset the seed,
 * push events, make offers and drop connections, and a GET of /control/state reports what the app
 * sent. start() must come first, because every other instance method builds its URL from the url
 * it sets.
 */
package com.mivitra.taxidriver.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Runs the dispatch-server stand-in (stubs/dispatch-server) on a free local port, once per JVM,
 * and talks to its control endpoints.
 */
public final class DispatchServer {
    /**
     * The one instance shared by every caller. It is null until the first start succeeds and is
     * never cleared, so the process lives until the JVM exits.
     */
    private static DispatchServer running;
    public final String url;

    private DispatchServer(String url) {
        this.url = url;
    }

    /**
     * Synchronized so that two callers racing here cannot launch two Node processes.
     */
    public static synchronized DispatchServer start() throws IOException {
        if (running == null) {
            int port;
            // Binding port 0 lets the OS pick a free port. The port number is read, then the
            // socket is closed so that the Node process can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Resolved against the JVM's working directory, so the run must start from the folder
            // that holds stubs/dispatch-server.
            File dir = new File(System.getProperty("user.dir"), "stubs/dispatch-server");
            // Merging stderr into stdout lets one reader see startup errors. It also lets one
            // drain thread empty everything the process prints.
            Process process = new ProcessBuilder("node", "server.js", "--port", String.valueOf(port))
                    .directory(dir).redirectErrorStream(true).start();
            // The shutdown hook is the only place the process is stopped.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Blocks until the first output line arrives. If the process exits at once, readLine
            // gives null and the exception reports "null".
            String line = out.readLine();
            if (line == null || !line.contains("listening")) {
                throw new IOException("dispatch stand-in did not start: " + line);
            }
            // Output keeps being read after startup so the child never blocks writing to a full
            // pipe. The thread is a daemon so it does not keep the JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // Keeps the pipe from filling.
                    }
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            running = new DispatchServer("http://127.0.0.1:" + port);
        }
        return running;
    }

    /** Reloads the seed, so each test starts from the same state. */
    public void reset() throws IOException {
        // An empty body asks the server to reload its own seed file.
        post("/control/reset", new JSONObject());
    }

    /** Reloads the stand-in with another seed, in the form of stubs/dispatch-server/seed.json. */
    public void reset(JSONObject seed) throws Exception {
        post("/control/reset", new JSONObject().put("seed", seed));
    }

    /** The seed file as a JSON object, for a test to change before reset(seed). */
    public static JSONObject seed() throws IOException {
        try {
            return new JSONObject(new String(java.nio.file.Files.readAllBytes(
                    new File(System.getProperty("user.dir"), "stubs/dispatch-server/seed.json").toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Pushes a server event to the connected driver; the payload is a JSONObject or a JSONArray,
     * and null lets the stand-in build one.
     */
    public JSONObject push(String event, Object payload) throws Exception {
        // The body has the form {"event": name, "payload": ...}, and the payload key is left out
        // entirely when payload is null.
        JSONObject body = new JSONObject().put("event", event);
        if (payload != null) {
            body.put("payload", payload);
        }
        return post("/control/push", body);
    }

    /**
     * The request object is sent unchanged, and the server's JSON reply is returned.
     */
    public JSONObject offer(JSONObject request) throws IOException {
        return post("/control/offer", request);
    }

    /** Drops the drivers' connections as a lost network does. */
    public void drop() throws IOException {
        post("/control/drop", new JSONObject());
    }

    /** What the stand-in received and holds. */
    public JSONObject state() throws Exception {
        // No request method is set, so this is the default GET.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/control/state").openConnection();
        return new JSONObject(read(connection));
    }

    /** The last payload the app sent under an event name, or null. */
    public Object lastReceived(String event) throws Exception {
        // getJSONObject throws if the state lacks "received". opt gives null when that event was
        // never recorded.
        return state().getJSONObject("received").opt(event);
    }

    /** How many times the app sent this event (in the stand-in's log of the last 1000). */
    public int timesReceived(String event) throws Exception {
        // Counts log entries whose "event" equals the name. For example, a log of a, b, a gives 2
        // for "a". getString throws if an entry lacks "event".
        org.json.JSONArray log = state().getJSONArray("log");
        int times = 0;
        for (int i = 0; i < log.length(); i++) {
            times += event.equals(log.getJSONObject(i).getString("event")) ? 1 : 0;
        }
        return times;
    }

    /**
     * Writes the JSON body, then reads the reply. Any failure while reading or parsing is rethrown
     * as an IOException, including the IOException that HttpURLConnection raises for a 4xx or 5xx
     * status.
     */
    private JSONObject post(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream stream = connection.getOutputStream()) {
            stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try {
            String text = read(connection);
            // A reply that is not a JSON object, such as an empty body, yields an empty JSONObject
            // instead of a parse error.
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // The \A delimiter makes next() return the whole stream as one token. An empty stream has
        // no token, so the result is "".
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
