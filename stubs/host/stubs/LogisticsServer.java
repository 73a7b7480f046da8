// Stands in for the logistics web service the app calls at http://logistics.example/logistics1.asmx/:
// a small working replacement on loopback that does the real work from the data file (reached via http.proxyHost/Port).
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class LogisticsServer {
    private static final String[] TIMES = {"deliveredtimestamp", "outboundscantimestamp", "inboundscantimestamp"};
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final JsonObject data;
    private final Map<String, JsonObject> shipments = new HashMap<>();
    private final List<Map<String, String>> scans = new ArrayList<>();
    private HttpServer server;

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

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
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

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int bound = new LogisticsServer(Path.of("stubs/host/stubs/logistics.json")).start(port);
        System.out.println("LogisticsServer listening on 127.0.0.1:" + bound);
        System.out.println("Proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + bound);
    }
}
