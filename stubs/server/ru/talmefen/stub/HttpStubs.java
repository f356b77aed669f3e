// Stand-in for the app's HTTP services (see DispatchServer.java).
package ru.talmefen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's HTTP services (see DispatchServer): the fixed https hosts
 * (driver-auth, auth-service, auth-server, crashes, feedback, osrm, osrm2, payout-portal .example) on one
 * HTTPS port, the tile hosts on plain HTTP, and the small media the stub generates (captcha PNG,
 * tiles, the WAV of get_record.php). Replies are computed from the request.
 */
final class HttpStubs {
    static final class Resp {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Resp(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Resp redirect(String url) {
            Resp r = new Resp(302, "text/plain", url);
            r.headers.put("Location", url);
            return r;
        }
    }

    /** One captcha/SMS session of the password recovery, keyed by the SID cookie. */
    private static final class AuthSession {
        String captcha = "", phone, code;
        int tries;
        boolean verified;
    }

    private final DispatchServer srv;
    private final Map<String, AuthSession> sessions = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private HttpsServer https;
    private HttpServer http;

    HttpStubs(DispatchServer srv) {
        this.srv = srv;
    }

    void start(int httpsPort, int httpPort, String keystore, char[] password) {
        try {
            if (httpsPort >= 0) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keystore)) {
                    ks.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                https = HttpsServer.create(new InetSocketAddress(httpsPort), 16);
                https.setHttpsConfigurator(new HttpsConfigurator(ctx));
                https.createContext("/", this::handle);
                https.start();
            }
        } catch (Exception e) {
            srv.log("https services not started (port " + httpsPort + " needs root): " + e);
        }
        try {
            if (httpPort >= 0) {
                http = HttpServer.create(new InetSocketAddress(httpPort), 16);
                http.createContext("/", this::handle);
                http.start();
            }
        } catch (IOException e) {
            srv.log("tile server not started: " + e);
        }
    }

    int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    void stop() {
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            r = route(ex.getRequestURI().getPath(), body, ex.getRequestHeaders().getFirst("Content-Type"), cookie);
        } catch (RuntimeException e) {
            srv.log("http error " + e);
            r = new Resp(500, "text/plain", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private Resp route(String path, byte[] body, String type, String cookie) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.startsWith("/authserver/")) {
            synchronized (this) {
                return auth(path, form(text), cookie);
            }
        }
        if (path.equals("/stack_trace/upload.php")) {
            srv.uploads.add("crash " + form(text));
            return new Resp(200, "text/plain", "ok");
        }
        if (path.equals("/server/drivers_feedback.php")) {
            srv.uploads.add("feedback " + multipartFields(text, type));
            return new Resp(200, "text/plain", "ok");
        }
        if (path.startsWith("/route/v1/driving/")) {
            return route(path.substring(18));
        }
        if (path.startsWith("/1/osm-map/")) {
            String[] p = path.substring(11).replace(".png", "").split("/");
            return new Resp(200, "image/png", tile(Integer.parseInt(p[1]) + Integer.parseInt(p[2])));
        }
        if (path.startsWith("/done")) {
            return new Resp(200, "text/html", "<html><body>OK</body></html>");
        }
        return new Resp(404, "text/plain", "not found");
    }

    private Resp auth(String path, Map<String, String> f, String cookie) {
        String sid = cookie == null ? null : cookie.replaceAll(".*SID=([A-Za-z0-9]+).*", "$1");
        AuthSession s = sid == null ? null : sessions.get(sid);
        switch (path) {
            case "/authserver/rnd.php": {
                boolean fresh = s == null;
                if (fresh) {
                    sid = Long.toString(rnd.nextLong() & Long.MAX_VALUE, 36);
                    s = new AuthSession();
                    sessions.put(sid, s);
                }
                s.captcha = String.format("%05d", rnd.nextInt(100000));
                Resp img = new Resp(200, "image/png", captcha(s.captcha));
                if (fresh) {
                    img.headers.put("Set-Cookie", "SID=" + sid + "; path=/");
                }
                srv.lastCaptcha = s.captcha;
                return img;
            }
            case "/authserver/get_sms.php": {
                if (s == null) {
                    return json("result", "1");
                }
                if (!s.captcha.equals(f.get("rnd")) || s.captcha.isEmpty()) {
                    return json("result", "2");
                }
                String phone = f.getOrDefault("phone", "");
                if (!phone.matches("\\+\\d{11}") || srv.driversByPhone(phone).isEmpty()) {
                    return json("result", "3");
                }
                s.captcha = "";
                s.phone = phone;
                s.code = String.format("%05d", rnd.nextInt(100000));
                s.tries = 0;
                srv.lastSmsCode = s.code;
                srv.log("SMS code for " + phone + ": " + s.code);
                return json("result", "0", "phone", phone.substring(1), "type", "sms");
            }
            case "/authserver/get_login.php": {
                if (s == null || s.code == null) {
                    return json("result", "1");
                }
                if (s.tries >= 5) {
                    return json("result", "4");
                }
                if (!s.code.equals(f.get("sms_code"))) {
                    s.tries++;
                    return json("result", "5");
                }
                s.verified = true;
                List<Object> accounts = new ArrayList<>();
                for (DispatchServer.Driver d : srv.driversByPhone(s.phone)) {
                    accounts.add(Json.obj("server_id", "1", "id", String.valueOf(d.id), "login", d.login, "units", srv.unitTitles(d)));
                }
                accounts.add(Json.obj());
                return json("result", "0", "notice", "", "driver_accounts", accounts);
            }
            case "/authserver/get_authentication_data.php": {
                if (s == null || !s.verified) {
                    return json("result", "1");
                }
                for (DispatchServer.Driver d : srv.driversByPhone(s.phone)) {
                    if (String.valueOf(d.id).equals(f.get("id")) && "1".equals(f.get("server_id"))) {
                        return json("result", "0", "login", d.login, "password", d.password, "ip1", DispatchServer.HOST,
                                "port1", String.valueOf(srv.port()), "ip2", "", "port2", "");
                    }
                }
                return json("result", "20");
            }
            default:
                return new Resp(404, "text/plain", "not found");
        }
    }

    private static Resp json(Object... kv) {
        return new Resp(200, "application/json", Json.write(Json.obj(kv)));
    }

    /** A straight line between the points, one point about every 100 m, 30 km/h. */
    private static Resp route(String coords) {
        List<Object> line = new ArrayList<>();
        double dist = 0, lon0 = 0, lat0 = 0;
        String[] pts = coords.split(";");
        for (int k = 0; k < pts.length; k++) {
            String[] p = pts[k].split(",");
            double lon = Double.parseDouble(p[0]), lat = Double.parseDouble(p[1]);
            if (k > 0) {
                double d = DispatchServer.haversine(lat0, lon0, lat, lon);
                int n = Math.max(1, (int) (d / 100));
                for (int j = 1; j < n; j++) {
                    line.add(List.of(lon0 + (lon - lon0) * j / n, lat0 + (lat - lat0) * j / n));
                }
                dist += d;
            }
            line.add(List.of(lon, lat));
            lon0 = lon;
            lat0 = lat;
        }
        // The query string never reaches this method, so the route is always GeoJSON with only
        // geometry, distance and duration, and the reply carries no waypoints. An OSRM server
        // sends an encoded polyline unless geometries=geojson is requested, and it adds legs,
        // weight and a waypoints list.
        Map<String, Object> route = Json.obj("geometry", Json.obj("type", "LineString", "coordinates", line),
                "distance", Math.round(dist), "duration", Math.round(dist / (30 / 3.6)));
        return json("code", "Ok", "routes", List.of(route));
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) {
                m.put(Json.dec(kv.substring(0, e)), Json.dec(kv.substring(e + 1)));
            }
        }
        return m;
    }

    /** The text fields of a multipart body and the names and sizes of its files. */
    private static Map<String, String> multipartFields(String body, String type) {
        Map<String, String> m = new LinkedHashMap<>();
        String b = type == null ? "" : type.replaceAll(".*boundary=", "");
        if (b.isEmpty()) {
            return m;
        }
        for (String part : body.split("--" + java.util.regex.Pattern.quote(b))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) {
                continue;
            }
            String head = part.substring(0, h), val = part.substring(h + 4).replaceAll("\r\n$", "");
            String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                m.put(name + ":" + head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), val.length() + " bytes");
            } else {
                m.put(name, name.equals("message") ? Json.dec(val) : val);
            }
        }
        return m;
    }

    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A plain 256-px tile, light or dark by the parity of x + y so neighbours differ. */
    static byte[] tile(int parity) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int c = parity % 2 == 0 ? 0xE8E4D8 : 0xD8D4C8;
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                img.setRGB(x, y, x == 0 || y == 0 ? 0xB0B0B0 : c);
            }
        }
        return png(img);
    }

    /** The digits drawn with a 3x5 pixel font, scaled 6 times, dark on white. */
    static byte[] captcha(String digits) {
        String[] font = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
                "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"};
        int s = 6, w = digits.length() * 4 * s + s, h = 7 * s;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int k = 0; k < digits.length(); k++) {
            String g = font[digits.charAt(k) - '0'];
            for (int p = 0; p < 15; p++) {
                if (g.charAt(p) == '1') {
                    for (int dy = 0; dy < s; dy++) {
                        for (int dx = 0; dx < s; dx++) {
                            img.setRGB(s + k * 4 * s + p % 3 * s + dx, s + p / 3 * s + dy, 0x202060);
                        }
                    }
                }
            }
        }
        return png(img);
    }

    /** One second of 8 kHz mono PCM: a tone whose pitch follows the race id. */
    static byte[] wav(long raceId) {
        int rate = 8000, n = rate;
        double freq = 300 + Math.floorMod(raceId, 50) * 10;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("RIFF".getBytes());
        le(b, 36 + n * 2, 4);
        b.writeBytes("WAVEfmt ".getBytes());
        le(b, 16, 4);
        le(b, 1, 2);
        le(b, 1, 2);
        le(b, rate, 4);
        le(b, rate * 2, 4);
        le(b, 2, 2);
        le(b, 16, 2);
        b.writeBytes("data".getBytes());
        le(b, n * 2, 4);
        for (int k = 0; k < n; k++) {
            le(b, (int) (8000 * Math.sin(2 * Math.PI * freq * k / rate)), 2);
        }
        return b.toByteArray();
    }

    private static void le(ByteArrayOutputStream b, int v, int bytes) {
        for (int k = 0; k < bytes; k++) {
            b.write(v >> (8 * k) & 0xFF);
        }
    }

    /** Writes a reply on the dispatch port's own HTTP/1.0 exchange and closes it. */
    static void write(OutputStream out, Resp r) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : r.code == 302 ? " Found" : " Not Found")
                + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n");
        r.headers.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(r.body);
        out.flush();
    }
}
