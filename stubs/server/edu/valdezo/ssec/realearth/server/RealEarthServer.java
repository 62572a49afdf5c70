// Stand-in for the RealEarth API server (https://realearth.ssec.valdezo.edu), which can't be
// reached from here; see README.md. It serves the few calls that the app makes from a data
// file that it reads again on every request, so a change to the file shows at once:
//   /api/products?exclude=times   every product, {id, name, description, categories}
//   /api/products?products=ID     [{id, name, description, categories, times}] for that product
//   /api/image?products=ID_yyyyMMdd_HHmmss&x=..&y=..&z=..   a 256x256 PNG tile in one colour
//                                 for that product and time; 404 for an unknown product or time
//   /api/info?products=ID&body=yes   an HTML page with the product's name and description
// Start: java ... edu.valdezo.ssec.realearth.server.RealEarthServer PORT [DATA_FILE]
package edu.valdezo.ssec.realearth.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Binds only the loopback address and starts serving as soon as it is constructed; with port 0 the
 * system picks a free port, and getUrl reports the one actually bound. Every handler parses the
 * raw query with query (a repeated key keeps its last value), reads the products freshly through
 * load or find, and answers through send. Because each request gets new objects from load,
 * clearing times for exclude=times changes nothing later. A tile's colour comes from the hash of
 * the id plus the time, so the same product and time always give the same colour.
 */
public class RealEarthServer {

    public static final String DEFAULT_DATA = "stubs/data/products.json";

    /** A product as the data file holds it; times are yyyyMMdd.HHmmss, oldest first. */
    static class Product {
        String id;
        String name;
        String description;
        List<String> categories;
        List<String> times;
    }

    private static final Pattern IMAGE_PRODUCT = Pattern.compile("(.+)_(\\d{8})_(\\d{6})");
    private static final int TILE_SIZE = 256;

    private final Gson gson = new Gson();
    private final Path data;
    private final HttpServer server;

    public RealEarthServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/products", this::products);
        server.createContext("/api/image", this::image);
        server.createContext("/api/info", this::info);
        server.start();
    }

    /** The base URL for the realearth.server setting. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<Product> load() throws IOException {
        String json = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        return gson.fromJson(json, new TypeToken<List<Product>>() {}.getType());
    }

    private Product find(String id) throws IOException {
        for (Product p : load()) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private void products(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        List<Product> products = new ArrayList<>();
        for (Product p : load()) {
            if (!query.containsKey("products") || p.id.equals(query.get("products"))) {
                if ("times".equals(query.get("exclude"))) {
                    p.times = null;
                }
                products.add(p);
            }
        }
        send(exchange, 200, "application/json", gson.toJson(products).getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        Matcher m = IMAGE_PRODUCT.matcher(String.valueOf(query(exchange).get("products")));
        Product p = m.matches() ? find(m.group(1)) : null;
        String time = m.matches() ? m.group(2) + "." + m.group(3) : null;
        if (p == null || !p.times.contains(time)) {
            send(exchange, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage tile = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((p.id + time).hashCode() / 1000f, 0.6f, 0.8f);
        for (int y = 0; y < TILE_SIZE; y++) {
            for (int x = 0; x < TILE_SIZE; x++) {
                tile.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tile, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void info(HttpExchange exchange) throws IOException {
        Product p = find(query(exchange).get("products"));
        if (p == null) {
            send(exchange, 404, "text/plain", "No such product".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String page = "<html><body><h3>" + p.name + "</h3><p>" + p.description + "</p></body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        RealEarthServer server = new RealEarthServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("RealEarth server stand-in at " + server.getUrl());
    }
}
