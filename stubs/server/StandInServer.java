// Stand-in server (stubs/, not project code): plays the app's API server, its update (OTA) server and
// the IP-lookup page for local runs and tests. JDK 17 only, run from the project root:
//   java stubs/server/StandInServer.java [port]      (default 18080, bound to 127.0.0.1)
// Channels, share codes, the notice, the update's text and the IP-area table come from
// stubs/server/data.json; devices and update reports are kept in memory. The update APK is built
// with aapt into target/standin/update.apk when missing. A plain socket server rather than
// com.sun.net.httpserver, which rewrites header names ("Content-length"): here they are sent as
// written, or in lower case under /lower/.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.*;

@SuppressWarnings("unchecked")
public class StandInServer {
    static final String IP_HOST = "mip.chinaz.com"; // the page IP38COMParsetor.url() names
    static Map<String, Object> data;
    static final Map<Object, Map<String, Object>> channels = new HashMap<>();
    static final Set<String> live = new HashSet<>();
    static final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
    static final List<Object> reports = Collections.synchronizedList(new ArrayList<>());
    static final Set<Object> logIds = ConcurrentHashMap.newKeySet();
    static final AtomicLong nextLogId = new AtomicLong(1);
    static byte[] apk, ts = new byte[188 * 64];
    static int apkVersion;
    static String apkPath, apkMd5;

    record Reply(int code, String type, byte[] body, String extra) {}

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        data = (Map<String, Object>) new Json(Files.readString(Paths.get("stubs/server/data.json"))).value();
        index(data);
        // Every stream path gets this one buffer of 64 null packets of 188 bytes (12,032 bytes),
        // which carry no audio or video, and the reply ends there. A player therefore sees a
        // short, valid TS with nothing to show instead of an ongoing live stream.
        for (int i = 0; i < ts.length; i += 188) { // MPEG-TS null packets
            Arrays.fill(ts, i + 4, i + 188, (byte) 0xFF);
            ts[i] = 0x47; ts[i + 1] = 0x1F; ts[i + 2] = (byte) 0xFF; ts[i + 3] = 0x10;
        }
        prepareApk();
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("StandInServer on http://127.0.0.1:" + port + ", offers " + apkPath);
        ExecutorService pool = Executors.newCachedThreadPool();
        while (true) {
            Socket s = ss.accept();
            pool.execute(() -> serve(s));
        }
    }

    /** Collects channels (objects with urls) by id and the stream paths they name. */
    static void index(Object o) {
        if (o instanceof Map<?, ?> m) {
            if (m.containsKey("urls")) channels.put(m.get("id"), (Map<String, Object>) m);
            if (m.get("source") != null) live.add(m.get("source").toString());
            m.values().forEach(StandInServer::index);
        } else if (o instanceof List<?> l) l.forEach(StandInServer::index);
    }

    /** The update: an APK of the project's package, one versionCode above the project manifest. */
    static void prepareApk() throws Exception {
        String manifest = Files.readString(Paths.get("src/main/AndroidManifest.xml"));
        String pkg = find(manifest, "package=\"([^\"]+)\"");
        File f = new File("target/standin/update.apk");
        if (!f.exists()) {
            int v = Integer.parseInt(find(manifest, "android:versionCode=\"(\\d+)\"")) + 1;
            Path mf = Files.createTempDirectory("standin").resolve("AndroidManifest.xml");
            Files.writeString(mf, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + pkg + "\" android:versionCode=\"" + v + "\" android:versionName=\"" + String.format("%06d", v)
                    + "\"><application/></manifest>");
            f.getParentFile().mkdirs();
            // aapt package packs only the manifest and does not sign, so the APK holds no code and
            // Android's installer refuses it as unsigned; its size and MD5 still match what the
            // upgrade check announces.
            exec("aapt", "package", "-M", mf.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", f.getPath());
        }
        apkVersion = Integer.parseInt(find(exec("aapt", "dump", "badging", f.getPath()), "versionCode='(\\d+)'"));
        apk = Files.readAllBytes(f.toPath());
        apkPath = "/app/upgrade/file/" + pkg + "-" + apkVersion + ".apk";
        apkMd5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
    }

    static String find(String s, String re) {
        Matcher m = Pattern.compile(re).matcher(s);
        if (!m.find()) throw new IllegalStateException("no " + re);
        return m.group(1);
    }

    static String exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
        return out;
    }

    /** One request per connection: origin-form, or absolute-form when used as the http proxy. */
    static void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            if (line.length < 3) return;
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = readLine(in)).isEmpty(); )
                h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
            // The body is read by Content-Length alone, so a request sent with Transfer-Encoding:
            // chunked, which HTTP/1.1 permits, is taken as having an empty body.
            String body = new String(in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0"))), UTF_8);
            String host = h.getOrDefault("host", ""), path = line[1];
            if (path.startsWith("http://")) {
                URI u = URI.create(path);
                host = u.getHost();
                path = u.getRawPath().isEmpty() ? "/" : u.getRawPath();
            }
            Reply r;
            try {
                r = route(host.replaceAll(":\\d+$", ""), path.split("\\?")[0], h, body, s.getInetAddress().getHostAddress());
            } catch (Exception e) {
                e.printStackTrace();
                r = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8), "");
            }
            System.out.println(line[0] + " " + line[1] + " -> " + r.code());
            OutputStream out = s.getOutputStream();
            // Each reply carries Connection: close and the socket is closed after it, so no
            // HTTP/1.1 persistent connection is kept. Codes outside this switch, of which route
            // only produces 502, get the reason Bad Gateway.
            String head = "HTTP/1.1 " + r.code() + switch (r.code()) {
                case 200 -> " OK"; case 206 -> " Partial Content"; case 404 -> " Not Found";
                case 416 -> " Range Not Satisfiable"; case 500 -> " Internal Server Error"; default -> " Bad Gateway";
            } + "\r\nContent-Type: " + r.type() + "\r\nContent-Length: " + r.body().length + "\r\n" + r.extra()
                    + "Connection: close\r\n\r\n";
            if (path.startsWith("/lower/")) head = Pattern.compile("\n[^:\r]+:").matcher(head).replaceAll(m -> m.group().toLowerCase());
            out.write(head.getBytes(ISO_8859_1));
            if (!line[0].equals("HEAD")) out.write(r.body());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString(ISO_8859_1);
    }

    static Reply route(String host, String path, Map<String, String> h, String body, String caller) {
        if (host.equals(IP_HOST)) return path.equals("/") ? ipPage(caller) : notFound();
        // As an http proxy it forwards nothing: any host other than the IP page and loopback gets
        // a 502 naming that host.
        if (!host.equals("127.0.0.1") && !host.equals("localhost"))
            return new Reply(502, "text/plain", ("no route to " + host).getBytes(UTF_8), "");
        String base = "http://" + h.get("host");
        Map<String, Object> req = body.isBlank() ? Map.of() : (Map<String, Object>) new Json(body).value();
        Map<String, Object> d = req.get("data") instanceof Map ? (Map<String, Object>) req.get("data") : Map.of();
        Object dcode = req.get("dcode");
        switch (path) {
            case "/api-open/device/init": {
                if (blank(dcode) || blank(d.get("lot"))) return fail("dcode and lot are required");
                Map<String, Object> rec = new LinkedHashMap<>(d);
                rec.put("dcode", dcode);
                devices.put(dcode.toString(), rec);
                return ok(rec);
            }
            case "/api/device/program/syn": {
                if (blank(dcode) || !devices.containsKey(dcode.toString())) return fail("device not initialized: " + dcode);
                Map<String, Object> out = new LinkedHashMap<>();
                for (String k : List.of("netcomList", "networkList", "provinceList")) out.put(k, resolve(data.get(k), base));
                return ok(out);
            }
            case "/api/device/share/syn": {
                List<Object> out = new ArrayList<>();
                Object ids = ((Map<?, ?>) data.get("shares")).get(String.valueOf(d.get("shareCode")));
                if (ids != null) for (Object id : (List<?>) ids) {
                    Map<String, Object> ch = new LinkedHashMap<>(channels.get(id));
                    ch.put("shareCode", d.get("shareCode"));
                    out.add(resolve(ch, base));
                }
                return ok(out);
            }
            case "/api/device/notice/syn": {
                Map<?, ?> n = (Map<?, ?>) data.get("notice");
                return ok(Map.of("content", n.containsKey(req.get("lan")) ? n.get(req.get("lan")) : n.get("cn")));
            }
            case "/app/upgrade/check": {
                long have = Long.parseLong(String.valueOf(d.get("versionCode")));
                Map<String, Object> u = new LinkedHashMap<>((Map<String, Object>) data.get("update"));
                u.put("isUpdate", have < apkVersion);
                u.put("versionCode", String.valueOf(have));
                u.put("targetVersionCode", String.valueOf(apkVersion));
                if (have < apkVersion) {
                    long id = nextLogId.getAndIncrement();
                    logIds.add(id);
                    u.put("logId", id);
                    u.put("sourceUrl", base + apkPath);
                    u.put("totalSize", apk.length); // bytes
                    u.put("fileMd5", apkMd5);
                }
                return ok(u);
            }
            case "/app/upgrade/msg":
                if (!logIds.contains(d.get("id"))) return fail("unknown log id: " + d.get("id"));
                reports.add(new LinkedHashMap<>(d));
                return ok(null);
            case "/app/upgrade/msgs": // for tests: the reports received so far
                return ok(new ArrayList<>(reports));
            case "/api-open/devices": // for tests: the devices recorded so far
                return ok(new ArrayList<>(devices.values()));
        }
        // for tests: /lower/<stream> is sent with lower-case header names, /whole/<stream> ignores Range, /error/ fails
        if (path.startsWith("/lower/")) path = path.substring(6);
        if (path.startsWith("/whole/")) return range(ts, null, "video/mp2t");
        if (path.startsWith("/error/")) return new Reply(500, "text/plain", "error".getBytes(UTF_8), "");
        if (path.equals(apkPath)) return range(apk, h.get("range"), "application/vnd.android.package-archive");
        if (live.contains(path)) return range(ts, h.get("range"), "video/mp2t");
        return notFound();
    }

    static boolean blank(Object o) {
        return o == null || o.toString().isBlank();
    }

    /** Copy with relative stream sources ("/live/...") made absolute on the host that was asked. */
    static Object resolve(Object o, String base) {
        if (o instanceof Map<?, ?> m) {
            Map<Object, Object> c = new LinkedHashMap<>();
            m.forEach((k, v) -> c.put(k, k.equals("source") && v.toString().startsWith("/") ? base + v : resolve(v, base)));
            return c;
        }
        if (o instanceof List<?> l) return l.stream().map(x -> resolve(x, base)).toList();
        return o;
    }

    static Reply ok(Object d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", 1);
        m.put("data", d);
        return new Reply(200, "application/json;charset=utf-8", Json.write(m).getBytes(UTF_8), "");
    }

    static Reply fail(String msg) {
        return new Reply(200, "application/json;charset=utf-8", Json.write(Map.of("success", 0, "errMsg", msg)).getBytes(UTF_8), "");
    }

    static Reply notFound() {
        return new Reply(404, "text/plain", "not found".getBytes(UTF_8), "");
    }

    static Reply ipPage(String ip) {
        // The area comes only from data.json's ipAreas table, keyed by the caller's address, which
        // on this loopback-bound socket is always a local one. An address that is not listed gets
        // the fixed fallback text, not a real lookup.
        Object where = ((Map<?, ?>) data.get("ipAreas")).get(ip);
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>IP查询</title></head><body>\n"
                + "<p class=\"contnull z-ml5\">您的IP：" + ip + " 您的IP地址： " + (where == null ? "未知" : where) + "</p>\n</body></html>\n";
        return new Reply(200, "text/html;charset=utf-8", page.getBytes(UTF_8), "");
    }

    /** The whole file, or the part a "bytes=a-b", "bytes=a-" or "bytes=-n" Range names. */
    static Reply range(byte[] f, String range, String type) {
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        // A Range with several parts, such as bytes=0-9,20-29, or in another unit does not match
        // and gets the whole body with 200.
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) return new Reply(200, type, f, "Accept-Ranges: bytes\r\n");
        long len = f.length, from, to = len - 1;
        if (m.group(1).isEmpty()) from = Math.max(0, len - Long.parseLong(m.group(2)));
        else {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
        }
        if (from > to) return new Reply(416, "text/plain", new byte[0], "Content-Range: bytes */" + len + "\r\n");
        return new Reply(206, type, Arrays.copyOfRange(f, (int) from, (int) to + 1),
                "Accept-Ranges: bytes\r\nContent-Range: bytes " + from + "-" + to + "/" + len + "\r\n");
    }

    /** Minimal JSON: objects to LinkedHashMap, arrays to List, integers to Long; writes ASCII only. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = str();
                    ws();
                    // The character after a key is skipped without checking that it is a colon,
                    // and unquoted tokens are checked only by the number parse. Malformed input
                    // such as {"a"x1} is therefore accepted as {"a":1}, while a token like tru
                    // throws, which serve turns into a 500.
                    i++; // ':'
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return str();
            int st = i;
            while (i < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(st, i);
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
                    : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }

        String str() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
                b.append(c);
            }
            return b.toString();
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            if (o instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
                return j.toString();
            }
            if (o instanceof Collection<?> l) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                l.forEach(v -> j.add(write(v)));
                return j.toString();
            }
            if (o instanceof String str) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : str.toCharArray())
                    b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                return b.append('"').toString();
            }
            return String.valueOf(o);
        }
    }
}
