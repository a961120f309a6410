/*
 * STAND-IN for the module catalogue server (test only): a small HTTP server on this machine's
 * loopback that serves the catalogue API the app reads (module list, module, releases, release,
 * package download under /api/nelkano/v1/modules) from packages the test publishes.
 */
package com.pelririo.nelkano.extensions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ModuleCatalogServer implements AutoCloseable {
    private static final String PATH = "/api/nelkano/v1/modules";
    private static final int LIMIT = 12;

    private static final class Release {
        final String version;
        final JSONObject manifest;
        final byte[] bytes;
        Release(String version, JSONObject manifest, byte[] bytes) { this.version = version; this.manifest = manifest; this.bytes = bytes; }
    }

    private static final class Module {
        final String id; final String name; final String description; final String author; final String fingerprint;
        final List<Release> releases = new ArrayList<>();
        Module(String id, String name, String description, String author, String fingerprint) {
            this.id = id; this.name = name; this.description = description; this.author = author; this.fingerprint = fingerprint;
        }
    }

    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final HttpServer server;
    public final String origin;

    public ModuleCatalogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Publishes a signed package: [manifest] is the one inside it, [fingerprint] its author id. */
    public synchronized void publish(JSONObject manifest, String fingerprint, byte[] bytes, String authorName) throws Exception {
        String id = manifest.getString("id");
        Module module = modules.get(id);
        if (module == null) {
            module = new Module(id, manifest.getString("name"), manifest.optString("description", manifest.getString("name")), authorName, fingerprint);
            modules.put(id, module);
        }
        module.releases.add(0, new Release(manifest.getString("version"), manifest, bytes));
    }

    @Override public void close() { server.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getRawPath().substring(PATH.length()).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!"GET".equals(exchange.getRequestMethod())) { send(exchange, 405, "text/plain", new byte[0]); return; }
            if (parts.length <= 1) { list(exchange, query); return; }
            Module module = modules.get(parts[1]);
            if (module == null) { error(exchange, 404, "not_found"); return; }
            String base = origin + PATH + "/" + module.id;
            if (parts.length == 2) {
                json(exchange, envelope().put("module", module(module)));
            } else if (parts.length == 3 && parts[2].equals("versions")) {
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                JSONArray items = new JSONArray();
                for (int i = offset; i < Math.min(offset + LIMIT, module.releases.size()); i++) items.put(release(module, module.releases.get(i)));
                json(exchange, envelope().put("module_id", module.id).put("items", items)
                    .put("pagination", pagination(base + "/versions", query, offset, module.releases.size())));
            } else {
                Release release = null;
                for (Release candidate : module.releases) if (parts[2].equals("versions") && candidate.version.equals(parts[3])) release = candidate;
                if (release == null) { error(exchange, 404, "not_found"); return; }
                if (parts.length == 4) {
                    json(exchange, envelope().put("module_id", module.id).put("signing", signing(module)).put("release", release(module, release)));
                } else if (parts.length == 5 && parts[4].equals("download")) {
                    send(exchange, 200, "application/octet-stream", release.bytes);
                } else error(exchange, 404, "not_found");
            }
        } catch (Exception failure) {
            send(exchange, 400, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws Exception {
        String search = query.getOrDefault("q", "").toLowerCase();
        String system = query.get("system");
        List<Module> found = new ArrayList<>();
        for (Module module : modules.values()) {
            boolean text = search.isEmpty() || module.id.contains(search) || module.name.toLowerCase().contains(search);
            boolean systemMatch = system == null || systems(module.releases.get(0).manifest).toString().contains("\"" + system + "\"");
            if (text && systemMatch) found.add(module);
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(offset + LIMIT, found.size()); i++) items.put(module(found.get(i)));
        json(exchange, envelope().put("items", items).put("pagination", pagination(origin + PATH, query, offset, found.size())));
    }

    private JSONObject pagination(String path, Map<String, String> query, int offset, int total) throws Exception {
        JSONObject page = new JSONObject().put("limit", LIMIT).put("has_more", offset + LIMIT < total);
        if (offset + LIMIT >= total) return page.put("next_url", JSONObject.NULL).put("next_offset", JSONObject.NULL);
        StringBuilder next = new StringBuilder(path).append('?');
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!entry.getKey().equals("offset")) next.append(entry.getKey()).append('=').append(encode(entry.getValue())).append('&');
        }
        next.append("offset=").append(offset + LIMIT);
        return page.put("next_url", next.toString()).put("next_offset", offset + LIMIT);
    }

    private JSONObject module(Module module) throws Exception {
        Release latest = module.releases.get(0);
        String base = origin + PATH + "/" + module.id;
        return new JSONObject().put("id", module.id).put("name", module.name).put("description", module.description)
            .put("author", new JSONObject().put("name", module.author)).put("signing", signing(module))
            .put("available", true).put("platforms", latest.manifest.getJSONArray("platforms"))
            .put("systems", systems(latest.manifest)).put("latest_release", release(module, latest))
            .put("api_url", base).put("versions_url", base + "/versions").put("image", JSONObject.NULL);
    }

    private JSONObject release(Module module, Release release) throws Exception {
        String url = origin + PATH + "/" + module.id + "/versions/" + release.version;
        return new JSONObject().put("version", release.version).put("sdk_version", release.manifest.getString("sdkVersion"))
            .put("platforms", release.manifest.getJSONArray("platforms")).put("capabilities", release.manifest.getJSONArray("capabilities"))
            .put("available", true).put("download_url", url + "/download").put("size_bytes", release.bytes.length)
            .put("sha256", sha256(release.bytes)).put("api_url", url).put("notes", "");
    }

    private static JSONArray systems(JSONObject manifest) throws Exception { return manifest.optJSONArray("systems") == null ? new JSONArray() : manifest.getJSONArray("systems"); }
    private static JSONObject signing(Module module) throws Exception { return new JSONObject().put("algorithm", "Ed25519").put("author_fingerprint_sha256", module.fingerprint); }
    private static JSONObject envelope() throws Exception { return new JSONObject().put("api_version", 1).put("ok", true); }

    private static void error(HttpExchange exchange, int status, String code) throws Exception {
        send(exchange, status, "application/json", new JSONObject().put("api_version", 1).put("ok", false).put("code", code).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, JSONObject body) throws Exception {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String encode(String value) { return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
