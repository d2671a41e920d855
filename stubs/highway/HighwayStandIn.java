/*
 * A plain stand-in for the Highway server (Fastlane for events, Hotlanes for sync), which no machine
 * here has. It is not the real server: it listens on 127.0.0.1 and
 * - records (and prints) the JSON of each POST to <base>fastlane or <base>hotlanes, answering 200;
 * - answers a Hotlanes POST with the JSON it holds for the body's "action": the file
 *   <data>/<action>.json, or what a test set with setAnswer; "{base}" in it becomes its base URL;
 * - answers a GET of a file under its data folder with the file's bytes (the syncer's downloads),
 *   and any other GET with 404;
 * - on a port of its own (getProxyPort), answers every request with 200, so that the JVM's HTTP proxy
 *   settings can point a reachability check at it.
 */
package highway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HighwayStandIn {

    public HighwayStandIn(File dataDir) {
        mDataDir = dataDir.getAbsoluteFile();
    }

    /**
     * Starts listening, on the port it had before if it was started already.
     */
    public synchronized void start() throws IOException {
        if (mProxySocket == null) {
            mProxySocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread proxy = new Thread(this::answerProxiedRequests, "highway stand-in proxy");
            proxy.setDaemon(true);
            proxy.start();
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mPort = mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mPort + "/";
    }

    public int getProxyPort() {
        return mProxySocket.getLocalPort();
    }

    /**
     * Answers a Hotlanes POST of the given action with this JSON instead of the data folder's.
     */
    public synchronized void setAnswer(String action, String json) {
        mAnswers.put(action, json);
    }

    /**
     * @param lane "fastlane" or "hotlanes"
     * @return the bodies posted to that lane so far.
     */
    public synchronized List<JSONObject> received(String lane) {
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        try {
            for (String[] request : mReceived) {
                if (request[0].equals(lane)) {
                    bodies.add(new JSONObject(request[1]));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return bodies;
    }

    /**
     * Forgets what was received and the answers that were set.
     */
    public synchronized void reset() {
        mReceived.clear();
        mAnswers.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        byte[] answer = new byte[0];
        int status = 200;
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[highway stand-in] POST /" + path + " " + body);
            synchronized (this) {
                mReceived.add(new String[]{path, body});
            }
            if (path.equals("hotlanes")) {
                try {
                    answer = answerFor(new JSONObject(body).getString("action")).getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        } else {
            File file = new File(mDataDir, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath())) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /**
     * The proxy role. The JDK's server can't play it: it answers 404 to a proxied URL with an empty
     * path, such as "GET http://www.google.com HTTP/1.1".
     */
    private void answerProxiedRequests() {
        while (true) {
            try (Socket socket = mProxySocket.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // the request's head; a GET has no body
                }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                System.out.println("[highway stand-in] proxy: " + e);
            }
        }
    }

    private synchronized String answerFor(String action) throws IOException {
        String answer = mAnswers.get(action);
        if (answer == null) {
            answer = new String(Files.readAllBytes(new File(mDataDir, action + ".json").toPath()),
                    StandardCharsets.UTF_8);
        }
        return answer.replace("{base}", getBaseUrl());
    }

    private final File mDataDir;
    private final List<String[]> mReceived = new ArrayList<String[]>();
    private final Map<String, String> mAnswers = new HashMap<String, String>();
    private HttpServer mServer;
    private ServerSocket mProxySocket;
    private int mPort = 0;
}
