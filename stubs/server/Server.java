// Stand-in for the app's backend (/api/...) and its state service (/state/json/), which can't be
// had here: JDK only, on loopback at the port of Constants' base URLs. Devices and the terms that
// they accepted live in memory; the rest comes from data.properties beside this file.
// Run: java stubs/server/Server.java
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class Server {
    static final Properties data = new Properties();
    /** Device id to the terms version it accepted, 0 for none. */
    static final Map<String, Integer> devices = new HashMap<>();

    public static void main(String[] args) throws IOException {
        data.load(Files.newBufferedReader(Paths.get("stubs/server/data.properties")));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        server.createContext("/", Server::handle);
        server.start();
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), device = exchange.getRequestHeaders().getFirst("device_id");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int version = Integer.parseInt(data.getProperty("terms.version"));
        Integer accepted = devices.get(device);
        String answer;
        if (path.equals("/state/json/")) {
            String region = data.getProperty("address." + exchange.getRemoteAddress().getAddress().getHostAddress());
            answer = region == null ? "{\"status\":\"fail\"}" : "{\"status\":\"success\"," + region + "}";
        } else if (path.equals("/api/device/new") && device != null) {
            devices.putIfAbsent(device, 0);
            answer = reply(200, "DEVICE_REGISTERED", "{}");
        } else if (accepted == null) {
            answer = reply(401, "DEVICE_UNKNOWN", "{}");
        } else if (path.equals("/api/init")) {
            answer = reply(200, accepted == version ? "TNC_UP_TO_DATE" : accepted > 0 ? "NEW_TNC_UPDATE_AVAILABLE" : "REQUEST_LATEST_TNC",
                    "{\"app_version\":{\"android_version\":" + quote(data.getProperty("app.version")) + "}},"
                            + "\"staticStates\":{\"states\":" + data.getProperty("states") + "}");
        } else if (path.equals("/api/terms-conditions")) {
            answer = reply(200, "TNC", "{\"terms\":" + quote(data.getProperty("terms.text")) + "}");
        } else if (path.equals("/api/device/accept-tnc")) {
            devices.put(device, version);
            answer = reply(200, "TNC_ACTION_SUCCESS", "{}");
        } else if (path.equals("/api/wormhole/textSearch")) {
            String keyword = field(body, "searchText").toLowerCase();
            String action = data.getProperty("keyword." + field(body, "state") + "." + keyword, data.getProperty("keyword." + keyword));
            answer = action == null ? reply(404, "KEYWORD_NOT_FOUND", "{}") : reply(200, "KEYWORD_FOUND", action);
        } else {
            answer = reply(404, "NOT_FOUND", "{}");
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The backend's answer, with its command in words as msg; data may carry more fields after it. */
    static String reply(int statusCode, String command, String data) {
        String msg = command.charAt(0) + command.substring(1).toLowerCase().replace('_', ' ');
        return "{\"statusCode\":" + statusCode + ",\"command\":" + quote(command) + ",\"msg\":" + quote(msg) + ",\"data\":" + data + "}";
    }

    /** A string field of the JSON that the app sends, unescaped. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
