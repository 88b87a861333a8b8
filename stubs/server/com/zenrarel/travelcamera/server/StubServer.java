// Stands in for the app's own HTTP server (accounts, photos, templates, place lookup, feedback).
package com.zenrarel.travelcamera.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server replacement. Requests come through the HTTP proxy setting with absolute URIs; they are
 * answered by path, whatever the host. State is kept in memory; the starting data is read from
 * stubs/server/data (relative to the project root). start() gives the running instance, whose
 * public fields are its state; stop() and start() again give a fresh one.
 * The listening socket lives as long as the JVM (kept in the system properties, which every
 * Robolectric sandbox shares): a proxy that refuses would make HttpURLConnection retry directly,
 * to the addresses written in the app.
 */
public class StubServer implements HttpHandler {
    public static final File DATA = new File("stubs/server/data");
    /** Places within this distance of the asked point are near. */
    static final double NEAR_KM = 5;

    public static class Account {
        public final int id;
        /** The e-mail, or platform:openid for a QQ or Weibo account. */
        public final String key;
        public final String passwd;
        public final List<Photo> photos = Collections.synchronizedList(new ArrayList<Photo>());

        Account(int id, String key, String passwd) {
            this.id = id;
            this.key = key;
            this.passwd = passwd;
        }
    }

    public static class Photo {
        public String id, location, fileName, contentType;
        public long takingTime;
        public int width, height, userId;
        public byte[] bytes;
    }

    private static StubServer sInstance;

    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    public final Map<String, Account> tokens = new ConcurrentHashMap<String, Account>();
    public final Map<String, Photo> photos = new ConcurrentHashMap<String, Photo>();
    /** E-mails whose password reset was asked for. */
    public final List<String> resets = Collections.synchronizedList(new ArrayList<String>());
    public final List<Map<String, String>> feedbacks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Object> templates, apps;
    public final Map<String, Object> places;
    public volatile long latestVersion;
    public volatile String latestUrl;
    /** When set, the next upload is answered with this body instead, as a broken server would. */
    public volatile String uploadAnswer;
    private int mLastId = 1000;

    @SuppressWarnings("unchecked")
    private StubServer(int port) throws IOException {
        templates = (List<Object>) read("templates.json");
        apps = (List<Object>) read("apps.json");
        places = (Map<String, Object>) read("places.json");
        Map<String, Object> version = (Map<String, Object>) read("version.json");
        latestVersion = ((Number) version.get("version_code")).longValue();
        latestUrl = (String) version.get("url");
        String key = StubServer.class.getName() + ":" + port;
        synchronized (System.getProperties()) {
            HttpServer server = (HttpServer) System.getProperties().get(key);
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.start();
                System.getProperties().put(key, server);
            } else {
                server.removeContext("/");
            }
            server.createContext("/", this);
        }
    }

    /** Starts the server on the port of the proxy setting (18002 when none is set). */
    public static StubServer start() {
        return start(Integer.getInteger("http.proxyPort", 18002));
    }

    /** Starts the server on port, or gives the one already running. */
    public static synchronized StubServer start(int port) {
        if (sInstance == null) {
            try {
                sInstance = new StubServer(port);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    /** Forgets the state; the next start() reads the data again. */
    public static synchronized void stop() {
        sInstance = null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18002;
        start(port);
        System.out.println("StubServer on 127.0.0.1:" + port + ", data " + DATA.getAbsolutePath());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> fields = ct != null && ct.startsWith("multipart/")
                    ? multipart(body, ct) : new HashMap<String, Object>(form(new String(body, StandardCharsets.UTF_8)));
            Object answer;
            synchronized (this) {
                answer = route(path, query, fields, ex.getRequestHeaders().getFirst("Host"));
            }
            if (answer == null) {
                code = 404;
                out = new byte[0];
            } else if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else {
                StringBuilder b = new StringBuilder();
                json(b, answer);
                out = b.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = 400;
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object route(String p, Map<String, String> q, Map<String, Object> f, String host) throws IOException {
        if (p.equals("/v2.0/user/sign-up")) {
            String email = str(f, "email"), passwd = str(f, "passwd");
            if (email == null || passwd == null || accounts.containsKey(email)) {
                return map("ret", email == null || passwd == null ? 400 : 409);
            }
            return map("ret", 200, "data", newToken(account(email, passwd)));
        }
        if (p.equals("/v2.0/user/login")) {
            Account a = accounts.get(String.valueOf(str(f, "email")));
            if (a == null || a.passwd == null || !a.passwd.equals(str(f, "passwd"))) {
                return map("ret", 401, "ok", "false");
            }
            return map("ret", 200, "ok", "true", "data", map("token", newToken(a)));
        }
        if (p.equals("/v2.0/passport/forgot")) {
            String email = str(f, "email");
            if (email == null || email.indexOf(':') >= 0 || !accounts.containsKey(email)) {
                return map("ret", 404, "msg", "no such account");
            }
            resets.add(email);
            return map("ret", 200, "msg", "reset mail sent to " + email);
        }
        if (p.equals("/v2.0/user/qq") || p.equals("/v2.0/user/sina")) {
            String openid = str(f, "openid");
            if (openid == null) {
                return map("ret", 400, "ok", "false");
            }
            String key = p.substring(p.lastIndexOf('/') + 1) + ":" + openid;
            Account a = accounts.containsKey(key) ? accounts.get(key) : account(key, null);
            return map("ret", 200, "ok", "true", "data", map("token", newToken(a)));
        }
        if (p.equals("/v2.0/photo/upload")) {
            if (uploadAnswer != null) {
                byte[] answer = uploadAnswer.getBytes(StandardCharsets.UTF_8);
                uploadAnswer = null;
                return answer;
            }
            Account a = tokens.get(String.valueOf(str(f, "token")));
            if (a == null) {
                return map("ret", 405);
            }
            Object[] file = (Object[]) f.get("imgFile");
            if (file == null) {
                throw new IllegalArgumentException("imgFile missing");
            }
            Photo ph = new Photo();
            ph.takingTime = Long.parseLong(str(f, "taking_time"));
            ph.width = Integer.parseInt(str(f, "width"));
            ph.height = Integer.parseInt(str(f, "height"));
            ph.location = str(f, "location");
            ph.fileName = (String) file[0];
            ph.contentType = (String) file[1];
            ph.bytes = (byte[]) file[2];
            ph.userId = a.id;
            ph.id = String.valueOf(++mLastId);
            photos.put(ph.id, ph);
            a.photos.add(ph);
            Map<String, Object> data = photo(ph, host);
            data.put("user_id", String.valueOf(a.id));
            return map("ret", 200, "msg", "uploaded", "data", data);
        }
        if (p.equals("/v2.0/photo/sync")) {
            Account a = tokens.get(String.valueOf(q.get("token")));
            if (a == null) {
                return map("ret", 405);
            }
            int skip = Integer.parseInt(def(q.get("skip"), "0"));
            int take = Integer.parseInt(def(q.get("take"), "" + Integer.MAX_VALUE));
            List<Object> data = new ArrayList<Object>();
            for (int i = skip; i < a.photos.size() && i - skip < take; i++) {
                data.add(photo(a.photos.get(i), host));
            }
            return map("ret", 200, "data", data);
        }
        if (p.startsWith("/v2.0/photo/file/")) {
            Photo ph = photos.get(p.substring(17).replace(".jpg", ""));
            return ph == null ? null : ph.bytes;
        }
        if (p.equals("/v1.0/wm/update")) {
            String category = def(q.get("category_id"), "0");
            long since = Long.parseLong(def(q.get("timestamp"), "0")), newest = since;
            List<Object> data = new ArrayList<Object>();
            for (Object o : templates) {
                Map<?, ?> t = (Map<?, ?>) o;
                long changed = ((Number) t.get("update_time")).longValue();
                if (changed > since && (category.equals("0") || category.equals(String.valueOf(t.get("category_id"))))) {
                    data.add(t);
                    newest = Math.max(newest, changed);
                }
            }
            return map("ret", 200, "timestamp", newest, "data", data);
        }
        if (p.equals("/location")) {
            String[] ll = String.valueOf(q.get("location")).split(",");
            final double lon = Double.parseDouble(ll[0]), lat = Double.parseDouble(ll[1]);
            List<Map<?, ?>> near = new ArrayList<Map<?, ?>>();
            for (Object o : (List<?>) places.get("places")) {
                if (km(lon, lat, (Map<?, ?>) o) <= NEAR_KM) {
                    near.add((Map<?, ?>) o);
                }
            }
            if (near.isEmpty()) {
                return map("status", 0);
            }
            Collections.sort(near, (a, b) -> Double.compare(km(lon, lat, a), km(lon, lat, b)));
            Map<?, ?> city = null;
            for (Object o : (List<?>) places.get("cities")) {
                if (city == null || km(lon, lat, (Map<?, ?>) o) < km(lon, lat, city)) {
                    city = (Map<?, ?>) o;
                }
            }
            List<Object> pois = new ArrayList<Object>();
            for (Map<?, ?> place : near) {
                pois.add(map("name", place.get("name"), "type", place.get("type")));
            }
            return map("status", 1, "weather", map("weather", city.get("weather")), "pois", pois);
        }
        if (p.equals("/feedback/api/feedback")) {
            Map<String, String> fb = new LinkedHashMap<String, String>();
            for (String name : new String[] { "appid", "email", "os_version", "client_version", "content" }) {
                if (str(f, name) == null) {
                    throw new IllegalArgumentException(name + " missing");
                }
                fb.put(name, str(f, name));
            }
            feedbacks.add(fb);
            return map("ret", 200);
        }
        if (p.equals("/feedback/api/version")) {
            return map("data", latestVersion > Long.parseLong(String.valueOf(q.get("version")))
                    ? map("url", latestUrl) : map());
        }
        if (p.equals("/feedback/api/apps/recommend")) {
            return map("data", apps);
        }
        if (p.endsWith(".png")) {
            File file = new File(DATA, p.substring(p.lastIndexOf('/') + 1));
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        return null;
    }

    private Account account(String key, String passwd) {
        Account a = new Account(accounts.size() + 1, key, passwd);
        accounts.put(key, a);
        return a;
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return token;
    }

    private static Map<String, Object> photo(Photo ph, String host) {
        return map("id", ph.id, "url", "http://" + host + "/v2.0/photo/file/" + ph.id + ".jpg",
                "width", ph.width, "height", ph.height, "location", ph.location,
                "taking_time", String.valueOf(ph.takingTime));
    }

    /** Distance in km from lon/lat to a place of the data file (haversine). */
    private static double km(double lon, double lat, Map<?, ?> place) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(((Number) place.get("lat")).doubleValue());
        double dLon = Math.toRadians(((Number) place.get("lon")).doubleValue() - lon);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static String str(Map<String, Object> f, String name) {
        Object v = f.get(name);
        return v instanceof String && !((String) v).isEmpty() ? (String) v : null;
    }

    private static String def(String v, String d) {
        return v == null ? d : v;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?i)content-type:\\s*(\\S+)");

    /** Fields as strings, file parts as {filename, content type, bytes}. */
    private static Map<String, Object> multipart(byte[] b, String ct) {
        byte[] dash = ("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = new byte[dash.length + 2];
        delim[0] = '\r';
        delim[1] = '\n';
        System.arraycopy(dash, 0, delim, 2, dash.length);
        Map<String, Object> m = new HashMap<String, Object>();
        int p = indexOf(b, dash, 0);
        if (p < 0) {
            throw new IllegalArgumentException("no boundary");
        }
        p += dash.length;
        while (p + 2 <= b.length && b[p] != '-') {
            int h = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p);
            int e = indexOf(b, delim, h + 4);
            if (h < 0 || e < 0) {
                throw new IllegalArgumentException("broken multipart body");
            }
            String head = new String(b, p, h - p, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, h + 4, e);
            Matcher name = NAME.matcher(head), file = FILENAME.matcher(head), type = TYPE.matcher(head);
            if (name.find()) {
                m.put(name.group(1), file.find() ? new Object[] { file.group(1), type.find() ? type.group(1) : null, content }
                        : new String(content, StandardCharsets.UTF_8));
            }
            p = e + delim.length;
        }
        return m;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Object read(String name) throws IOException {
        String s = new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
        return new JsonReader(s).value();
    }

    /** Reads the data files: objects, arrays, strings, numbers, true, false, null. */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        private char next() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                List<Object> l = new ArrayList<Object>();
                i++;
                if (next() == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (c == '{') {
                            String k = (String) value();
                            next();
                            i++;
                            m.put(k, value());
                        } else {
                            l.add(value());
                        }
                    } while (next() == ',' && ++i > 0);
                    i++;
                }
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"';) {
                    b.append(c == '\\' ? s.charAt(i++) : c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String t = s.substring(start, i);
            return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t)
                    : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }
    }

    private static void json(StringBuilder b, Object o) {
        if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                json(b, e.getKey());
                b.append(':');
                json(b, e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            String sep = "[";
            for (Object v : (List<?>) o) {
                b.append(sep);
                json(b, v);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c == '\r' ? "\\r" : c == '\t' ? "\\t" : "" + c);
            }
            b.append('"');
        } else {
            b.append(o);
        }
    }
}
