/*
 * Stand-in for Dropbox's servers (API version 1), which can't be had here. An HTTPS server on
 * 127.0.0.1:443 that serves one local folder as the Dropbox of its one account and does the real
 * work for the calls that the plug-in's jobs make, answering in the JSON that the Dropbox SDK
 * parses. Each version of a file is kept in the folder <folder>.revs beside it. Tokens are not
 * checked. Its key comes from the key store that javax.net.ssl.trustStore names.
 */
package localdropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxServer {
    private final File root;
    private final File revs;
    private final long uid;
    private final String displayName;
    private HttpsServer server;

    public DropboxServer(File root, long uid, String displayName) {
        this.root = root;
        this.revs = new File(root.getPath() + ".revs");
        this.uid = uid;
        this.displayName = displayName;
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        root.mkdirs();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/1/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer other than 200, with Dropbox's JSON error body. */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String call = exchange.getRequestURI().getPath().substring("/1/".length());
            if (call.equals("account/info")) {
                JSONObject quota = new JSONObject();
                // Quota is fixed at 2 GiB with nothing shared, where Dropbox reports the account's
                // own figures.
                quota.put("quota", 2L << 30);
                quota.put("normal", size(root.toPath()));
                quota.put("shared", 0);
                JSONObject account = new JSONObject();
                account.put("uid", uid);
                account.put("display_name", displayName);
                account.put("country", "");
                account.put("referral_link", "");
                account.put("quota_info", quota);
                send(exchange, 200, account.toJSONString());
                return;
            }
            if (call.startsWith("fileops/")) {
                send(exchange, 200, fileops(call.substring("fileops/".length()), params).toJSONString());
                return;
            }
            // "<call>/<root>/<path>", the root being dropbox or sandbox
            String[] parts = call.split("/", 3);
            String path = normalize(parts.length > 2 ? parts[2] : "");
            File file = file(path);
            switch (parts[0]) {
                case "metadata":
                    // Only the list parameter is read. Hash and file_limit are ignored, so this
                    // stub never answers 304 or 406 as Dropbox's metadata call can, and its
                    // folders carry no hash.
                    send(exchange, 200, metadata(existing(path), path, "true".equals(params.get("list"))).toJSONString());
                    return;
                case "files":
                    if (!file.isFile()) {
                        throw new Failure(404, "File not found");
                    }
                    exchange.getResponseHeaders().add("X-Dropbox-Metadata", metadata(file, path, false).toJSONString());
                    exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                    return;
                // The overwrite and parent_rev parameters are ignored and the file is always
                // replaced. Dropbox, unlike this stub, renames the upload on a conflict when
                // overwrite is false.
                case "files_put":
                    List<Integer> versions = versions(path);
                    if (file.isFile() && versions.isEmpty()) {
                        keepVersion(path, 0);
                        versions.add(0);
                    }
                    file.getParentFile().mkdirs();
                    try (InputStream in = exchange.getRequestBody()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // Versions count 0, 1, 2 in decimal for each file, whereas Dropbox's rev
                    // values are opaque strings.
                    keepVersion(path, versions.isEmpty() ? 0 : versions.get(0) + 1);
                    send(exchange, 200, metadata(file, path, false).toJSONString());
                    return;
                case "revisions":
                    send(exchange, 200, revisions(path).toJSONString());
                    return;
                case "restore":
                    File version = new File(versionFolder(path), String.valueOf(params.get("rev")));
                    if (!version.isFile()) {
                        throw new Failure(404, "Unable to find revision.");
                    }
                    file.getParentFile().mkdirs();
                    Files.copy(version.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    keepVersion(path, versions(path).get(0) + 1);
                    send(exchange, 200, metadata(file, path, false).toJSONString());
                    return;
                default:
                    throw new Failure(404, "Unknown call " + call);
            }
        } catch (Failure failure) {
            JSONObject error = new JSONObject();
            error.put("error", failure.getMessage());
            send(exchange, failure.code, error.toJSONString());
        } catch (RuntimeException | IOException e) {
            JSONObject error = new JSONObject();
            error.put("error", String.valueOf(e));
            send(exchange, 500, error.toJSONString());
        }
    }

    private JSONObject fileops(String op, Map<String, String> params) throws Failure, IOException {
        if (op.equals("create_folder")) {
            String path = normalize(params.get("path"));
            File folder = file(path);
            if (folder.exists()) {
                throw new Failure(403, "A file or folder already exists at path " + path);
            }
            folder.mkdirs();
            return metadata(folder, path, false);
        }
        if (op.equals("delete")) {
            String path = normalize(params.get("path"));
            JSONObject deleted = metadata(existing(path), path, false);
            deleted.put("is_deleted", true);
            delete(file(path).toPath());
            return deleted;
        }
        String from = normalize(params.get("from_path"));
        String to = normalize(params.get("to_path"));
        Path source = existing(from).toPath();
        File target = file(to);
        if (target.exists()) {
            throw new Failure(403, "A file or folder already exists at path " + to);
        }
        target.getParentFile().mkdirs();
        if (op.equals("move")) {
            Files.move(source, target.toPath());
        } else if (op.equals("copy")) {
            try (Stream<Path> all = Files.walk(source)) {
                for (Path each : (Iterable<Path>) all::iterator) {
                    Files.copy(each, target.toPath().resolve(source.relativize(each)), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } else {
            throw new Failure(404, "Unknown call fileops/" + op);
        }
        return metadata(target, to, false);
    }

    /**
     * Every kept version is listed; rev_limit, which Dropbox uses to cap the list, is ignored.
     */
    private JSONArray revisions(String path) throws Failure {
        JSONArray list = new JSONArray();
        File folder = versionFolder(path);
        for (int version : versions(path)) {
            JSONObject entry = metadata(new File(folder, String.valueOf(version)), path, false);
            entry.put("rev", String.valueOf(version));
            list.add(entry);
        }
        if (list.isEmpty()) {
            list.add(metadata(existing(path), path, false));
        }
        return list;
    }

    private JSONObject metadata(File file, String path, boolean list) {
        JSONObject entry = new JSONObject();
        long bytes = file.isFile() ? file.length() : 0;
        entry.put("path", path);
        entry.put("is_dir", file.isDirectory());
        entry.put("bytes", bytes);
        entry.put("size", sizeLabel(bytes));
        entry.put("root", "dropbox");
        entry.put("thumb_exists", false);
        entry.put("icon", file.isDirectory() ? "folder" : "page_white");
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        entry.put("modified", format.format(new Date(file.lastModified())));
        if (file.isFile()) {
            List<Integer> versions = versions(path);
            entry.put("rev", String.valueOf(versions.isEmpty() ? 0 : versions.get(0)));
        }
        if (list && file.isDirectory()) {
            JSONArray contents = new JSONArray();
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names) {
                contents.add(metadata(new File(file, name), (path.equals("/") ? "" : path) + "/" + name, false));
            }
            entry.put("contents", contents);
        }
        return entry;
    }

    /** "N bytes" below 1 KB, else one decimal and KB, MB or GB. */
    private static String sizeLabel(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    private static String normalize(String path) {
        String trimmed = path == null ? "" : path.replaceAll("/+$", "");
        return trimmed.startsWith("/") ? trimmed : "/" + trimmed;
    }

    private File file(String path) {
        return new File(root, path);
    }

    private File existing(String path) throws Failure {
        File file = file(path);
        if (!file.exists()) {
            throw new Failure(404, "Path '" + path + "' not found");
        }
        return file;
    }

    private File versionFolder(String path) {
        return new File(revs, path);
    }

    /** The kept versions of a file, newest first. */
    private List<Integer> versions(String path) {
        List<Integer> versions = new ArrayList<>();
        String[] names = versionFolder(path).list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+")) {
                versions.add(Integer.valueOf(name));
            }
        }
        versions.sort(Collections.reverseOrder());
        return versions;
    }

    private void keepVersion(String path, int version) throws IOException {
        File folder = versionFolder(path);
        folder.mkdirs();
        Files.copy(file(path).toPath(), new File(folder, String.valueOf(version)).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void delete(Path path) throws IOException {
        try (Stream<Path> all = Files.walk(path)) {
            for (Path each : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(each);
            }
        }
    }

    private static long size(Path path) throws IOException {
        try (Stream<Path> all = Files.walk(path)) {
            return all.filter(Files::isRegularFile).mapToLong(each -> each.toFile().length()).sum();
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/javascript");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
