/*
 * Each exchange has its body read, gunzipped when Content-Encoding is gzip, and is logged to
 * requests. It is then routed while holding the instance lock, the same lock the synchronized test
 * methods take. route returns a JSON body, where null means 204, or throws Reply for any other
 * status. A RuntimeException while routing becomes a 400 with a message object.
 */
package com.almeren.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the outside servers the app and its SDK talk to, which cannot be had here: the
 * panel REST server (R.string.host_name, http://localhost:18765/api/v2/, app and SDK endpoints,
 * and the impression ping R.string.impression_ping_url), tiny.cc (R.string.tinycc_base_url,
 * .../tiny/api/3/) and the zone tiles and geometry files (R.string.zone_tile_url,
 * .../zoning_data/tiles_r58/, and .../geo/ named by the client config). It runs in-process on
 * localhost:18765 (JDK HttpServer), keeps its state in memory, seeded from
 * stubs/server/data/seed.json, and computes every answer from the request and that state.
 *
 * API for tests and the start command (all on the instance that start() returns):
 * - PanelServer.start(): starts it, idempotent. Under Robolectric each sandbox (e.g. another
 *   GraphicsMode) has its own copy of this class; the copy whose start() ran last serves the port,
 *   so call PanelServer.start().reset() in each test's @Before.
 * - reset(): drops all state and seeds it again from the data file.
 * - addMember(identifier, email, password): a member account (as POST user makes it).
 * - addPanelUser(user or null, panelId, email, status, earnings): a panel user of a member; with a
 *   null user it waits for panel_user/search to find it by email or phone.
 * - addQuestion(panelId, json): one more survey question (QuestionDTO form, plus "points").
 * - award(panelUser, awardType, points): points with their usage entry, as an answer gives them.
 * - user(identifier), panelUser(id), panelUsers(user), panel(id), prize(panelId, prizeId): state.
 * - results the app leaves: answers, usage, payouts, syncs, devices, impressions, passwordResets,
 *   emailVerifications, shortLinks (hash to long URL), requests ("METHOD /path?query" in order);
 *   on a User: demographic, eulaOptIn, marketingEmailOptIn, countryCode, deviceUser.
 * Data files: seed.json (panels with prizes, questions, eula, clientConfig), tiles/<tile>.json,
 * geo/<file>. "{base}" in seed values is replaced by base() (http://localhost:18765/).
 */
public final class PanelServer {

    public static final int PORT = 18765;
    private static final String API = "/api/v2/";
    private static final Gson GSON = new Gson();
    private static PanelServer instance;

    public static class User {
        public long id;
        public String identifier;
        public String email;
        public String phone;
        public String password;
        public boolean emailVerified;
        public boolean emailOptIn;
        public boolean deviceUser;
        public Boolean marketingEmailOptIn;
        public String countryCode;
        public JsonObject demographic;
        public JsonObject eulaOptIn;
    }

    /** Field names are PanelUserDTO's; transient ones stay on the server. */
    public static class PanelUser {
        public String identifier;
        public String panelIdentifier;
        public String status;
        public long createDate;
        public long activeDate;
        public Double earnings = 0.0;
        public int withdrawals;
        public String email;
        public String phone;
        public String distributionPlatform;
        public String notificationType;
        public long userId;
        public long lastAwardTimestamp;
        public int refCountAllDirect;
        public int refCountMonthDirect;
        public double refCreditAllDirect;
        public double refCreditMonthDirect;
        public transient Integer lastVersion;
        public transient Set<String> answered = new LinkedHashSet<>();

        public int points() {
            return (int) Math.floor(earnings - withdrawals);
        }
    }

    public static class Answer {
        public String panelUserId;
        public String questionIdentifier;
        public List<String> choice;
        public JsonArray attribute;
    }

    /** Field names are UsageDTO's. */
    public static class Usage {
        public String panelId;
        public String panelUserId;
        public String date;
        public String awardType;
        public int locationHours;
        public double rate;
        public transient long time;
    }

    /** Field names are PayoutDTO's. */
    public static class Payout {
        public String id;
        public String panelId;
        public String panelUserId;
        public int amount;
        public String status;
        public String type;
        public String frequentFlyerNumber;
        public String name;
        public String street1;
        public String street2;
        public String city;
        public String state;
        public String zip;
        public long createdDate;
        public String email;
        public Integer panelPrizeId;
        public transient int prizeId;
        public transient int quantity;
    }

    public static class Sync {
        public long userId;
        public boolean gzip;
        public JsonObject body;
    }

    private static class Reply extends Exception {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final String RUNNING = "almeren.stub.server";
    private AutoCloseable closer;
    private JsonObject seed;
    private long nextId;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, PanelUser> panelUsers = new LinkedHashMap<>();
    public final Map<String, JsonObject> panels = new LinkedHashMap<>();
    public final List<JsonObject> questions = new CopyOnWriteArrayList<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    public final List<Answer> answers = new CopyOnWriteArrayList<>();
    public final List<Usage> usage = new CopyOnWriteArrayList<>();
    public final List<Payout> payouts = new CopyOnWriteArrayList<>();
    public final List<Sync> syncs = new CopyOnWriteArrayList<>();
    public final List<JsonObject> devices = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> impressions = new CopyOnWriteArrayList<>();
    public final List<String> passwordResets = new CopyOnWriteArrayList<>();
    public final List<String> emailVerifications = new CopyOnWriteArrayList<>();
    public final Map<String, String> shortLinks = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Robolectric loads this class once per sandbox, so the JVM-wide handle of the running server
     * (an AutoCloseable, a type all class loaders share) lives in the system properties; the
     * instance of the sandbox that calls start() takes the port over.
     */
    public static synchronized PanelServer start() {
        if (instance == null) {
            instance = new PanelServer();
        }
        if (instance.closer == null || System.getProperties().get(RUNNING) != instance.closer) {
            instance.listen();
        }
        return instance;
    }

    private PanelServer() {
        reset();
    }

    private void listen() {
        Object running = System.getProperties().get(RUNNING);
        try {
            if (running != null) ((AutoCloseable) running).close();
            HttpServer server = null;
            for (int i = 0; server == null; i++) {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                } catch (BindException e) {
                    if (i == 20) throw e;
                    Thread.sleep(100);
                }
            }
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "panel-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            HttpServer started = server;
            closer = () -> started.stop(0);
            System.getProperties().put(RUNNING, closer);
        } catch (Exception e) {
            throw new IllegalStateException("stub server cannot start on port " + PORT, e);
        }
    }

    public String base() {
        return "http://localhost:" + PORT + "/";
    }

    public synchronized void reset() {
        try {
            String text = new String(Files.readAllBytes(data("seed.json").toPath()), StandardCharsets.UTF_8);
            seed = parse(text.replace("{base}", base())).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        nextId = 1000;
        users.clear();
        panelUsers.clear();
        panels.clear();
        questions.clear();
        refreshTokens.clear();
        tokens.clear();
        answers.clear();
        usage.clear();
        payouts.clear();
        syncs.clear();
        devices.clear();
        impressions.clear();
        passwordResets.clear();
        emailVerifications.clear();
        shortLinks.clear();
        requests.clear();
        for (JsonElement p : seed.getAsJsonArray("panels")) {
            panels.put(p.getAsJsonObject().get("identifier").getAsString(), p.getAsJsonObject());
        }
        for (JsonElement q : seed.getAsJsonArray("questions")) {
            questions.add(q.getAsJsonObject());
        }
    }

    private static File data(String name) {
        return new File(System.getProperty("stub.data", "stubs/server/data"), name);
    }

    // ---- test API ----

    public synchronized User addMember(String identifier, String email, String password) {
        User u = new User();
        u.id = nextId++;
        u.identifier = identifier;
        u.email = email;
        u.password = password;
        users.put(identifier, u);
        return u;
    }

    public synchronized PanelUser addPanelUser(User user, String panelId, String email, String status, double earnings) {
        PanelUser pu = new PanelUser();
        pu.identifier = Long.toString(nextId++);
        pu.panelIdentifier = panelId;
        pu.userId = user == null ? 0 : user.id;
        pu.email = email;
        pu.status = status;
        pu.earnings = earnings;
        pu.createDate = System.currentTimeMillis();
        pu.activeDate = "ACTIVE".equals(status) ? pu.createDate : 0;
        pu.distributionPlatform = "ANDROID";
        panelUsers.put(pu.identifier, pu);
        return pu;
    }

    public synchronized JsonObject addQuestion(String panelId, String json) {
        JsonObject q = parse(json).getAsJsonObject();
        q.addProperty("panelId", panelId);
        questions.add(q);
        return q;
    }

    public synchronized User user(String identifier) {
        return users.get(identifier);
    }

    public synchronized PanelUser panelUser(String id) {
        return panelUsers.get(id);
    }

    public synchronized List<PanelUser> panelUsers(User user) {
        List<PanelUser> result = new ArrayList<>();
        for (PanelUser pu : panelUsers.values()) {
            if (pu.userId == user.id) result.add(pu);
        }
        return result;
    }

    public synchronized JsonObject panel(String id) {
        return panels.get(id);
    }

    public synchronized JsonObject prize(String panelId, int prizeId) {
        for (JsonElement e : panels.get(panelId).getAsJsonArray("prizes")) {
            if (e.getAsJsonObject().get("prizeId").getAsInt() == prizeId) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code;
        String body;
        try {
            byte[] raw = readBody(ex);
            synchronized (this) {
                String query = ex.getRequestURI().getRawQuery();
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query));
                body = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), query(query), raw);
            }
            code = body == null ? 204 : 200;
        } catch (Reply r) {
            code = r.code;
            body = r.body;
        } catch (RuntimeException e) {
            code = 400;
            body = error(e.toString());
        }
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (out.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, code == 204 || code == 304 || out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    @SuppressWarnings("deprecation")
    private static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o.toString();
    }

    private static Reply fail(int code, String message) {
        return new Reply(code, error(message));
    }

    private String route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] raw) throws Reply {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String text = new String(raw, StandardCharsets.UTF_8);
        if (path.startsWith("/tiny/api/3/") && method.equals("POST") && path.endsWith("/urls")) {
            return shorten(auth, text);
        }
        if (path.startsWith("/t/") && shortLinks.containsKey(path.substring(3))) {
            ex.getResponseHeaders().set("Location", shortLinks.get(path.substring(3)));
            throw new Reply(302, null);
        }
        if (path.startsWith("/zoning_data/tiles_r58/")) {
            return file("tiles/" + path.substring(path.lastIndexOf('/') + 1) + ".json", null);
        }
        if (path.startsWith("/geo/")) {
            return file(path.substring(1), ex);
        }
        if (!path.startsWith(API)) throw fail(404, "no such path " + path);
        String p = method + " " + path.substring(API.length());
        String[] seg = path.substring(API.length()).split("/");

        // No user needed
        switch (p) {
            case "POST user": return createUser(text);
            case "GET user/password_reset":
                passwordResets.add(q.get("e"));
                if (!users.containsKey(q.get("e"))) throw fail(404, "no such user");
                return null;
            case "POST panelist": return createPanelist(text);
            case "POST user/me/refresh_token": {
                User u = basic(auth);
                if (u == null) throw fail(401, "basic credentials needed");
                return token(refreshTokens, u);
            }
            case "POST user/me/token": {
                Long id = auth != null && auth.startsWith("PFRESH ") ? refreshTokens.get(auth.substring(7)) : null;
                if (id == null) throw fail(401, "valid PFRESH needed");
                return token(tokens, userById(id));
            }
            case "GET eula": return seed.get("eula").toString();
            default:
        }

        // Basic is checked wherever it is sent; only user/me takes it in place of a PTOK.
        User me = basic(auth);
        if (me == null || !p.equals("GET user/me")) {
            Long id = auth != null && auth.startsWith("PTOK ") ? tokens.get(auth.substring(5)) : null;
            if (id == null) throw fail(401, "valid PTOK needed");
            me = userById(id);
        }
        switch (p) {
            case "GET user/me":
            case "GET user/me/info": return userJson(me).toString();
            case "PUT user/me": return updateUser(me, text);
            case "GET sync/impression":
                impressions.add(q);
                return null;
            case "GET user/me/email_verification":
                emailVerifications.add(me.email);
                return null;
            case "PUT user/me/email_subscriptions": {
                JsonObject o = parse(text).getAsJsonObject();
                if (o.has("marketingEmailOptIn")) {
                    me.marketingEmailOptIn = o.get("marketingEmailOptIn").getAsBoolean();
                    me.emailOptIn = me.marketingEmailOptIn;
                }
                if (o.has("countryCode")) me.countryCode = o.get("countryCode").getAsString();
                return null;
            }
            case "GET user/me/demographic":
                if (me.demographic == null) throw fail(404, "no demographics");
                return me.demographic.toString();
            case "PUT user/me/demographic":
                me.demographic = parse(text).getAsJsonObject();
                return null;
            case "GET user/me/user_eula": {
                JsonObject o = new JsonObject();
                o.add("eula", seed.get("eula"));
                JsonObject optIn = me.eulaOptIn;
                if (optIn == null) {
                    optIn = new JsonObject();
                    optIn.add("eulaVersion", seed.getAsJsonObject("eula").get("version"));
                    optIn.addProperty("state", "PENDING");
                    optIn.addProperty("pipeline", "DIALOG");
                }
                o.add("eulaOptIn", optIn);
                return o.toString();
            }
            case "POST user/me/optin":
                me.eulaOptIn = parse(text).getAsJsonObject();
                return null;
            case "GET user/client_config": {
                JsonObject o = new JsonObject();
                o.addProperty("id", me.id);
                o.addProperty("userId", me.id);
                o.add("attribute", seed.get("clientConfig"));
                return o.toString();
            }
            case "POST user/me/device": {
                JsonObject d = parse(text).getAsJsonObject();
                d.addProperty("userId", me.id);
                devices.add(d);
                return null;
            }
            case "POST sync": {
                Sync s = new Sync();
                s.userId = me.id;
                s.gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
                s.body = parse(text).getAsJsonObject();
                syncs.add(s);
                return null;
            }
            case "GET panel_user": {
                JsonArray a = new JsonArray();
                for (PanelUser pu : panelUsers(me)) a.add(GSON.toJsonTree(pu));
                return a.toString();
            }
            case "GET panel_user/search": return search(me, q);
            case "GET user/me/survey_question":
                for (PanelUser pu : panelUsers(me)) {
                    JsonObject next = "ACTIVE".equals(pu.status) ? nextQuestion(pu) : null;
                    if (next != null) return next.toString();
                }
                return null;
            default:
        }
        if (seg.length < 2 || !seg[0].equals("panel_user")) throw fail(404, "no such path " + path);
        PanelUser pu = panelUsers.get(seg[1]);
        if (pu == null || pu.userId != me.id) throw fail(404, "no such panel user " + seg[1]);
        String rest = method + " " + (seg.length > 2 ? seg[2] : "");
        switch (rest) {
            case "GET ": return GSON.toJson(pu);
            case "PUT ": return updatePanelUser(me, pu, q);
            case "GET survey_question": {
                JsonObject next = nextQuestion(pu);
                return next == null ? null : next.toString();
            }
            case "POST survey_question": return answer(pu, text);
            case "POST prize": return redeem(pu, Integer.parseInt(seg[3]), Integer.parseInt(q.get("quantity")), text);
            case "GET prize": return prizes(pu);
            case "GET usage": {
                JsonArray a = new JsonArray();
                for (Usage u : usage) {
                    if (u.panelUserId.equals(pu.identifier) && inRange(u.time, q)) a.add(GSON.toJsonTree(u));
                }
                return a.toString();
            }
            case "GET payout": {
                JsonArray a = new JsonArray();
                for (Payout po : payouts) {
                    if (po.panelUserId.equals(pu.identifier) && inRange(po.createdDate, q)) a.add(GSON.toJsonTree(po));
                }
                return a.toString();
            }
            default: throw fail(404, "no such path " + path);
        }
    }

    private String file(String name, HttpExchange ex) throws Reply {
        File f = data(name);
        if (!f.isFile() || name.contains("..")) throw fail(404, "no such file " + name);
        try {
            byte[] bytes = Files.readAllBytes(f.toPath());
            if (ex != null) {
                String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "\"";
                ex.getResponseHeaders().set("ETag", etag);
                if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) throw new Reply(304, null);
            }
            return new String(bytes, StandardCharsets.UTF_8).replace("{base}", base());
        } catch (IOException e) {
            throw fail(500, e.toString());
        }
    }

    // ---- accounts and tokens ----

    private User basic(String auth) throws Reply {
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] idPw = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        User u = users.get(idPw[0]);
        if (u == null || idPw.length < 2 || !idPw[1].equals(u.password)) throw fail(401, "wrong identifier or password");
        return u;
    }

    private User userById(long id) throws Reply {
        for (User u : users.values()) {
            if (u.id == id) return u;
        }
        throw fail(401, "user is gone");
    }

    private static String token(Map<String, Long> store, User u) {
        String t = UUID.randomUUID().toString();
        store.put(t, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("authenticationToken", t);
        o.addProperty("expiresAt", System.currentTimeMillis() + 86400000L);
        return o.toString();
    }

    private static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("identifier", u.identifier);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        o.addProperty("emailVerified", u.emailVerified);
        o.addProperty("emailOptIn", u.emailOptIn);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private String createUser(String text) throws Reply {
        JsonObject o = parse(text).getAsJsonObject();
        String identifier = str(o, "identifier");
        if (identifier == null || str(o, "password") == null) throw fail(400, "identifier and password needed");
        if (users.containsKey(identifier)) throw fail(409, "identifier exists");
        User u = addMember(identifier, str(o, "email"), str(o, "password"));
        u.phone = str(o, "phone");
        u.emailOptIn = o.has("emailOptIn") && o.get("emailOptIn").getAsBoolean();
        throw new Reply(201, null);
    }

    private String updateUser(User me, String text) throws Reply {
        JsonObject o = parse(text).getAsJsonObject();
        String email = str(o, "email");
        String identifier = str(o, "identifier");
        for (User other : users.values()) {
            if (other != me && ((email != null && email.equalsIgnoreCase(other.email))
                    || (identifier != null && identifier.equals(other.identifier)))) {
                throw fail(409, "email taken");
            }
        }
        if (email != null && !email.equalsIgnoreCase(me.email)) {
            me.email = email;
            me.emailVerified = false;
        }
        if (identifier != null && !identifier.equals(me.identifier)) {
            users.remove(me.identifier);
            me.identifier = identifier;
            users.put(identifier, me);
        }
        if (str(o, "password") != null) me.password = str(o, "password");
        if (str(o, "phone") != null) me.phone = str(o, "phone");
        return null;
    }

    private String createPanelist(String text) throws Reply {
        JsonObject o = parse(text).getAsJsonObject();
        JsonObject user = o.getAsJsonObject("user");
        String identifier = str(user, "identifier");
        if (identifier == null || str(user, "password") == null) throw fail(400, "user identifier and password needed");
        if (users.containsKey(identifier)) throw fail(409, "panelist exists");
        User u = addMember(identifier, null, str(user, "password"));
        u.deviceUser = true;
        u.eulaOptIn = o.getAsJsonObject("eulaOptIn");
        if (o.has("device")) {
            JsonObject d = o.getAsJsonObject("device");
            d.addProperty("userId", u.id);
            devices.add(d);
        }
        JsonObject panelUser = o.getAsJsonObject("panelUser");
        if (panelUser != null) {
            PanelUser pu = addPanelUser(u, str(panelUser, "panelIdentifier"), null, "ACTIVE", 0);
            pu.distributionPlatform = str(panelUser, "distributionPlatform");
            pu.notificationType = str(panelUser, "notificationType");
        }
        throw new Reply(201, null);
    }

    // ---- panels ----

    private String search(User me, Map<String, String> q) {
        String email = q.get("e");
        String phone = q.get("p");
        String locale = q.get("locale");
        List<PanelUser> found = new ArrayList<>();
        for (PanelUser pu : panelUsers.values()) {
            boolean mine = pu.userId == me.id || pu.userId == 0;
            boolean match = (email != null && email.equalsIgnoreCase(pu.email)) || (phone != null && !phone.isEmpty() && phone.equals(pu.phone));
            if (mine && (pu.userId == me.id || match) && panels.containsKey(pu.panelIdentifier)) {
                pu.userId = me.id;
                found.add(pu);
            }
        }
        if (found.isEmpty()) {
            for (JsonObject panel : panels.values()) {
                JsonArray locales = panel.getAsJsonArray("locales");
                if (locales == null || locale == null || locales.contains(new JsonPrimitive(locale))) {
                    PanelUser pu = addPanelUser(me, str(panel, "identifier"), email, "REGISTERED", 0);
                    pu.phone = phone;
                    pu.distributionPlatform = q.get("d");
                    found.add(pu);
                }
            }
        }
        JsonArray a = new JsonArray();
        for (PanelUser pu : found) {
            JsonObject pair = new JsonObject();
            pair.add("panelUser", GSON.toJsonTree(pu));
            JsonObject panel = panels.get(pu.panelIdentifier).deepCopy();
            panel.remove("prizes");
            pair.add("panel", panel);
            a.add(pair);
        }
        return a.toString();
    }

    /**
     * REGISTERED joins the panel: DEMOGRAPHIC while the panel needs demographics the member has
     * not given, else the eligibility check. DEMOGRAPHIC moves on once demographics are stored.
     * A panel whose surveys are off ("isSurveyEnabled": false) takes no one on: REGISTERED stays.
     */
    private String updatePanelUser(User me, PanelUser pu, Map<String, String> q) {
        if (q.containsKey("version")) pu.lastVersion = Integer.valueOf(q.get("version"));
        JsonObject panel = panels.get(pu.panelIdentifier);
        boolean needsDemographics = panel != null && panel.has("demographicsRequired") && panel.get("demographicsRequired").getAsBoolean();
        boolean open = panel == null || !panel.has("isSurveyEnabled") || panel.get("isSurveyEnabled").getAsBoolean();
        if (("REGISTERED".equals(pu.status) && open) || "DEMOGRAPHIC".equals(pu.status)) {
            if (needsDemographics && me.demographic == null) {
                pu.status = "DEMOGRAPHIC";
            } else {
                int minAge = panel != null && panel.has("minAge") ? panel.get("minAge").getAsInt() : 0;
                boolean tooYoung = me.demographic != null && me.demographic.has("age") && me.demographic.get("age").getAsInt() < minAge;
                pu.status = tooYoung ? "INELIGIBLE" : "ACTIVE";
                if (!tooYoung) {
                    pu.activeDate = System.currentTimeMillis();
                    if (panel != null && panel.has("signUpBonus") && panel.get("signUpBonus").getAsInt() > 0) {
                        award(pu, "BONUS_SIGN_UP", panel.get("signUpBonus").getAsInt());
                    }
                }
            }
        }
        return GSON.toJson(pu);
    }

    // ---- surveys ----

    private JsonObject nextQuestion(PanelUser pu) {
        JsonObject best = null;
        long now = System.currentTimeMillis();
        for (JsonObject q : questions) {
            if (!pu.panelIdentifier.equals(str(q, "panelId")) || pu.answered.contains(str(q, "identifier"))) continue;
            if (q.has("expirationDate") && q.get("expirationDate").getAsLong() < now) continue;
            if (best == null || q.get("index").getAsInt() < best.get("index").getAsInt()) best = q;
        }
        if (best == null) return null;
        JsonObject out = best.deepCopy();
        out.addProperty("panelUserId", pu.identifier);
        return out;
    }

    private String answer(PanelUser pu, String text) throws Reply {
        Answer a = GSON.fromJson(text, Answer.class);
        JsonObject question = null;
        for (JsonObject q : questions) {
            if (q.get("identifier").getAsString().equals(a.questionIdentifier) && pu.panelIdentifier.equals(str(q, "panelId"))) question = q;
        }
        if (question == null) throw fail(404, "no such question " + a.questionIdentifier);
        if (pu.answered.contains(a.questionIdentifier)) throw fail(409, "already answered");
        if (a.choice == null || a.choice.isEmpty()) throw fail(400, "no choice");
        boolean custom = a.attribute != null && a.attribute.toString().contains("\"rawText\"");
        for (String c : a.choice) {
            boolean known = false;
            for (JsonElement e : question.getAsJsonArray("questionChoices")) {
                known |= c.equals(str(e.getAsJsonObject(), "content"));
            }
            if (!known && !custom) throw fail(400, "no such choice " + c);
        }
        a.panelUserId = pu.identifier;
        answers.add(a);
        pu.answered.add(a.questionIdentifier);
        int points = question.has("points") ? question.get("points").getAsInt() : 0;
        award(pu, "BONUS_SURVEY_QUESTION", points);
        throw new Reply(201, null);
    }

    /** Gives points to a panel user, with their usage entry (test API too). */
    public synchronized void award(PanelUser pu, String type, double points) {
        Usage u = new Usage();
        u.time = System.currentTimeMillis();
        u.panelId = pu.panelIdentifier;
        u.panelUserId = pu.identifier;
        u.date = Instant.ofEpochMilli(u.time).atZone(ZoneOffset.UTC).toLocalDate().toString();
        u.awardType = type;
        u.locationHours = 1;
        u.rate = points;
        usage.add(u);
        pu.earnings += points;
        pu.lastAwardTimestamp = u.time;
    }

    private static boolean inRange(long time, Map<String, String> q) {
        return (q.get("start") == null || time >= Long.parseLong(q.get("start")))
                && (q.get("end") == null || time <= Long.parseLong(q.get("end")));
    }

    // ---- prizes ----

    private int redeemedBy(PanelUser pu, int prizeId) {
        int n = 0;
        for (Payout p : payouts) {
            if (p.panelUserId.equals(pu.identifier) && p.prizeId == prizeId) n += p.quantity;
        }
        return n;
    }

    private String prizes(PanelUser pu) {
        JsonArray a = new JsonArray();
        for (JsonElement e : panels.get(pu.panelIdentifier).getAsJsonArray("prizes")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("panelId", pu.panelIdentifier);
            p.getAsJsonObject("prize").addProperty("redeemed", redeemedBy(pu, p.get("prizeId").getAsInt()));
            a.add(p);
        }
        return a.toString();
    }

    private String redeem(PanelUser pu, int prizeId, int quantity, String text) throws Reply {
        JsonObject panelPrize = prize(pu.panelIdentifier, prizeId);
        if (panelPrize == null) throw fail(404, "no such prize " + prizeId);
        JsonObject prize = panelPrize.getAsJsonObject("prize");
        if (!"ACTIVE".equalsIgnoreCase(str(panelPrize, "status"))) throw fail(409, "prize is not active");
        if (quantity < 1 || quantity > prize.get("quantity").getAsInt()) throw fail(409, "not enough left");
        if (prize.toString().contains("\"singleRedemptionOnly\",\"value\":\"true\"") && redeemedBy(pu, prizeId) + quantity > 1) {
            throw fail(409, "single redemption only");
        }
        int cost = prize.get("pointCost").getAsInt() * quantity;
        if (pu.points() < cost) throw fail(409, "not enough points");
        Payout p = GSON.fromJson(text, Payout.class);
        p.id = Long.toString(nextId++);
        p.panelId = pu.panelIdentifier;
        p.panelUserId = pu.identifier;
        p.amount = cost;
        p.status = "PENDING";
        p.createdDate = System.currentTimeMillis();
        p.panelPrizeId = panelPrize.get("id").getAsInt();
        p.prizeId = prizeId;
        p.quantity = quantity;
        payouts.add(p);
        pu.withdrawals += cost;
        prize.addProperty("quantity", prize.get("quantity").getAsInt() - quantity);
        throw new Reply(201, null);
    }

    // ---- tiny.cc ----

    private String shorten(String auth, String text) {
        JsonObject out = new JsonObject();
        JsonObject err = new JsonObject();
        JsonArray urls = new JsonArray();
        if (auth == null || !auth.startsWith("Basic ")) {
            err.addProperty("code", 1002);
            err.addProperty("message", "Authentication failed");
        } else {
            err.addProperty("code", 0);
            for (JsonElement e : parse(text).getAsJsonObject().getAsJsonArray("urls")) {
                JsonObject in = e.getAsJsonObject();
                String hash = str(in, "custom_hash") != null ? str(in, "custom_hash") : Long.toString(nextId++, 36);
                JsonObject r = in.deepCopy();
                if (shortLinks.containsKey(hash) && !shortLinks.get(hash).equals(str(in, "long_url"))) {
                    JsonObject urlErr = new JsonObject();
                    urlErr.addProperty("code", 1215);
                    urlErr.addProperty("message", "Hash is taken");
                    r.add("error", urlErr);
                } else {
                    shortLinks.put(hash, str(in, "long_url"));
                    r.addProperty("hash", hash);
                    r.addProperty("short_url", base() + "t/" + hash);
                    r.addProperty("unique_clicks", 0);
                    r.addProperty("total_clicks", 0);
                }
                urls.add(r);
            }
        }
        out.add("error", err);
        out.add("urls", urls);
        return out.toString();
    }
}
