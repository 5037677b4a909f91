// Stand-in for the two-channel programmable voltage source that the app remote-controls, for runs
// and tests on a machine without the device. It is not the device's firmware: a plain SCPI server
// on loopback that keeps what set commands set and answers queries from it.
//
// Run: java stubs/ScpiDeviceStandIn.java [port]    (default 5025; 0 takes a free port)
// It prints "listening on <port>", then "received <line>" for each line it is sent.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScpiDeviceStandIn {
    /** The starting values that *RST restores; their names are the settings it knows. */
    static final Map<String, String> START = Map.of(
            "KEEPSTATE", "OFF", "DACMODE", "T",
            "LIMIT CH1", "12.0", "RANGE CH1", "AUTO", "VOLT CH1", "0.0",
            "LIMIT CH2", "12.0", "RANGE CH2", "AUTO", "VOLT CH2", "0.0");
    static final Map<String, String> state = new HashMap<>(START);
    /** The last line that was not understood, until *CLS. */
    static String lastError = null;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5025;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalPort());
            while (true) {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
                    for (String line; (line = in.readLine()) != null; ) {
                        line = line.trim();
                        if (line.isEmpty()) continue;
                        System.out.println("received " + line);
                        String reply = handle(line);
                        if (reply != null) {
                            out.write(reply + "\n");
                            out.flush();
                        }
                    }
                } catch (IOException e) {
                    System.out.println("connection lost: " + e.getMessage());
                }
            }
        }
    }

    /** Returns the reply to a query, null for a set command. */
    static String handle(String line) {
        String upper = line.toUpperCase(Locale.ROOT);
        int space = upper.indexOf(' ');
        String header = space < 0 ? upper : upper.substring(0, space);
        String args = space < 0 ? "" : upper.substring(space + 1).trim();
        switch (header) {
            case "*RST": state.clear(); state.putAll(START); return null;
            case "*CLS": lastError = null; return null;
            case "*IDN?": return "SCPI device stand-in,STAND-IN,0,1.0";
            case "TEMP?": return "25.0"; // no sensor: a fixed reading
            case "SYSTEM:ERROR?": return lastError == null ? "0,\"No error\"" : undefined(lastError);
        }
        // "LIMIT? CH1" reads what "LIMIT CH1,2.5" set; "KEEPSTATE ON" has no channel.
        boolean query = header.endsWith("?");
        int comma = args.indexOf(',');
        String key, value = null;
        if (query) {
            key = header.substring(0, header.length() - 1) + (args.isEmpty() ? "" : " " + args);
        } else {
            key = comma < 0 ? header : header + " " + args.substring(0, comma).trim();
            value = comma < 0 ? args : args.substring(comma + 1).trim();
        }
        if (!state.containsKey(key) || (!query && value.isEmpty())) {
            lastError = line;
            return query ? undefined(line) : null;
        }
        if (query) return state.get(key);
        state.put(key, value);
        return null;
    }

    static String undefined(String line) {
        return "-113,\"Undefined header: " + line + "\"";
    }
}
