/*
 * Stand-in for the app's REST backend, which is not available here. A small working server on the
 * JDK's HttpServer: it loads seed.json (beside this file) into memory and answers every endpoint of
 * endpoint/interfaces/*API.java with real work - accounts with passwords, e-mail verification and
 * password reset tokens (written to its log, as the mails would carry them), a session cookie from
 * login, points moved by transfers and top-ups, offers searched by text and distance, coupons,
 * programs, stores inside a bounding box, and phone numbers checked with libphonenumber.
 * Success answers 200 {"message": ..., "data": ...}; errors answer an HTTP error status with a JSON
 * body ({"message": ...}, or error_msg / data where the app reads those).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {

    private static final double SEARCH_RADIUS_KM = 5.0;
    private static final int MIN_PASSWORD = 8;
    private static final String SESSION_EXPIRED = "Session expired, please log in again";
    private static final byte[] PNG = makePng();

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Member> members = new LinkedHashMap<>();     // lower-case e-mail -> member
    private final Map<String, String> verifyTokens = new HashMap<>();      // token -> e-mail
    private final Map<String, String> resetTokens = new HashMap<>();       // token -> e-mail
    private final Map<String, String> sessions = new HashMap<>();          // session id -> e-mail
    private final Map<String, String[]> topupTokens = new HashMap<>();     // token -> {e-mail, cc+phone}
    private JsonArray offers, coupons, programs, stores;
    private JsonObject topups;
    private int nextKey;
    private HttpServer server;
    private ExecutorService executor;

    /** A member; the fields carry the seed's key names so Gson fills them straight from seed.json. */
    private static final class Member {
        String key, email, password, first_name, last_name;
        int points;
        boolean verified;

        String name() {
            return (first_name + " " + last_name).trim();
        }
    }

    /** An answer: HTTP status, JSON body and, after login, a session cookie. */
    @SuppressWarnings("serial")
    private static final class Reply extends Exception {
        final int status;
        final Object body;
        String cookie;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------- public API

    public static BackendServer start() throws IOException {
        BackendServer b = new BackendServer();
        b.loadSeed();
        b.executor = Executors.newCachedThreadPool();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        b.server.createContext("/", b::handle);
        b.server.setExecutor(b.executor);
        b.server.start();
        b.log("Backend stand-in listening on " + b.url());
        return b;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The member's current points balance; IllegalArgumentException for an unknown e-mail. */
    public int points(String email) {
        synchronized (lock) {
            Member m = members.get(email.trim().toLowerCase(Locale.ROOT));
            if (m == null) throw new IllegalArgumentException("No member " + email);
            return m.points;
        }
    }

    // ---------------------------------------------------------------- plumbing

    private void loadSeed() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found beside BackendServer");
            JsonObject seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : seed.getAsJsonArray("members")) {
                Member m = gson.fromJson(e, Member.class);
                members.put(m.email.toLowerCase(Locale.ROOT), m);
            }
            nextKey = members.size() + 1;
            offers = seed.getAsJsonArray("offers");
            coupons = seed.getAsJsonArray("coupons");
            programs = seed.getAsJsonArray("programs");
            stores = seed.getAsJsonArray("stores");
            topups = seed.getAsJsonObject("topups");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (method.equals("GET") && path.matches("(img|media)/[^/]+\\.png")) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, PNG.length);
                ex.getResponseBody().write(PNG);
                return;
            }
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            if (method.equals("POST")) {
                params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            Reply reply;
            try {
                synchronized (lock) {
                    reply = route(method, path, params, sessionId(ex));
                }
            } catch (Reply r) {
                reply = r;
            } catch (RuntimeException e) {
                reply = new Reply(500, obj("message", "Server error: " + e));
            }
            log(method + " /" + path + " -> " + reply.status);
            if (reply.cookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + reply.cookie + "; Path=/");
            }
            byte[] body = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> p, String sid) throws Reply {
        String[] seg = path.split("/");
        // Endpoints that need no session.
        switch (path) {
            case "auth/register": post(method); return register(p);
            case "auth/verification": post(method); return verify(p);
            case "auth/login": post(method); return login(p);
            case "auth/resetPassword": post(method); return resetPassword(p);
            default:
        }
        if (seg.length == 4 && path.startsWith("auth/password/reset/")) {
            post(method);
            return updatePassword(seg[3], p);
        }
        Member me = sid == null ? null : member(sessions.get(sid));
        if (me == null) throw error(403, SESSION_EXPIRED);
        switch (path) {
            case "auth/check_session_status": get(method); return ok("Session is active", null);
            case "auth/logout": get(method); sessions.remove(sid); return ok("Logged out", null);
            case "auth/reconfirmlogin": post(method); return reconfirm(me, p);
            case "user/profile": get(method); return ok("Profile", user(me));
            case "accounts/available": get(method); return ok("Available points", obj("points", me.points));
            case "user/email_account": get(method);
                return ok("E-mail checked", obj("user_exist", member(p.get("email")) != null));
            case "transfers/p2p": post(method); return transfer(me, p);
            case "campaign/search": get(method); return searchOffers(p);
            case "campaign/coupons": get(method); return coupons(me, p);
            case "loyalty_program": get(method); return ok("Programs", programsOf(me, null));
            case "store/search": get(method); return searchStores(p);
            case "topups/validate_number": post(method); return validateNumber(me, p);
            case "topups/buy_with/points": post(method); return buyTopUp(me, p);
            default:
        }
        if (seg.length == 2 && seg[0].equals("campaign")) {
            get(method);
            JsonObject offer = offer(toInt(seg[1], -1));
            if (offer == null) throw new Reply(404, obj("data", "Offer not found"));
            return ok("Offer", offerJson(offer));
        }
        if (seg.length == 2 && seg[0].equals("loyalty_program")) {
            get(method);
            List<Object> found = programsOf(me, toInt(seg[1], -1));
            if (found.isEmpty()) throw error(404, "Program not found");
            return ok("Program", found.get(0));
        }
        if (seg.length == 3 && path.startsWith("topups/availability/")) {
            get(method);
            return availability(me, seg[2]);
        }
        throw error(404, "No such endpoint: /" + path);
    }

    // ---------------------------------------------------------------- accounts

    private Reply register(Map<String, String> p) throws Reply {
        String email = p.getOrDefault("email", "").trim();
        String password = p.getOrDefault("password", "");
        String first = p.getOrDefault("first_name", "").trim(), last = p.getOrDefault("last_name", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Reply(400, obj("error_msg", "Please enter a valid e-mail address"));
        if (password.length() < MIN_PASSWORD) throw new Reply(400, obj("error_msg", "The password must have at least " + MIN_PASSWORD + " characters"));
        if (first.isEmpty()) throw new Reply(400, obj("error_msg", "Please enter your first name"));
        Member m = member(email);
        if (m != null && m.verified) throw new Reply(400, obj("error_msg", "An account with this e-mail already exists"));
        if (m != null) {
            mailVerification(m);
            throw new Reply(403, obj("data", "This account is pending verification. A new verification link was sent to " + m.email));
        }
        m = new Member();
        m.key = "u" + nextKey++;
        m.email = email;
        m.password = password;
        m.first_name = first;
        m.last_name = last;
        members.put(email.toLowerCase(Locale.ROOT), m);
        mailVerification(m);
        return ok("Account created", "Account created. Check your e-mail to verify it.");
    }

    private void mailVerification(Member m) {
        verifyTokens.values().removeIf(m.email::equals);
        String token = token();
        verifyTokens.put(token, m.email);
        log("Mail to " + m.email + ": verify your e-mail at " + url() + "verify_email/" + token);
    }

    private Reply verify(Map<String, String> p) throws Reply {
        Member m = member(verifyTokens.remove(p.getOrDefault("token", "")));
        if (m == null) throw error(400, "This verification link is invalid or was already used");
        m.verified = true;
        return ok("E-mail verified, you can log in now", null);
    }

    private Reply login(Map<String, String> p) throws Reply {
        Member m = member(p.get("username"));
        if (m == null || !m.password.equals(p.getOrDefault("password", ""))) throw error(400, "Wrong e-mail or password");
        if (!m.verified) throw error(403, "Please verify your e-mail before logging in");
        String sid = token();
        sessions.put(sid, m.email);
        Reply r = ok("Welcome, " + m.first_name, user(m));
        r.cookie = sid;
        return r;
    }

    private Reply resetPassword(Map<String, String> p) throws Reply {
        Member m = member(p.get("email"));
        if (m == null) throw error(404, "There is no account with this e-mail");
        String token = token();
        resetTokens.put(token, m.email);
        log("Mail to " + m.email + ": reset your password at " + url() + "reset_password/" + token);
        return ok("Instructions to reset your password were sent to " + m.email, null);
    }

    private Reply updatePassword(String token, Map<String, String> p) throws Reply {
        Member m = member(resetTokens.get(token));
        String pw1 = p.getOrDefault("new_password1", ""), pw2 = p.getOrDefault("new_password2", "");
        if (m == null) throw error(400, "This reset link is invalid or was already used");
        if (!pw1.equals(pw2)) throw error(400, "The passwords do not match");
        if (pw1.length() < MIN_PASSWORD) throw error(400, "The password must have at least " + MIN_PASSWORD + " characters");
        resetTokens.remove(token);
        m.password = pw1;
        return ok("Your password was changed", null);
    }

    private Reply reconfirm(Member me, Map<String, String> p) throws Reply {
        if (!me.email.equalsIgnoreCase(p.getOrDefault("username", "").trim()) || !me.password.equals(p.get("password"))) {
            throw error(400, "Wrong password");
        }
        return ok("Password confirmed", null);
    }

    private Reply transfer(Member me, Map<String, String> p) throws Reply {
        int amount = toInt(p.get("amount"), 0);
        Member to = member(p.get("send_to"));
        if (amount <= 0) throw error(400, "The amount must be a positive number of points");
        if (to == null) throw error(400, "There is no member with this e-mail");
        if (to == me) throw error(400, "You cannot send points to yourself");
        if (amount > me.points) throw error(400, "Not enough points");
        me.points -= amount;
        to.points += amount;
        log("Transfer: " + amount + " points from " + me.email + " to " + to.email + ": " + p.getOrDefault("message", ""));
        return ok(amount + " points sent to " + to.name(), null);
    }

    // ---------------------------------------------------------------- offers, coupons, programs, stores

    private Reply searchOffers(Map<String, String> p) throws Reply {
        String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        boolean near = p.containsKey("lat") && p.containsKey("lon");
        double lat = near ? toDouble(p.get("lat")) : 0, lon = near ? toDouble(p.get("lon")) : 0;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : offers) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q)) continue;
            if (near && distanceKm(lat, lon, o) > SEARCH_RADIUS_KM) continue;
            found.add(o);
        }
        if (near) found.sort(Comparator.comparingDouble(o -> distanceKm(lat, lon, o)));
        List<Object> data = new ArrayList<>();
        for (JsonObject o : found) data.add(offerJson(o));
        return ok(data.isEmpty() ? "No offers found" : "Offers found: " + data.size(), data);
    }

    private JsonObject offer(int id) {
        for (JsonElement e : offers) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private Map<String, Object> offerJson(JsonObject o) {
        String image = o.get("image").getAsString();
        Map<String, Object> m = obj("id", o.get("id").getAsInt(), "name", str(o, "name"),
                "short_description", str(o, "short_description"), "description", str(o, "description"),
                "main_image", "/media/" + image + ".png", "images", List.of(url() + "img/" + image + ".png"),
                "type", str(o, "type"), "start_date", str(o, "start_date"), "end_date", str(o, "end_date"));
        m.put("latitude", o.get("latitude").getAsDouble());
        m.put("longitude", o.get("longitude").getAsDouble());
        return m;
    }

    private Reply coupons(Member me, Map<String, String> p) {
        String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Object> list = new ArrayList<>();
        for (JsonElement e : coupons) {
            JsonObject c = e.getAsJsonObject();
            JsonObject offer = offer(c.get("coupon_id").getAsInt());
            if (!c.get("member").getAsString().equalsIgnoreCase(me.email) || offer == null) continue;
            if (!str(offer, "name").toLowerCase(Locale.ROOT).contains(q)) continue;
            list.add(obj("id", c.get("id").getAsInt(), "coupon_id", offer.get("id").getAsInt(),
                    "name", str(offer, "name"), "short_description", str(offer, "short_description"),
                    "main_image", "/media/" + str(offer, "image") + ".png",
                    "end_date", Integer.parseInt(str(offer, "end_date").replace("-", "")),
                    "reward_code", str(c, "reward_code"), "remaining", c.get("remaining").getAsInt()));
        }
        return ok(list.isEmpty() ? "You have no coupons" : "Your coupons", obj("coupons", list));
    }

    /** The member's programs, all of them or only the one with the given id. */
    private List<Object> programsOf(Member me, Integer id) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : programs) {
            JsonObject g = e.getAsJsonObject();
            if (!g.get("member").getAsString().equalsIgnoreCase(me.email)) continue;
            if (id != null && g.get("id").getAsInt() != id) continue;
            list.add(obj("id", g.get("id").getAsInt(), "owner_name", str(g, "owner_name"), "user_name", me.name(),
                    "points", g.get("points").getAsDouble(), "max_points", g.get("max_points").getAsInt(),
                    "fill_direction", str(g, "fill_direction"), "fill_color", str(g, "fill_color"),
                    "text_color", str(g, "text_color"), "bg_color", str(g, "bg_color"), "color", str(g, "color"),
                    "logo", url() + "img/" + str(g, "logo") + ".png", "fg_image", url() + "img/" + str(g, "fg_image") + ".png",
                    "is_retailer", g.get("is_retailer").getAsBoolean()));
        }
        return list;
    }

    private Reply searchStores(Map<String, String> p) throws Reply {
        double swLat = toDouble(p.get("sw_latitude")), swLon = toDouble(p.get("sw_longitude"));
        double neLat = toDouble(p.get("ne_latitude")), neLon = toDouble(p.get("ne_longitude"));
        List<Object> list = new ArrayList<>();
        for (JsonElement e : stores) {
            JsonObject s = e.getAsJsonObject();
            double lat = s.get("latitude").getAsDouble(), lon = s.get("longitude").getAsDouble();
            boolean inLon = swLon <= neLon ? lon >= swLon && lon <= neLon : lon >= swLon || lon <= neLon;
            if (lat >= swLat && lat <= neLat && inLon) list.add(obj("name", str(s, "name"), "latitude", lat, "longitude", lon));
        }
        return ok(list.isEmpty() ? "No stores in this area" : "Stores found: " + list.size(), list);
    }

    // ---------------------------------------------------------------- top-ups

    private Reply validateNumber(Member me, Map<String, String> p) {
        String number = digits(p.get("countryCode")) + digits(p.get("phoneNumber"));
        boolean valid;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            valid = util.isValidNumber(util.parse("+" + number, "ZZ"));
        } catch (NumberParseException e) {
            valid = false;
        }
        if (!valid) return ok("The phone number +" + number + " is not valid", obj("valid", false));
        String token = token();
        topupTokens.put(token, new String[] {me.email, number});
        return ok("Phone number is valid", obj("valid", true, "token", token));
    }

    private Reply availability(Member me, String amount) {
        Integer price = price(amount);
        if (price == null) {
            return ok("Top-ups of " + amount + " are not available", obj("available", false, "redeemable", false, "price", "0"));
        }
        boolean redeemable = me.points >= price;
        return ok(redeemable ? "Top-up available" : "Not enough points for this amount",
                obj("available", true, "redeemable", redeemable, "price", String.valueOf(price)));
    }

    private Reply buyTopUp(Member me, Map<String, String> p) throws Reply {
        String number = digits(p.get("countryCode")) + digits(p.get("phoneNumber"));
        String[] bound = topupTokens.get(p.getOrDefault("token", ""));
        if (bound == null || !bound[0].equals(me.email) || !bound[1].equals(number)) {
            throw error(400, "Please validate the phone number again");
        }
        String amount = p.getOrDefault("amount", "").trim();
        Integer price = price(amount);
        if (price == null) throw error(400, "Top-ups of " + amount + " are not available");
        if (me.points < price) throw error(400, "Not enough points for this amount");
        me.points -= price;
        topupTokens.remove(p.get("token"));
        log("Top-up: " + amount + " to +" + number + " for " + me.email + " (" + price + " points)");
        return ok("Top-up of " + amount + " sent to +" + number, null);
    }

    private Integer price(String amount) {
        JsonElement e = amount == null ? null : topups.get(amount.trim());
        return e == null ? null : e.getAsInt();
    }

    // ---------------------------------------------------------------- helpers

    private Member member(String email) {
        return email == null ? null : members.get(email.trim().toLowerCase(Locale.ROOT));
    }

    private Map<String, Object> user(Member m) {
        return obj("user", m.key, "username", m.email, "name", m.name(), "email", m.email, "points", m.points);
    }

    private static Reply ok(String message, Object data) {
        Map<String, Object> body = obj("message", message);
        if (data != null) body.put("data", data);
        return new Reply(200, body);
    }

    private static Reply error(int status, String message) {
        return new Reply(status, obj("message", message));
    }

    private static void post(String method) throws Reply {
        if (!method.equals("POST")) throw error(405, "Use POST");
    }

    private static void get(String method) throws Reply {
        if (!method.equals("GET")) throw error(405, "Use GET");
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> m = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return m;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sessionid")) return kv[1];
            }
        }
        return null;
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double toDouble(String s) throws Reply {
        try {
            double d = Double.parseDouble(s.trim());
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (RuntimeException e) {
            throw error(400, "Missing or invalid coordinate: " + s);
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static double distanceKm(double lat, double lon, JsonObject o) {
        double lat2 = o.get("latitude").getAsDouble(), lon2 = o.get("longitude").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    private static byte[] makePng() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x43A047));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
