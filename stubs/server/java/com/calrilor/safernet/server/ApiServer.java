// Stands in for the company's parental-control API server (BuildConfig.APP_API_URL), its device app
// control (MDM) URLs (BuildConfig.APP_SERVER_MDM_CTRL) and its error-trace URL
// (BuildConfig.APP_SERVER_DBG_URL), all on one plain HTTP server on 127.0.0.1 (JDK HttpServer + Gson).
// Every call the app makes through tools.RemoteEndpoint and tools.RemoteMdmController is a POST with
// a JSON body, answered with HTTP 200 and the envelope HttpConnectionManager parses, {code, data}:
// code 200 carries the answer in data. A call whose handler type is an ApiBaseResponse gets a
// refusal inside data ({code, status, message}, which the screens show); other calls get it as the
// envelope's code. The state lives in memory, seeded from seed.json, and keeps what the app changes.
// Calls other than login, password reset, app version and error trace need the token login hands
// out ("Authorization: Bearer <token>"). Billing never takes a payment.
package com.calrilor.safernet.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Start: new ApiServer(0).start(), then point the app at it with System.setProperty("safernet.api.url",
 * server.apiUrl()). Seeded login: parent@example.com / Secret123! (unpaid, plan "freemium").
 */
public class ApiServer {

    static final String API = "/api/";
    static final String MDM = "/vendor-auth/h-auth/modules/vendor-mod-mdm/mdm/device/";
    static final String TRACE = "/network-manager/dns/device/error-trace";
    static final Set<String> PUBLIC = Set.of("login", "user/reset-password", "app/version", "trace");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    static final int PAGE = 20;

    interface Route {
        Object answer(JsonObject body, String deviceId);
    }

    /** A refusal: code and message, answered in the way the call's handler reads. */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final JsonObject db;
    private final JsonObject account;
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> apiTyped = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private long nextId = 1000;
    private int pageSize = PAGE;

    /** port 0 takes any free port; see port() and apiUrl(). */
    public ApiServer(int port) throws IOException {
        try (Reader r = new InputStreamReader(ApiServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            db = new JsonParser().parse(r).getAsJsonObject();
        }
        account = db.getAsJsonObject("account");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        routes();
        // the six built-in avatars are served from this origin, as uploaded ones are
        for (int i = 1; i <= 6; i++) {
            String path = "/avatars/avatar" + i + ".png";
            try (InputStream in = ApiServer.class.getResourceAsStream(path)) {
                uploads.put(path, in.readAllBytes());
            }
        }
        withOrigin(db.getAsJsonArray("avatars"), "url");
        withOrigin(db.getAsJsonArray("profiles"), "avatar");
        withOrigin(db.getAsJsonArray("notifications"), "avatar");
    }

    /** A seeded path on this server ("/avatars/...") becomes a URL on its origin. */
    private void withOrigin(JsonArray items, String key) {
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, key) != null && str(o, key).startsWith("/")) {
                o.addProperty(key, origin() + str(o, key));
            }
        }
    }

    public ApiServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    /** The value for the app's "safernet.api.url" property. */
    public String apiUrl() {
        return origin() + API;
    }

    /** Makes the account a paid one on the given plan (e.g. "premium"), with a card on file and that month paid. */
    public synchronized void setPlan(String planId) {
        JsonObject plan = find(db.getAsJsonArray("plans"), "id", planId);
        account.addProperty("planId", planId);
        account.addProperty("totalDevice", plan.get("device").getAsInt());
        account.addProperty("subscriptionStatus", "active");
        account.addProperty("periodEnd", LocalDate.now().plusDays(30).format(US_DATE));
        JsonObject card = new JsonObject();
        card.addProperty("name", account.get("firstName").getAsString() + " " + account.get("lastName").getAsString());
        card.addProperty("last4", "4242");
        card.addProperty("exp_month", "12");
        card.addProperty("exp_year", String.valueOf(LocalDate.now().getYear() + 3));
        card.addProperty("cvv", "***");
        account.add("card", card);
        JsonObject paid = new JsonObject();
        paid.addProperty("created", LocalDate.now().format(US_DATE));
        paid.addProperty("object", "paid");
        paid.addProperty("amount", money(monthly(planId, 0)));
        account.getAsJsonArray("billingHistory").add(paid);
    }

    /** The latest app version the server offers (the seed offers the app's own, 270). */
    public synchronized void setLatestVersion(int versionCode, String description) {
        JsonObject version = new JsonObject();
        version.addProperty("versionCode", versionCode);
        version.addProperty("description", description);
        db.add("appVersion", version);
    }

    /** A device's usage on a day ("yyyy-MM-dd"), in seconds, as its app reports it (device/usage). */
    public synchronized void setUsage(String deviceId, String day, long seconds) {
        JsonObject d = device(deviceId);
        d.addProperty("usageDay", day);
        d.addProperty("usageTime", seconds);
    }

    /** Rows per page of the activity logs (20 unless set). */
    public synchronized void setPageSize(int rows) {
        pageSize = rows;
    }

    /** What the login call answers (a LoginResponse), for tests that store a login without the screen. */
    public synchronized JsonObject login(String email, String password) {
        if (!email.trim().equalsIgnoreCase(str(account, "email")) || !password.equals(str(account, "password"))) {
            throw new Refusal(401, "Wrong e-mail or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return ok("token", token, "planId", str(account, "planId"), "profiles", profileList(), "userBoard", userBoard());
    }

    /** The state itself (account, profiles, devices, notifications ...): what the app changed, for tests to read or seed. */
    public synchronized JsonObject db() {
        return db;
    }

    /** Error traces the app reported. */
    public synchronized JsonArray traces() {
        return arr(db, "traces");
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("API stand-in listening: -Dsafernet.api.url=" + server.apiUrl());
    }

    // ---------------------------------------------------------------- transport

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod())) {
            byte[] png = uploads.get(path);
            if (png != null) {
                reply(ex, 200, "image/png", png);
            } else if (path.equals("/billing/upgrade")) {
                reply(ex, 200, "text/plain", "Upgrades are not taken here: this server takes no payments.".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
            return;
        }
        String key = null;
        String deviceId = null;
        if (path.startsWith(API)) {
            key = path.substring(API.length());
        } else if (path.startsWith(MDM)) {
            String[] p = path.substring(MDM.length()).split("/");
            if (p.length == 3 && p[1].equals("app")) {
                deviceId = p[0];
                key = "mdm/" + p[2];
            }
        } else if (path.equals(TRACE)) {
            key = "trace";
        }
        Route route = key == null ? null : routes.get(key);
        if (route == null || !"POST".equals(ex.getRequestMethod())) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject envelope = new JsonObject();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean loggedIn = auth != null && tokens.contains(auth.replaceFirst("^Bearer ", ""));
        try {
            if (!PUBLIC.contains(key) && !loggedIn) {
                throw new Refusal(401, "Your session has ended, please log in again");
            }
            JsonElement body;
            try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                body = new JsonParser().parse(r);
            }
            Object data = route.answer(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), deviceId);
            envelope.addProperty("code", 200);
            envelope.add("data", gson.toJsonTree(data));
        } catch (RuntimeException e) {
            Refusal refusal = e instanceof Refusal ? (Refusal) e : new Refusal(400, "Bad request: " + e);
            if (apiTyped.contains(key) && (loggedIn || PUBLIC.contains(key))) {
                envelope.addProperty("code", 200);
                envelope.add("data", refusal(refusal.code, refusal.getMessage()));
            } else {
                envelope.addProperty("code", refusal.code);
                envelope.addProperty("message", refusal.getMessage());
            }
        }
        reply(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A call whose handler type is an ApiBaseResponse: refusals go inside data. */
    private void api(String key, Route route) {
        routes.put(key, route);
        apiTyped.add(key);
    }

    /** A call whose handler type is something else (Void, Object, a list, a map, an MDM type). */
    private void raw(String key, Route route) {
        routes.put(key, route);
    }

    // ---------------------------------------------------------------- JSON helpers

    /** A successful ApiBaseResponse with the given fields, keys and values in turn. */
    private JsonObject ok(Object... keysAndValues) {
        JsonObject o = refusal(200, "OK");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], gson.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonObject refusal(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("status", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<JsonObject> filter(JsonArray a, Predicate<JsonObject> accept) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) {
            if (accept.test(e.getAsJsonObject())) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static void removeIf(JsonArray a, Predicate<JsonObject> remove) {
        for (int i = a.size() - 1; i >= 0; i--) {
            if (remove.test(a.get(i).getAsJsonObject())) {
                a.remove(i);
            }
        }
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    private static String money(double cents) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(cents / 100);
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ---------------------------------------------------------------- state look-ups

    private JsonObject profile(JsonObject body) {
        JsonObject p = find(db.getAsJsonArray("profiles"), "profileId", str(body, "profileId"));
        if (p == null) {
            throw new Refusal(404, "Profile not found");
        }
        return p;
    }

    private JsonObject device(String deviceId) {
        JsonObject d = find(db.getAsJsonArray("devices"), "deviceId", deviceId);
        if (d == null) {
            throw new Refusal(404, "Device not found");
        }
        return d;
    }

    private int activeDevices() {
        return filter(db.getAsJsonArray("devices"), d -> num(d, "enabledDevice") == 1).size();
    }

    private JsonObject userBoard() {
        JsonObject board = new JsonObject();
        board.addProperty("totalDevice", num(account, "totalDevice"));
        board.addProperty("activeDevice", activeDevices());
        return board;
    }

    /** "(UTC+01:00) Europe/Paris" gives that zone's today; an unknown zone this machine's. */
    private static String today(String timezone) {
        try {
            return LocalDate.now(ZoneId.of(timezone.substring(timezone.indexOf(')') + 1).trim())).toString();
        } catch (RuntimeException e) {
            return LocalDate.now().toString();
        }
    }

    /** Seconds a profile's devices used today. */
    private long usageToday(JsonObject p) {
        String today = today(str(p, "timezone"));
        long sum = 0;
        for (JsonObject d : filter(db.getAsJsonArray("devices"), d -> str(p, "profileId").equals(str(d, "profileId")))) {
            if (today.equals(str(d, "usageDay"))) {
                sum += d.get("usageTime").getAsLong();
            }
        }
        return sum;
    }

    private JsonArray profileList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("profiles")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject dto = new JsonObject();
            for (String k : new String[]{"profileId", "title", "avatar", "timezone", "admin", "parent", "internet", "dailyHours", "unlimitedUsage"}) {
                dto.add(k, p.get(k));
            }
            dto.addProperty("usage", usageToday(p));
            list.add(dto);
        }
        return list;
    }

    private JsonObject range(String id) {
        JsonObject r = find(db.getAsJsonArray("ageRanges"), "id", id);
        if (r == null) {
            throw new Refusal(404, "Unknown filter level");
        }
        return r;
    }

    private static boolean has(JsonObject o, String key, String value) {
        for (JsonElement e : arr(o, key)) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** A range with every category and its access in that range. */
    private JsonObject rangeWithCategories(JsonObject r) {
        JsonObject out = new JsonObject();
        out.add("id", r.get("id"));
        out.add("title", r.get("title"));
        JsonArray cats = new JsonArray();
        int sort = 0;
        for (JsonElement e : db.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            String id = str(c, "id");
            c.addProperty("access", has(r, "locked", id) ? "BLOCKED_PERMANENTLY" : has(r, "blocked", id) ? "BLOCKED" : "OK");
            c.addProperty("sort", sort++);
            cats.add(c);
        }
        out.add("categories", cats);
        return out;
    }

    private JsonObject detail(JsonObject p) {
        JsonObject d = new JsonObject();
        for (String k : new String[]{"profileId", "title", "avatar", "email", "admin", "parent", "internet", "dailyHours", "unlimitedUsage", "schedules"}) {
            d.add(k, p.get(k));
        }
        d.addProperty("password", blank(str(p, "password")) ? "" : "********");
        d.add("timeZone", p.get("timezone"));
        JsonObject role = new JsonObject();
        role.add("roleId", p.get("roleId"));
        role.add("title", range(str(p, "roleId")).get("title"));
        role.add("categories", arr(p, "roleCategories"));
        d.add("role", role);
        return d;
    }

    /** A device as listed: a pause that has run out is over. */
    private JsonObject listed(JsonObject d) {
        if ("paused".equals(str(d, "pauseStatus")) && now().compareTo(str(d, "pausedUntil")) >= 0) {
            d.remove("pauseStatus");
            d.addProperty("devicePaused", "0");
        }
        JsonObject out = d.deepCopy();
        for (String k : new String[]{"apps", "icons", "locations", "mdm", "pushToken"}) {
            out.remove(k);
        }
        return out;
    }

    private static boolean blockedType(String type) {
        return "block".equalsIgnoreCase(type) || "protect".equalsIgnoreCase(type);
    }

    /** The profile's activity rows of one kind (blocked or allowed; null: both), newest first. */
    private List<JsonObject> activities(JsonObject p, String type, Predicate<JsonObject> also) {
        boolean blocked = blockedType(type);
        List<JsonObject> out = filter(db.getAsJsonArray("activities"), a -> str(p, "profileId").equals(str(a, "profileId"))
                && (type == null || (num(a, "status") != 1) == blocked) && also.test(a));
        out.sort(Comparator.comparing((JsonObject a) -> str(a, "date")).reversed());
        return out;
    }

    private static String subject(JsonObject a) {
        return blank(str(a, "appName")) ? str(a, "domain") : str(a, "appName");
    }

    /** "https://www.Example.com/path" gives "example.com"; anything without a dot is refused. */
    private static String domain(String raw) {
        String d = raw == null ? "" : raw.trim().toLowerCase().replaceFirst("^[a-z]+://", "").replaceFirst("[/?#].*$", "").replaceFirst("^www\\.", "");
        if (!d.matches("[a-z0-9-]+(\\.[a-z0-9-]+)+")) {
            throw new Refusal(400, "Enter a valid domain, e.g. example.com");
        }
        return d;
    }

    private void notify(JsonObject p, String type, String title, String body) {
        JsonObject n = new JsonObject();
        n.addProperty("id", newId());
        n.add("profileId", p.get("profileId"));
        n.add("profileName", p.get("title"));
        n.add("avatar", p.get("avatar"));
        n.addProperty("type", type);
        n.addProperty("date", now());
        n.addProperty("title", title);
        n.addProperty("body", body);
        db.getAsJsonArray("notifications").add(n);
    }

    /** Adds, updates or (type 2) deletes an off-time schedule. */
    private JsonObject saveRule(JsonObject p, JsonObject rule) {
        JsonArray schedules = arr(p, "schedules");
        JsonObject s = find(schedules, "id", str(rule, "id"));
        if (num(rule, "type") == 2) {
            if (s == null) {
                throw new Refusal(404, "Schedule not found");
            }
            schedules.remove(s);
            return ok("schedule", s);
        }
        if (s == null) {
            if (blank(str(rule, "title"))) {
                throw new Refusal(400, "Please enter Schedule Name!");
            }
            s = new JsonObject();
            s.addProperty("id", newId());
            for (String day : DAYS) {
                s.add(day, gson.toJsonTree(new String[]{"00:00", "00:00"}));
            }
            schedules.add(s);
        }
        if (!blank(str(rule, "title"))) {
            s.add("title", rule.get("title"));
        }
        String days = str(rule, "day");
        if (days != null && str(rule, "start") != null && str(rule, "end") != null) {
            List<String> on = Arrays.asList(days.split(","));
            for (String day : DAYS) {
                s.add(day, gson.toJsonTree(on.contains(day) ? new String[]{str(rule, "start"), str(rule, "end")} : new String[]{"00:00", "00:00"}));
            }
        }
        // A rule without days only switches the schedule (active); one with days carries enabled.
        int state = days == null ? num(rule, "active") : num(rule, "enabled");
        s.addProperty("active", state);
        s.addProperty("enabled", state);
        return ok("schedule", s);
    }

    /** Member fields from doAddMember / doUpdateMember. */
    private void member(JsonObject p, JsonObject b) {
        if (blank(str(b, "title"))) {
            throw new Refusal(400, "Please enter member's name");
        }
        String roleId = str(b, "roleId");
        range(roleId);
        boolean admin = bool(b, "admin");
        String email = "";
        String password = "";
        if (admin && bool(b, "useSameLogin")) {
            email = str(account, "email");
        } else if (admin) {
            email = str(b, "email");
            if (!isEmail(email)) {
                throw new Refusal(400, "Please enter a valid email address");
            }
            String taken = email;
            if (taken.equalsIgnoreCase(str(account, "email")) || !filter(db.getAsJsonArray("profiles"),
                    o -> o != p && taken.equalsIgnoreCase(str(o, "email"))).isEmpty()) {
                throw new Refusal(409, "This e-mail address is already in use");
            }
            password = str(b, "password");
        }
        if (!roleId.equals(str(p, "roleId"))) {
            p.add("roleCategories", new JsonArray());
        }
        p.add("title", b.get("title"));
        p.add("avatar", b.get("avatar"));
        p.addProperty("roleId", roleId);
        p.addProperty("admin", admin ? 1 : 0);
        p.addProperty("email", email);
        p.addProperty("password", password);
    }

    private JsonObject billing() {
        JsonObject card = account.get("card").isJsonNull() ? new JsonObject() : account.getAsJsonObject("card");
        JsonObject address = account.getAsJsonObject("address");
        JsonObject b = new JsonObject();
        for (String k : new String[]{"name", "last4", "exp_month", "exp_year", "cvv"}) {
            b.addProperty(k, card.has(k) ? card.get(k).getAsString() : "");
        }
        for (String k : new String[]{"country", "line1", "city", "state", "zip"}) {
            b.add("address_" + k, address.get(k));
        }
        JsonObject s = new JsonObject();
        s.add("plan", account.get("planId"));
        s.addProperty("active_device", activeDevices());
        s.addProperty("total_device", num(account, "totalDevice"));
        s.add("status", account.get("subscriptionStatus"));
        s.addProperty("current_period_end", blank(str(account, "periodEnd")) ? "" : str(account, "periodEnd"));
        s.addProperty("amount_formatted", money(monthly(str(account, "planId"), num(account, "extraDevices"))));
        b.add("subscription", s);
        return b;
    }

    /** Monthly cents of a plan with added devices; the free plan costs nothing. */
    private double monthly(String planId, int added) {
        JsonArray plans = db.getAsJsonArray("plans");
        JsonObject plan = find(plans, "id", planId);
        if (plan == null) {
            return 0;
        }
        return num(plan, "amount") + added * num(find(plans, "id", "perdevice"), "amount");
    }

    /** The share of the current billing period still to run (the whole of one for a new one). */
    private double periodLeft() {
        String end = str(account, "periodEnd");
        if (blank(end)) {
            return 1;
        }
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(end, US_DATE));
        return Math.max(0, Math.min(30, days)) / 30.0;
    }

    private JsonObject mdmApp(JsonObject d, JsonObject body) {
        JsonObject app = null;
        for (JsonElement e : arr(d, "apps")) {
            if (e.getAsJsonObject().get("id").getAsLong() == body.get("appId").getAsLong()) {
                app = e.getAsJsonObject();
            }
        }
        if (app == null) {
            throw new Refusal(404, "The app is no longer on the device");
        }
        return app;
    }

    private JsonArray mdmApps(JsonObject d) {
        JsonArray apps = new JsonArray();
        for (JsonElement e : arr(d, "apps")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.add("deviceId", d.get("deviceId"));
            apps.add(a);
        }
        return apps;
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        // account and login
        api("login", (b, d) -> login(str(b, "email") == null ? "" : str(b, "email"), str(b, "password") == null ? "" : str(b, "password")));
        api("user/reset-password", (b, d) -> {
            // Answered alike whether or not the address is known; a known one gets a reset request.
            if (!blank(str(b, "email")) && str(b, "email").trim().equalsIgnoreCase(str(account, "email"))) {
                account.addProperty("passwordResetAt", now());
            }
            return ok();
        });
        api("app/version", (b, d) -> ok("version", db.get("appVersion")));
        api("user/detail", (b, d) -> {
            JsonObject user = new JsonObject();
            for (String k : new String[]{"email", "firstName", "lastName", "phoneNumber"}) {
                user.add(k, account.get(k));
            }
            user.add("userBoard", userBoard());
            return ok("user", user);
        });
        api("user/details", (b, d) -> routes.get("user/detail").answer(b, d));
        api("user/update", (b, d) -> {
            if (blank(str(b, "firstName"))) {
                throw new Refusal(400, "Please provide your first name");
            }
            for (String k : new String[]{"firstName", "lastName", "phoneNumber"}) {
                account.add(k, b.get(k));
            }
            return ok();
        });
        api("user/email-valid", (b, d) -> {
            String email = str(b, "email");
            if (!isEmail(email)) {
                throw new Refusal(400, "Please enter a valid email address");
            }
            if (email.equalsIgnoreCase(str(account, "email"))) {
                throw new Refusal(409, "This e-mail address is already in use");
            }
            return ok();
        });
        api("user/email", (b, d) -> {
            routes.get("user/email-valid").answer(b, d);
            String old = str(account, "email");
            account.add("email", b.get("email"));
            for (JsonObject p : filter(db.getAsJsonArray("profiles"), p -> old.equalsIgnoreCase(str(p, "email")))) {
                p.add("email", b.get("email"));
            }
            return ok();
        });
        api("user/password", (b, d) -> {
            if (!str(account, "password").equals(str(b, "oldPassword"))) {
                throw new Refusal(403, "Your current password is not correct");
            }
            if (blank(str(b, "newPassword"))) {
                throw new Refusal(400, "Please provide a new password");
            }
            account.add("password", b.get("newPassword"));
            return ok();
        });
        api("user/check-password", (b, d) -> {
            if (!str(account, "password").equals(str(b, "password"))) {
                throw new Refusal(403, "Wrong password");
            }
            return ok();
        });

        // profiles
        api("profiles", (b, d) -> ok("profiles", profileList(), "planId", str(account, "planId")));
        raw("profiles/daily-usages", (b, d) -> {
            Map<String, Object[]> usages = new HashMap<>();
            for (JsonElement e : db.getAsJsonArray("profiles")) {
                usages.put(str(e.getAsJsonObject(), "profileId"), new Object[]{usageToday(e.getAsJsonObject())});
            }
            return usages;
        });
        api("profile/detail", (b, d) -> ok("profileDetail", detail(profile(b))));
        api("profile/add", (b, d) -> {
            JsonObject parent = find(db.getAsJsonArray("profiles"), "parent", "1");
            JsonObject p = new JsonObject();
            p.addProperty("profileId", newId());
            p.add("timezone", parent.get("timezone"));
            p.addProperty("parent", 0);
            p.addProperty("internet", 1);
            p.addProperty("dailyHours", 0);
            p.addProperty("unlimitedUsage", "1");
            p.addProperty("silent", false);
            for (String k : new String[]{"schedules", "sites", "apps", "silentCatIds", "roleCategories"}) {
                p.add(k, new JsonArray());
            }
            member(p, b);
            db.getAsJsonArray("profiles").add(p);
            return ok("profileId", str(p, "profileId"));
        });
        api("profile/update", (b, d) -> {
            member(profile(b), b);
            return ok();
        });
        api("profile/delete", (b, d) -> {
            JsonObject p = profile(b);
            if (num(p, "parent") == 1) {
                throw new Refusal(403, "The parent profile can't be removed");
            }
            String id = str(p, "profileId");
            db.getAsJsonArray("profiles").remove(p);
            removeIf(db.getAsJsonArray("devices"), o -> id.equals(str(o, "profileId")));
            removeIf(db.getAsJsonArray("activities"), o -> id.equals(str(o, "profileId")));
            return ok();
        });
        api("profile/internet", (b, d) -> {
            // the parent's switch covers every profile's internet
            JsonObject p = profile(b);
            for (JsonObject o : num(p, "parent") == 1 ? filter(db.getAsJsonArray("profiles"), o -> true) : List.of(p)) {
                o.addProperty("internet", num(b, "internet") == 1 ? 1 : 0);
            }
            return ok();
        });
        api("profile/time-limit", (b, d) -> {
            JsonObject p = profile(b);
            boolean unlimited = bool(b, "unlimited");
            double hours = b.get("dailyHours").getAsDouble();
            if (!unlimited && (hours <= 0 || hours > 24)) {
                throw new Refusal(400, "The daily limit must be between 0 and 24 hours");
            }
            p.addProperty("unlimitedUsage", unlimited ? "1" : "0");
            p.addProperty("dailyHours", hours);
            return ok();
        });
        api("profile/timezone", (b, d) -> {
            JsonObject p = profile(b);
            String full = b.has("timezone") ? str(b.getAsJsonObject("timezone"), "full") : null;
            if (find(db.getAsJsonArray("timezones"), "full", full) == null) {
                throw new Refusal(400, "Unknown timezone");
            }
            p.addProperty("timezone", full);
            return ok();
        });
        api("timezones", (b, d) -> ok("timezones", db.get("timezones")));

        // filter levels
        api("age-ranges", (b, d) -> {
            JsonArray ranges = new JsonArray();
            for (JsonElement e : db.getAsJsonArray("ageRanges")) {
                ranges.add(rangeWithCategories(e.getAsJsonObject()));
            }
            return ok("ranges", ranges);
        });
        api("profile/filter-level", (b, d) -> {
            JsonObject p = profile(b);
            JsonArray ranges = db.getAsJsonArray("ageRanges");
            int level = num(b, "level");
            if (level < 1 || level > ranges.size()) {
                throw new Refusal(404, "Unknown filter level");
            }
            p.add("roleId", ranges.get(level - 1).getAsJsonObject().get("id"));
            p.add("roleCategories", new JsonArray());
            return ok();
        });
        api("profile/filter-level/custom", (b, d) -> {
            JsonObject p = profile(b);
            JsonObject r = range(str(b.getAsJsonObject("role"), "roleId"));
            JsonArray saved = new JsonArray();
            JsonArray answer = new JsonArray();
            for (JsonElement e : arr(b, "categories")) {
                JsonObject c = e.getAsJsonObject();
                String id = str(c, "id");
                String state = str(c, "tmpState") != null ? str(c, "tmpState") : str(c, "access");
                if (find(db.getAsJsonArray("categories"), "id", id) == null || has(r, "locked", id) || state == null) {
                    continue;
                }
                String access = state.equalsIgnoreCase("ok") ? "OK" : "BLOCKED";
                JsonObject s = new JsonObject();
                s.addProperty("id", id);
                s.add("title", find(db.getAsJsonArray("categories"), "id", id).get("title"));
                s.addProperty("access", access);
                saved.add(s);
                JsonObject a = new JsonObject();
                a.addProperty("catId", id);
                a.addProperty("access", access);
                answer.add(a);
            }
            p.add("roleId", r.get("id"));
            p.add("roleCategories", saved);
            JsonObject role = new JsonObject();
            role.add("categories", answer);
            return ok("role", role);
        });

        // off-time schedules
        api("profile/schedule/set", (b, d) -> saveRule(profile(b), b.getAsJsonObject("rule")));
        api("profile/schedule/update", (b, d) -> saveRule(profile(b), b.getAsJsonObject("rule")));
        api("profile/schedule/delete", (b, d) -> {
            JsonObject rule = b.getAsJsonObject("rule");
            rule.addProperty("type", 2);
            return saveRule(profile(b), rule);
        });

        // allowed / blocked websites
        api("profile/whitelist", (b, d) -> ok("items", arr(profile(b), "sites")));
        raw("profile/whitelist/add", (b, d) -> {
            JsonObject p = profile(b);
            JsonObject item = b.getAsJsonObject("item");
            String domain = domain(str(item, "domain"));
            String action = "block".equals(str(item, "action")) ? "block" : "allow";
            JsonObject site = find(arr(p, "sites"), "domain", domain);
            if (site == null) {
                site = new JsonObject();
                site.addProperty("domain", domain);
                arr(p, "sites").add(site);
            }
            site.addProperty("action", action);
            return ok("item", site);
        });
        api("profile/whitelist/remove", (b, d) -> {
            JsonObject p = profile(b);
            JsonObject site = find(arr(p, "sites"), "domain", str(b.getAsJsonObject("item"), "domain"));
            if (site == null) {
                throw new Refusal(404, "The domain is not in the list");
            }
            arr(p, "sites").remove(site);
            return ok();
        });

        // apps and notification settings
        api("profile/silent-cats-apps", (b, d) -> {
            JsonObject p = profile(b);
            return ok("silent", p.get("silent"), "silentCatIds", arr(p, "silentCatIds"), "apps", arr(p, "apps"));
        });
        api("profile/notification-config", (b, d) -> {
            JsonObject p = profile(b);
            return ok("silent", p.get("silent"), "catIds", arr(p, "silentCatIds"));
        });
        raw("profile/notification-config/save", (b, d) -> {
            JsonObject p = profile(b);
            p.addProperty("silent", bool(b, "silent"));
            p.add("silentCatIds", arr(b, "catIds"));
            return null;
        });
        raw("profile/apps", (b, d) -> arr(profile(b), "apps"));
        raw("profile/apps/save", (b, d) -> {
            JsonObject p = profile(b);
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("apps").entrySet()) {
                JsonObject app = find(arr(p, "apps"), "appId", e.getKey());
                if (app != null) {
                    app.addProperty("access", e.getValue().getAsBoolean() ? 1 : 0);
                }
            }
            return arr(p, "apps");
        });
        api("profile/apps/blocked", (b, d) -> {
            JsonObject p = profile(b);
            Set<String> blocked = new HashSet<>();
            arr(b, "appIds").forEach(e -> blocked.add(e.getAsString()));
            for (JsonElement e : arr(p, "apps")) {
                e.getAsJsonObject().addProperty("access", blocked.contains(str(e.getAsJsonObject(), "appId")) ? 0 : 1);
            }
            return ok();
        });
        raw("profile/apps/action", (b, d) -> {
            JsonObject p = profile(b);
            String name = str(b, "appName");
            if (blank(name)) {
                throw new Refusal(400, "No app named");
            }
            JsonObject app = find(arr(p, "apps"), "name", name);
            if (app == null) {
                app = new JsonObject();
                app.addProperty("appId", nextId++);
                app.addProperty("name", name);
                app.add("categories", new JsonArray());
                arr(p, "apps").add(app);
            }
            app.addProperty("access", "block".equals(str(b, "action")) ? 0 : 1);
            return null;
        });

        // activity log
        api("profile/activities", (b, d) -> {
            JsonObject p = profile(b);
            String keyword = blank(str(b, "keyword")) ? null : str(b, "keyword").trim().toLowerCase();
            String cat = str(b, "categoryId");
            List<JsonObject> rows = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonObject a : activities(p, str(b, "type"), a -> (keyword == null || subject(a).toLowerCase().contains(keyword))
                    && (cat == null || cat.equals(str(a, "categoryId"))))) {
                // one row per domain (or app) and day: its latest visit
                if (seen.add(subject(a) + "|" + str(a, "date").substring(0, 10))) {
                    rows.add(a);
                }
            }
            return ok("activities", page(rows, num(b, "page"), pageSize));
        });
        api("profile/activities/all", (b, d) -> {
            // every visit of the page; filtered: only those of the type asked for
            List<JsonObject> rows = activities(profile(b), bool(b, "filtered") ? str(b, "type") : null, a -> true);
            return ok("activities", page(rows, num(b, "page"), pageSize));
        });
        api("profile/activities/details", (b, d) -> {
            String date = str(b, "date");
            return ok("activities", activities(profile(b), str(b, "type"),
                    a -> subject(a).equals(str(b, "domain")) && str(a, "date").startsWith(date)));
        });
        api("profile/activities/remove", (b, d) -> {
            JsonObject p = profile(b);
            String ids = str(b, "ids");
            Set<String> gone = new HashSet<>();
            if (ids != null) {
                gone.addAll(Arrays.asList(ids.split(",")));
            } else {
                activities(p, str(b, "type"), a -> subject(a).equals(str(b, "domain")) && str(a, "date").startsWith(str(b, "date")))
                        .forEach(a -> gone.add(str(a, "id")));
            }
            removeIf(db.getAsJsonArray("activities"), a -> str(p, "profileId").equals(str(a, "profileId")) && gone.contains(str(a, "id")));
            return ok();
        });
        api("profile/activities/clear", (b, d) -> {
            JsonObject p = profile(b);
            Set<JsonObject> gone = new HashSet<>(activities(p, str(b, "type"), a -> true));
            removeIf(db.getAsJsonArray("activities"), gone::contains);
            return ok();
        });

        // devices
        api("profile/devices", (b, d) -> {
            String id = str(profile(b), "profileId");
            JsonArray devices = new JsonArray();
            filter(db.getAsJsonArray("devices"), o -> id.equals(str(o, "profileId"))).forEach(o -> devices.add(listed(o)));
            return ok("devices", devices, "pauseOptions", db.get("pauseOptions"));
        });
        api("device/usable", (b, d) -> {
            JsonObject dto = b.getAsJsonObject("device");
            profile(dto);
            JsonObject known = find(db.getAsJsonArray("devices"), "deviceId", str(dto, "clientId"));
            if ((known == null || num(known, "enabledDevice") == 0) && activeDevices() >= num(account, "totalDevice")) {
                throw new Refusal(601, "Device count is reached!");
            }
            return ok();
        });
        raw("device/bind", (b, d) -> {
            JsonObject dto = b.getAsJsonObject("device");
            profile(dto);
            if (blank(str(dto, "clientId"))) {
                throw new Refusal(400, "The device sent no id");
            }
            JsonObject known = find(db.getAsJsonArray("devices"), "deviceId", str(dto, "clientId"));
            if ((known == null || num(known, "enabledDevice") == 0) && activeDevices() >= num(account, "totalDevice")) {
                throw new Refusal(601, "Device count is reached!");
            }
            if (known == null) {
                known = new JsonObject();
                known.add("deviceId", dto.get("clientId"));
                known.addProperty("type", "android");
                known.add("nameCanonical", dto.get("name"));
                known.addProperty("internet", 1);
                known.addProperty("usageTime", 0);
                db.getAsJsonArray("devices").add(known);
            }
            known.add("profileId", dto.get("profileId"));
            known.add("vendor", dto.get("vendor"));
            known.add("osVersion", dto.get("osVersion"));
            known.add("appVersion", dto.get("appVersion"));
            known.addProperty("enabledDevice", 1);
            known.remove("removedAt");
            return null;
        });
        api("device/signout", (b, d) -> {
            JsonObject dev = device(str(b, "deviceId"));
            dev.addProperty("enabledDevice", 0);
            dev.addProperty("removedAt", now());
            return ok();
        });
        api("device/delete", (b, d) -> {
            db.getAsJsonArray("devices").remove(device(str(b, "deviceId")));
            return ok();
        });
        api("device/rename", (b, d) -> {
            if (blank(str(b, "name"))) {
                throw new Refusal(400, "Enter device name");
            }
            device(str(b, "deviceId")).add("nameCanonical", b.get("name"));
            return ok();
        });
        api("device/internet", (b, d) -> {
            device(str(b, "deviceId")).addProperty("internet", bool(b, "internet") ? 1 : 0);
            return ok();
        });
        api("device/pause-permission", (b, d) -> {
            JsonObject dev = device(str(b, "deviceId"));
            if (num(b, "minutes") <= 0) {
                throw new Refusal(400, "Choose how long to pause");
            }
            dev.addProperty("pauseStatus", "waiting");
            dev.addProperty("minutes", num(b, "minutes"));
            return ok();
        });
        api("pause/check", (b, d) -> {
            JsonObject dev = device(str(b, "clientId"));
            int asked = num(b, "minutes");
            // an admin profile pauses its own device for the minutes it picks
            JsonObject p = find(db.getAsJsonArray("profiles"), "profileId", str(dev, "profileId"));
            if (asked > 0 && num(p, "admin") == 1) {
                dev.addProperty("pauseStatus", "waiting");
                dev.addProperty("minutes", asked);
            }
            if (!"waiting".equals(str(dev, "pauseStatus"))) {
                throw new Refusal(500, "Your parent has not allowed a pause");
            }
            int granted = num(dev, "minutes");
            dev.remove("pauseStatus");
            JsonObject data = new JsonObject();
            data.addProperty("minutes", asked > 0 ? Math.min(asked, granted) : granted);
            return ok("data", data);
        });
        api("pause/password", (b, d) -> {
            device(str(b, "clientId"));
            if (!str(account, "password").equals(str(b, "password"))) {
                throw new Refusal(403, "Wrong password");
            }
            return ok();
        });
        raw("profile/pause", (b, d) -> {
            JsonObject dev = device(str(b, "clientId"));
            int minutes = num(b, "minutes");
            if (minutes > 0) {
                dev.addProperty("pauseStatus", "paused");
                dev.addProperty("devicePaused", "1");
                dev.addProperty("minutes", minutes);
                dev.addProperty("pausedUntil", LocalDateTime.now().plusMinutes(minutes).format(STAMP));
            } else {
                dev.remove("pauseStatus");
                dev.addProperty("devicePaused", "0");
            }
            return new JsonObject();
        });
        api("device/continue", (b, d) -> {
            JsonObject dev = find(db.getAsJsonArray("devices"), "deviceId", str(b, "clientId"));
            if (dev == null || num(dev, "enabledDevice") == 0) {
                throw new Refusal(502, "This device has been signed out of SaferNet");
            }
            return ok();
        });
        raw("device/hand-disconnection", (b, d) -> {
            JsonObject dev = device(str(b, "clientId"));
            JsonObject p = find(db.getAsJsonArray("profiles"), "profileId", str(dev, "profileId"));
            notify(p, "monitor", "Protection turned off", str(p, "title") + "'s device " + str(dev, "nameCanonical") + " was disconnected by hand");
            return null;
        });
        raw("device/inform", (b, d) -> {
            JsonObject dev = device(str(b, "clientId"));
            dev.add("tunnelIp", b.get("tunnelIp"));
            dev.add("serverIp", b.get("serverIp"));
            dev.addProperty("lastSeen", now());
            return new JsonObject();
        });
        raw("device/usage", (b, d) -> {
            JsonObject dev = device(str(b, "clientId"));
            if (!str(b, "day").equals(str(dev, "usageDay"))) {
                dev.add("usageDay", b.get("day"));
                dev.addProperty("usageTime", 0);
            }
            dev.addProperty("usageTime", dev.get("usageTime").getAsLong() + Math.max(0, b.get("usage").getAsLong() / 1000));
            return new JsonObject();
        });
        raw("device/push-token", (b, d) -> {
            JsonObject dev = find(db.getAsJsonArray("devices"), "deviceId", str(b, "clientId"));
            if (dev != null) {
                dev.add("pushToken", b.get("token"));
            } else {
                arr(db, "pushTokens").add(b);
            }
            return null;
        });
        raw("device/request-location", (b, d) -> {
            device(str(b, "deviceId")).addProperty("locationRequestedAt", now());
            return null;
        });
        raw("device/location", (b, d) -> {
            JsonArray point = new JsonArray();
            for (String k : new String[]{"latitude", "longitude", "accuracy", "time", "provider"}) {
                point.add(b.get(k));
            }
            arr(device(str(b, "clientId")), "locations").add(point);
            return null;
        });
        raw("device/locations", (b, d) -> arr(device(str(b, "deviceId")), "locations"));

        // notifications
        api("notifications", (b, d) -> {
            List<JsonObject> all = filter(db.getAsJsonArray("notifications"), n -> true);
            all.sort(Comparator.comparing((JsonObject n) -> str(n, "date")).reversed());
            return ok("data", page(all, num(b, "page"), Math.max(1, num(b, "limit"))));
        });
        api("notifications/remove", (b, d) -> {
            JsonObject n = find(db.getAsJsonArray("notifications"), "id", str(b.getAsJsonObject("notification"), "id"));
            if (n == null) {
                throw new Refusal(404, "Notification not found");
            }
            db.getAsJsonArray("notifications").remove(n);
            return ok();
        });
        api("notifications/clear", (b, d) -> {
            db.add("notifications", new JsonArray());
            return ok();
        });

        // avatars
        api("avatars", (b, d) -> ok("avatars", db.get("avatars")));
        api("avatars/upload", (b, d) -> {
            byte[] png;
            try {
                png = Base64.getMimeDecoder().decode(str(b, "image"));
            } catch (RuntimeException e) {
                png = new byte[0];
            }
            if (png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                throw new Refusal(400, "The picture could not be read");
            }
            String id = newId();
            String path = "/uploads/avatar-" + id + ".png";
            uploads.put(path, png);
            JsonObject avatar = new JsonObject();
            avatar.addProperty("id", id);
            avatar.addProperty("url", origin() + path);
            avatar.add("user_id", account.get("id"));
            db.getAsJsonArray("avatars").add(avatar);
            JsonObject uploaded = new JsonObject();
            uploaded.addProperty("id", id);
            uploaded.addProperty("fullPath", origin() + path);
            return ok("avatar", uploaded);
        });
        api("avatars/remove", (b, d) -> {
            JsonObject a = find(db.getAsJsonArray("avatars"), "id", str(b, "avatarId"));
            if (a == null) {
                throw new Refusal(404, "Picture not found");
            }
            if (str(a, "user_id") == null) {
                throw new Refusal(403, "Only pictures you uploaded can be removed");
            }
            db.getAsJsonArray("avatars").remove(a);
            uploads.remove(str(a, "url").substring(origin().length()));
            return ok();
        });

        // billing (no payment is ever taken)
        api("billing/plans", (b, d) -> ok("plans", db.get("plans")));
        api("billing/info", (b, d) -> ok("billing", billing()));
        api("billing/history", (b, d) -> ok("historyItems", arr(account, "billingHistory")));
        api("billing/calculate", (b, d) -> {
            String planId = str(b, "planId");
            if (find(db.getAsJsonArray("plans"), "id", planId) == null) {
                throw new Refusal(404, "Unknown plan");
            }
            double month = monthly(planId, Math.max(0, num(b, "addDevices")));
            double now = Math.max(0, month - monthly(str(account, "planId"), num(account, "extraDevices"))) * periodLeft();
            return ok("monthPay", money(month), "todayPay", money(now));
        });
        api("billing/change-plan", (b, d) -> {
            JsonObject plan = find(db.getAsJsonArray("plans"), "id", str(b, "planId"));
            if (plan == null) {
                throw new Refusal(404, "Unknown plan");
            }
            if (account.get("card").isJsonNull()) {
                throw new Refusal(402, "No payment method on file, so the package can't be changed");
            }
            int added = Math.max(0, num(b, "addDevices"));
            account.add("planId", plan.get("id"));
            account.addProperty("extraDevices", added);
            account.addProperty("totalDevice", num(plan, "device") + added);
            account.addProperty("subscriptionStatus", "active");
            return ok();
        });
        api("billing/cancel", (b, d) -> {
            if ("freemium".equals(str(account, "planId")) || "canceled".equals(str(account, "subscriptionStatus"))) {
                throw new Refusal(400, "There is no paid subscription to cancel");
            }
            account.addProperty("subscriptionStatus", "canceled");
            return ok();
        });
        api("billing/try-now", (b, d) -> ok("url", origin() + "/billing/upgrade"));

        // device app control (MDM); the device is the one in the URL
        raw("mdm/info", (b, id) -> {
            JsonObject dev = device(id);
            JsonObject info = new JsonObject();
            JsonObject mdm = dev.has("mdm") && dev.get("mdm").isJsonObject() ? dev.getAsJsonObject("mdm") : new JsonObject();
            info.add("deviceInfo", mdm);
            info.add("apps", mdmApps(dev));
            return info;
        });
        raw("mdm/state", (b, id) -> {
            JsonObject mdm = new JsonObject();
            mdm.addProperty("supported", bool(b, "supported"));
            mdm.addProperty("enabled", bool(b, "enabled"));
            mdm.addProperty("allowInternetSincePause", bool(b, "allowInternetSincePause"));
            device(id).add("mdm", mdm);
            return null;
        });
        raw("mdm/sync", (b, id) -> {
            JsonObject dev = device(id);
            for (JsonElement e : arr(b, "apps")) {
                JsonObject sent = e.getAsJsonObject();
                JsonObject app = find(arr(dev, "apps"), "pkdId", str(sent, "pkdId"));
                if (app == null) {
                    app = new JsonObject();
                    app.addProperty("id", nextId++);
                    app.add("pkdId", sent.get("pkdId"));
                    app.addProperty("blocked", bool(sent, "blocked"));
                    arr(dev, "apps").add(app);
                } else if (bool(b, "byAdmin")) {
                    // An admin's change on the device itself (its MDM dialog) sets the block state.
                    app.addProperty("blocked", bool(sent, "blocked"));
                }
                for (String k : new String[]{"os", "version", "name", "formattedName", "types", "uninstallable"}) {
                    if (sent.has(k)) {
                        app.add(k, sent.get(k));
                    }
                }
            }
            return null;
        });
        api("mdm/icon-info", (b, id) -> {
            if (!has(device(id), "icons", str(b, "pkgId"))) {
                throw new Refusal(404, "No icon stored for this app");
            }
            return ok();
        });
        api("mdm/icon", (b, id) -> {
            JsonObject dev = device(id);
            if (blank(str(b, "iconData")) || blank(str(b, "pkgId"))) {
                throw new Refusal(400, "No icon sent");
            }
            if (!has(dev, "icons", str(b, "pkgId"))) {
                arr(dev, "icons").add(str(b, "pkgId"));
            }
            return ok();
        });
        raw("mdm/states", (b, id) -> {
            JsonObject dev = device(id);
            JsonObject values = b.getAsJsonObject("values");
            if (values.has("apps") && values.get("apps").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : values.getAsJsonObject("apps").entrySet()) {
                    JsonObject app = find(arr(dev, "apps"), "id", e.getKey());
                    if (app != null) {
                        app.addProperty("blocked", e.getValue().getAsBoolean());
                    }
                }
            }
            // What the device is asked to do next (it carries it out and reports its state itself).
            dev.add("mdmRequest", values);
            return null;
        });
        raw("mdm/action", (b, id) -> {
            JsonObject dev = device(id);
            JsonObject app = mdmApp(dev, b);
            JsonObject params = b.getAsJsonObject("params");
            String type = str(params, "action-type");
            if ("run-state".equals(type)) {
                JsonObject usage = app.has("appUsage") && app.get("appUsage").isJsonObject() ? app.getAsJsonObject("appUsage") : new JsonObject();
                usage.addProperty(bool(params, "state") ? "launchedAt" : "stoppedAt", now());
                if (bool(params, "state")) {
                    usage.remove("stoppedAt"); // running again
                }
                app.add("appUsage", usage);
            } else if ("uninstall".equals(type)) {
                if (!bool(app, "uninstallable")) {
                    throw new Refusal(403, "This app can't be uninstalled");
                }
                arr(dev, "apps").remove(app);
            } else {
                throw new Refusal(400, "Unknown action");
            }
            arr(dev, "pendingActions").add(params);
            JsonObject out = app.deepCopy();
            out.add("deviceId", dev.get("deviceId"));
            return out;
        });
        raw("mdm/action-back", (b, id) -> {
            JsonObject dev = device(id);
            JsonObject done = b.getAsJsonObject("params");
            removeIf(arr(dev, "pendingActions"), a -> a.equals(done));
            return null;
        });

        raw("trace", (b, d) -> {
            arr(db, "traces").add(b);
            return null;
        });
    }
}
