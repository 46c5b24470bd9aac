// Stand-in for the catalog web service, used by tests and the start command.
// HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (JDK com.sun.net.httpserver). Every reply is
// computed from the plain data files in stubs/data; page images are drawn at request time.
// The app's host names reach it through stubs/hosts (-Djdk.net.hosts.file); the HTTPS certificate
// is made at start with keytool into the javax.net.ssl.trustStore file, so the JVM trusts it.
package com.valnelor.catalogs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CatalogService {
    // Robolectric may load this class once per sandbox: the running service is kept JVM-wide,
    // under this system-properties key, holding JDK types only.
    private static final String STATE_KEY = "catalog.stub.service.state";
    private static final String PASSWORD = "changeit";
    private static final String DOCS_PATH = "/Dwyer-Inst/Dwyer-Catalog/";
    private static final Pattern IMAGE = Pattern.compile(
            Pattern.quote(DOCS_PATH) + "([\\w-]+)/files/(thumb|page|hires)_(\\d+)\\.(jpg|swf)");
    private static final Pattern DOC_XML = Pattern.compile(Pattern.quote(DOCS_PATH) + "([\\w-]+)/document\\.xml");
    private static final int THUMB_W = 150, THUMB_H = 200, PAGE_W = 768, PAGE_H = 1024;

    private final Map<String, Object> mState;
    private final File mData;

    private CatalogService(Map<String, Object> state) {
        mState = state;
        mData = (File) state.get("data");
    }

    /** Starts the service once per JVM (later calls return the running one). */
    public static CatalogService start() {
        synchronized (System.getProperties()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> state = (Map<String, Object>) System.getProperties().get(STATE_KEY);
            if (state == null) {
                try {
                    state = launch();
                } catch (Exception e) {
                    throw new IllegalStateException("catalog stand-in could not start: " + e, e);
                }
                System.getProperties().put(STATE_KEY, state);
            }
            return new CatalogService(state);
        }
    }

    public void stop() {
        synchronized (System.getProperties()) {
            if (System.getProperties().remove(STATE_KEY) == mState) {
                ((HttpServer) mState.get("http")).stop(0);
                ((HttpServer) mState.get("https")).stop(0);
                ((ExecutorService) mState.get("executor")).shutdownNow();
            }
        }
    }

    /** Push registrations received, each the request's query parameters (app_id, device_id, device_type). */
    public List<Map<String, String>> pushRegistrations() {
        return copy("pushes");
    }

    /** Emails sent, each the request's query parameters (doc_id, send_to, send_from, appid). */
    public List<Map<String, String>> sentEmails() {
        return copy("emails");
    }

    /** Every request received, as "GET http(s)://host/path?query". */
    public List<String> requests() {
        return copy("requests");
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> copy(String key) {
        List<T> list = (List<T>) mState.get(key);
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    @SuppressWarnings("unchecked")
    private void record(String key, Object value) {
        ((List<Object>) mState.get(key)).add(value);
    }

    private static Map<String, Object> launch() throws Exception {
        System.setProperty("java.awt.headless", "true");
        File hosts = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile();
        File data = new File(System.getProperty("catalog.stub.data", new File(hosts.getParentFile(), "data").getPath()));
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", "target/stub-service.jks");
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        }
        File store = new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile();
        // One certificate a JVM: the JVM's default trust keeps the first one it read.
        if (System.getProperties().putIfAbsent("catalog.stub.certificate", store.getPath()) == null) {
            makeCertificate(store, hosts);
        }

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        // The JDK's TLS: robolectric.properties keeps Conscrypt off, whose EC setup the JDK cannot use.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "catalog-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        Map<String, Object> state = new HashMap<>();
        state.put("data", data);
        state.put("executor", executor);
        state.put("http", http);
        state.put("https", https);
        for (String key : new String[] {"pushes", "emails", "requests"}) {
            state.put(key, Collections.synchronizedList(new ArrayList<>()));
        }
        CatalogService service = new CatalogService(state);
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", service::handle);
            server.setExecutor(executor);
            server.start();
        }
        return state;
    }

    /** A self-signed certificate naming every host of the hosts file, made with the JDK's keytool. */
    private static void makeCertificate(File store, File hosts) throws IOException, InterruptedException {
        StringBuilder san = new StringBuilder("ip:127.0.0.1");
        for (String line : Files.readAllLines(hosts.toPath())) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) {
                san.append(",dns:").append(words[i]);
            }
        }
        store.getParentFile().mkdirs();
        Files.deleteIfExists(store.toPath());
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "catalog-stand-in", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=catalog stand-in", "-ext", "san=" + san,
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String scheme = exchange.getHttpContext().getServer() instanceof HttpsServer ? "https://" : "http://";
        record("requests", exchange.getRequestMethod() + " " + scheme + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI());
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        try {
            Matcher image = IMAGE.matcher(path);
            Matcher docXml = DOC_XML.matcher(path);
            if (image.matches()) {
                byte[] jpeg = image(image.group(1), image.group(2), Integer.parseInt(image.group(3)));
                send(exchange, jpeg == null ? 404 : 200, "image/jpeg", jpeg);
            } else if (docXml.matches()) {
                send(exchange, documentXml(docXml.group(1)));
            } else if (path.endsWith(".html")) {
                String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
                send(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>" + esc(name) + "</title></head>"
                        + "<body><h1>" + esc(name) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, reply(query));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The XML reply to a "method" request, or null for an unknown method or document. */
    private String reply(Map<String, String> query) throws IOException {
        String docId = query.getOrDefault("doc_id", "");
        Properties doc = document(docId);
        switch (query.getOrDefault("method", "")) {
            case "get_documents":
                StringBuilder archive = new StringBuilder("<archive>");
                for (String id : documentIds()) {
                    Properties p = document(id);
                    String base = baseUrl(id);
                    archive.append(String.format("<doc docid=\"%s\" title=\"%s\" NumberOfPages=\"%d\" baseUrl=\"%s\""
                            + " thumbUrl=\"%s/thumb_1.jpg\" pageUrl=\"%s/page_1.jpg\" pageHiResUrl=\"%s/hires_1.jpg\"/>",
                            id, esc(p.getProperty("title")), pages(p), base, base, base, base));
                }
                return archive.append("</archive>").toString();
            case "get_page":
                int pageNum = Integer.parseInt(query.getOrDefault("page_num", "0"));
                if (doc == null || pageNum < 1 || pageNum > pages(doc)) {
                    return null;
                }
                StringBuilder links = new StringBuilder(String.format("<page id=\"%s\" num=\"%d\"><links>", pageId(docId, pageNum), pageNum));
                for (String spec : numbered(doc, "link." + pageNum + ".").values()) {
                    String[] f = spec.split("\\|");
                    links.append(String.format("<link linktype=\"%s\" loc=\"%s\" url=\"%s\"", f[0].trim(), f[1].trim(), esc(f[2].trim())));
                    links.append(f.length > 3 ? " color=\"" + f[3].trim() + "\"" : "");
                    links.append(f.length > 4 ? " opacity=\"" + f[4].trim() + "\"" : "").append("/>");
                }
                return links.append("</links></page>").toString();
            case "get_settings_mobile":
                Properties settings = load(new File(mData, "settings.properties"));
                StringBuilder attributes = new StringBuilder();
                for (String name : new TreeSet<>(settings.stringPropertyNames())) {
                    attributes.append(String.format(" %s=\"%s\"", name, esc(settings.getProperty(name))));
                }
                return "<settings><links" + attributes + "/></settings>";
            case "search":
                String text = query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
                StringBuilder items = new StringBuilder("<search>");
                for (int n = 1; doc != null && !text.isEmpty() && n <= pages(doc); n++) {
                    String page = doc.getProperty("page." + n, "");
                    int at = page.toLowerCase(Locale.ROOT).indexOf(text);
                    if (at >= 0) {
                        String result = page.substring(0, at) + "<b>" + page.substring(at, at + text.length()) + "</b>"
                                + page.substring(at + text.length());
                        items.append(String.format("<item><thumbnail>%s/thumb_%d.jpg</thumbnail><pagenum>%d</pagenum>"
                                + "<resulttext>%s</resulttext></item>", baseUrl(docId), n, n, esc(result)));
                    }
                }
                return items.append("</search>").toString();
            case "get_document":
                if (doc == null) {
                    return null;
                }
                StringBuilder toc = new StringBuilder(String.format("<document docid=\"%s\" title=\"%s\">",
                        docId, esc(doc.getProperty("title"))));
                numbered(doc, "toc.").forEach((page, title) ->
                        toc.append(String.format("<toc title=\"%s\" targetpage=\"%d\"/>", esc(title), page)));
                return toc.append("</document>").toString();
            case "register_push_notification":
                record("pushes", query);
                return "<response><message message=\"Device registered\"/><errorcode message=\"0\"/></response>";
            case "send_email_android":
                record("emails", query);
                return "<response><message message=\"Email sent\"/><errorcode message=\"0\"/></response>";
            default:
                return null;
        }
    }

    /** document.xml: each page with its thumbnail, normal and high-resolution image names and sizes. */
    private String documentXml(String docId) throws IOException {
        Properties doc = document(docId);
        if (doc == null) {
            return null;
        }
        StringBuilder xml = new StringBuilder(String.format("<document id=\"%s\" title=\"%s\"><pages>",
                docId, esc(doc.getProperty("title"))));
        for (int n = 1; n <= pages(doc); n++) {
            xml.append(String.format("<page id=\"%s\" num=\"%d\">", pageId(docId, n), n));
            xml.append(String.format("<thumbnail file=\"thumb_%d.swf\" width=\"%d\" height=\"%d\"/>", n, THUMB_W, THUMB_H));
            xml.append(String.format("<normal file=\"page_%d.swf\" width=\"%d\" height=\"%d\"/>", n, PAGE_W, PAGE_H));
            xml.append(String.format("<hiimage file=\"hires_%d.swf\" width=\"%d\" height=\"%d\"/></page>", n, PAGE_W, PAGE_H));
        }
        return xml.append("</pages></document>").toString();
    }

    /** A JPEG of one page showing its number (and, full size, its text and link areas); null if unknown. */
    private byte[] image(String docId, String kind, int n) throws IOException {
        Properties doc = document(docId);
        if (doc == null || n < 1 || n > pages(doc)) {
            return null;
        }
        boolean thumb = kind.equals("thumb");
        int width = thumb ? THUMB_W : PAGE_W, height = thumb ? THUMB_H : PAGE_H;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x33, 0x66, 0x99));
        g.fillRect(0, 0, width, height / 10);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 30));
        g.drawString(doc.getProperty("title"), width / 20, height / 15);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, thumb ? height / 2 : height / 5));
        String number = String.valueOf(n);
        g.drawString(number, (width - g.getFontMetrics().stringWidth(number)) / 2, thumb ? height * 3 / 4 : height * 2 / 5);
        if (!thumb) {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, height / 40));
            int y = height / 2;
            String line = "";
            for (String word : (doc.getProperty("page." + n, "") + " \n").split(" ")) {
                if (word.equals("\n") || g.getFontMetrics().stringWidth(line + word) > width * 9 / 10) {
                    g.drawString(line, width / 20, y);
                    y += height / 30;
                    line = "";
                }
                line += word + " ";
            }
            for (String spec : numbered(doc, "link." + n + ".").values()) {
                String[] f = spec.split("\\|");
                String[] loc = f[1].trim().split("\\s+");
                int x = (int) Double.parseDouble(loc[0]), top = (int) Double.parseDouble(loc[1]);
                g.setColor(new Color(0x33, 0x66, 0x99));
                g.drawRect(x, top, (int) Double.parseDouble(loc[2]), (int) Double.parseDouble(loc[3]));
                String url = f[2].trim();
                g.drawString(f[0].trim().equals("2") ? "Go to page " + url : "Open " + url.substring(url.lastIndexOf('/') + 1),
                        x + 16, top + height / 25);
            }
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private List<String> documentIds() {
        List<String> ids = new ArrayList<>();
        for (String name : mData.list()) {
            if (name.matches("doc-[\\w-]+\\.properties")) {
                ids.add(name.substring(4, name.length() - ".properties".length()));
            }
        }
        Collections.sort(ids);
        return ids;
    }

    private Properties document(String docId) throws IOException {
        File file = new File(mData, "doc-" + docId + ".properties");
        return docId.matches("[\\w-]+") && file.isFile() ? load(file) : null;
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /** The values whose keys are prefix + a number, in number order. */
    private static TreeMap<Integer, String> numbered(Properties properties, String prefix) {
        TreeMap<Integer, String> values = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+")) {
                values.put(Integer.parseInt(key.substring(prefix.length())), properties.getProperty(key));
            }
        }
        return values;
    }

    private static int pages(Properties doc) {
        return Integer.parseInt(doc.getProperty("pages", "0").trim());
    }

    private static String pageId(String docId, int n) {
        return String.format("%s%02d", docId, n);
    }

    private static String baseUrl(String docId) {
        return "https://dc-docs.dcatalog.com" + DOCS_PATH + docId + "/files";
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, String xml) throws IOException {
        byte[] body = xml == null ? "not found".getBytes(StandardCharsets.UTF_8)
                : ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        send(exchange, xml == null ? 404 : 200, xml == null ? "text/plain" : "text/xml; charset=utf-8", body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        body = body == null ? "not found".getBytes(StandardCharsets.UTF_8) : body;
        exchange.getResponseHeaders().set("Content-Type", status == 404 ? "text/plain" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
