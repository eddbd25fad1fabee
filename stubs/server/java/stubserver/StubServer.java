// Stand-in for the app's HTTP server, written for this project: core, routing, helpers and media.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small in-memory server that answers the app's Retrofit calls. State starts from the seed file
 * and lives in {@link #state()} (one Gson tree), so each instance starts fresh.
 */
public class StubServer {
    static { System.setProperty("java.awt.headless", "true"); }

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final SecureRandom RANDOM = new SecureRandom();
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    final JsonObject db;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    public StubServer(Path seedJson) {
        try {
            db = new JsonParser().parse(new String(Files.readAllBytes(seedJson), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String k : new String[]{"tokens", "sso_codes", "login_tokens", "sso_sessions"}) db.add(k, new JsonObject());
        for (String k : new String[]{"privilege_uses", "feedback", "push_tokens", "food_orders", "shop_orders"})
            db.add(k, new JsonArray());
        MemberApi.register(this);
        ContentApi.register(this);
        FoodApi.register(this);
        ShopApi.register(this);
        route("GET", "media/.+", r -> media(r.path));
        route("GET", "(?!media/)([^/]+)/forgot", MemberApi::forgotPage);
    }

    /** The live state tree (seed plus everything the calls changed); tests may read it. */
    public JsonObject state() { return db; }

    /** Binds 127.0.0.1 on the port (0 = any free port) and returns the bound port. */
    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::dispatch);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        int bound = new StubServer(seed).start(port);
        System.out.println("Stub server listening on http://127.0.0.1:" + bound + "/");
    }

    // ---------------------------------------------------------------- routing

    interface Handler { Object handle(Req r) throws Exception; }

    private static final class Route {
        final String method; final Pattern pattern; final Handler handler;
        Route(String m, String p, Handler h) { method = m; pattern = Pattern.compile(p); handler = h; }
    }

    /** Registers a handler; the pattern matches the whole path without its leading "/". */
    void route(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, h)); }

    /** An error answer: HTTP 200 with {"status":"error","message":code}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String code) { super(code, null, false, false); }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Object out;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Req r = new Req(this, ex, path);
            out = null;
            synchronized (db) {
                for (Route rt : routes) {
                    Matcher m = rt.pattern.matcher(path);
                    if (rt.method.equals(ex.getRequestMethod()) && m.matches()) {
                        r.m = m;
                        out = rt.handler.handle(r);
                        break;
                    }
                }
            }
            if (out == null) out = new Resp(404, "application/json; charset=utf-8", GSON.toJson(err("not_found")));
        } catch (Fail f) {
            out = err(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            out = new Resp(500, "application/json; charset=utf-8", GSON.toJson(err("server_error: " + e)));
        }
        Resp resp = out instanceof Resp ? (Resp) out : new Resp(200, "application/json; charset=utf-8", GSON.toJson((JsonElement) out));
        ex.getResponseHeaders().set("Content-Type", resp.type);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
        if (resp.body.length > 0) ex.getResponseBody().write(resp.body);
        ex.close();
    }

    // ---------------------------------------------------------------- request / response

    static final class Part {
        final String filename, type; final byte[] data;
        Part(String filename, String type, byte[] data) { this.filename = filename; this.type = type; this.data = data; }
        /** The text of the part; a JSON string literal (as the app's Gson converter sends) is unquoted. */
        String text() { return unquote(new String(data, StandardCharsets.UTF_8)); }
    }

    static final class Req {
        final StubServer s; final String path, contentType; final byte[] body;
        final Map<String, String> query; final com.sun.net.httpserver.Headers headers;
        Matcher m;

        Req(StubServer s, HttpExchange ex, String path) throws IOException {
            this.s = s; this.path = path; headers = ex.getRequestHeaders();
            String ct = headers.getFirst("Content-Type");
            contentType = ct == null ? "" : ct.toLowerCase();
            body = ex.getRequestBody().readAllBytes();
            query = parseForm(ex.getRequestURI().getRawQuery());
        }

        String g(int i) { return m.group(i); }
        int gi(int i) { return Integer.parseInt(m.group(i)); }
        String header(String k) { return headers.getFirst(k); }
        String q(String k) { return query.getOrDefault(k, ""); }
        String text() { return new String(body, StandardCharsets.UTF_8); }

        /** Form fields of an x-www-form-urlencoded body. */
        Map<String, String> form() { return parseForm(text()); }

        /** The body as a JSON object: {} when empty; form bodies become string fields. */
        JsonObject json() {
            if (contentType.contains("x-www-form-urlencoded")) {
                JsonObject o = new JsonObject();
                form().forEach(o::addProperty);
                return o;
            }
            String t = text().trim();
            if (t.isEmpty()) return new JsonObject();
            try {
                JsonElement e = new JsonParser().parse(t);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new Fail("invalid_json");
            }
        }

        /** Parts of a multipart body, by part name. */
        Map<String, Part> parts() {
            Map<String, Part> out = new LinkedHashMap<>();
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(header("Content-Type") == null ? "" : header("Content-Type"));
            if (!bm.find()) return out;
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : all.split(Pattern.quote("--" + bm.group(1)))) {
                int h = chunk.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = chunk.substring(0, h), data = chunk.substring(h + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!n.find()) continue;
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher t = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(head);
                out.put(n.group(1), new Part(f.find() ? f.group(1) : null, t.find() ? t.group(1).trim() : null,
                        data.getBytes(StandardCharsets.ISO_8859_1)));
            }
            return out;
        }

        /** The user of the Access-Token header, or null. */
        JsonObject user() {
            String token = header("Access-Token");
            JsonElement id = token == null ? null : s.db.getAsJsonObject("tokens").get(token);
            return id == null ? null : s.find("users", "id", id.getAsInt());
        }

        JsonObject needUser() {
            JsonObject u = user();
            if (u == null) throw new Fail("not_logged_in");
            return u;
        }
    }

    static final class Resp {
        final int code; final String type; final byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Resp(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String unquote(String s) {
        String t = s.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            try { return new JsonParser().parse(t).getAsString(); } catch (RuntimeException ignored) { }
        }
        return s;
    }

    // ---------------------------------------------------------------- JSON helpers

    /** Converts plain Java values (String, Number, Boolean, List, JsonElement, null) to JSON. */
    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof List) { JsonArray a = new JsonArray(); for (Object o : (List<?>) v) a.add(j(o)); return a; }
        return GSON.toJsonTree(v);
    }

    /** Builds an object from key, value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], j(kv[i + 1]));
        return o;
    }

    static JsonObject ok(Object results) { return obj("status", "ok", "results", results); }
    static JsonObject err(String code) { return obj("status", "error", "message", code); }

    static boolean isNull(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull(); }
    static String str(JsonObject o, String k) { return isNull(o, k) ? null : o.get(k).getAsString(); }
    static String sd(JsonObject o, String k) { String s = str(o, k); return s == null ? "" : s; }
    static int num(JsonObject o, String k) { return isNull(o, k) ? 0 : o.get(k).getAsInt(); }
    static boolean bool(JsonObject o, String k) { return !isNull(o, k) && o.get(k).getAsBoolean(); }
    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
    static JsonArray arr(JsonObject o, String k) { return isNull(o, k) ? new JsonArray() : o.getAsJsonArray(k); }

    /** Copies the named keys of o (missing ones become null). */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) out.add(k, isNull(o, k) ? JsonNull.INSTANCE : o.get(k).deepCopy());
        return out;
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    /** The objects of a top-level (or nested, "food.menus") list of the state. */
    List<JsonObject> all(String key) {
        JsonObject o = db;
        String[] p = key.split("\\.");
        for (int i = 0; i < p.length - 1; i++) o = o.getAsJsonObject(p[i]);
        return objects(arr(o, p[p.length - 1]));
    }

    JsonArray list(String key) { return db.getAsJsonArray(key); }

    /** The first object of the list whose field equals the value (compared as text), or null. */
    JsonObject find(String key, String field, Object value) {
        for (JsonObject o : all(key)) if (!isNull(o, field) && o.get(field).getAsString().equals(String.valueOf(value))) return o;
        return null;
    }

    static int nextId(JsonArray a) {
        int max = 0;
        for (JsonObject o : objects(a)) max = Math.max(max, num(o, "id"));
        return max + 1;
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String code(int len) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }

    static long now() { return System.currentTimeMillis() / 1000; }
    static String iso(long epochSeconds) { return new SimpleDateFormat(DATE_FORMAT).format(new Date(epochSeconds * 1000)); }

    /** Epoch seconds of a yyyy-MM-dd'T'HH:mm:ssZ string, or null. */
    static Long parseIso(String s) {
        try { return s == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(s).getTime() / 1000; } catch (Exception e) { return null; }
    }

    static long epoch(JsonObject o, String k) { Long t = parseIso(str(o, k)); return t == null ? 0 : t; }

    // ---------------------------------------------------------------- HTML and media

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Resp html(int code, String title, String body) {
        return new Resp(code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>");
    }

    static Resp redirect(String location) {
        Resp r = new Resp(302, "text/plain; charset=utf-8", "Redirecting to " + location);
        r.headers.put("Location", location);
        return r;
    }

    static String withParams(String uri, String params) { return uri + (uri.contains("?") ? "&" : "?") + params; }

    /** A 64x64 PNG of one colour derived from the path, or a one-page PDF for paths ending in .pdf. */
    static Resp media(String path) throws IOException {
        if (path.endsWith(".pdf")) return new Resp(200, "application/pdf", pdf(path.substring(path.lastIndexOf('/') + 1)));
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Resp(200, "image/png", out.toByteArray());
    }

    static byte[] pdf(String title) {
        String text = "BT /F1 14 Tf 30 100 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>stream\n" + text + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = sb.length();
        sb.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
