/*
 * Stand-in for the outside servers the app calls (none of them can be reached here). It is not
 * the real services: one small local program that answers, computed from the request and the
 * made-up videos in stubs/videos.tsv, in the shapes the app's own parsers read:
 *  - m.youtube.com pages (search results, channel videos, playlist, watch page related videos,
 *    continuation pages) and the maker's proxy api.remote-proxy.example (m.php?<same path>,
 *    custom_home home list, ?controller=Youtube&action=release) for io/YoutubeCall;
 *  - suggestqueries.google.com/complete/search for adapter/GoogleSearchAutocompleteAdapter;
 *  - the maker's playlist / subscription backend api.remote-app.example/atremote.php
 *    (controller=Playlist) for io/RemotePlaylist, stored in memory per email (or device id);
 *  - thumbnails at i.ytimg.com and yt3.ggpht.com: a solid-colour PNG per video / channel.
 * Everything else (config / ads / error / log endpoints, tv.player.example) answers 404.
 * It listens on 127.0.0.1 only as an HTTP proxy that the app's JVM reaches through its own proxy
 * properties: plain http as absolute-URI requests, https as CONNECT then TLS with a certificate it
 * makes with the JDK's keytool. It never connects anywhere.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.*;

/**
 * Answers every request from memory. start loads the video rows, makes or reuses the key files,
 * and accepts connections on daemon threads, one thread per connection. serve reads requests on a
 * connection one after another while keep-alive holds, turning a CONNECT into a server-side TLS
 * socket over the same connection, and route picks each answer by host and path. All state is
 * static and shared by every connection, and useFromThisJvm must come after start because it reads
 * the bound port and the key folder.
 */
public final class OutsideServers {
    static final List<String> HOSTS = List.of("m.youtube.com", "api.remote-proxy.example", "suggestqueries.google.com",
            "api.remote-app.example", "i.ytimg.com", "yt3.ggpht.com", "api.remote-service.example", "tv.player.example",
            "api.remote.example", "api.atremote.example");
    static final String PASS = "stubpass";
    static final int PAGE = 5;

    record V(String id, String title, String ch, String chTitle, int secs, long views, LocalDate date) {}

    private static ServerSocket server;
    private static File keyDir;
    private static SSLSocketFactory tls;
    private static List<V> videos;
    private static final String ID_TOKEN = b64("identity-" + Long.toHexString(new Random().nextLong()));
    private static final Map<String, Map<String, Object>> store = new HashMap<>(); // per user: "lists", "subs"
    private static final Map<String, byte[]> images = new HashMap<>();
    private static int nextListId = 1000;
    private static final Set<Socket> open = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // ---- start / stop -------------------------------------------------------------------------

    /** Starts on any free port with stubs/videos.tsv (or -Dstubs.videos); returns the bound port. */
    public static int start(File dir) throws Exception { return start(dir, 0); }

    public static int start(File dir, int port) throws Exception {
        return start(dir, port, new File(System.getProperty("stubs.videos", "stubs/videos.tsv")));
    }

    /** Makes the key/trust stores in dir if missing and listens on 127.0.0.1:port (0 = any). */
    public static synchronized int start(File dir, int port, File videoFile) throws Exception {
        if (server != null && !server.isClosed()) return server.getLocalPort();
        videos = load(videoFile);
        keyDir = dir.getAbsoluteFile();
        makeKeys();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(keyDir, "outside-servers.p12"))) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        // A backend that keeps its data would not lose it on restart, but this store lives in
        // memory and is emptied on each real start; a start while already listening returns
        // earlier and keeps it.
        synchronized (store) { store.clear(); }
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server = ss;
        daemon(() -> { while (!ss.isClosed()) try { Socket s = ss.accept(); daemon(() -> serve(s)); } catch (IOException e) { } });
        return ss.getLocalPort();
    }

    public static synchronized int port() { return server == null ? -1 : server.getLocalPort(); }

    /** The certificate (PEM) the stand-in serves, e.g. for curl --cacert. */
    public static File certificate() { return new File(keyDir, "outside-servers.pem"); }

    /**
     * Points this JVM at the stand-in: http/https proxy 127.0.0.1:port (127.* and localhost stay
     * direct), trust store = the stand-in's certificate; also sets HttpsURLConnection's default
     * socket factory to trust it, since a trust store property is read only once per JVM.
     */
    public static synchronized void useFromThisJvm() throws Exception {
        String p = String.valueOf(port());
        for (String s : new String[]{"http", "https"}) { System.setProperty(s + ".proxyHost", "127.0.0.1"); System.setProperty(s + ".proxyPort", p); }
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        File ts = new File(keyDir, "outside-servers-trust.p12");
        System.setProperty("javax.net.ssl.trustStore", ts.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ts)) { trust.load(in, PASS.toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /** Stops listening and drops open connections. The proxy properties stay, so later calls fail instead of going out. */
    public static synchronized void stop() {
        try { if (server != null) server.close(); } catch (IOException e) { }
        server = null;
        for (Socket s : open) try { s.close(); } catch (IOException e) { }
    }

    /** java stubs.OutsideServers [port] [keyDir] [videos.tsv] */
    public static void main(String[] a) throws Exception {
        int port = start(new File(a.length > 1 ? a[1] : "target/stubs"), a.length > 0 ? Integer.parseInt(a[0]) : 0,
                new File(a.length > 2 ? a[2] : System.getProperty("stubs.videos", "stubs/videos.tsv")));
        System.out.println("Outside-servers stand-in on 127.0.0.1:" + port + " (certificate " + certificate() + ")");
        Thread.currentThread().join();
    }

    static void daemon(Runnable r) { Thread t = new Thread(r, "outside-servers"); t.setDaemon(true); t.start(); }

    static void makeKeys() throws Exception {
        File ks = new File(keyDir, "outside-servers.p12"), ts = new File(keyDir, "outside-servers-trust.p12"), pem = certificate();
        if (ks.isFile() && ts.isFile() && pem.isFile()) return;
        keyDir.mkdirs(); ks.delete(); ts.delete(); pem.delete();
        String kt = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // Unlike the real hosts, whose certificates come from public authorities, every listed
        // host shares this one self-signed certificate, so clients must trust the store made next
        // to it.
        keytool(kt, "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Outside servers stand-in", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        keytool(kt, "-exportcert", "-rfc", "-alias", "stubs", "-keystore", ks.getPath(), "-storepass", PASS, "-file", pem.getPath());
        keytool(kt, "-importcert", "-noprompt", "-alias", "stubs", "-file", pem.getPath(), "-keystore", ts.getPath(),
                "-storetype", "PKCS12", "-storepass", PASS);
    }

    static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    static List<V> load(File f) throws IOException {
        List<V> l = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] c = line.split("\t");
            l.add(new V(c[0], c[1], c[2], c[3], Integer.parseInt(c[4]), Long.parseLong(c[5]), LocalDate.parse(c[6])));
        }
        return l;
    }

    // ---- HTTP proxy ---------------------------------------------------------------------------

    record Req(String method, String target, Map<String, String> headers, byte[] body) {}
    record Resp(int code, String type, byte[] body) {}

    static void serve(Socket raw) {
        Socket s = raw;
        open.add(raw);
        try {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream(); // unbuffered until the tunnel, so no TLS byte is read early
            OutputStream out = s.getOutputStream();
            String tunnelHost = null;
            for (Req r; (r = read(in)) != null; ) {
                if (r.method.equals("CONNECT")) {
                    String h = r.target.replaceAll(":\\d+$", "").toLowerCase();
                    // A general HTTP proxy would tunnel a CONNECT to any host, but here only a
                    // listed host gets a tunnel, and only once per connection; anything else gets
                    // 502 and the connection closes.
                    if (tunnelHost != null || !HOSTS.contains(h)) { write(out, new Resp(502, "text/plain", "no route".getBytes()), false); return; }
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes()); out.flush();
                    SSLSocket ssl = (SSLSocket) tls.createSocket(s, h, 443, true);
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    s = ssl; tunnelHost = h;
                    in = new BufferedInputStream(ssl.getInputStream()); out = ssl.getOutputStream();
                    continue;
                }
                String host = tunnelHost, path = r.target;
                if (path.startsWith("http://")) { String t = path.substring(7); int i = t.indexOf('/'); host = (i < 0 ? t : t.substring(0, i)).replaceAll(":\\d+$", ""); path = i < 0 ? "/" : t.substring(i); }
                if (host == null) host = r.headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
                Resp resp;
                try { resp = route(host.toLowerCase(), path, r); } catch (Exception e) { resp = text(500, "error: " + e); }
                boolean keep = !"close".equalsIgnoreCase(r.headers.get("connection")) && !"close".equalsIgnoreCase(r.headers.get("proxy-connection"));
                write(out, resp, keep);
                if (!keep) return;
            }
        } catch (Exception e) {
        } finally {
            try { s.close(); raw.close(); } catch (IOException e) { }
            open.remove(raw);
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1); if (c != '\r') b.write(c); }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static Req read(InputStream in) throws IOException {
        String first = line(in);
        if (first == null || first.isEmpty()) return null;
        String[] p = first.split(" ");
        if (p.length < 2) return null;
        Map<String, String> h = new HashMap<>();
        for (String l; (l = line(in)) != null && !l.isEmpty(); ) { int i = l.indexOf(':'); if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim()); }
        int n = Integer.parseInt(h.getOrDefault("content-length", "0"));
        return new Req(p[0], p[1], h, in.readNBytes(n));
    }

    static void write(OutputStream out, Resp r, boolean keep) throws IOException {
        String head = "HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : r.code == 404 ? " Not Found" : " Error") + "\r\nContent-Type: " + r.type
                + "\r\nContent-Length: " + r.body.length + "\r\nConnection: " + (keep ? "keep-alive" : "close") + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1)); out.write(r.body); out.flush();
    }

    static Resp text(int code, String s) { return new Resp(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Resp json(Object o) { return new Resp(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)); }
    static final Resp NOT_FOUND = text(404, "Not Found");

    static Map<String, String> params(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.putIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    static String dec(String s) { try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; } }

    static Resp route(String host, String target, Req r) throws IOException {
        int qi = target.indexOf('?');
        String path = qi < 0 ? target : target.substring(0, qi), query = qi < 0 ? null : target.substring(qi + 1);
        Map<String, String> q = params(query), form = params(new String(r.body, StandardCharsets.UTF_8));
        switch (host) {
            case "m.youtube.com": return youtube(path, q, false);
            case "api.remote-proxy.example":
                if (path.equals("/m.php") && query != null) { // m.php?<the m.youtube.com path and query>
                    int i = query.indexOf('?');
                    return youtube("/" + (i < 0 ? query : query.substring(0, i)), params(i < 0 ? null : query.substring(i + 1)), "parse".equals(form.get("act")));
                }
                if (path.equals("/") && "Youtube".equals(q.get("controller")) && "release".equals(q.get("action"))) return release(q.get("videoID"));
                return NOT_FOUND;
            case "suggestqueries.google.com":
                return path.equals("/complete/search") ? suggest(q.getOrDefault("q", "")) : NOT_FOUND;
            case "api.remote-app.example":
                return path.equals("/atremote.php") && "Playlist".equals(q.get("controller")) && r.method.equals("POST") ? playlist(q.get("skin"), form) : NOT_FOUND;
            case "i.ytimg.com": { // /vi/<videoId>/<size>.jpg
                String[] p = path.split("/");
                return p.length > 2 && p[1].equals("vi") && byId(p[2]) != null ? png(p[2], 320, 180) : NOT_FOUND;
            }
            case "yt3.ggpht.com": { // /ytc/<channelId>=s88
                String c = path.replaceFirst("^/ytc/", "").replaceFirst("=.*", "");
                return videos.stream().anyMatch(v -> v.ch.equals(c)) ? png(c, 88, 88) : NOT_FOUND;
            }
            default: return HOSTS.contains(host) ? NOT_FOUND : text(502, "no route"); // never forwarded
        }
    }

    // ---- tiny JSON ----------------------------------------------------------------------------

    record Raw(String s) { public String toString() { return s; } }

    static Raw o(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) { if (kv[i + 1] == null) continue; if (b.length() > 1) b.append(','); b.append(str(kv[i].toString())).append(':').append(val(kv[i + 1])); }
        return new Raw(b.append('}').toString());
    }

    static Raw a(Collection<?> items) { StringJoiner j = new StringJoiner(",", "[", "]"); for (Object x : items) j.add(val(x)); return new Raw(j.toString()); }
    static Raw a(Object... items) { return a(Arrays.asList(items)); }

    static String val(Object x) { return x instanceof Raw || x instanceof Number || x instanceof Boolean ? x.toString() : x instanceof Collection<?> c ? a(c).s : str(String.valueOf(x)); }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static Raw runs(String text) { return o("runs", a(o("text", text))); }

    // ---- YouTube mobile pages -----------------------------------------------------------------

    static V byId(String id) { return videos.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null); }
    static String thumb(V v) { return "https://i.ytimg.com/vi/" + v.id + "/hqdefault.jpg"; }
    static String chThumb(String ch) { return "https://yt3.ggpht.com/ytc/" + ch + "=s88"; }
    static String length(int s) { return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%d:%02d", s / 60, s % 60); }
    static String iso(int s) { return "PT" + (s >= 3600 ? s / 3600 + "H" : "") + (s / 60 % 60 + "M") + (s % 60) + "S"; }
    static String views(long n) { return NumberFormat.getIntegerInstance(Locale.US).format(n) + " views"; }

    static String ago(LocalDate d) {
        long days = Math.max(1, ChronoUnit.DAYS.between(d, LocalDate.now()));
        long n = days < 7 ? days : days < 30 ? days / 7 : days < 365 ? days / 30 : days / 365;
        String unit = days < 7 ? "day" : days < 30 ? "week" : days < 365 ? "month" : "year";
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    static Raw byline(V v) { return o("runs", a(o("text", v.chTitle, "navigationEndpoint", o("browseEndpoint", o("browseId", v.ch, "canonicalBaseUrl", "/channel/" + v.ch))))); }
    static Raw thumbs(String url, int w, int h) { return o("thumbnails", a(o("url", url, "width", w, "height", h))); }

    static Raw compact(V v) {
        return o("compactVideoRenderer", o("videoId", v.id, "thumbnail", thumbs(thumb(v), 320, 180), "title", runs(v.title),
                "longBylineText", byline(v), "shortBylineText", byline(v), "publishedTimeText", runs(ago(v.date)),
                "viewCountText", runs(views(v.views)), "lengthText", runs(length(v.secs)),
                "channelThumbnail", thumbs(chThumb(v.ch), 88, 88), "navigationEndpoint", o("watchEndpoint", o("videoId", v.id))));
    }

    static Raw inPlaylist(V v, String list, int index) {
        return o("playlistVideoRenderer", o("videoId", v.id, "index", runs(String.valueOf(index + 1)), "thumbnail", thumbs(thumb(v), 320, 180),
                "title", runs(v.title), "shortBylineText", byline(v), "viewCountText", runs(views(v.views)), "lengthText", runs(length(v.secs)),
                "navigationEndpoint", o("watchEndpoint", o("videoId", v.id, "playlistId", list, "index", index))));
    }

    static List<String> words(String s) { List<String> l = new ArrayList<>(); for (String w : s.toLowerCase().split("[^a-z0-9]+")) if (!w.isEmpty()) l.add(w); return l; }
    static boolean hasPrefix(List<String> ws, String p) { return ws.stream().anyMatch(w -> w.startsWith(p)); }

    /** Videos whose title or channel has a word starting with any query word; more query words found, then views first. */
    static List<V> search(String query) {
        List<String> qw = words(query);
        Map<V, Long> found = new LinkedHashMap<>();
        for (V v : videos) { List<String> all = words(v.title + " " + v.chTitle); long n = qw.stream().filter(w -> hasPrefix(all, w)).count(); if (n > 0) found.put(v, n); }
        List<V> l = new ArrayList<>(found.keySet());
        l.sort(Comparator.comparingLong((V v) -> -found.get(v)).thenComparingLong(v -> -v.views));
        return l;
    }

    static final Set<String> SMALL = Set.of("a", "an", "the", "to", "of", "in", "on", "at", "for", "and", "with", "over", "under", "you", "how");

    /** Other videos by shared title words (+1 each) and same channel (+2), best first, at most 10. */
    static List<V> related(V v) {
        Set<String> mine = new HashSet<>(words(v.title)); mine.removeAll(SMALL);
        Map<V, Integer> score = new HashMap<>();
        for (V o : videos) if (o != v) score.put(o, (o.ch.equals(v.ch) ? 2 : 0) + (int) words(o.title).stream().distinct().filter(mine::contains).count());
        List<V> l = new ArrayList<>(score.keySet());
        l.sort(Comparator.comparingInt((V o) -> -score.get(o)).thenComparingLong(o -> -o.views));
        return l.subList(0, Math.min(10, l.size()));
    }

    static String b64(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    /** Rows of one page; a tail of two or fewer rows joins this page. Returns [rows, continuations or null]. */
    static Object[] page(List<V> all, int off, String kind, String key, java.util.function.BiFunction<V, Integer, Raw> row) {
        int end = all.size() - (off + PAGE) <= 2 ? all.size() : off + PAGE;
        List<Raw> rows = new ArrayList<>();
        for (int i = off; i < end; i++) rows.add(row.apply(all.get(i), i));
        Raw cont = end < all.size() ? a(o("nextContinuationData", o("continuation", b64(kind + "|" + key + "|" + end), "clickTrackingParams", b64("itct|" + kind + "|" + end)))) : null;
        return new Object[]{rows, cont};
    }

    static Raw sectionOf(Raw itemSection) { return o("sectionListRenderer", o("contents", a(o("itemSectionRenderer", itemSection)))); }
    static Raw browse(Raw... tabs) { return o("singleColumnBrowseResultsRenderer", o("tabs", a((Object[]) tabs))); }

    static Raw ctx() { return o("visitorData", b64("visitor|" + ID_TOKEN), "client", o("clientName", "MWEB", "clientVersion", "2.20190518")); }

    /** First pages as the mobile site's HTML (data in the initial-data block); pbj=1 continuations as JSON. */
    static Resp youtube(String path, Map<String, String> q, boolean jsonOnly) {
        String ctoken = q.get("ctoken");
        String[] tok = null;
        if (ctoken != null) {
            try { tok = new String(Base64.getUrlDecoder().decode(ctoken), StandardCharsets.UTF_8).split("\\|", 3); } catch (IllegalArgumentException e) { return text(400, "bad ctoken"); }
            if (tok.length != 3 || !tok[2].matches("\\d+")) return text(400, "bad ctoken");
        }
        int off = tok == null ? 0 : Integer.parseInt(tok[2]);
        String title;
        Raw data;
        if (path.equals("/results") || path.equals("/custom_home/results")) {
            String kind = path.equals("/results") ? "search" : "home";
            String key = tok != null ? tok[1] : q.get("search_query");
            if (key == null || tok != null && !tok[0].equals(kind)) return text(400, "bad request");
            List<V> found = search(key);
            if (found.isEmpty() && kind.equals("home")) { found = new ArrayList<>(videos); found.sort(Comparator.comparingLong(v -> -v.views)); }
            Object[] pg = page(found, off, kind, key, (v, i) -> compact(v));
            @SuppressWarnings("unchecked") List<Raw> rows = (List<Raw>) pg[0];
            if (rows.isEmpty()) rows = List.of(o("backgroundPromoRenderer", o("title", runs("No results found"), "bodyText", runs("Try different keywords"), "style", "EMPTY_SEARCH")));
            Raw section = o("contents", rows, "continuations", pg[1]);
            if (tok != null) return json(o("response", o("responseContext", ctx(), "continuationContents", o("itemSectionContinuation", section))));
            title = key;
            data = o("contents", o("twoColumnSearchResultsRenderer", o("primaryContents", sectionOf(section))));
        } else if (path.matches("/channel/[^/]+/videos")) {
            String ch = path.split("/")[2];
            List<V> list = videos.stream().filter(v -> v.ch.equals(ch)).sorted(Comparator.comparing((V v) -> v.date).reversed()).toList();
            if (list.isEmpty() || tok != null && !(tok[0].equals("channel") && tok[1].equals(ch))) return NOT_FOUND;
            Object[] pg = page(list, off, "channel", ch, (v, i) -> compact(v));
            Raw section = o("contents", pg[0], "continuations", pg[1]);
            if (tok != null) return json(o("response", o("responseContext", ctx(), "continuationContents", o("itemSectionContinuation", section))));
            title = list.get(0).chTitle;
            data = o("header", o("c4TabbedHeaderRenderer", o("channelId", ch, "title", title, "avatar", thumbs(chThumb(ch), 88, 88))),
                    "contents", browse(o("tabRenderer", o("title", "Home", "selected", false)),
                            o("tabRenderer", o("title", "Videos", "selected", true, "content", sectionOf(section)))));
        } else if (path.equals("/playlist")) { // a channel's uploads list: UU + the channel id after "UC"
            String list = tok != null ? tok[1] : q.getOrDefault("list", "");
            List<V> items = list.startsWith("UU") ? videos.stream().filter(v -> v.ch.equals("UC" + list.substring(2))).sorted(Comparator.comparing((V v) -> v.date).reversed()).toList() : List.of();
            if (items.isEmpty() || tok != null && !tok[0].equals("playlist")) return NOT_FOUND;
            Object[] pg = page(items, off, "playlist", list, (v, i) -> inPlaylist(v, list, i));
            Raw body = o("contents", pg[0], "continuations", pg[1], "playlistId", list);
            if (tok != null) return json(o("response", o("responseContext", ctx(), "continuationContents", o("playlistVideoListContinuation", body))));
            title = "Uploads from " + items.get(0).chTitle;
            data = o("header", o("playlistHeaderRenderer", o("playlistId", list, "title", runs(title), "numVideosText", runs(items.size() + " videos"))),
                    "contents", browse(o("tabRenderer", o("selected", true, "content", sectionOf(o("contents", a(o("playlistVideoListRenderer", body))))))));
        } else if (path.equals("/watch")) {
            V v = byId(q.getOrDefault("v", ""));
            if (v == null) return NOT_FOUND;
            title = v.title;
            data = o("contents", o("singleColumnWatchNextResults", o("results", o("results", o("contents", a(
                    o("slimVideoMetadataSectionRenderer", o("videoId", v.id, "title", runs(v.title), "owner", byline(v), "viewCountText", runs(views(v.views)))),
                    o("itemSectionRenderer", o("contents", a(o("commentsEntryPointHeaderRenderer", o("headerText", runs("Comments")))))),
                    o("itemSectionRenderer", o("contents", related(v).stream().map(OutsideServers::compact).toList()))))))));
        } else return NOT_FOUND;
        String json = "{\"responseContext\":" + ctx() + "," + data.s.substring(1);
        if (jsonOnly) return json(json);
        String html = "<!DOCTYPE html><html><head><title>" + title.replace("<", "") + " - YouTube</title><script>ytcfg.set("
                + o("ID_TOKEN", ID_TOKEN, "INNERTUBE_CLIENT_NAME", "MWEB") + ");</script></head><body><div id=\"player\"></div>"
                + "<div id=\"initial-data\"><!-- " + json + " --></div></body></html>";
        return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The proxy's ready-made related list: {"items":[{videoId,title,channel,channelId,thumbnail,viewCount,published,duration}]}. */
    static Resp release(String id) {
        V v = byId(id == null ? "" : id);
        if (v == null) return NOT_FOUND;
        return json(o("items", related(v).stream().map(r -> o("videoId", r.id, "title", r.title, "channel", r.chTitle, "channelId", r.ch,
                "thumbnail", thumb(r), "viewCount", String.valueOf(r.views), "published", r.date.toString(), "duration", iso(r.secs))).toList()));
    }

    // ---- search suggestions: ["prefix",["completion", ...]] -------------------------------------

    static Resp suggest(String typed) {
        // Unlike the real suggestion service, completions come only from the loaded titles and
        // channel names, weighted by views, so typed text found in no row gives an empty list.
        String p = typed.toLowerCase().replaceAll("[^a-z0-9 ]+", " ").replaceAll(" +", " ").replaceAll("^ ", "");
        Map<String, Long> score = new HashMap<>();
        if (!p.isBlank()) for (V v : videos) {
            for (String text : new String[]{v.title, v.chTitle}) {
                List<String> w = words(text);
                for (int i = 0; i < w.size(); i++) {
                    String phrase = String.join(" ", w.subList(i, w.size()));
                    if (!phrase.startsWith(p)) continue;
                    int done = i + words(p).size() - (p.endsWith(" ") ? 0 : 1); // index of the word being typed
                    for (int k = Math.max(done, i); k < Math.min(w.size(), done + 3); k++) score.merge(String.join(" ", w.subList(i, k + 1)), v.views, Long::sum);
                }
            }
        }
        List<String> l = new ArrayList<>(score.keySet());
        l.sort(Comparator.comparingLong((String s) -> -score.get(s)).thenComparing(String::length));
        byte[] body = a(typed, l.subList(0, Math.min(10, l.size()))).s.getBytes(StandardCharsets.ISO_8859_1);
        return new Resp(200, "application/json; charset=ISO-8859-1", body);
    }

    // ---- playlist / subscription backend ------------------------------------------------------

    @SuppressWarnings("unchecked")
    static Resp playlist(String skin, Map<String, String> f) {
        String user = f.getOrDefault("EMAIL", f.getOrDefault("email", ""));
        if (user.isEmpty()) user = f.getOrDefault("DEVICE_ID", "");
        synchronized (store) {
            Map<String, Object> u = store.computeIfAbsent(user, k -> new HashMap<>(Map.of("lists", new LinkedHashMap<>(), "subs", new LinkedHashMap<>())));
            Map<String, Map<String, Object>> lists = (Map<String, Map<String, Object>>) u.get("lists");
            Map<String, Map<String, String>> subs = (Map<String, Map<String, String>>) u.get("subs");
            Map<String, Object> list = lists.get(f.getOrDefault("listID", ""));
            List<Map<String, String>> items = list == null ? null : (List<Map<String, String>>) list.get("items");
            switch (skin == null ? "" : skin) {
                case "createplaylist": {
                    String title = f.getOrDefault("TITLE", "").trim();
                    if (title.isEmpty()) return text(200, "");
                    String id = String.valueOf(++nextListId);
                    lists.put(id, new HashMap<>(Map.of("title", title, "private", "1".equals(f.get("private")), "items", new ArrayList<Map<String, String>>())));
                    return text(200, id);
                }
                case "insertplaylistitem": {
                    String vid = f.getOrDefault("videoId", "");
                    if (items == null || vid.isEmpty() || "null".equals(vid)) return text(200, "error");
                    if (items.stream().noneMatch(i -> i.get("videoId").equals(vid))) items.add(f);
                    return text(200, "ok");
                }
                case "playlistItems": {
                    if (items == null) return json("[]");
                    return json(a(items.stream().map(i -> o("videoId", i.get("videoId"), "title", i.getOrDefault("title", ""), "thumbnail", i.getOrDefault("thumbnail", ""),
                            "type", i.getOrDefault("type", "video"), "duration", i.getOrDefault("duration", ""), "duration_num", num(i.get("duration_num")),
                            "author", i.getOrDefault("author", ""), "chanelId", i.getOrDefault("chanelId", ""))).toList()));
                }
                case "playList":
                    return json(a(lists.entrySet().stream().map(e -> {
                        List<Map<String, String>> it = (List<Map<String, String>>) e.getValue().get("items");
                        return o("id", e.getKey(), "title", e.getValue().get("title"), "count", it.size(), "private", e.getValue().get("private"),
                                "thumbnail", it.isEmpty() ? "" : it.get(0).getOrDefault("thumbnail", ""));
                    }).toList()));
                case "insertSubscribe": {
                    String ch = f.getOrDefault("chanelId", "");
                    if (ch.isEmpty() || "null".equals(ch)) return text(200, "error");
                    subs.put(ch, Map.of("chanelId", ch, "title", f.getOrDefault("TITLE", ""), "thumbnail", f.getOrDefault("thumbnail", "")));
                    return text(200, "ok");
                }
                case "subscriptions":
                    return json(a(subs.values().stream().map(s -> o("chanelId", s.get("chanelId"), "title", s.get("title"), "thumbnail", s.get("thumbnail"))).toList()));
                case "deleteSubscription": return text(200, subs.remove(f.getOrDefault("SubscribeId", "")) != null ? "ok" : "error");
                case "deletePlaylist": return text(200, lists.remove(f.getOrDefault("listID", "")) != null ? "ok" : "error");
                case "deletePlaylistItem":
                    return text(200, items != null && items.removeIf(i -> i.get("videoId").equals(f.get("videoID"))) ? "ok" : "error");
                default: return NOT_FOUND;
            }
        }
    }

    static long num(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0; } }

    // ---- thumbnails: one solid colour per id --------------------------------------------------

    static Resp png(String id, int w, int h) throws IOException {
        byte[] img;
        synchronized (images) {
            img = images.get(id);
            if (img == null) {
                int c = id.hashCode();
                int r = 40 + (c & 0xFF) % 180, g = 40 + (c >> 8 & 0xFF) % 180, b = 40 + (c >> 16 & 0xFF) % 180;
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                    for (int y = 0; y < h; y++) { d.write(0); for (int x = 0; x < w; x++) { d.write(r); d.write(g); d.write(b); } }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
                chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
                chunk(out, "IDAT", z.toByteArray());
                chunk(out, "IEND", new byte[0]);
                images.put(id, img = out.toByteArray());
            }
        }
        return new Resp(200, "image/png", img);
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        d.write(t); d.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
