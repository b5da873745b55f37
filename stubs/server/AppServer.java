/*
 * A stand-in for the real application server, which cannot be had here. It speaks HTTPS (HTTP/1.1)
 * on 127.0.0.1 and answers the app's requests from the data files beside this file: events.txt maps
 * each EventId to a screen (*.xml) or a '#' command (inline or *.txt); lookup.txt is the lookup
 * table; files.txt lists the PDF and sound files it makes. It keeps the field values it receives
 * and fills them into the screens it serves, keeps uploaded images per note, and records every
 * request (path and body) so a test can see what arrived.
 *
 * Run: java -cp <classes> server.AppServer [port] [keystore] [storepass] [datadir]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    /** Field types, longest first, for splitting "typeid" of a field the served screen did not have. */
    private static final String[] TYPES = {"editorsplit", "floatwheel", "dividerelm", "bluetooth", "datetime",
            "radiobox", "twoliner", "spinner", "editor", "button", "switch", "tblhdr", "tblrow", "TabBut", "TabHdr",
            "wheel", "image", "label", "space", "tabln", "date", "time"};
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}|]+)(?:\\|([^}]*))?}");
    private static final Pattern TAB_ELEMENT = Pattern.compile("<TabElement\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    /** One request as it arrived. */
    public static class Request {
        public final String method;
        /** Path and query, as sent. */
        public final String uri;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String uri, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        public String path() {
            int q = uri.indexOf('?');
            return q < 0 ? uri : uri.substring(0, q);
        }

        /** The body as the app wrote it (ISO-8859-1). */
        public String text() {
            return new String(body, LATIN1);
        }

        @Override
        public String toString() {
            return method + " " + uri + " " + text();
        }
    }

    private final HttpsServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path dataDir;
    private final List<Request> requests = new ArrayList<>();
    /** Every field value received so far, by field id; screens show them again through ${id}. */
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Integer> eventCounts = new HashMap<>();
    /** Uploaded files by "notekey-username-timestamp.filetype", in arrival order. */
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** Type and id of each TabElement of the last screen served. */
    private final List<String[]> servedFields = new ArrayList<>();
    private String lastScreen;
    private String user = "guest";
    private int screenCount;
    public boolean verbose;

    private AppServer(HttpsServer http, Path dataDir) {
        this.http = http;
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the key in the given PKCS12/JKS keystore. */
    public static AppServer start(int port, String keystore, String storepass, String dataDir) throws Exception {
        char[] pass = storepass.toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(keystore), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // The first TLS provider: the JDK's, or under Robolectric Conscrypt (the JDK's then fails there).
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AppServer server = new AppServer(http, Paths.get(dataDir));
        http.createContext("/", server::handle);
        http.setExecutor(server.executor);
        http.start();
        return server;
    }

    /** Starts with the keystore, password and data folder named by the system properties. */
    public static AppServer start(int port) throws Exception {
        return start(port, System.getProperty("standin.keystore", "target/standin/server.p12"),
                System.getProperty("standin.storepass", "changeit"), System.getProperty("standin.data", "stubs/server"));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Every request so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose path starts with the given text, e.g. "/html/GetPost". */
    public List<Request> requests(String pathPrefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests()) {
            if (r.path().startsWith(pathPrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), headers,
                    ex.getRequestBody().readAllBytes());
            synchronized (requests) {
                requests.add(req);
            }
            if (verbose) {
                System.out.println(req.path().startsWith("/html/") ? req : req.method + " " + req.uri + " (" + req.body.length + " bytes)");
            }
            String path = req.path();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/html/GetPost")) {
                reply(ex, 200, "text/plain", appRequest(req.text()).getBytes(LATIN1));
            } else if (path.equals("/html/gps")) {
                reply(ex, 200, "text/plain", "OK".getBytes(LATIN1));
            } else if (path.equals("/html/echo")) {
                reply(ex, 200, "text/plain", echo(req).getBytes(LATIN1));
            } else if (path.equals("/mobile/getpdf.php")) {
                String[] name = query.getOrDefault("filename", "").split(",");
                String text = fileText(name[name.length - 1], ".pdf");
                reply(ex, 200, text == null ? "text/plain" : "application/pdf",
                        text == null ? "no file available".getBytes(LATIN1) : pdf(text));
            } else if (path.startsWith("/audio/")) {
                String text = fileText(path.substring(7), ".wav");
                reply(ex, 200, text == null ? "text/plain" : "audio/wav",
                        text == null ? "no file available".getBytes(LATIN1) : wav(text));
            } else if (path.startsWith("/images/mobile/icons/")) {
                reply(ex, 200, "image/png", png(path.substring(21), 64));
            } else if (path.startsWith("/images/mobile/compressed/")) {
                reply(ex, 200, "image/png", png(path.substring(26), 128));
            } else if (path.equals("/filestore/UploadSrv")) {
                reply(ex, 200, "text/plain", upload(query, req.body).getBytes(LATIN1));
            } else if (path.equals("/filestore/FileListSrv")) {
                reply(ex, 200, "text/plain", fileList(query).getBytes(LATIN1));
            } else if (path.equals("/filestore/DownloadSrv")) {
                byte[] data = download(query);
                reply(ex, data == null ? 404 : 200, "image/" + query.getOrDefault("filetype", "jpg"),
                        data == null ? "no such file".getBytes(LATIN1) : data);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(LATIN1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", ("error " + e).getBytes(LATIN1));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), LATIN1));
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- /html/GetPost

    /** Answers one screen request (or lookup) with the screen or command its EventId maps to. */
    synchronized String appRequest(String body) throws IOException {
        if (body.startsWith("lookup\005")) {
            return lookup(body);
        }
        String module = between(body, "<ModuleId>", "</ModuleId>");
        String eventId = unescape(between(body, "<EventId>", "</EventId>"));
        Map<String, String> ctx = new LinkedHashMap<>();
        List<String[]> fields = fields(body, module);
        for (String[] f : fields) {
            values.put(f[1], f[2]);
            if (module.contains("logon") && f[1].equals("user")) {
                user = f[2].isEmpty() ? "guest" : f[2];
            }
        }
        int cut = firstOf(eventId, ',', '#');
        ctx.put("EventId", eventId);
        ctx.put("EventArg", cut > 0 ? eventId.substring(cut + 1) : "");
        ctx.put("EventField", unescape(between(body, "<EventField>", "</EventField>")));
        String system = unescape(between(body, "<SystemId>", "</SystemId>"));
        ctx.put("SystemId", system.isEmpty() ? "DEMO" : system);
        eventCounts.merge(eventId, 1, Integer::sum);
        ctx.put("Count", String.valueOf(eventCounts.get(eventId)));

        Map<String, String> events = table("events.txt");
        String target = events.get(eventId);
        if (target == null && cut > 0) {
            target = events.get(eventId.substring(0, cut));
        }
        if (target == null) {
            target = events.getOrDefault("*", "error no screen for this event");
        }
        if (target.equals("@last")) {
            target = lastScreen == null ? "logon.xml" : lastScreen;
        }
        if (!target.endsWith(".xml") && !target.endsWith(".txt")) {
            return fill(target, ctx, fields, false).replace("\\u0002", "\u0002");
        }
        String text = Files.readString(dataDir.resolve(target), StandardCharsets.UTF_8);
        if (target.endsWith(".txt")) {
            return fill(text, ctx, fields, false).replace("\\u0002", "\u0002").trim();
        }
        screenCount++;
        text = fill(text, ctx, fields, true);
        servedFields.clear();
        Matcher m = TAB_ELEMENT.matcher(text);
        while (m.find()) {
            Map<String, String> attrs = new HashMap<>();
            Matcher a = ATTRIBUTE.matcher(m.group(1));
            while (a.find()) {
                attrs.put(a.group(1).toLowerCase(), unescape(a.group(2)));
            }
            servedFields.add(new String[]{attrs.getOrDefault("type", ""), attrs.getOrDefault("id", "")});
        }
        lastScreen = target;
        return text;
    }

    /**
     * Reads the TabElement parts of the module block as PicScreenDef.tabElementXml writes them:
     * {@code <TabElement type="TYPEID" value="VALUE}, one after another, with no closing quote or tag.
     * Returns {type, id, value} for each.
     */
    private List<String[]> fields(String body, String module) {
        List<String[]> out = new ArrayList<>();
        int from = Math.max(Math.max(body.indexOf("</Echo>"), body.indexOf("</Sub>")), 0);
        int start = body.indexOf("<" + module + ">", from);
        int end = body.lastIndexOf("</" + module + ">");
        if (module.isEmpty() || start < 0 || end < start) {
            return out;
        }
        String block = body.substring(start + module.length() + 2, end);
        for (String part : block.split(Pattern.quote("<TabElement type=\""))) {
            int v = part.indexOf("\" value=\"");
            if (v >= 0) {
                String[] typeId = splitTypeId(unescape(part.substring(0, v)));
                out.add(new String[]{typeId[0], typeId[1], unescape(part.substring(v + 9))});
            }
        }
        return out;
    }

    /** Splits "typeid" with the fields of the screen served last, else by the known field types. */
    private String[] splitTypeId(String typeId) {
        for (String[] f : servedFields) {
            if (typeId.equals(f[0] + f[1])) {
                return f;
            }
        }
        for (String t : TYPES) {
            if (typeId.regionMatches(true, 0, t, 0, t.length())) {
                return new String[]{typeId.substring(0, t.length()), typeId.substring(t.length())};
            }
        }
        return new String[]{"", typeId};
    }

    /**
     * Replaces ${name} and ${name|default}: EventId, EventArg, EventField, SystemId, Count, User,
     * Session, Host, Today, Today+N, Today-N, Received (a label per field the request carried), else the
     * value last received for the field with that id. In screens values are URL-encoded (the app
     * decodes them); ${=name} inserts the value XML-escaped only (for msg, location, Bluetooth).
     */
    private String fill(String text, Map<String, String> ctx, List<String[]> fields, boolean xml) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            boolean plain = name.startsWith("=");
            if (plain) {
                name = name.substring(1);
            }
            String value;
            if (name.equals("Received")) {
                StringBuilder b = new StringBuilder();
                for (String[] f : fields) {
                    b.append("<TabElement type=\"label\" id=\"got_").append(escape(f[1])).append("\"><Label>")
                            .append(urlEncode(f[1] + " = " + f[2])).append("</Label></TabElement>");
                }
                m.appendReplacement(out, Matcher.quoteReplacement(b.toString()));
                continue;
            } else if (ctx.containsKey(name)) {
                value = ctx.get(name);
            } else if (name.equals("User")) {
                value = user;
            } else if (name.equals("Session")) {
                value = "S1." + user + "." + screenCount;
            } else if (name.equals("Host")) {
                value = "127.0.0.1:" + port();
            } else if (name.startsWith("Today")) {
                value = LocalDate.now().plusDays(name.length() > 5 ? Integer.parseInt(name.substring(5).replace("+", "")) : 0).toString();
            } else if (values.containsKey(name)) {
                value = values.get(name);
            } else {
                m.appendReplacement(out, Matcher.quoteReplacement(m.group(2) == null ? "" : m.group(2)));
                continue;
            }
            value = !xml ? value : plain ? escape(value) : urlEncode(value);
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Editor F7 list: "lookup\005system=S\005user=U\005prog=P" is answered with the codes of P, comma
     * separated. Split editor: "lookup\005S\005U\005P\005full\005ARG" with "code\005text" lines joined by
     * \006, only rows whose parent (4th column) is empty, one of the \006-separated ARG values or all of
     * them in order, joined by '/'.
     */
    private String lookup(String body) throws IOException {
        String[] p = body.split("\005", -1);
        boolean editor = p.length > 3 && p[1].startsWith("system=");
        String prog = p.length > 3 ? (editor ? p[3].substring(p[3].indexOf('=') + 1) : p[3]) : "";
        List<String> args = List.of((p.length > 5 ? p[5] : "").split("\006"));
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(dataDir.resolve("lookup.txt"), StandardCharsets.UTF_8)) {
            String[] row = line.split("\\|", -1);
            if (line.startsWith("//") || row.length < 3 || !row[0].equals(prog) || (!editor && row.length > 3
                    && !args.get(0).isEmpty() && !args.contains(row[3]) && !String.join("/", args).equals(row[3]))) {
                continue;
            }
            if (out.length() > 0) {
                out.append(editor ? "," : "\006");
            }
            out.append(editor ? row[1] : row[1] + "\005" + row[2]);
        }
        return out.length() == 0 ? "error no lookup " + prog : out.toString();
    }

    // ---------------------------------------------------------------- other paths

    /** The #requestURL target: answers with the posted text and the Basic user. */
    private static String echo(Request req) {
        String auth = req.headers.getOrDefault("Authorization", "");
        String who = auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), LATIN1).split(":")[0] : "nobody";
        return req.text() + " from " + who;
    }

    private String upload(Map<String, String> q, byte[] body) {
        String note = q.getOrDefault("notekey", "");
        if (note.isEmpty() || body.length == 0) {
            return "#Upload refused: no note key or no data";
        }
        String key = note + "-" + q.getOrDefault("username", "") + "-" + q.getOrDefault("timestamp", "");
        synchronized (uploads) {
            uploads.put(key + "." + q.getOrDefault("filetype", "jpg"), body);
        }
        return "Saved " + key;
    }

    private String fileList(Map<String, String> q) {
        String prefix = q.getOrDefault("notekey", "") + "-";
        String suffix = "." + q.getOrDefault("filetype", "jpg");
        StringBuilder out = new StringBuilder();
        synchronized (uploads) {
            for (String key : uploads.keySet()) {
                if (key.startsWith(prefix) && key.endsWith(suffix)) {
                    out.append(out.length() > 0 ? "," : "").append(key, 0, key.length() - suffix.length());
                }
            }
        }
        return out.toString();
    }

    private byte[] download(Map<String, String> q) throws IOException {
        String type = q.getOrDefault("filetype", "jpg");
        byte[] data;
        synchronized (uploads) {
            data = uploads.get(q.get("notekey") + "-" + q.get("username") + "-" + q.get("timestamp") + "." + type);
        }
        BufferedImage img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (img == null || !"true".equals(q.get("thumbnail"))) {
            return data;
        }
        double scale = Math.min(1.0, Math.min(150.0 / img.getWidth(), 120.0 / img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * scale));
        int h = Math.max(1, (int) (img.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, type.equalsIgnoreCase("png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    /** The text files.txt gives for a name with the given extension, or null. */
    private String fileText(String name, String extension) throws IOException {
        if (!name.endsWith(extension)) {
            return null;
        }
        return table("files.txt").get(name);
    }

    /** Lines "key  value" (value = rest of the line); lines starting with // are comments. */
    private Map<String, String> table(String file) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            String[] kv = line.trim().split("\\s+", 2);
            if (kv.length == 2 && !line.startsWith("//")) {
                out.put(kv[0], kv[1].trim());
            }
        }
        return out;
    }

    /** A one-page PDF showing the text. */
    static byte[] pdf(String text) {
        String stream = "BT /F1 16 Tf 72 720 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            b.append(String.format("%010d 00000 n \n", offset));
        }
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(LATIN1);
    }

    /** A WAV tone from "hertz milliseconds" (8 kHz, 8 bit, mono). */
    static byte[] wav(String spec) {
        String[] p = spec.split("\\s+");
        int hz = Integer.parseInt(p[0]);
        int n = 8 * Integer.parseInt(p[1]);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(LATIN1)).putInt(36 + n).put("WAVEfmt ".getBytes(LATIN1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(LATIN1)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        }
        return b.array();
    }

    /** A square PNG in one colour taken from the name, so each icon looks different. */
    static byte[] png(String name, int size) throws IOException {
        String base = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        int rgb = java.awt.Color.HSBtoRGB((base.hashCode() & 0xffff) / 65536f, 0.65f, 0.8f);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, rgb);
        img.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- text helpers

    private static String between(String text, String open, String close) {
        int s = text.indexOf(open);
        int e = s < 0 ? -1 : text.indexOf(close, s + open.length());
        return e < 0 ? "" : text.substring(s + open.length(), e);
    }

    private static int firstOf(String text, char a, char b) {
        int i = text.indexOf(a);
        int j = text.indexOf(b);
        return i < 0 ? j : j < 0 ? i : Math.min(i, j);
    }

    /** Undoes TextUtils.htmlEncode and the XML entities. */
    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String urlEncode(String s) {
        return URLEncoder.encode(s, LATIN1).replace("+", "%20");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        AppServer server = start(port,
                args.length > 1 ? args[1] : System.getProperty("standin.keystore", "target/standin/server.p12"),
                args.length > 2 ? args[2] : System.getProperty("standin.storepass", "changeit"),
                args.length > 3 ? args[3] : System.getProperty("standin.data", "stubs/server"));
        server.verbose = true;
        System.out.println("Stand-in application server on https://127.0.0.1:" + server.port());
    }
}
