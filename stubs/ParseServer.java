/*
 * Stand-in for a Parse server (the app's cloud is not part of this project), for tries and tests
 * of the app: it answers the Parse Android SDK's log-in. Run it as
 *   java stubs/ParseServer.java [--port 28337] [--path /parse/]
 * or start it in-process with ParseServer.start(same arguments).
 *
 * POST <path>login with a JSON body holding "username" and "password": the first log-in of a
 * user name stores its password, a later one with another password is refused as the SDK expects
 * (404, {"code":101,...}). The answer is that user: one objectId per user name and a fresh
 * session token at each log-in. Any other request is answered 404 with Parse's error form.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> objectIds = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        ParseServer parseServer = start(args);
        System.out.println("ParseServer listening on 127.0.0.1:" + parseServer.server.getAddress().getPort());
        Thread.currentThread().join();
    }

    public static ParseServer start(String... args) throws IOException {
        return new ParseServer(args);
    }

    private ParseServer(String[] args) throws IOException {
        Properties options = new Properties();
        options.setProperty("port", "28337");
        options.setProperty("path", "/parse/");
        for (int i = 0; i + 1 < args.length; i += 2) options.setProperty(args[i].replaceFirst("^--", ""), args[i + 1]);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(options.getProperty("port"))), 0);
        final String loginPath = options.getProperty("path") + "login";
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = read(exchange.getRequestBody());
                // Only the log-in path is served and the HTTP method isn't checked, whereas Parse
                // Server also answers sign-up, object and other routes.
                if (!exchange.getRequestURI().getPath().equals(loginPath)) {
                    answer(exchange, 404, "{\"code\":119,\"error\":\"not served by this stand-in\"}");
                    return;
                }
                String username = field(body, "username");
                String password = field(body, "password");
                // Parse Server refuses an unknown user name with code 101, but this stub makes a
                // new user name a user at its first log-in. putIfAbsent stores the password and
                // returns null, so that log-in succeeds.
                String known = username == null || password == null ? null : passwords.putIfAbsent(username, password);
                if (username == null || password == null || (known != null && !known.equals(password))) {
                    answer(exchange, 404, "{\"code\":101,\"error\":\"Invalid username/password.\"}");
                    return;
                }
                String objectId = objectIds.computeIfAbsent(username, name -> UUID.randomUUID().toString().replace("-", "").substring(0, 10));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String now = format.format(new Date());
                answer(exchange, 200, "{\"objectId\":\"" + objectId + "\",\"username\":\"" + username.replace("\"", "\\\"") + "\",\"sessionToken\":\"r:"
                        + UUID.randomUUID().toString().replace("-", "") + "\",\"createdAt\":\"" + now + "\",\"updatedAt\":\"" + now + "\"}");
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The string value of a top-level field of a JSON object, or null. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = input.read(buffer); n > 0; n = input.read(buffer)) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
