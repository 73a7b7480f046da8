// Stands in for the logistics web service the app calls at https://logistics.example/logistics1.asmx/:
// a small working replacement on loopback that does the real work from the data file. It is reached
// through the JVM proxy settings https.proxyHost/Port: its proxy port answers CONNECT and hands the
// connection to its HTTPS server, whose certificate for logistics.example keytool makes here and
// the host trusts (trustContext()).
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LogisticsServer {
    private static final String[] TIMES = {"deliveredtimestamp", "outboundscantimestamp", "inboundscantimestamp"};
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String PASSWORD = "logistics";
    private static Path keyStoreFile; // one certificate for each JVM
    private static KeyStore keyStore;

    private final JsonObject data;
    private final Map<String, JsonObject> shipments = new HashMap<>();
    private final List<Map<String, String>> scans = new ArrayList<>();
    private HttpsServer server;
    private ServerSocket proxy;

    public LogisticsServer(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("shipments")) {
            JsonObject s = e.getAsJsonObject();
            for (String t : TIMES) {
                if (!s.has(t)) s.add(t, JsonNull.INSTANCE);
            }
            shipments.put(s.get("shipmentid").getAsString(), s);
        }
    }

    /** Starts the HTTPS server and the proxy port (0: a free one) that leads to it; returns the proxy port. */
    public int start(int port) throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        if (server != null) server.stop(0);
        if (proxy != null) proxy.close();
    }

    public synchronized List<Map<String, String>> scans() {
        return new ArrayList<>(scans);
    }

    /** A TLS context that trusts this server's certificate, for the host to give its HTTPS client. */
    public static SSLContext trustContext() throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("logistics", keyStore().getCertificate("logistics"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls;
    }

    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keyStore == null) {
            Path file = keyStoreFile = Files.createTempDirectory("logistics").resolve("logistics.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "logistics", "-keyalg", "RSA", "-validity", "30",
                    "-dname", "CN=logistics.example", "-ext", "SAN=dns:logistics.example",
                    "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, PASSWORD.toCharArray());
            }
            keyStore = store;
        }
        return keyStore;
    }

    /** Answers the client's CONNECT as a proxy does, then carries its bytes to and from the HTTPS server. */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            int last = 0, b;
            while (last != 0x0d0a0d0a && (b = in.read()) != -1) last = (last << 8) | b; // up to the empty line
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(in, upstream));
            pipe(upstream.getInputStream(), client);
        } catch (IOException ignored) {
            // the client or the server closed the connection
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed first
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "logistics-proxy");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JsonObject answer = switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "PostScanWithTime" -> postScan(q);
            case "DispatchedStopsForLocation" -> stopsNear(q);
            case "Shipments" -> containerShipments(q);
            default -> null;
        };
        int status = answer == null ? 404 : 200;
        byte[] body = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private JsonObject postScan(Map<String, String> q) {
        scans.add(q);
        JsonObject s = shipments.get(q.getOrDefault("barcode", ""));
        JsonObject metadata = new JsonObject();
        if (s != null) {
            String time = switch (q.getOrDefault("scanTypeId", "")) {
                case "1" -> TIMES[0];
                case "4" -> TIMES[1];
                default -> TIMES[2];
            };
            s.addProperty(time, q.get("scantime"));
            metadata.add("shipment", pick(s, "shipmentid", "asnsequence", "routename", "asndealercode",
                    TIMES[0], TIMES[1], TIMES[2]));
        }
        return success("metadata", metadata);
    }

    private JsonObject stopsNear(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        int aid = Integer.parseInt(q.get("aid"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("stops")) {
            JsonObject stop = e.getAsJsonObject();
            if (stop.get("aid").getAsInt() != aid) continue;
            JsonObject row = pick(stop, "deliveryid", "sequence", "dealercode", "dealername", "address1", "dealership");
            row.addProperty("distance", miles(lat, lng, stop.get("lat").getAsDouble(), stop.get("lng").getAsDouble()));
            rows.add(row);
        }
        rows.sort(Comparator.comparingDouble(r -> r.get("distance").getAsDouble()));
        JsonArray rowdata = new JsonArray();
        rows.forEach(rowdata::add);
        return success("rowdata", rowdata);
    }

    private JsonObject containerShipments(Map<String, String> q) {
        String shuttle = q.getOrDefault("shuttlename", "");
        int id = Integer.parseInt(q.getOrDefault("dispatchid", "0"));
        JsonObject found;
        String name = shuttle;
        if (shuttle.isEmpty()) {
            found = find("stops", "deliveryid", String.valueOf(id));
            if (found != null) name = found.get("dealername").getAsString();
        } else if (shuttle.equals("rack")) {
            found = find("racks", "id", String.valueOf(id));
            name = "Rack " + id;
        } else {
            found = find("shuttles", "name", shuttle);
        }
        if (found == null) return result("NOT FOUND");
        JsonArray list = new JsonArray();
        for (JsonElement sid : found.getAsJsonArray("shipments")) {
            list.add(pick(shipments.get(sid.getAsString()), "shipmentid", TIMES[0], TIMES[1], TIMES[2]));
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("containername", name);
        metadata.add("shipments", list);
        return success("metadata", metadata);
    }

    private JsonObject find(String array, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, from.get(k).deepCopy());
        return o;
    }

    private static JsonObject result(String result) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        return o;
    }

    private static JsonObject success(String key, JsonElement value) {
        JsonObject o = result("SUCCESS");
        o.add(key, value);
        return o;
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int bound = new LogisticsServer(Path.of("stubs/host/stubs/logistics.json")).start(port);
        System.out.println("LogisticsServer listening on 127.0.0.1:" + bound);
        System.out.println("Proxy and trust settings: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + bound
                + " -Djavax.net.ssl.trustStore=" + keyStoreFile + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }
}
