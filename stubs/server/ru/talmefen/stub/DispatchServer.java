/*
 * Stand-in for the taxi dispatch server and the app's HTTP services, which can't be had here. It keeps
 * its state in memory, seeded from seed.json, and speaks ConnectionThread's line protocol (random_key
 * handshake, secure_start + key2, XOR streams both ways, hb, echo-acks, bye) and the payloads of
 * PROTOCOL.md, computing every reply from the client's input. The same port answers the app's plain
 * HTTP (update check, APK, get_record.php, payment pages).
 *
 * Start:  java -cp target/test-classes ru.talmefen.stub.DispatchServer [port=8000] [seed=stubs/server/seed.json]
 *         (run from the project root, or give -Dstub.dir=<folder of stub.p12>). As root it also serves the
 *         fixed https hosts on 443 and the tile hosts on 80 (set httpsPort/httpPort to -1 to skip them).
 * App side (the test JVM, e.g. surefire's argLine):
 *         -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=stubs/server/stub.p12
 *         -Djavax.net.ssl.trustStorePassword=stubpass -Djavax.net.ssl.trustStoreType=PKCS12
 *         and the dispatch address typed on the login screen: 127.0.0.1:PORT.
 * Tests: new DispatchServer(seed).start(0), port(), driver(login), offerOrder(...),
 *         setOrderStatus(id, status), sendDispatcherMessage(login, text), sendToDriver(login, line), awaitReceived(prefix, ms), received, log, uploads,
 *         lastSmsCode, lastCaptcha, stop(); a subclass in the tests may override paid(driver, amount).
 */
package ru.talmefen.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static ru.talmefen.stub.Json.enc;
import static ru.talmefen.stub.Json.lng;
import static ru.talmefen.stub.Json.num;
import static ru.talmefen.stub.Json.obj;
import static ru.talmefen.stub.Json.tok;

public class DispatchServer {
    /** A driver's account as the server keeps it; money is fixed point (x 10000). */
    public static final class Driver {
        public final long id;
        public final String login, password, title, phone;
        public long balance, shiftEnds, carId, stopZone, autotakeUntil;
        /** The radius (m) and the minimum price (x 10000, 0 = any) of the driver's autotake_settings. */
        public long autotakeRadius, autotakeMinPrice;
        public double rating, lat = Double.NaN, lon = Double.NaN;
        public int workingStatus = 1;
        public String autotakeMode, fcmToken;
        /** The account's flags as the server tells them at sign-in (alarm_enabled, demo_mode, has_restrictions). */
        public boolean alarm, demo;
        public Map<String, Object> restrictions;
        public final List<Long> units = new ArrayList<>();
        public final List<Map<String, Object>> cars, cards, payoutMethods, pending = new ArrayList<>(),
                ledger = new ArrayList<>(), ratingEvents = new ArrayList<>(), chat = new ArrayList<>(), events = new ArrayList<>();

        Driver(Map<String, Object> m) {
            id = lng(m.get("id"));
            login = (String) m.get("login");
            password = (String) m.get("password");
            title = (String) m.getOrDefault("title", login);
            phone = (String) m.getOrDefault("phone", "");
            balance = Fare.dec(m.get("balance"));
            rating = num(m.get("rating"));
            shiftEnds = now() + (long) (num(m.get("shift_hours_left")) * 3600);
            for (Object u : Json.list(m.get("units"))) {
                units.add(lng(u));
            }
            cars = maps(m.get("cars"));
            carId = lng(m.get("car_id"));
            cards = maps(m.get("cards"));
            payoutMethods = maps(m.get("payout_methods"));
            autotakeMode = (String) m.getOrDefault("autotake", "paid");
        }

        public double balance() {
            return balance / (double) Fare.ONE;
        }
    }

    private final Map<String, Object> seed;
    private final List<Map<String, Object>> units;
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> orders = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> receipts = new HashMap<>();
    private final Map<Long, Object[]> invoices = new HashMap<>();
    private final Map<String, Driver> bindTokens = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private long nextId = 1000;
    private ServerSocket server;
    private ScheduledExecutorService timer;
    private HttpStubs http;
    /** Every command received, as "login> text". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Crash reports and feedback uploads, one line each. */
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
    public volatile String lastSmsCode, lastCaptcha;
    /** Ports of the https hosts and the tile hosts; -1 leaves them out, 0 takes a free port. */
    public int httpsPort = 443, httpPort = 80;
    /** The address handed out as the dispatch server (password recovery, payment links). */
    static final String HOST = "127.0.0.1";

    public DispatchServer(String seedFile) throws IOException {
        seed = Json.map(Json.parse(Files.readString(Path.of(seedFile))));
        units = maps(seed.get("units"));
        for (Map<String, Object> m : maps(seed.get("drivers"))) {
            drivers.put((String) m.get("login"), new Driver(m));
        }
        for (Map<String, Object> m : maps(seed.get("chat"))) {
            Map<String, Object> c = chatMsg(drivers.get(m.get("login")), false, (String) m.get("msg"));
            c.put("create", now() - lng(m.get("ago")));
        }
        for (Map<String, Object> m : maps(seed.get("orders"))) {
            addOrder(m);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        new DispatchServer(args.length > 1 ? args[1] : dir() + "/seed.json").start(port);
        Thread.currentThread().join();
    }

    public synchronized DispatchServer start(int port) throws IOException {
        server = new ServerSocket(port);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(new Session(s));
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        log("accept: " + e);
                    }
                }
            }
        });
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::tick, 5, 5, TimeUnit.SECONDS);
        http = new HttpStubs(this);
        http.start(httpsPort, httpPort, dir() + "/stub.p12", "stubpass".toCharArray());
        log("dispatch server on port " + port() + ", https " + http.httpsPort() + ", http " + http.httpPort());
        return this;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) {
            s.bye();
        }
        timer.shutdownNow();
        http.stop();
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized Driver driver(String login) {
        return drivers.get(login);
    }

    /** Waits until a command starting with prefix (after "login> ") arrives; returns it or null. */
    public String awaitReceived(String prefix, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            synchronized (received) {
                for (String r : received) {
                    if (r.substring(r.indexOf("> ") + 2).startsWith(prefix)) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    /** The dispatcher offers an order (keys as in seed.json's orders); returns its id. */
    public synchronized long offerOrder(Map<String, Object> spec) {
        Map<String, Object> o = addOrder(spec);
        Driver robot = null;
        double best = Double.MAX_VALUE;
        long fix = Fare.dec(o.get("fix_price")), price = fix != 0 ? fix : Fare.dec(o.get("pre_price"));
        for (Driver d : drivers.values()) {
            if (d.workingStatus != 2 || !online(d) || !autotakeAllowed(d) || !visible(o, d) || !underLimit(d, o)
                    || Double.isNaN(d.lat) || price < d.autotakeMinPrice) {
                continue;
            }
            double m = pickupMeters(d, o);
            if (m <= d.autotakeRadius && m <= best) {
                robot = d;
                best = m;
            }
        }
        if (robot != null) {
            assign(o, robot, (int) Math.max(1, Math.ceil(best / 500)), true);
            ratingEvent(robot, "autotake", (int) lng(ratingOpts().get("ratings_opts_autotake_order_points")), lng(o.get("id")), "");
            return lng(o.get("id"));
        }
        for (Driver d : drivers.values()) {
            if (visible(o, d) && online(d)) {
                d.events.add(obj("type", "offered", "ts", now()));
                toDriver(d, "new_order " + orderTok(o, d));
            }
        }
        return lng(o.get("id"));
    }

    public long offerOrder(long unitId, long tarifId, double lat, double lon, String address) {
        return offerOrder(obj("unit_id", unitId, "tarif_id", tarifId,
                "addresses", List.of(obj("address", address, "lat", lat, "lon", lon))));
    }

    /** The dispatcher sets an order's status (e.g. 5 = cancelled by the client): the drivers who see it are told. */
    public synchronized void setOrderStatus(long id, int status) {
        Map<String, Object> o = orders.get(id);
        for (Driver d : drivers.values()) {
            if (visible(o, d)) {
                toDriver(d, "order_status " + id + " " + status + " 0 0");
            }
        }
        o.put("status", status);
        if (free(o)) {
            for (Driver d : drivers.values()) {
                if (visible(o, d)) {
                    toDriver(d, "order " + orderTok(o, d));
                }
            }
        }
    }

    /** A chat message from the dispatcher, pushed to the driver's connections; returns its id. */
    public synchronized long sendDispatcherMessage(String login, String text) {
        Driver d = drivers.get(login);
        Map<String, Object> m = chatMsg(d, false, text);
        for (Session s : sessions) {
            if (s.driver == d) {
                s.send("message " + tok(obj("id", String.valueOf(m.get("id")), "msg", text,
                        "send_time", fmt(now(), "yyyy-MM-dd HH:mm:ss"), "operator_title", m.get("operator"))));
                s.send("new_msgs " + newMsgs(d));
            }
        }
        return lng(m.get("id"));
    }

    /** A line the dispatcher sends on his own (notice_msg, goto_msg, qiwi_announce…), URL-encoded as PROTOCOL.md says. */
    public synchronized void sendToDriver(String login, String line) {
        toDriver(drivers.get(login), line);
    }

    void log(String s) {
        System.out.println("[stub] " + s);
        log.add(s);
    }

    // ------------------------------------------------------------------ connection

    /** One client connection: the dispatch line protocol, or a plain HTTP request on the same port. */
    private final class Session implements Runnable {
        final Socket sock;
        InputStream in;
        OutputStream out;
        volatile Driver driver;
        boolean messenger;
        char[] pk, key2;
        long kIn, mOut;
        int seq = 1;
        volatile long lastCmd = System.currentTimeMillis();

        Session(Socket s) {
            sock = s;
        }

        public void run() {
            try {
                sock.setSoTimeout(15000);
                in = new BufferedInputStream(sock.getInputStream());
                out = sock.getOutputStream();
                String first = readPlain();
                if (first == null) {
                    return;
                }
                if (first.matches("(GET|POST|HEAD) \\S+ HTTP/1\\.[01]")) {
                    serveHttp(first);
                    return;
                }
                if (!handshake(first)) {
                    return;
                }
                sock.setSoTimeout(0);
                StringBuilder line = new StringBuilder();
                for (int b; (b = in.read()) >= 0; ) {
                    char c = (char) ((b ^ mask(mOut)) & 0xFF);
                    mOut++;
                    if (c != '\n') {
                        line.append(c);
                        continue;
                    }
                    int sp = line.indexOf(" ");
                    String cmd = sp < 0 ? "" : line.substring(sp + 1);
                    line.setLength(0);
                    if (cmd.isEmpty()) {
                        continue;
                    }
                    lastCmd = System.currentTimeMillis();
                    received.add(driver.login + "> " + cmd);
                    synchronized (DispatchServer.this) {
                        try {
                            command(this, cmd);
                        } catch (RuntimeException e) {
                            log("error in '" + cmd + "': " + e);
                        }
                    }
                }
            } catch (IOException e) {
                // the connection ended
            } finally {
                close();
            }
        }

        String readPlain() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) {
                    return null;
                }
                b.write(c);
            }
            return b.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
        }

        void writePlain(String line) throws IOException {
            out.write(((seq++) + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        private boolean handshake(String first) throws IOException {
            String[] h = first.split(" ");
            if (h.length < 2 || !h[1].equals("hello")) {
                return false;
            }
            long changeset = h.length > 4 && h[4].matches("\\d+") ? Long.parseLong(h[4]) : 0;
            String key = random(16);
            writePlain("random_key " + key);
            String answer = readPlain();
            String[] a = answer == null ? new String[0] : answer.split(" ");
            Driver d = null;
            if (a.length >= 4 && (a[1].equals("driver") || a[1].equals("messenger"))) {
                synchronized (DispatchServer.this) {
                    for (Driver x : drivers.values()) {
                        String l = enc(x.login);
                        if (hash("SHA-1", l).equals(a[2]) && hash("SHA-1", l + hash("MD5", x.password) + key).equals(a[3])) {
                            d = x;
                        }
                    }
                }
            }
            if (d == null) {
                log("auth_error for " + answer);
                writePlain("auth_error " + enc("Неверный логин или пароль"));
                return false;
            }
            messenger = a[1].equals("messenger");
            pk = hash("MD5", hash("MD5", d.password)).toCharArray();
            key2 = random(16).toCharArray();
            synchronized (DispatchServer.this) {
                synchronized (this) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.writeBytes(((seq++) + " secure_start\n").getBytes(StandardCharsets.US_ASCII));
                    for (char c : (new String(key2) + "\n").toCharArray()) {
                        b.write(c ^ pk[(int) (kIn++ % pk.length)]);
                    }
                    List<String> phones = new ArrayList<>();
                    for (Object p : Json.list(seed.get("dispatcher_phones"))) {
                        phones.add(enc((String) p));
                    }
                    b.writeBytes(encode((seq++) + " hello " + enc(d.login) + " " + d.id + " " + now() + " "
                            + (phones.isEmpty() ? "&" : String.join("&", phones)) + " "
                            + lng(seed.get("connect_friend")) + " " + enc(d.title) + "\n"));
                    out.write(b.toByteArray());
                    out.flush();
                    driver = d;
                }
                sessions.add(this);
                log((messenger ? "messenger " : "driver ") + d.login + " signed in");
                Map<String, Object> contract = Json.map(seed.get("contract"));
                if (messenger) {
                    send("new_msgs " + newMsgs(d));
                } else if (contract != null && lng(contract.get("changeset_id")) > changeset) {
                    send("drivers_contract " + tok(contract));
                } else {
                    initialData(this);
                }
            }
            return true;
        }

        /** The XOR stream's k-th byte: both keys in turn. */
        private int mask(long k) {
            return pk[(int) (k % pk.length)] ^ key2[(int) (k % key2.length)];
        }

        private byte[] encode(String text) {
            byte[] b = new byte[text.length()];
            for (int k = 0; k < b.length; k++, kIn++) {
                char c = text.charAt(k);
                b[k] = (byte) ((c > 127 ? '?' : c) ^ mask(kIn));
            }
            return b;
        }

        /** Sends one XOR-encoded line; handshake words inside payload tokens are hidden by %-escaping. */
        synchronized void send(String line) {
            if (sock.isClosed()) {
                return;
            }
            line = line.replace("random_key", "random%5Fkey").replace("auth_error", "auth%5Ferror");
            try {
                out.write(encode((seq++) + " " + line + "\n"));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void bye() {
            send("bye");
            close();
        }

        void close() {
            sessions.remove(this);
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }

        private void serveHttp(String first) throws IOException {
            for (String h; (h = readPlain()) != null && !h.isEmpty(); ) {
                // headers are not needed
            }
            String target = first.split(" ")[1];
            int q = target.indexOf('?');
            HttpStubs.write(out, httpGet(q < 0 ? target : target.substring(0, q),
                    HttpStubs.form(q < 0 ? "" : target.substring(q + 1))));
        }
    }

    private synchronized void tick() {
        long now = now();
        for (Map<String, Object> o : orders.values()) {
            if (o.get("_reserved_by") != null && lng(o.get("_reserved_until")) <= now) {
                release(o);
            }
        }
        for (Session s : sessions) {
            if (!s.messenger) {
                s.send("hb");
            } else if (System.currentTimeMillis() - s.lastCmd > 5000) {
                s.bye();
            }
        }
    }

    private void initialData(Session s) {
        Driver d = s.driver;
        List<Object> own = new ArrayList<>();
        for (Map<String, Object> u : units) {
            if (d.units.contains(lng(u.get("id")))) {
                own.add(u);
            }
        }
        s.send("units " + tok(own));
        s.send("cars " + tok(obj("current_car_id", d.carId, "cars", d.cars)));
        s.send("balance_driver " + Fare.str(d.balance));
        s.send("shift_left " + Math.max(0, d.shiftEnds - now()));
        s.send("rating " + rating(d));
        s.send("alarm_enabled " + (d.alarm ? 1 : 0));
        s.send("demo_mode " + (d.demo ? 1 : 0));
        if (d.restrictions != null) {
            s.send("has_restrictions " + tok(d.restrictions));
        }
        if (seed.get("payout_provider") != null) {
            s.send("payout_options " + payoutTok(d));
        }
        s.send("autotake_mode " + autotakeTok(d));
        s.send("stops " + stopsTok());
        s.send("new_msgs " + newMsgs(d));
        for (Map<String, Object> o : orders.values()) {
            if (visible(o, d)) {
                s.send("order " + orderTok(o, d));
            }
        }
        s.send("ready");
    }

    // ------------------------------------------------------------------ commands

    private void command(Session s, String cmd) {
        Driver d = s.driver;
        String[] a = cmd.split(" ", -1);
        long now = now();
        Map<String, Object> o;
        switch (a[0]) {
            case "program_on": case "program_off": case "alarm": case "waiting": case "free":
                ack(s, cmd);
                break;
            case "autotake_settings":
                d.autotakeRadius = lng(arg(a, 1, "0"));
                d.autotakeMinPrice = Math.max(0, amount(a, 2));
                ack(s, cmd);
                break;
            case "call2client":
                o = own(d, arg(a, 1));
                ack(s, cmd);
                if (o != null) {
                    s.send("call_status " + o.get("id") + " " + (status(o) < 2 ? 1 : 2) + " 1");
                }
                break;
            case "fcm_token":
                d.fcmToken = arg(a, 1);
                ack(s, cmd);
                break;
            case "heartbeat":
                if (a.length > 3 && !arg(a, 2).isEmpty()) {
                    double lat = Double.parseDouble(a[2]);
                    double lon = Double.parseDouble(a[3]);
                    // 0 0 is no GPS: the last real position stays
                    if (lat != 0 || lon != 0) {
                        d.lat = lat;
                        d.lon = lon;
                    }
                }
                ack(s, cmd);
                break;
            case "reserve_order":
                o = orders.get(lng(a[1]));
                if (o == null || !free(o) || reservedByOther(o, d)) {
                    s.send("order_reserved " + (o == null ? a[1] + " 0 0" : ids(o)) + " 0 0");
                    break;
                }
                long secs = lng(seed.getOrDefault("reserve_seconds", 30L));
                boolean fresh = !d.login.equals(o.get("_reserved_by"));
                o.put("_reserved_by", d.login);
                o.put("_reserved_until", now + secs);
                s.send("order_reserved " + ids(o) + " 1 " + secs);
                s.send(pickupLine(d, o));
                if (fresh) {
                    for (Driver x : drivers.values()) {
                        if (x != d && visible(o, x)) {
                            toDriver(x, "reserve_order_status " + ids(o) + " 1");
                        }
                    }
                }
                break;
            case "unreserve_order":
                o = orders.get(lng(a[1]));
                if (o != null && d.login.equals(o.get("_reserved_by"))) {
                    release(o);
                }
                break;
            case "get_pickup_distance":
                o = orders.get(lng(a[1]));
                if (o != null) {
                    s.send(pickupLine(d, o));
                }
                break;
            case "take_order": {
                o = orders.get(lng(a[1]));
                String err = o == null ? "Заказ не найден" : !free(o) ? "Заказ уже взят"
                        : reservedByOther(o, d) ? "Заказ зарезервирован другим водителем"
                        : !d.units.contains(lng(o.get("unit_id"))) ? "Заказ другой службы"
                        : !underLimit(d, o) ? "Достигнут предел числа заказов" : null;
                if (err != null) {
                    s.send("order_status " + (o == null ? a[1] + " 5 0 0" : o.get("id") + " " + o.get("status") + " 0 0"));
                    s.send("err_msg " + enc(err));
                } else {
                    assign(o, d, (int) lng(arg(a, 2, "0")), false);
                }
                break;
            }
            case "specify_arrive_time":
                o = own(d, a[1]);
                if (o != null) {
                    o.put("boarding_time", (int) lng(arg(a, 2, "0")));
                }
                ack(s, cmd);
                if (o != null) {
                    s.send("order " + orderTok(o, d));
                }
                break;
            case "arrived_at_the_boarding":
                o = own(d, a[1]);
                if (o != null && status(o) < 2) {
                    o.put("status", 2);
                    o.put("boarding_time2", lng(a[4]));
                }
                ack(s, cmd);
                break;
            case "boarding":
                o = own(d, a[1]);
                if (o != null && status(o) < 3) {
                    o.put("status", 3);
                    o.put("boarding_time3", lng(a[2]));
                    o.put("waiting", 0);
                }
                ack(s, cmd);
                break;
            case "taximeter": {
                Map<String, String> f = HttpStubs.form(a[1].replace("+", "%2B"));
                o = own(d, f.getOrDefault("order_id", "0"));
                if (o != null && status(o) == 3) {
                    o.put("_distances", f.getOrDefault("distances", ""));
                    o.put("waiting", lng(f.getOrDefault("waiting", "0")));
                }
                ack(s, cmd);
                break;
            }
            case "finish_order":
                finish(s, cmd, a);
                break;
            case "busy":
                if (a.length > 5) {
                    o = byDriverOrderId(d, a[5]);
                    if (o == null) {
                        long t = lng(a[4]);
                        o = addOrder(obj("unit_id", lng(a[1]), "tarif_id", lng(a[2]), "driver_order_id", a[5],
                                "addresses", List.of(obj("address", "С бордюра", "lat", 0, "lon", 0))));
                        o.putAll(obj("status", 3, "_driver", d.login, "driver_receive_time", t, "boarding_time", 1,
                                "boarding_time2", t, "boarding_time3", t));
                    }
                    ack(s, cmd);
                    s.send("set_order_id " + o.get("id") + " " + a[5]);
                } else {
                    ack(s, cmd);
                }
                break;
            case "cancel_order":
                o = own(d, a[1]);
                if (o != null && status(o) < 4) {
                    if (lng(arg(a, 2, "0")) == 0) {
                        long ot = lng(o.get("order_time"));
                        o.putAll(obj("status", ot > now + 1800 ? 7 : 0, "driver_receive_time", 0, "boarding_time", 0,
                                "boarding_time2", 0, "boarding_time3", 0, "isAutotake", false));
                        o.remove("_driver");
                        ratingEvent(d, "refuse_order", -(int) lng(ratingOpts().get("ratings_opts_refuse_order_take_points")), lng(a[1]), "");
                        d.events.add(obj("type", "canceled", "ts", now));
                        for (Driver x : drivers.values()) {
                            if (x != d && visible(o, x)) {
                                toDriver(x, "order " + orderTok(o, x));
                            }
                        }
                    } else {
                        o.put("status", 5);
                    }
                }
                ack(s, cmd);
                s.send("order_status " + a[1] + " 5 0 0");
                break;
            case "snapshot":
                s.send("ack " + cmd.substring(0, cmd.lastIndexOf(' '))); // the text without its picture
                break;
            case "working_status": {
                int w = (int) lng(a[1]);
                if (w == 2 && !autotakeAllowed(d)) {
                    s.send("err_msg " + enc("Автовзятие недоступно: нужна оплаченная услуга"));
                    s.send("autotake_mode " + autotakeTok(d));
                } else if (w != 0 && d.balance < 0) {
                    s.send("switch_to_rest");
                } else {
                    d.workingStatus = w;
                    ack(s, cmd);
                }
                break;
            }
            case "choose_car":
                if (d.cars.stream().anyMatch(c -> lng(c.get("id")) == lng(a[1]))) {
                    d.carId = lng(a[1]);
                    s.send("cars " + tok(obj("current_car_id", d.carId, "cars", d.cars)));
                } else {
                    s.send("err_msg " + enc("Автомобиль не найден"));
                }
                break;
            case "register_at_stop": case "unregister_at_stop": {
                long old = d.stopZone, zone = a[0].equals("register_at_stop") ? lng(a[1]) : 0;
                boolean known = zone == 0 || maps(seed.get("stops")).stream()
                        .anyMatch(g -> maps(g.get("zones")).stream().anyMatch(z -> lng(z.get("zone_id")) == zone));
                if (known) {
                    d.stopZone = zone;
                }
                s.send("driver_registered_at_stop " + zone + (known ? " success " : " disabled ") + (zone == 0 ? 0 : 1));
                for (long z : new long[]{old, zone == old ? 0 : d.stopZone}) {
                    if (z == 0) {
                        continue;
                    }
                    for (Session x : sessions) {
                        if (!x.messenger) {
                            x.send("stop_info " + tok(obj("id", z, "drivers", driversAt(z))));
                        }
                    }
                }
                break;
            }
            case "get_messages": {
                long from = lng(arg(a, 1, "0"));
                List<Object> page = new ArrayList<>();
                for (int k = d.chat.size() - 1; k >= 0 && page.size() < 20; k--) {
                    Map<String, Object> m = d.chat.get(k);
                    if (from > 0 && lng(m.get("id")) >= from) {
                        continue;
                    }
                    page.add(obj("id", String.valueOf(m.get("id")), "msg", m.get("msg"),
                            "read_time", lng(m.get("read")) == 0 ? "" : fmt(lng(m.get("read")), "yyyy-MM-dd HH:mm:ss"),
                            "create_time", fmt(lng(m.get("create")), "yyyy-MM-dd HH:mm:ss"),
                            "from", (Boolean) m.get("driver") ? "Вы" : m.get("operator")));
                }
                page.add(obj());
                s.send("messages " + tok(obj("page", from == 0 ? 0 : 1, "messages", page)));
                break;
            }
            case "send_message": {
                String text = Json.dec(arg(a, 2));
                Map<String, Object> m = chatMsg(d, true, text);
                s.send("send_message_ack " + tok(obj("id", String.valueOf(m.get("id")), "temp_id", arg(a, 1), "msg", text,
                        "send_time", fmt(now, "yyyy-MM-dd HH:mm:ss"))));
                break;
            }
            case "message_read": case "messages_all_read": {
                boolean all = a[0].equals("messages_all_read");
                for (Map<String, Object> m : d.chat) {
                    if (!(Boolean) m.get("driver") && (all || lng(m.get("id")) == lng(a[1])) && lng(m.get("read")) == 0) {
                        m.put("read", now);
                    }
                }
                ack(s, cmd);
                if (all) {
                    s.send("new_msgs " + newMsgs(d));
                } else {
                    for (Session x : sessions) {
                        if (x != s && x.driver == d && !x.messenger) {
                            x.send("message_read " + a[1]);
                        }
                    }
                }
                if (s.messenger) {
                    s.bye();
                }
                break;
            }
            case "get_new_msgs":
                s.send("new_msgs " + newMsgs(d));
                break;
            case "get_rating_stat": {
                int page = (int) lng(arg(a, 1, "0"));
                Map<String, Object> total = new LinkedHashMap<>();
                List<Object> points = new ArrayList<>();
                for (int k = d.ratingEvents.size() - 1; k >= 0; k--) {
                    Map<String, Object> e = d.ratingEvents.get(k);
                    total.merge((String) e.get("type"), lng(e.get("points")), (x, y) -> lng(x) + lng(y));
                    int idx = d.ratingEvents.size() - 1 - k;
                    if (idx >= page * 20 && idx < page * 20 + 20) {
                        points.add(obj("id", e.get("id"), "ts", fmt(lng(e.get("ts")), "yyyy-MM-dd HH:mm"), "type", e.get("type"),
                                "points", e.get("points"), "death_time", fmt(lng(e.get("ts")) + 30 * 86400, "yyyy-MM-dd HH:mm"),
                                "zakaz_id", String.valueOf(e.get("order")), "comment", e.get("comment")));
                    }
                }
                s.send("rating_stat " + tok(obj("page", page, "total_info", total, "rating_points", points)) + " " + tok(ratingOpts()));
                break;
            }
            case "get_shift_left":
                s.send("shift_left " + Math.max(0, d.shiftEnds - now));
                break;
            case "get_shifts_variants":
                s.send("shifts_variants " + tok(Json.list(seed.get("shifts_variants"))));
                break;
            case "buy_shift": {
                Map<String, Object> shift = null;
                for (Map<String, Object> g : maps(seed.get("shifts_variants"))) {
                    for (Map<String, Object> x : maps(g.get("shifts"))) {
                        if (lng(x.get("id")) == lng(a[1])) {
                            shift = x;
                        }
                    }
                }
                long price = shift == null ? 0 : Fare.dec(shift.get("shift_price"));
                if (shift == null || d.balance < price) {
                    s.send("err_msg " + enc(shift == null ? "Смена не найдена" : "Недостаточно средств для покупки смены"));
                    break;
                }
                op(d, 202, -price, 0, 0, "Покупка смены: " + shift.get("title"));
                d.shiftEnds = Math.max(now, d.shiftEnds) + (long) (num(shift.get("shift_hours")) * 3600);
                s.send("balance_driver " + Fare.str(d.balance));
                s.send("shift_left " + (d.shiftEnds - now));
                s.send("info_msg " + enc("Смена куплена до " + fmt(d.shiftEnds, "dd.MM.yyyy HH:mm")));
                break;
            }
            case "get_connect_friend_variants": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> v : maps(seed.get("connect_friend_variants"))) {
                    Map<String, Object> c = new LinkedHashMap<>(v);
                    c.put("unique_id", "D" + d.id + "-" + v.get("id"));
                    c.put("currencyStr", currency(d));
                    l.add(c);
                }
                s.send("connect_friend_variants " + tok(l));
                break;
            }
            case "get_drivers_services": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> x : maps(seed.get("drivers_services"))) {
                    if (x.get("type").equals(arg(a, 1))) {
                        l.add(x);
                    }
                }
                s.send("drivers_services " + tok(l));
                break;
            }
            case "buy_service": {
                Map<String, Object> x = null;
                for (Map<String, Object> y : maps(seed.get("drivers_services"))) {
                    if (lng(y.get("id")) == lng(a[1])) {
                        x = y;
                    }
                }
                long price = x == null ? 0 : Fare.dec(x.get("price"));
                if (x == null || d.balance < price) {
                    s.send("err_msg " + enc(x == null ? "Услуга не найдена" : "Недостаточно средств"));
                    break;
                }
                op(d, 205, -price, 0, 0, "Автовзятие заказов, " + x.get("duration") + " ч");
                d.autotakeUntil = Math.max(now, d.autotakeUntil) + (long) (num(x.get("duration")) * 3600);
                s.send("balance_driver " + Fare.str(d.balance));
                s.send("service_bought " + x.get("type") + " " + x.get("duration"));
                s.send("autotake_mode " + autotakeTok(d));
                break;
            }
            case "get_history_new":
                s.send("history_new " + history(d, LocalDate.parse(a[1]), LocalDate.parse(a[2]), (int) lng(arg(a, 3, "0"))));
                break;
            case "get_statistics":
                s.send("statistics " + statistics(d, a[1], LocalDate.parse(a[2]), LocalDate.parse(a[3])));
                break;
            case "get_receipt": {
                Map<String, Object> r = receipts.get(lng(a[1]));
                s.send(r == null ? "no_receipt_info" : "receipt_info " + tok(r));
                break;
            }
            case "get_payment_announce": case "create_payment_invoice": case "remove_payment_method":
                payment(s, a);
                break;
            case "get_payout_options": case "do_payout": case "get_payout_card_binding_link": case "remove_payout_method":
            case "get_payout_sbp_members": case "add_payout_method_sbp":
                payout(s, a);
                break;
            case "get_zones": {
                List<Object> l = new ArrayList<>();
                for (String it : arg(a, 2).split(";")) {
                    String[] p = it.split(":");
                    if (p.length < 2) {
                        continue;
                    }
                    Map<String, Object> z = null;
                    for (Map<String, Object> x : maps(seed.get("zones"))) {
                        if (String.valueOf(x.get("id")).equals(p[0])) {
                            z = x;
                        }
                    }
                    if (z == null) {
                        l.add(obj("id", p[0], "status", "deleted"));
                    } else if (lng(z.get("last_update")) > Long.parseLong(p[1])) {
                        l.add(z);
                    }
                }
                s.send("zones " + a[1] + " " + tok(l));
                break;
            }
            case "get_zonal_tariff": {
                Map<String, Object> g = Json.map(Json.map(seed.getOrDefault("zonal_tariffs", obj())).get(a[1]));
                if (g != null) {
                    s.send("zonal_tariffs " + a[1] + " " + g.get("timestamp") + " " + g.get("tariff"));
                }
                break;
            }
            default:
                log("unknown command: " + cmd);
                ack(s, cmd);
        }
    }

    private static void ack(Session s, String cmd) {
        s.send("ack " + cmd);
    }

    /** The street-hail order that the driver's app numbered doid, or null. */
    private Map<String, Object> byDriverOrderId(Driver d, String doid) {
        Map<String, Object> o = null;
        if (!doid.isEmpty()) {
            for (Map<String, Object> x : orders.values()) {
                if (doid.equals(x.get("driver_order_id")) && d.login.equals(x.get("_driver"))) {
                    o = x;
                }
            }
        }
        return o;
    }

    private void finish(Session s, String cmd, String[] a) {
        Driver d = s.driver;
        long id = lng(a[1]);
        String doid = arg(a, 7);
        Map<String, Object> o = id > 0 ? own(d, a[1]) : id == 0 ? byDriverOrderId(d, doid) : null;
        if (o == null || status(o) == 4 || status(o) == 5) {
            if (o == null) {
                log("finish_order for an unknown order: " + cmd);
            }
            ack(s, cmd);
            return;
        }
        long t = lng(a[6]), waiting = lng(a[2]), oid = lng(o.get("id"));
        Map<String, Object> unit = unit(lng(o.get("unit_id")));
        long client = Fare.dec(a[5]), cashless = Fare.cashless(o, client);
        double km = 0;
        for (String z : a[4].split(";")) {
            if (z.split(":").length > 2) {
                km += Double.parseDouble(z.split(":")[2]);
            }
        }
        o.putAll(obj("status", 4, "finish_time", t, "waiting", waiting, "_distances", a[4], "_total", client,
                "_cashless", cashless, "_km", km));
        long gross = client + cashless;
        long commission = gross * lng(unit.getOrDefault("commission_percent", 10L)) / 100;
        long receiptId = ++nextId;
        if (cashless > 0) {
            op(d, 102, cashless, oid, 0, "Безналичная оплата заказа");
        }
        op(d, 201, -commission, oid, receiptId, "Комиссия за заказ");
        Map<String, Object> r = new LinkedHashMap<>(Json.map(seed.get("receipt_org")));
        r.putAll(obj("receipt_type", "sell", "operation_title", "Услуги такси", "cash_sum", Fare.str(client),
                "cashless_sum", Fare.str(cashless), "document_number", String.valueOf(receiptId),
                "fiscal_sign", String.valueOf(Math.floorMod(receiptId * 2654435761L + gross, 10000000000L)),
                "date", fmt(t, "yyyyMMdd'T'HHmm")));
        receipts.put(receiptId, r);
        d.events.add(obj("type", "complete", "ts", t, "km", km, "pickup", lng(o.getOrDefault("_pickup", 0L)) / 1000.0, "revenue", gross));
        ratingEvent(d, "intensity_add", (int) lng(ratingOpts().get("ratings_opts_intensity_add_points")), oid, "");
        ack(s, cmd);
        s.send("balance_driver " + Fare.str(d.balance));
        s.send("wait_for_receipt");
        s.send("receipt_info " + tok(r));
        s.send("rating " + rating(d));
        if (d.balance < 0 && d.workingStatus != 0) {
            d.workingStatus = 0;
            s.send("switch_to_rest");
        }
    }

    private void payment(Session s, String[] a) {
        Driver d = s.driver;
        Map<String, Object> pay = Json.map(seed.getOrDefault("payment", obj()));
        if (a[0].equals("remove_payment_method")) {
            d.cards.removeIf(c -> lng(c.get("id")) == lng(a[1]));
        }
        if (!a[0].equals("create_payment_invoice")) {
            s.send("payment_announce " + tok(obj("available", pay.isEmpty() ? 0 : 1, "requisites", pay.getOrDefault("requisites", ""),
                    "currency", currency(d), "commission", pay.getOrDefault("commission", 0), "can_delete", 1,
                    "need_receipt_email", pay.getOrDefault("need_receipt_email", 0), "cards", d.cards)));
            return;
        }
        long amount = amount(a, 1), pid = lng(arg(a, 2, "0"));
        Map<String, Object> reply;
        if (pay.isEmpty()) {
            reply = obj("result", "error", "type", "provider_not_found");
        } else if (amount <= 0 || amount > Fare.dec(pay.getOrDefault("max_value", "100000"))) {
            reply = obj("result", "error", "type", "bad_value");
        } else if (pid != 0 && (d.cards.stream().noneMatch(c -> lng(c.get("id")) == pid) || !paid(d, amount))) {
            reply = obj("result", "error", "type", "payment_failed");
        } else if (pid != 0) {
            credit(d, amount);
            reply = obj("result", "ok");
        } else {
            long inv = ++nextId;
            invoices.put(inv, new Object[]{d, amount, arg(a, 3, "0").equals("1")});
            reply = obj("result", "link", "url", "http://" + HOST + ":" + port() + "/pay?inv=" + inv, "save_card", (int) lng(arg(a, 3, "0")));
        }
        s.send("payment_invoice " + tok(reply));
        if (pid != 0 && "ok".equals(reply.get("result"))) {
            s.send("balance_driver " + Fare.str(d.balance));
        }
    }

    /**
     * Whether the bank took the money of a top-up. The stand-in is no bank: every payment ends unpaid and the
     * balance stays. A test that needs a paid top-up overrides this in a subclass of its own.
     */
    protected boolean paid(Driver d, long amount) {
        return false;
    }

    /** A top-up less the bank's commission (payment.commission, percent). */
    private void credit(Driver d, long amount) {
        long fee = amount * Fare.dec(Json.map(seed.get("payment")).get("commission")) / Fare.ONE / 100;
        op(d, 101, amount - fee, 0, 0, "Пополнение баланса картой");
    }

    private void payout(Session s, String[] a) {
        Driver d = s.driver;
        Map<String, Object> p = Json.map(seed.get("payout_provider"));
        if (p == null) {
            return;
        }
        switch (a[0]) {
            case "get_payout_options":
                s.send("payout_options " + payoutTok(d));
                break;
            case "do_payout": {
                Map<String, Object> m = null;
                for (Map<String, Object> x : d.payoutMethods) {
                    if (lng(x.get("id")) == lng(a[2])) {
                        m = x;
                    }
                }
                long amount = amount(a, 3);
                String kind = m == null ? "card" : (String) m.get("type");
                long pct = Fare.dec(p.get("commission_" + kind)), min = Fare.dec(p.get("commission_" + kind + "_min"));
                long fee = Math.max(amount * pct / Fare.ONE / 100, min), minValue = Fare.dec(p.get("min_value")),
                        maxValue = Fare.dec(p.get("max_value")), remains = Fare.dec(p.get("min_remains"));
                String err = m == null || lng(a[1]) != lng(p.get("provider_id")) ? "Способ выплаты не найден"
                        : amount <= 0 ? "Неверная сумма"
                        : minValue > 0 && amount < minValue ? "Сумма меньше минимальной: " + Fare.str(minValue)
                        : maxValue > 0 && amount > maxValue ? "Сумма больше максимальной: " + Fare.str(maxValue)
                        : amount > d.balance - remains ? "Недостаточно средств: на балансе должно остаться " + Fare.str(remains)
                        : fee >= amount ? "Сумма не покрывает комиссию " + Fare.str(fee) : null;
                if (err != null) {
                    s.send("payout_complete " + tok(obj("result", "err", "error_msg", err)));
                    break;
                }
                op(d, 210, -amount, 0, 0, "Выплата, комиссия " + Fare.str(fee));
                long pendingFrom = Fare.dec(p.get("pending_from"));
                if (pendingFrom > 0 && amount >= pendingFrom) {
                    d.pending.add(kind.equals("card")
                            ? obj("value", (amount - fee) / (double) Fare.ONE, "created", fmt(now(), "dd.MM.yyyy HH:mm"), "type", "card", "card_pan", m.get("pan"))
                            : obj("value", (amount - fee) / (double) Fare.ONE, "created", fmt(now(), "dd.MM.yyyy HH:mm"), "type", "sbp",
                            "sbp_phone", m.get("phone"), "sbp_memeber_title", m.get("sbp_member_title")));
                    s.send("payout_complete " + tok(obj("result", "pending")));
                } else {
                    s.send("payout_complete " + tok(obj("result", "ok", "balance", d.balance(), "value", (amount - fee) / (double) Fare.ONE)));
                }
                s.send("balance_driver " + Fare.str(d.balance));
                break;
            }
            case "get_payout_card_binding_link": {
                String t = random(20);
                bindTokens.put(t, d);
                s.send("payout_card_binding_link " + tok(obj("result", "ok", "link", "http://" + HOST + ":" + port() + "/payout_bind?t=" + t)));
                break;
            }
            case "remove_payout_method":
                s.send("remove_payout_method_result " + tok(obj("result",
                        d.payoutMethods.removeIf(x -> lng(x.get("id")) == lng(a[1])) ? "ok" : "err")));
                break;
            case "get_payout_sbp_members":
                s.send("payout_sbp_members " + tok(Json.list(seed.get("sbp_members"))));
                break;
            default: { // add_payout_method_sbp provider phone member title
                Map<String, Object> member = null;
                for (Map<String, Object> x : maps(seed.get("sbp_members"))) {
                    if (x.get("id").equals(arg(a, 3))) {
                        member = x;
                    }
                }
                Map<String, Object> reply;
                if (!arg(a, 2).matches("7\\d{10}")) {
                    reply = obj("result", "err", "error_code", 0, "error_msg", "Неверный номер телефона");
                } else if (member == null) {
                    reply = obj("result", "err", "error_code", 0, "error_msg", "Банк не найден");
                } else {
                    long mid = ++nextId;
                    d.payoutMethods.add(obj("id", mid, "type", "sbp", "phone", a[2], "sbp_member_title", member.get("title")));
                    reply = obj("result", "ok", "method_id", mid);
                }
                s.send("add_payment_method_sbp_result " + tok(reply));
            }
        }
    }

    /** The plain HTTP side of the dispatch port. */
    synchronized HttpStubs.Resp httpGet(String path, Map<String, String> q) {
        switch (path) {
            case "/get_ta_driver_version.php":
                return new HttpStubs.Resp(200, "text/plain", String.valueOf(seed.getOrDefault("app_version", 661L)));
            case "/ta_driver.apk": {
                Path apk = Path.of(dir(), "ta_driver.apk");
                try {
                    return new HttpStubs.Resp(200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                } catch (IOException e) {
                    return new HttpStubs.Resp(404, "text/plain", "no " + apk);
                }
            }
            case "/get_record.php":
                return new HttpStubs.Resp(200, "audio/wav", HttpStubs.wav(lng(q.getOrDefault("race_id", "0"))));
            case "/sberbank_desc.html": case "/finish.html": {
                Map<String, Object> pay = Json.map(seed.get("payment"));
                String text = path.equals("/sberbank_desc.html") ? (pay == null ? "" : String.valueOf(pay.get("requisites")))
                        : "0".equals(q.get("paid")) ? "Оплата не прошла" : "Оплата завершена";
                return new HttpStubs.Resp(200, "text/html; charset=utf-8", "<html><body><p>" + text + "</p></body></html>");
            }
            case "/pay": {
                Object[] inv = invoices.remove(lng(q.getOrDefault("inv", "0")));
                if (inv == null) {
                    return new HttpStubs.Resp(404, "text/plain", "unknown invoice");
                }
                Driver d = (Driver) inv[0];
                if (!paid(d, (Long) inv[1])) {
                    return HttpStubs.Resp.redirect("/finish.html?paid=0");
                }
                credit(d, (Long) inv[1]);
                if ((Boolean) inv[2]) {
                    long id = ++nextId;
                    d.cards.add(obj("id", id, "number", "**** " + (1000 + id % 9000), "type", "visa"));
                }
                toDriver(d, "balance_driver " + Fare.str(d.balance));
                return HttpStubs.Resp.redirect("/finish.html");
            }
            case "/payout_bind": {
                Driver d = bindTokens.remove(q.getOrDefault("t", ""));
                if (d == null) {
                    return new HttpStubs.Resp(404, "text/plain", "unknown link");
                }
                long id = ++nextId;
                d.payoutMethods.add(obj("id", id, "type", "card", "card_type", "visa", "pan", "427600******" + (1000 + id % 9000),
                        "expire", fmt(now() + 3 * 365 * 86400L, "MM/yy")));
                toDriver(d, "payout_options " + payoutTok(d));
                return HttpStubs.Resp.redirect("https://payout-portal.example/done");
            }
            default:
                return new HttpStubs.Resp(404, "text/plain", "not found");
        }
    }

    // ------------------------------------------------------------------ state helpers

    private Map<String, Object> addOrder(Map<String, Object> spec) {
        long now = now(), id = spec.containsKey("id") ? lng(spec.get("id")) : ++nextId;
        nextId = Math.max(nextId, id);
        Map<String, Object> o = obj("id", id, "status", 0, "receive_time", now, "driver_receive_time", 0, "order_time", 0,
                "driver_time", 0, "boarding_time", 0, "extern", 0, "default_btn", 0, "call_from_phone", "", "dispatcher_phone", "",
                "contact_phone", "", "comment", "", "unit_id", 1, "tarif_id", 0, "fix_price", "0", "pre_price", "0",
                "delta_price", "0", "max_discount", "0", "max_cashless", "0", "bank_card_increase2Client", "0",
                "increase_defer", "0", "increase_rush_order", "0", "adaptive_landing_increase", "0", "give_fine", "0",
                "allow_debt", 0, "max_debt", "0", "exchange_provider", 0, "member_id", 0, "counter", 0, "play_sound", 1,
                "tariff_description", "", "offeredByOperator", false, "setByOperator", false, "car_options", List.of(),
                "zonal_tariff_id", 0, "zonal_tariff_timestamp", 0, "grid_deduct_from_second_trip", "0",
                "create_stop_zone_id", 0, "skey", "", "client_finished_orders_count", 0, "long_land_points", 0,
                "late_order_points", 0, "isAutotake", false, "allow_clientsapp_share", 0, "boarding_time2", 0,
                "boarding_time3", 0, "waiting", 0, "finish_time", 0, "driver_order_id", "");
        o.putAll(spec);
        o.put("id", id);
        if (spec.containsKey("order_in_minutes")) {
            o.remove("order_in_minutes");
            o.put("order_time", now + lng(spec.get("order_in_minutes")) * 60);
            if (lng(o.get("order_time")) > now + 1800) {
                o.put("status", 7);
            }
        }
        List<Object> addresses = new ArrayList<>();
        for (Map<String, Object> ad : maps(o.get("addresses"))) {
            Map<String, Object> x = obj("address", "", "lat", 0.0, "lon", 0.0, "precision", 1, "need_correction", 0,
                    "race_id", id * 10 + addresses.size());
            x.putAll(ad);
            addresses.add(x);
        }
        o.put("addresses", addresses);
        Map<String, Object> t = tarif(o);
        o.put("tarif_id", t.get("id"));
        if (o.get("pre_price").equals("0") && addresses.size() > 1) {
            double m = 0;
            for (int k = 1; k < addresses.size(); k++) {
                Map<String, Object> p = Json.map(addresses.get(k - 1)), n = Json.map(addresses.get(k));
                m += haversine(num(p.get("lat")), num(p.get("lon")), num(n.get("lat")), num(n.get("lon")));
            }
            o.put("pre_price", Fare.str(Fare.dec(t.get("tarif_landing")) + (long) (m / 1000 * Fare.dec(t.get("tarif_distance")))));
        }
        orders.put(id, o);
        return o;
    }

    private void assign(Map<String, Object> o, Driver d, int minutes, boolean autotake) {
        long now = now();
        o.putAll(obj("status", lng(o.get("order_time")) > now + 1800 ? 7 : 1, "_driver", d.login, "driver_receive_time", now,
                "boarding_time", minutes, "isAutotake", autotake, "_pickup", (long) pickupMeters(d, o)));
        o.remove("_reserved_by");
        String st = "order_status " + o.get("id") + " " + o.get("status") + " 0 0";
        if (autotake) {
            toDriver(d, "new_order " + orderTok(o, d));
        } else {
            toDriver(d, "order " + orderTok(o, d));
            toDriver(d, "take_order " + o.get("id"));
            toDriver(d, st);
        }
        for (Driver x : drivers.values()) {
            if (x != d && x.units.contains(lng(o.get("unit_id")))) {
                toDriver(x, st);
            }
        }
    }

    private void release(Map<String, Object> o) {
        String by = (String) o.remove("_reserved_by");
        for (Driver x : drivers.values()) {
            if (!x.login.equals(by) && visible(o, x)) {
                toDriver(x, "reserve_order_status " + ids(o) + " 0");
            }
        }
    }

    private void toDriver(Driver d, String line) {
        for (Session s : sessions) {
            if (s.driver == d && !s.messenger) {
                s.send(line);
            }
        }
    }

    private boolean online(Driver d) {
        return sessions.stream().anyMatch(s -> s.driver == d && !s.messenger);
    }

    private static int status(Map<String, Object> o) {
        return (int) lng(o.get("status"));
    }

    private static boolean free(Map<String, Object> o) {
        return o.get("_driver") == null && (status(o) == 0 || status(o) == 7);
    }

    private static boolean reservedByOther(Map<String, Object> o, Driver d) {
        return o.get("_reserved_by") != null && !d.login.equals(o.get("_reserved_by")) && lng(o.get("_reserved_until")) > now();
    }

    private static boolean visible(Map<String, Object> o, Driver d) {
        return d.units.contains(lng(o.get("unit_id"))) && (free(o) || d.login.equals(o.get("_driver")) && status(o) < 4);
    }

    private Map<String, Object> own(Driver d, String id) {
        Map<String, Object> o = orders.get(lng(id));
        return o != null && d.login.equals(o.get("_driver")) ? o : null;
    }

    private boolean underLimit(Driver d, Map<String, Object> o) {
        boolean deferred = lng(o.get("order_time")) > 0;
        long n = orders.values().stream().filter(x -> d.login.equals(x.get("_driver")) && status(x) != 4 && status(x) != 5
                && (lng(x.get("order_time")) > 0) == deferred).count();
        Map<String, Object> u = unit(lng(o.get("unit_id")));
        return n < lng(u.getOrDefault(deferred ? "max_deferred_orders_per_driver" : "max_current_orders_per_driver", 1L));
    }

    private boolean autotakeAllowed(Driver d) {
        return d.autotakeMode.equals("on") || d.autotakeMode.equals("paid") && d.autotakeUntil > now();
    }

    private static String ids(Map<String, Object> o) {
        return o.get("id") + " " + o.get("exchange_provider") + " " + o.get("member_id");
    }

    private double pickupMeters(Driver d, Map<String, Object> o) {
        Map<String, Object> a = Json.map(Json.list(o.get("addresses")).get(0));
        return Double.isNaN(d.lat) ? 0 : haversine(d.lat, d.lon, num(a.get("lat")), num(a.get("lon")));
    }

    private String pickupLine(Driver d, Map<String, Object> o) {
        double m = pickupMeters(d, o);
        return "pickup_distance " + ids(o) + " " + Math.round(m) + " " + (long) Math.ceil(m / 500);
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private Map<String, Object> unit(long id) {
        for (Map<String, Object> u : units) {
            if (lng(u.get("id")) == id) {
                return u;
            }
        }
        return units.get(0);
    }

    private Map<String, Object> tarif(Map<String, Object> o) {
        List<Map<String, Object>> ts = maps(unit(lng(o.get("unit_id"))).get("tarifs"));
        for (Map<String, Object> t : ts) {
            if (lng(t.get("id")) == lng(o.get("tarif_id"))) {
                return t;
            }
        }
        return ts.get(0);
    }

    private String orderTok(Map<String, Object> o, Driver viewer) {
        Map<String, Object> j = new LinkedHashMap<>();
        o.forEach((k, v) -> {
            if (!k.startsWith("_")) {
                j.put(k, v);
            }
        });
        j.put("tarif", tarif(o));
        j.put("reserved", reservedByOther(o, viewer) ? 1 : 0);
        return tok(j);
    }

    private String currency(Driver d) {
        return String.valueOf(unit(d.units.isEmpty() ? 0 : d.units.get(0)).getOrDefault("currency", "RUR"));
    }

    private String autotakeTok(Driver d) {
        return tok(obj("mode", d.autotakeMode, "paid_until", d.autotakeUntil, "paid_left", Math.max(0, d.autotakeUntil - now()),
                "distance", lng(seed.getOrDefault("autotake_distance", 3000L)), "high_price", false, "high_price_value", "0"));
    }

    private String payoutTok(Driver d) {
        Map<String, Object> p = new LinkedHashMap<>(Json.map(seed.get("payout_provider")));
        p.remove("pending_from");
        p.put("methods", d.payoutMethods);
        p.put("pending_transactions", d.pending);
        return tok(p);
    }

    private long driversAt(long zone) {
        return drivers.values().stream().filter(x -> x.stopZone == zone).count();
    }

    private static long amount(String[] a, int k) {
        return arg(a, k).matches("\\d+(\\.\\d*)?") ? Fare.dec(a[k]) : -1;
    }

    private String stopsTok() {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> g : maps(seed.get("stops"))) {
            List<Object> zones = new ArrayList<>();
            for (Map<String, Object> z : maps(g.get("zones"))) {
                long zid = lng(z.get("zone_id"));
                Map<String, Object> c = new LinkedHashMap<>(z);
                c.put("driversCount", driversAt(zid));
                c.put("ordersCount", orders.values().stream().filter(x -> free(x) && lng(x.get("create_stop_zone_id")) == zid).count());
                zones.add(c);
            }
            l.add(obj("id", g.get("id"), "title", g.get("title"), "zones", zones));
        }
        return tok(l);
    }

    private Map<String, Object> chatMsg(Driver d, boolean fromDriver, String text) {
        Map<String, Object> m = obj("id", ++nextId, "driver", fromDriver, "msg", text, "create", now(), "read", 0L,
                "operator", seed.getOrDefault("operator_title", "Диспетчер"));
        d.chat.add(m);
        return m;
    }

    private String newMsgs(Driver d) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> m : d.chat) {
            if (!(Boolean) m.get("driver") && lng(m.get("read")) == 0) {
                ids.add(String.valueOf(m.get("id")));
            }
        }
        ids.add("0");
        return tok(obj("msgs", ids));
    }

    private Map<String, Object> ratingOpts() {
        return Json.map(seed.getOrDefault("rating_options", obj()));
    }

    private void ratingEvent(Driver d, String type, int points, long orderId, String comment) {
        if (points != 0) {
            d.ratingEvents.add(obj("id", ++nextId, "ts", now(), "type", type, "points", points, "order", orderId, "comment", comment));
        }
    }

    private static String rating(Driver d) {
        return String.format(Locale.US, "%.2f", d.rating + d.ratingEvents.stream().mapToLong(e -> lng(e.get("points"))).sum() / 100.0);
    }

    private void op(Driver d, int code, long amount, long orderId, long receiptId, String comment) {
        d.balance += amount;
        d.ledger.add(obj("id", ++nextId, "time", now(), "operation", code, "profit", Fare.str(amount),
                "balanceEnd", Fare.str(d.balance), "order_id", orderId, "receiptId", String.valueOf(receiptId), "comment", comment));
    }

    private static LocalDate day(long ts) {
        return Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private String history(Driver d, LocalDate from, LocalDate to, int page) {
        List<Object> items = new ArrayList<>(), ords = new ArrayList<>();
        int n = 0;
        for (int k = d.ledger.size() - 1; k >= 0; k--) {
            Map<String, Object> e = d.ledger.get(k);
            LocalDate day = day(lng(e.get("time")));
            if (day.isBefore(from) || day.isAfter(to) || n++ < page * 20 || items.size() >= 20) {
                continue;
            }
            Map<String, Object> c = new LinkedHashMap<>(e);
            c.put("time", fmt(lng(e.get("time")), "dd.MM.yyyy HH:mm"));
            items.add(c);
            Map<String, Object> o = orders.get(lng(e.get("order_id")));
            if (o != null && ords.stream().noneMatch(x -> Json.map(x).get("id").equals(o.get("id")))) {
                List<Object> addr = new ArrayList<>();
                for (Map<String, Object> ad : maps(o.get("addresses"))) {
                    addr.add(ad.get("address"));
                }
                ords.add(obj("id", o.get("id"), "total", Fare.str(lng(o.getOrDefault("_total", 0L)) + lng(o.getOrDefault("_cashless", 0L))),
                        "currency", currency(d), "get_dist", lng(o.getOrDefault("_pickup", 0L)) / 1000.0,
                        "order_dist", num(o.getOrDefault("_km", 0.0)), "addresses", addr));
            }
        }
        return tok(obj("page", page, "rows", 20, "history", items, "orders", ords));
    }

    private String statistics(Driver d, String what, LocalDate from, LocalDate to) {
        String[] fields = what.startsWith("money") ? new String[]{"revenue", "buy_shift", "commissions", "penalties", "awards", "partners"}
                : what.startsWith("distance") ? new String[]{"pickup", "distance"} : new String[]{"complete", "canceled", "offered", "available"};
        Map<String, Object> res = obj("what", what);
        Map<String, Double> total = new LinkedHashMap<>();
        List<Object> days = new ArrayList<>();
        double plus = 0, minus = 0;
        for (LocalDate day = from; !day.isAfter(to) && days.size() < 400; day = day.plusDays(1)) {
            Map<String, Double> v = new LinkedHashMap<>();
            for (String f : fields) {
                v.put(f, 0.0);
            }
            for (Map<String, Object> e : d.ledger) {
                if (!day(lng(e.get("time"))).equals(day)) {
                    continue;
                }
                double p = num(e.get("profit"));
                if (p > 0) {
                    plus += p;
                } else {
                    minus -= p;
                }
                int op = (int) lng(e.get("operation"));
                String f = op == 202 ? "buy_shift" : op == 201 ? "commissions" : op == 203 ? "penalties" : null;
                if (f != null && v.containsKey(f)) {
                    v.merge(f, -p, Double::sum);
                }
            }
            for (Map<String, Object> e : d.events) {
                if (!day(lng(e.get("ts"))).equals(day)) {
                    continue;
                }
                String type = (String) e.get("type");
                if (v.containsKey(type)) {
                    v.merge(type, 1.0, Double::sum);
                }
                if (type.equals("complete")) {
                    v.computeIfPresent("revenue", (k, x) -> x + lng(e.get("revenue")) / (double) Fare.ONE);
                    v.computeIfPresent("pickup", (k, x) -> x + num(e.get("pickup")));
                    v.computeIfPresent("distance", (k, x) -> x + num(e.get("km")));
                }
            }
            if (v.containsKey("available")) {
                LocalDate dd = day;
                v.put("available", (double) orders.values().stream().filter(o -> d.units.contains(lng(o.get("unit_id")))
                        && day(lng(o.get("receive_time"))).equals(dd)).count());
            }
            v.forEach((k, x) -> total.merge(k, x, Double::sum));
            Map<String, Object> item = obj("ts", day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
            item.putAll(v);
            days.add(item);
        }
        if (what.endsWith("_days")) {
            res.put("stats", days);
            if (what.equals("money_days")) {
                res.put("has_fields", List.of("s", "c", "p"));
            }
        } else {
            res.putAll(total);
            if (what.startsWith("money")) {
                res.put("total_plus", plus);
                res.put("total_minus", minus);
            }
            if (what.startsWith("distance")) {
                res.put("distance_pick_up", res.remove("pickup"));
            }
        }
        return tok(res);
    }

    // ------------------------------------------------------------------ drivers for the HTTP side

    synchronized List<Driver> driversByPhone(String phone) {
        List<Driver> l = new ArrayList<>();
        for (Driver d : drivers.values()) {
            if (d.phone.equals(phone)) {
                l.add(d);
            }
        }
        return l;
    }

    synchronized List<Object> unitTitles(Driver d) {
        List<Object> l = new ArrayList<>();
        for (long u : d.units) {
            l.add(unit(u).get("title"));
        }
        return l;
    }

    // ------------------------------------------------------------------ small utilities

    static String dir() {
        return System.getProperty("stub.dir", "stubs/server");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String fmt(long ts, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ts * 1000));
    }

    private static String arg(String[] a, int k) {
        return arg(a, k, "");
    }

    private static String arg(String[] a, int k, String def) {
        return a.length > k && !a[k].isEmpty() ? a[k] : def;
    }

    static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object x : Json.list(o)) {
            l.add(Json.map(x));
        }
        return l;
    }

    private String random(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) {
            b.append(abc.charAt(rnd.nextInt(abc.length())));
        }
        return b.toString();
    }

    /** The app's HttpFunctions.getHash: lower-case hex of the digest of the UTF-8 bytes. */
    static String hash(String type, String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(type).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-dispatch");
        t.setDaemon(true);
        t.start();
    }
}
