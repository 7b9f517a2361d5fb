package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.sqlite.SQLiteConfig;

/**
 * The older screens' endpoints (net.ixrivan.fensator.*, LoginUtils) on the server stand-in, at
 * its address:
 * <ul>
 * <li>GET modules: {"modules":[{"name","version","url"}]}, one entry per bundle; the older screens
 * keep each series in a bundle of its own, named &lt;module code&gt;_&lt;series sort_order&gt; as in
 * the app's assets/modules.plist; version = the module's zipVersion;</li>
 * <li>GET bundles/&lt;bundle&gt;.zip: the bundle, built from the content database with ModuleZips'
 * placeholder pictures, first entry its folder &lt;bundle&gt;.bundle/, holding labels.plist (format:
 * net.ixrivan.fensator.parser.PlistLoader), &lt;bundle&gt;-images-NNNN.jpg (default contrast, NNNN
 * = 1.. in the series), &lt;contrast&gt;/&lt;bundle&gt;-images-NNNN.jpg for the other contrasts and
 * &lt;layer&gt;/&lt;bundle&gt;-images-NNNN.png for the label layers;</li>
 * <li>GET login (login, password, device): a licence server that always refuses: it answers the
 * fields the app reads (name, expire a year on, hash, timestamp, uid, signature) with an empty
 * hash and an empty signature, so that no licence checks.</li>
 * </ul>
 * Tests read the counters through {@link #of}.
 */
public final class OlderScreensEndpoints {
    private static final String LAYOUT = "older1";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<StandInServer, OlderScreensEndpoints> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final StandInServer server;
    private final Map<String, Path> zips = new LinkedHashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();
    private final List<String> logins = new CopyOnWriteArrayList<>();

    private OlderScreensEndpoints(StandInServer server, Path database, Path zipDir) throws IOException {
        this.server = server;
        Files.createDirectories(zipDir);
        Path stamp = zipDir.resolve("stamp");
        String digest = LAYOUT + ":" + ModuleZips.digest(database);
        boolean fresh = Files.exists(stamp) && digest.equals(Files.readString(stamp));
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        try (Connection db = config.createConnection("jdbc:sqlite:" + database.toAbsolutePath())) {
            for (Object[] module : ModuleZips.rows(db, "SELECT _id, ixrivan_code, zipVersion FROM module ORDER BY _id"))
                for (Object[] series : ModuleZips.rows(db, "SELECT _id, sort_order, canvas_width, canvas_height, background_color"
                        + " FROM series WHERE module_id = ? ORDER BY sort_order", module[0])) {
                    String bundle = module[1] + "_" + series[1];
                    Path zip = zipDir.resolve(bundle + ".zip");
                    if (!fresh || !Files.exists(zip))
                        ModuleZips.write(zip, entries(db, bundle, ((Number) module[0]).intValue(), series));
                    zips.put(bundle, zip);
                    versions.put(bundle, ((Number) module[2]).intValue());
                }
        } catch (SQLException e) {
            throw new IOException("Cannot read " + database, e);
        }
        Files.writeString(stamp, digest);
    }

    /** Answers the older screens' paths on the stand-in's server. */
    static void register(StandInServer server, HttpServer http, Path database, Path zipDir) throws IOException {
        OlderScreensEndpoints endpoints = new OlderScreensEndpoints(server, database, zipDir.resolve("older"));
        http.createContext("/modules", endpoints::modules);
        http.createContext("/bundles/", endpoints::bundle);
        http.createContext("/login", endpoints::login);
        BY_SERVER.put(server, endpoints);
    }

    /** The older screens' endpoints of a running stand-in. */
    public static OlderScreensEndpoints of(StandInServer server) {
        return BY_SERVER.get(server);
    }

    /** How many bundle zips were served. */
    public int downloads() {
        return downloads.values().stream().mapToInt(AtomicInteger::get).sum();
    }

    /** The zip served for a bundle, or null. */
    public Path zip(String bundle) {
        return zips.get(bundle);
    }

    /** The logins received, in order. */
    public List<String> logins() {
        return logins;
    }

    private void modules(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> modules = new ArrayList<>();
        for (String bundle : zips.keySet())
            modules.add(Map.of("name", bundle, "version", versions.get(bundle), "url", server.address() + "bundles/" + bundle + ".zip"));
        send(exchange, 200, "application/json", JSON.writeValueAsBytes(Map.of("modules", modules)));
    }

    private void bundle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/bundles/(.*)\\.zip$", "$1");
        if (!zips.containsKey(name)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/zip", Files.readAllBytes(zips.get(name)));
        downloads.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
    }

    private void login(HttpExchange exchange) throws IOException {
        String login = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&"))
            if (pair.startsWith("login="))
                login = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        logins.add(login);
        long now = System.currentTimeMillis() / 1000;
        send(exchange, 200, "application/json", JSON.writeValueAsBytes(Map.of("name", login, "expire", String.valueOf(now + 365 * 24 * 3600),
            "hash", "", "timestamp", now, "uid", 1, "signature", "")));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The entries of one bundle's zip, folders before their files. */
    private static Map<String, byte[]> entries(Connection db, String bundle, int moduleId, Object[] series) throws SQLException, IOException {
        int width = ((Number) series[2]).intValue();
        int height = ((Number) series[3]).intValue();
        Color background = ModuleZips.colour((String) series[4]);
        String folder = bundle + ".bundle/";
        Map<String, byte[]> entries = new TreeMap<>();
        entries.put(folder, new byte[0]);

        List<Map<String, Object>> contrasts = new ArrayList<>();
        for (Object[] contrast : ModuleZips.rows(db, "SELECT ixrivan_code, name_id FROM contrast WHERE series_id = ? ORDER BY sort_order", series[0])) {
            String id = "contraste_".equals(contrast[0]) ? "contraste_default" : (String) contrast[0];
            contrasts.add(dict("id", id, "value", id, "name", names(db, contrast[1])));
        }
        Map<Integer, Map<String, Object>> categories = new LinkedHashMap<>();
        List<Object> topCategories = new ArrayList<>();
        Map<String, String> layers = new LinkedHashMap<>();
        for (Object[] filter : ModuleZips.rows(db, "SELECT f._id, f.parent_id, f.name_id, f.layer, f.category, i.name FROM filter f"
                + " LEFT JOIN icon i ON i._id = f.icon_id WHERE f.module_id = ? ORDER BY f.parent_id IS NOT NULL, f.sort_order", moduleId)) {
            Map<String, Object> category = dict("id", filter[0], "key", filter[4], "icon", filter[5], "name", names(db, filter[2]),
                "labels", new ArrayList<>(), "subcategories", new ArrayList<>());
            categories.put(((Number) filter[0]).intValue(), category);
            if (filter[1] == null)
                topCategories.add(category);
            else
                ((List<Object>) categories.get(((Number) filter[1]).intValue()).get("subcategories")).add(category);
            if (filter[3] != null)
                for (String layer : ((String) filter[3]).split(","))
                    layers.put(layer, (String) filter[4]);
        }
        Map<Integer, Map<String, Object>> labels = new LinkedHashMap<>();
        List<Object[]> slices = ModuleZips.rows(db, "SELECT _id FROM slice WHERE series_id = ? ORDER BY sort_order", series[0]);
        for (int i = 1; i <= slices.size(); i++) {
            String name = String.format("%s-images-%04d", bundle, i);
            entries.put(folder + name + ".jpg", ModuleZips.jpeg(ModuleZips.picture(width, height, background, i, 0)));
            for (int c = 1; c < contrasts.size(); c++) {
                entries.put(folder + contrasts.get(c).get("id") + "/", new byte[0]);
                entries.put(folder + contrasts.get(c).get("id") + "/" + name + ".jpg", ModuleZips.jpeg(ModuleZips.picture(width, height, background, i, c)));
            }
            Map<String, int[]> spots = new HashMap<>();
            for (Object[] point : ModuleZips.rows(db, "SELECT p.structure_id, p.filter_id, p.x_pixel, p.y_pixel, p.color, f.layer FROM point p"
                    + " JOIN filter f ON f._id = p.filter_id WHERE p.slice_id = ? ORDER BY p.priority", slices.get(i - 1)[0])) {
                int id = ((Number) point[0]).intValue();
                if (!labels.containsKey(id)) {
                    labels.put(id, dict("id", id, "key", String.valueOf(id), "color", point[4], "name", names(db, id), "points", new TreeMap<>()));
                    ((List<Object>) categories.get(((Number) point[1]).intValue()).get("labels")).add(id);
                }
                ((Map<String, Object>) labels.get(id).get("points")).put(String.valueOf(i), List.of(point[2], point[3]));
                if (point[5] != null)
                    for (String layer : ((String) point[5]).split(","))
                        spots.putIfAbsent(layer, new int[]{((Number) point[2]).intValue(), ((Number) point[3]).intValue()});
            }
            int l = 0;
            for (String layer : layers.keySet()) {
                entries.put(folder + layer + "/", new byte[0]);
                int[] spot = spots.getOrDefault(layer, new int[]{width / 4 + l * width / 8, height / 4});
                entries.put(folder + layer + "/" + name + ".png", ModuleZips.png(ModuleZips.layer(width, height, spot, l++)));
            }
        }
        List<Object> layerList = new ArrayList<>();
        layers.forEach((layer, category) -> layerList.add(dict("category", category, "folder", layer)));
        Map<String, Object> root = dict("background", series[4], "anchors", List.of(0, width), "contrasts", contrasts,
            "layers", layerList, "categories", topCategories, "labels", new ArrayList<>(labels.values()));
        // Apple's serializer also writes a DOCTYPE line after the XML declaration. This writer
        // leaves that line out and goes straight to the plist element.
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
        plist(plist, root);
        entries.put(folder + "labels.plist", plist.append("\n</plist>\n").toString().getBytes(StandardCharsets.UTF_8));
        return entries;
    }

    /** The names of a translation key by lower-case language code; "la" falls back to English. */
    private static Map<String, Object> names(Connection db, Object key) throws SQLException {
        Map<String, Object> names = new TreeMap<>();
        for (Object[] row : ModuleZips.rows(db, "SELECT l.lang, t.value FROM translation t JOIN language l ON l._id = t.lang_id"
                + " WHERE t.ixrivan_key = ?", key))
            names.put(((String) row[0]).toLowerCase(), row[1]);
        names.putIfAbsent("la", names.get("en"));
        return names;
    }

    private static Map<String, Object> dict(Object... keysAndValues) {
        Map<String, Object> dict = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return dict;
    }

    /** Writes a value as Apple's XML property list. */
    private static void plist(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append("<dict>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null)
                    continue;
                out.append("<key>").append(escape(entry.getKey())).append("</key>");
                plist(out, entry.getValue());
            }
            out.append("</dict>\n");
        } else if (value instanceof List) {
            out.append("<array>");
            for (Object item : (List<?>) value)
                plist(out, item);
            out.append("</array>");
        } else if (value instanceof Number) {
            // Every Number is written as an integer element through longValue, so 2.5 comes out as
            // the integer 2. Apple's format would write a real element for it.
            out.append("<integer>").append(((Number) value).longValue()).append("</integer>");
        } else {
            // Anything that is not a map, list or number, Booleans included, becomes a string
            // element, so true is written as the string "true". Apple's format has its own true
            // and false elements for this.
            out.append("<string>").append(escape(value)).append("</string>");
        }
    }

    private static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
