// Stand-in for the app's own backend, for the tests and the start class (stubs/server).
// The real server can't be had here; this one answers every call in API.md from its request
// and an in-memory state seeded from stubs/server/seed.json (or the file named by the system
// property "stubserver.seed"). Plain JDK com.sun.net.httpserver, org.json, zxing for QR images, 127.0.0.1 only.
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class BackendServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final List<Route> routes = new ArrayList<>();

    private BackendServer(int port, JSONObject seed) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state = new State(seed, "http://127.0.0.1:" + http.getAddress().getPort());
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        new Accounts(state).routes(this);
        new Shop(state).routes(this);
        new Rewards(state).routes(this);
        route("GET", "/pages/([\\w-]+)", r -> new Html(state.page(r.id())));
        route("GET", "/(ticket/share|reservation/share|mx1/offer/gift|mx1/store|mx1/referral|share)",
                r -> new Html(state.landing(r.id())));
        route("GET", "/img/([\\w.-]+)\\.png", r -> new Png(png(r.id(), 120, 120, false)));
        route("GET", "/qr", r -> new Png(png(r.str("c", ""), 21, 21, true)));
        route("GET", "/avatar/(\\d+)\\.png", r -> {
            byte[] b = state.avatar(Long.parseLong(r.id()));
            if (b == null) throw err(404, "No picture has been uploaded.");
            return new Png(b);
        });
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) {
        String path = System.getProperty("stubserver.seed", "stubs/server/seed.json");
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return new BackendServer(port, new JSONObject(text));
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start (seed " + path + ")", e);
        }
    }

    /** Base address, e.g. "http://127.0.0.1:40123" (no trailing slash). */
    public String url() {
        return state.base;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The in-memory state, for tests to read (and nudge: queue calls, used offers). */
    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server listening on " + s.url());
        Thread.currentThread().join();
    }

    // ---- routing -------------------------------------------------------------------------

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String methods;
        final Pattern pattern;
        final Handler handler;

        Route(String methods, String regex, Handler handler) {
            this.methods = methods;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    /** methods: e.g. "GET", "GET,POST", or "*" for any. */
    void route(String methods, String regex, Handler h) {
        routes.add(new Route(methods, regex, h));
    }

    static final class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    static final class Png {
        final byte[] bytes;

        Png(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    static final class Redirect {
        final String to;

        Redirect(String to) {
            this.to = to;
        }
    }

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static HttpError err(int code, String message) {
        return new HttpError(code, message);
    }

    static JSONObject data(Object value) throws Exception {
        return new JSONObject().put("data", value);
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            Req r = new Req(ex);
            Object out = dispatch(r);
            if (out instanceof Html) {
                type = "text/html; charset=UTF-8";
                body = ((Html) out).text.getBytes(StandardCharsets.UTF_8);
            } else if (out instanceof Png) {
                type = "image/png";
                body = ((Png) out).bytes;
            } else if (out instanceof Redirect) {
                code = 302;
                type = "text/plain; charset=UTF-8";
                ex.getResponseHeaders().set("Location", ((Redirect) out).to);
                body = ("Continue at " + ((Redirect) out).to).getBytes(StandardCharsets.UTF_8);
            } else {
                body = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            code = e.code;
            type = "text/plain; charset=UTF-8";
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            type = "text/plain; charset=UTF-8";
            body = ("The server could not handle this request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }

    private Object dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!"*".equals(route.methods) && !("," + route.methods + ",").contains("," + r.method + ",")) continue;
            r.match = m;
            synchronized (state) {
                return route.handler.handle(r);
            }
        }
        if (pathKnown) throw err(405, "The method " + r.method + " is not supported for " + r.path + ".");
        throw err(404, "There is nothing at " + r.path + ".");
    }

    // ---- requests ------------------------------------------------------------------------

    /** One request: method, path, and its parameters from the query, a form, JSON or multipart body. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JSONObject json;
        Matcher match;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String ct = headers.getOrDefault("content-type", "").toLowerCase();
            if (body.length == 0) return;
            String text = new String(body, StandardCharsets.UTF_8);
            if (ct.startsWith("multipart/form-data")) {
                parseMultipart(body, headers.get("content-type"));
            } else if (ct.contains("json") || text.trim().startsWith("{")) {
                try {
                    json = new JSONObject(text);
                } catch (Exception e) {
                    throw err(400, "The request body is not valid JSON.");
                }
                for (String k : json.keySet()) {
                    Object v = json.opt(k);
                    if (!(v instanceof JSONObject) && !(v instanceof JSONArray) && v != JSONObject.NULL) {
                        params.put(k, String.valueOf(v));
                    }
                }
            } else {
                parseForm(text);
            }
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = decode(i < 0 ? pair : pair.substring(0, i));
                String v = i < 0 ? "" : decode(pair.substring(i + 1));
                params.put(k, v);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void parseMultipart(byte[] body, String contentType) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!bm.find()) throw err(400, "The multipart request has no boundary.");
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2;
                byte[] part = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (head.contains("filename=")) files.put(name.group(1), part);
                    else params.put(name.group(1), new String(part, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        String id() {
            return match.group(1);
        }

        String str(String k) {
            return params.get(k);
        }

        String str(String k, String def) {
            String v = params.get(k);
            return v == null || v.isEmpty() ? def : v;
        }

        boolean has(String k) {
            String v = params.get(k);
            return v != null && !v.trim().isEmpty();
        }

        /** A required parameter; 400 with a readable text when it is missing. */
        String need(String k) {
            if (!has(k)) throw err(400, "The field \"" + k + "\" is missing.");
            return params.get(k).trim();
        }

        long num(String k, long def) {
            try {
                return has(k) ? (long) Double.parseDouble(params.get(k).trim()) : def;
            } catch (NumberFormatException e) {
                throw err(400, "The field \"" + k + "\" must be a number.");
            }
        }

        double dbl(String k, double def) {
            try {
                return has(k) ? Double.parseDouble(params.get(k).trim()) : def;
            } catch (NumberFormatException e) {
                throw err(400, "The field \"" + k + "\" must be a number.");
            }
        }

        String sid() {
            return params.get("sid");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- images --------------------------------------------------------------------------

    /**
     * A small PNG made from a name: a plain tile in a colour taken from the name, or (qr=true)
     * the QR code of the text (zxing), 8 pixels a module; w and h are then the code's own.
     */
    static byte[] png(String name, int w, int h, boolean qr) throws Exception {
        int hash = name.hashCode(), scale = qr ? 8 : 1;
        BitMatrix code = qr ? new QRCodeWriter().encode(name, BarcodeFormat.QR_CODE, 0, 0) : null;
        if (qr) {
            w = code.getWidth();
            h = code.getHeight();
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h * scale; y++) {
            raw.write(0);
            for (int x = 0; x < w * scale; x++) {
                boolean dark = qr && code.get(x / scale, y / scale);
                raw.write(qr ? (dark ? 0 : 255) : 60 + (hash & 0x7f));
                raw.write(qr ? (dark ? 0 : 255) : 60 + ((hash >> 8) & 0x7f));
                raw.write(qr ? (dark ? 0 : 255) : 60 + ((hash >> 16) & 0x7f));
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream(), ihdr = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        int4(ihdr, w * scale);
        int4(ihdr, h * scale);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void int4(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write(v >>> 16);
        o.write(v >>> 8);
        o.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int4(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int4(out, (int) crc.getValue());
    }
}
