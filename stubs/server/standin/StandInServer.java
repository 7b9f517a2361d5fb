package standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's web server: the JDK's in-process HTTP server (com.sun.net.httpserver) on
 * a loopback port of 127.0.0.1, doing the real work of each endpoint that WebGateway calls under
 * {@code <server_address><lang>/mobile/} (any lang):
 * <ul>
 * <li>POST modulesTotalSize/2 (modulesVersion = JSON {code: version}, muid): {"data": the summed
 * byte sizes of the listed modules' zips}; a code it has no module for adds nothing;</li>
 * <li>POST dataurlfromname/2 (EAVersion, muid, moduleName): {"data": base64(AES/CBC(zlib([{"zip_src":
 * url}])))}, the inverse of WebGateway.readResponse(.., true); an unknown module answers 404;</li>
 * <li>GET zips/&lt;code&gt;.zip (the zip_src url): the zip, built by ModuleZips from the content
 * database the build makes, with placeholder images;</li>
 * <li>POST register/2 (Login, Email, Password, nonce, ...): keeps the account and answers its
 * session; a login or email already used is refused;</li>
 * <li>POST authenticate/2 (Login, Password, nonce, Receipt, auto, ...): the session of the account
 * with that login or email and password, else a refusal. A refusal is {"error": message} with
 * HTTP 200, a session is the JSON UserSession.parseResponse reads: always a member, with no
 * subscription, no premium and no pack (no access00N, no signature);</li>
 * <li>POST getavailablesubscription/2 (nonce, ...): {"nonce", "data": {"productID"}}: it holds no
 * key, so the offer goes unsigned and the app refuses it;</li>
 * <li>GET c/&lt;status&gt;?user=..&amp;brand=..&amp;device=.. at the root (the capping call, its
 * "capping_address" setting pointed at {@link #address()}): keeps the device's status and answers
 * success for a registered user id, else a refusal message.</li>
 * </ul>
 * Tests: {@code StandInServer.start(0)}, point the app's "server_address" preference at
 * {@link #address()}, read the counters, {@link #stop()}.
 * Run alone ({@link #main}) it serves until killed.
 */
public final class StandInServer {
    public static final Path DEFAULT_DATABASE = Paths.get("target/generated-res/raw/fensator");
    public static final Path DEFAULT_ZIPS = Paths.get("target/standin/zips");

    /** One endpoint under &lt;lang&gt;/mobile/: answers the POSTed form with a JSON body. */
    interface Endpoint {
        String answer(Map<String, String> form) throws IOException;
    }

    /** Thrown by an endpoint to answer an HTTP error status. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // WebGateway.readResponse's key and IV literals: the protocol's own encoding.
    private static final byte[] KEY = "KEY_PLACEHOLDER_".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "IV_PLACEHOLDER__".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern ENDPOINT = Pattern.compile("/[^/]+/mobile/(.+)");
    private static final Pattern ZIP = Pattern.compile("/zips/([^/]+)\\.zip");
    private static final Pattern CAPPING = Pattern.compile("/c/([^/]+)");
    /** The one subscription offered. */
    public static final String SUBSCRIPTION = "premium_subscription";
    public static final String LOGIN_USED = "This login is already used.";
    public static final String WRONG_PASSWORD = "Wrong login or password.";
    public static final String UNKNOWN_USER = "Unknown user.";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Path> zips;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> zipDownloads = new ConcurrentHashMap<>();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final Map<String, String> cappingStatus = new ConcurrentHashMap<>();
    private volatile boolean verbose;

    private StandInServer(int port, Path database, Path zipDir) throws IOException {
        zips = ModuleZips.build(database, zipDir);
        endpoints.put("modulesTotalSize/2", this::modulesTotalSize);
        endpoints.put("dataurlfromname/2", this::dataUrlFromName);
        endpoints.put("register/2", this::register);
        endpoints.put("authenticate/2", this::authenticate);
        endpoints.put("getavailablesubscription/2", this::availableSubscription);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        http.createContext("/", this::handle);
        OlderScreensEndpoints.register(this, http, database, zipDir);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0: any free port) with the build's content database. */
    public static StandInServer start(int port) throws IOException {
        return start(port, DEFAULT_DATABASE, DEFAULT_ZIPS);
    }

    public static StandInServer start(int port, Path database, Path zipDir) throws IOException {
        return new StandInServer(port, database, zipDir);
    }

    /** The address to put in the app's "server_address" setting: "http://127.0.0.1:PORT/". */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** How many times the zip of this module was served. */
    public int zipDownloads(String moduleCode) {
        AtomicInteger count = zipDownloads.get(moduleCode);
        return count == null ? 0 : count.get();
    }

    /** How many zips were served in all. */
    public int zipDownloads() {
        return zipDownloads.values().stream().mapToInt(AtomicInteger::get).sum();
    }

    /** How many times an endpoint ("modulesTotalSize/2", ...) was called. */
    public int calls(String endpoint) {
        AtomicInteger count = calls.get(endpoint);
        return count == null ? 0 : count.get();
    }

    /** The last capping status a device sent ("a_<android id>"), or null. */
    public String cappingStatus(String device) {
        return cappingStatus.get(device);
    }

    /** The zip served for a module, or null. */
    public Path zip(String moduleCode) {
        return zips.get(moduleCode);
    }

    private String modulesTotalSize(Map<String, String> form) throws IOException {
        Map<?, ?> versions;
        try {
            versions = JSON.readValue(required(form, "modulesVersion"), Map.class);
        } catch (JsonProcessingException e) {
            throw new Refusal(400, "modulesVersion is no JSON object");
        }
        long total = 0;
        for (Object code : versions.keySet()) {
            Path zip = zips.get(String.valueOf(code));
            if (zip != null)
                total += Files.size(zip);
        }
        return "{\"data\":" + total + "}";
    }

    private String dataUrlFromName(Map<String, String> form) throws IOException {
        String code = required(form, "moduleName");
        if (!zips.containsKey(code))
            throw new Refusal(404, "No module " + code);
        String url = address() + "zips/" + code + ".zip";
        return JSON.writeValueAsString(Map.of("data", seal(JSON.writeValueAsString(List.of(Map.of("zip_src", url))))));
    }

    /** An account register/2 keeps. */
    private static final class Account {
        final int id;
        final String login;
        final String email;
        final String password;

        Account(int id, String login, String email, String password) {
            this.id = id;
            this.login = login;
            this.email = email;
            this.password = password;
        }
    }

    private synchronized String register(Map<String, String> form) throws IOException {
        String login = required(form, "Login");
        String email = required(form, "Email");
        String password = required(form, "Password");
        required(form, "nonce");
        for (Account account : accounts) {
            if (account.login.equalsIgnoreCase(login) || account.email.equalsIgnoreCase(email))
                return refusal(LOGIN_USED);
        }
        Account account = new Account(1000 + accounts.size(), login, email, password);
        accounts.add(account);
        return session(account);
    }

    private String authenticate(Map<String, String> form) throws IOException {
        String login = form.get("Login");
        String password = form.get("Password");
        required(form, "nonce");
        for (Account account : accounts) {
            if (login != null && (account.login.equalsIgnoreCase(login) || account.email.equalsIgnoreCase(login))
                    && account.password.equals(password))
                return session(account);
        }
        return refusal(WRONG_PASSWORD);
    }

    /** A member's session: no expire date, no subscription, no premium, no pack. */
    private static String session(Account account) throws IOException {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("userId", account.id);
        session.put("state", "MEMBER");
        session.put("email", account.email);
        session.put("name", account.login);
        session.put("token", Integer.toHexString(new SecureRandom().nextInt()));
        session.put("time", System.currentTimeMillis() / 1000L);
        session.put("institution", 0);
        session.put("preventSubscription", 0);
        return JSON.writeValueAsString(session);
    }

    private static String refusal(String message) throws IOException {
        return JSON.writeValueAsString(Map.of("error", message));
    }

    private String availableSubscription(Map<String, String> form) throws IOException {
        return JSON.writeValueAsString(Map.of("nonce", required(form, "nonce"), "data", Map.of("productID", SUBSCRIPTION)));
    }

    /** The capping call: keeps the device's status; success only for a registered user id. */
    private String capping(String status, Map<String, String> form) throws IOException {
        String user = required(form, "user");
        cappingStatus.put(required(form, "device"), status);
        boolean known = false;
        for (Account account : accounts) {
            known |= String.valueOf(account.id).equals(user);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", known);
        answer.put("block", false);
        answer.put("message", known ? "" : UNKNOWN_USER);
        answer.put("pause", false);
        answer.put("determined", known);
        answer.put("whitelisted", false);
        return JSON.writeValueAsString(answer);
    }

    /** zlib-deflates, encrypts with the protocol's AES key and IV, and base64-encodes. */
    static String seal(String text) {
        try {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.getEncoder().encodeToString(cipher.doFinal(deflated.toByteArray()));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        try {
            Matcher endpoint = ENDPOINT.matcher(path);
            Matcher zip = ZIP.matcher(path);
            Matcher capping = CAPPING.matcher(path);
            if (endpoint.matches() && endpoints.containsKey(endpoint.group(1))) {
                if (!"POST".equals(method))
                    throw new Refusal(405, "POST only");
                calls.computeIfAbsent(endpoint.group(1), k -> new AtomicInteger()).incrementAndGet();
                byte[] body = endpoints.get(endpoint.group(1)).answer(form(exchange)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (zip.matches() && zips.containsKey(zip.group(1))) {
                if (!"GET".equals(method))
                    throw new Refusal(405, "GET only");
                Path file = zips.get(zip.group(1));
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
                zipDownloads.computeIfAbsent(zip.group(1), k -> new AtomicInteger()).incrementAndGet();
            } else if (capping.matches()) {
                if (!"GET".equals(method))
                    throw new Refusal(405, "GET only");
                calls.computeIfAbsent("c/" + capping.group(1), k -> new AtomicInteger()).incrementAndGet();
                byte[] body = capping(capping.group(1), form(exchange)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                throw new Refusal(404, "Not found");
            }
        } catch (IOException | RuntimeException e) {
            status = e instanceof Refusal ? ((Refusal) e).status : 500;
            byte[] body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            try {
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            } catch (IOException ignored) {
                // headers already sent or the client went away
            }
        } finally {
            exchange.close();
            if (verbose)
                System.out.println(method + " " + path + " -> " + status);
        }
    }

    /** The form fields of a POST body (application/x-www-form-urlencoded) and of the query. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query + "&") + body).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String required(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null)
            throw new Refusal(400, "Missing " + name);
        return value;
    }

    /**
     * Arguments: [port] [content database] [zip folder]; the port may also be given as the system
     * property standin.port (under mvn exec:java, since -Dexec.args would also reach the build's
     * own exec step), default 8181. Serves until killed.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8181")),
                args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATABASE,
                args.length > 2 ? Paths.get(args[2]) : DEFAULT_ZIPS);
        server.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Server stand-in at " + server.address() + " serving " + server.zips.keySet());
        System.out.println("Set the app's \"server_address\" setting to " + server.address());
        new CountDownLatch(1).await();
    }
}
