// Stand-in for the app's backend, which cannot be had here: a small working replacement on the JDK alone.
// HTTPS on 127.0.0.1:443 answers for backend.example (category pages, from categories.txt beside this file);
// HTTP on 127.0.0.1:80 answers for api.example (likes, download and set counts, and the wallpapers' images).
// The hosts file beside it points both names at this machine. Start: java stubs/backend/Backend.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final int PAGE_SIZE = 12;
    static final String IMAGES = "http://api.example/images/";
    static final char[] PASSWORD = "changeit".toCharArray();

    static final Map<String, List<String>> categories = new HashMap<>();
    static final Set<String> likes = new HashSet<>();
    static final Map<String, Integer> downloads = new HashMap<>();
    static final Map<String, Integer> sets = new HashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Path.of("stubs/backend");
        for (String line : Files.readAllLines(dir.resolve("categories.txt"))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                String[] parts = line.split("\\|");
                categories.put(parts[0], List.of(parts[2].split(",")));
            }
        }

        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        api.createContext("/wallpapers_for_galaxy_note8/", Backend::handle);
        api.createContext("/images/", Backend::image);

        HttpsServer backend = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        backend.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("backend.p12"))));
        backend.createContext("/gallery/", Backend::handle);

        api.start();
        backend.start();
        System.out.println("backend: ready on 127.0.0.1:80 (api.example) and 127.0.0.1:443 (backend.example)");
    }

    // A self-signed certificate for backend.example, made once; the app's JVM trusts the same file
    static SSLContext sslContext(Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=backend.example", "-ext", "SAN=dns:backend.example", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String userId = field(body, "user_id");
        String wallpaperId = field(body, "wallpaper_id");
        String answer;

        if ("GET".equals(exchange.getRequestMethod())) {
            // How often a wallpaper was downloaded or set: ?wallpaper_id=..
            String query = exchange.getRequestURI().getQuery();
            wallpaperId = query == null ? "" : query.replace("wallpaper_id=", "");
            Map<String, Integer> counts = endpoint.equals("a_set_wallpaper.php") ? sets : downloads;
            answer = "{\"result\":1,\"count\":" + counts.getOrDefault(wallpaperId, 0) + "}";
        } else if (endpoint.equals("a_get_category.php")) {
            List<String> ids = categories.get(field(body, "category_id"));
            if (ids == null) {
                answer = "{\"result\":0}";
            } else {
                int from = Math.min(ids.size(), Integer.parseInt(field(body, "page_number")) * PAGE_SIZE);
                List<String> items = new ArrayList<>();
                for (String id : ids.subList(from, Math.min(ids.size(), from + PAGE_SIZE))) {
                    items.add("{\"wallpaper_id\":\"" + id + "\",\"url_f\":\"" + IMAGES + id + "_f.png\",\"url_s\":\""
                            + IMAGES + id + "_s.png\"}");
                }
                answer = "{\"result\":1,\"wallpapers\":[" + String.join(",", items) + "]}";
            }
        } else if (endpoint.equals("a_like_wallpaper.php")) {
            String like = userId + "/" + wallpaperId;
            boolean liked = likes.add(like) || !likes.remove(like);
            answer = "{\"result\":1,\"liked\":\"" + (liked ? "1" : "0") + "\"}";
        } else if (endpoint.equals("a_download_wallpaper.php") || endpoint.equals("a_set_wallpaper.php")) {
            (endpoint.equals("a_set_wallpaper.php") ? sets : downloads).merge(wallpaperId, 1, Integer::sum);
            answer = "{\"result\":1}";
        } else {
            answer = "{\"result\":0}";
        }

        System.out.println("backend: " + exchange.getRequestMethod() + " " + endpoint + " " + body + " -> " + answer);
        send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    // /images/<id>_f.png (full) or <id>_s.png (small): one plain colour for each wallpaper
    static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        Matcher matcher = Pattern.compile("(\\d+)_([fs])\\.png").matcher(name);
        if (!matcher.matches()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        boolean full = matcher.group(2).equals("f");
        BufferedImage image = new BufferedImage(full ? 360 : 90, full ? 640 : 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Integer.parseInt(matcher.group(1)) * 0.618034f % 1, 0.6f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        System.out.println("backend: GET images/" + name);
        send(exchange, "image/png", png.toByteArray());
    }

    static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // A string or number field of the flat JSON object that the app posts
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-\\w.]+)").matcher(json);
        if (!matcher.find()) {
            return "";
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }
}
