/*
 * Stand-in for a smart light on Wi-Fi (the device itself is not part of this project), for tries
 * and tests of the app. Run it as
 *   java stubs/WifiLight.java --uuid U --name N --control-port P [--properties color,white_brightness]
 *        [--fixed-white-temperature K] [--wifi-password W] [--host 127.0.0.1]
 *        [--discovery-port 28681] [--access-point-port 28682]
 * or start it in-process with WifiLight.start(same arguments).
 *
 * Wi-Fi setup. Discovery mode: a UDP datagram of "key=value" lines (java.util.Properties) with
 * the target Wi-Fi's ssid and password and the cloud infos; the light answers each with its uuid,
 * name, control_port, properties, fixed_white_temperature and the ssid it was given. Access point
 * mode: the same over TCP, each block ended by an empty line; before it answers, the light asks
 * for the network infos (request=network_infos) and waits for them. With --wifi-password, a
 * request with another password is refused (error=...), as a light that can't join the Wi-Fi.
 *
 * Control port: "WRITE id value" stores the value under id and is answered "OK"; "READ id" is
 * answered with the value, or an empty line when none was written. Values are opaque here.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class WifiLight implements AutoCloseable {

    public final Properties options = new Properties();
    /** The last setup request received, and the network infos it was sent in access point mode. */
    public volatile Properties lastRequest;
    public volatile Properties lastNetworkInfos;
    /** The values written on the control port, by identifier. */
    public final Map<String, String> values = new ConcurrentHashMap<>();

    private final DatagramSocket discovery;
    private final ServerSocket accessPoint;
    private final ServerSocket control;
    private final Thread[] loops = new Thread[3];

    public static void main(String[] args) throws Exception {
        WifiLight light = start(args);
        System.out.println("WifiLight " + light.options.getProperty("uuid") + " answers Wi-Fi setup on " + light.options.getProperty("host")
                + " and control on port " + light.options.getProperty("control-port"));
        Thread.currentThread().join();
    }

    public static WifiLight start(String... args) throws IOException {
        return new WifiLight(args);
    }

    private WifiLight(String[] args) throws IOException {
        options.setProperty("host", "127.0.0.1");
        options.setProperty("discovery-port", "28681");
        options.setProperty("access-point-port", "28682");
        options.setProperty("properties", "color,white_brightness,white_temperature");
        options.setProperty("fixed-white-temperature", "-1");
        for (int i = 0; i + 1 < args.length; i += 2) options.setProperty(args[i].replaceFirst("^--", ""), args[i + 1]);
        InetAddress host = InetAddress.getByName(options.getProperty("host"));
        discovery = new DatagramSocket(new InetSocketAddress(host, port("discovery-port")));
        accessPoint = listen(host, port("access-point-port"));
        control = listen(host, port("control-port"));
        loops[0] = daemon(new Runnable() {
            public void run() {
                serveDiscovery();
            }
        });
        loops[1] = acceptLoop(accessPoint, false);
        loops[2] = acceptLoop(control, true);
    }

    /** Returns once the ports are free again. */
    @Override
    public void close() throws IOException {
        discovery.close();
        accessPoint.close();
        control.close();
        try {
            for (Thread loop : loops) loop.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private int port(String option) {
        return Integer.parseInt(options.getProperty(option));
    }

    private static ServerSocket listen(InetAddress host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        return server;
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "wifi-light");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private Thread acceptLoop(final ServerSocket server, final boolean controlPort) {
        return daemon(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        daemon(new Runnable() {
                            public void run() {
                                try (Socket socket = client) {
                                    BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                                    if (controlPort) serveControl(input, new PrintWriter(socket.getOutputStream(), true));
                                    else serveAccessPoint(input, socket.getOutputStream());
                                } catch (IOException e) {
                                    // the app went away
                                }
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
    }

    private void serveDiscovery() {
        byte[] buffer = new byte[8192];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                byte[] answer = text(answer(parse(new String(packet.getData(), 0, packet.getLength(), "UTF-8")))).getBytes("UTF-8");
                discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveAccessPoint(BufferedReader input, OutputStream output) throws IOException {
        Properties answer = answer(readBlock(input));
        if (answer.getProperty("error") == null) {
            Properties request = new Properties();
            request.setProperty("request", "network_infos");
            output.write((text(request) + "\n").getBytes("UTF-8"));
            lastNetworkInfos = readBlock(input);
        }
        output.write((text(answer) + "\n").getBytes("UTF-8"));
    }

    private void serveControl(BufferedReader input, PrintWriter output) throws IOException {
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] parts = line.split(" ", 3);
            if (parts[0].equals("WRITE") && parts.length == 3) {
                values.put(parts[1], parts[2]);
                output.println("OK");
            } else if (parts[0].equals("READ") && parts.length == 2) {
                String value = values.get(parts[1]);
                output.println(value == null ? "" : value);
            } else {
                output.println("ERROR unknown request");
            }
        }
    }

    private Properties answer(Properties request) {
        lastRequest = request;
        Properties answer = new Properties();
        String wifiPassword = options.getProperty("wifi-password");
        if (wifiPassword != null && !wifiPassword.equals(request.getProperty("password"))) {
            answer.setProperty("error", "The light could not join " + request.getProperty("ssid") + ": wrong password");
            return answer;
        }
        answer.setProperty("uuid", options.getProperty("uuid"));
        answer.setProperty("name", options.getProperty("name"));
        answer.setProperty("control_port", options.getProperty("control-port"));
        answer.setProperty("properties", options.getProperty("properties"));
        answer.setProperty("fixed_white_temperature", options.getProperty("fixed-white-temperature"));
        answer.setProperty("ssid", request.getProperty("ssid", ""));
        return answer;
    }

    private static Properties readBlock(BufferedReader input) throws IOException {
        StringBuilder block = new StringBuilder();
        for (String line = input.readLine(); line != null && !line.isEmpty(); line = input.readLine()) block.append(line).append('\n');
        return parse(block.toString());
    }

    private static Properties parse(String text) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        return properties;
    }

    private static String text(Properties properties) throws IOException {
        StringWriter text = new StringWriter();
        properties.store(text, null);
        return text.toString();
    }
}
