// Replacement of the Dropbox API servers (api.dropboxapi.com and content.dropboxapi.com), which can't be
// had here, for the calls the app makes through dropbox-core-sdk: users/get_current_account, files/search,
// files/create_folder, files/delete, files/list_folder, files/upload and files/download. It runs on this
// machine and keeps the files for real in a folder. The app's debug setting "dropboxServer" (default
// preferences) points DropboxManager at url(); requests need the access token the server was made with.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxServer {

    private final HttpServer server;
    private final File root;
    private final String accessToken;
    private final String email;

    public DropboxServer(File root, String accessToken, String email) throws IOException {
        this.root = root;
        this.accessToken = accessToken;
        this.email = email;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                sendError(exchange, 401, "invalid_access_token", new JSONObject().put(".tag", "invalid_access_token"));
                return;
            }
            String route = exchange.getRequestURI().getPath();
            String apiArg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject arg = apiArg != null ? new JSONObject(apiArg)
                    : body.length == 0 || new String(body, StandardCharsets.UTF_8).trim().equals("null") ? new JSONObject()
                    : new JSONObject(new String(body, StandardCharsets.UTF_8));
            switch (route) {
                case "/2/users/get_current_account":
                    sendJson(exchange, account());
                    break;
                case "/2/files/search":
                    search(exchange, arg.optString("path"), arg.getString("query"));
                    break;
                case "/2/files/create_folder":
                    createFolder(exchange, arg.getString("path"));
                    break;
                case "/2/files/delete":
                    delete(exchange, arg.getString("path"));
                    break;
                case "/2/files/list_folder":
                    listFolder(exchange, arg.getString("path"));
                    break;
                case "/2/files/upload":
                    upload(exchange, arg.getString("path"), body);
                    break;
                case "/2/files/download":
                    download(exchange, arg.getString("path"));
                    break;
                default:
                    send(exchange, 404, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject account() throws JSONException {
        // The name is the part of the email before '@', and account_id is the same fixed
        // 40-character value on every call, whereas the real service returns the stored name and a
        // per-account id.
        String name = email.substring(0, email.indexOf('@') > 0 ? email.indexOf('@') : email.length());
        StringBuilder accountId = new StringBuilder("dbid:");
        while (accountId.length() < 40) {
            accountId.append('A');
        }
        return new JSONObject()
                .put("account_id", accountId.toString())
                .put("name", new JSONObject().put("given_name", name).put("surname", "").put("familiar_name", name)
                        .put("display_name", name).put("abbreviated_name", name.substring(0, 1).toUpperCase(Locale.ROOT)))
                .put("email", email)
                .put("email_verified", true)
                .put("disabled", false)
                .put("locale", "en")
                .put("referral_link", "")
                .put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private File fileOf(String path) {
        return new File(root, path.startsWith("/") ? path.substring(1) : path);
    }

    private JSONObject metadata(File file) throws JSONException {
        String path = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        JSONObject metadata = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()))
                .put("path_lower", path.toLowerCase(Locale.ROOT))
                .put("path_display", path);
        if (file.isFile()) {
            String modified = timestamp(file.lastModified());
            metadata.put("client_modified", modified)
                    .put("server_modified", modified)
                    .put("rev", String.format(Locale.ROOT, "%016x", file.lastModified()))
                    .put("size", file.length());
        }
        return metadata;
    }

    private static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private void search(HttpExchange exchange, String path, String query) throws IOException, JSONException {
        JSONArray matches = new JSONArray();
        // Only names are matched, as a case-insensitive substring, and all matches come back at
        // once with more set to false; the start and max_results arguments that the real endpoint
        // pages by are ignored.
        collectMatches(fileOf(path), query.toLowerCase(Locale.ROOT), matches);
        sendJson(exchange, new JSONObject().put("matches", matches).put("more", false).put("start", matches.length()));
    }

    private void collectMatches(File folder, String query, JSONArray matches) throws JSONException {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().toLowerCase(Locale.ROOT).contains(query)) {
                matches.put(new JSONObject().put("match_type", new JSONObject().put(".tag", "filename")).put("metadata", metadata(child)));
            }
            if (child.isDirectory()) {
                collectMatches(child, query, matches);
            }
        }
    }

    private void createFolder(HttpExchange exchange, String path) throws IOException, JSONException {
        File folder = fileOf(path);
        // A file at the path is also reported as a folder conflict, where the real service answers
        // conflict/file.
        if (folder.exists()) {
            sendError(exchange, 409, "path/conflict/folder/", new JSONObject().put(".tag", "path")
                    .put("path", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "folder"))));
            return;
        }
        folder.mkdirs();
        sendJson(exchange, metadata(folder));
    }

    private void delete(HttpExchange exchange, String path) throws IOException, JSONException {
        File file = fileOf(path);
        if (!file.exists()) {
            sendError(exchange, 409, "path_lookup/not_found/", new JSONObject().put(".tag", "path_lookup")
                    .put("path_lookup", new JSONObject().put(".tag", "not_found")));
            return;
        }
        JSONObject metadata = metadata(file);
        deleteTree(file);
        sendJson(exchange, metadata);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private void listFolder(HttpExchange exchange, String path) throws IOException, JSONException {
        File[] children = fileOf(path).listFiles();
        // listFiles also yields null for a regular file, so a file path gets not_found where the
        // real service answers not_folder; the recursive argument is ignored and the cursor is
        // just the path.
        if (children == null) {
            sendError(exchange, 409, "path/not_found/", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found")));
            return;
        }
        JSONArray entries = new JSONArray();
        for (File child : children) {
            entries.put(metadata(child));
        }
        sendJson(exchange, new JSONObject().put("entries", entries).put("cursor", path).put("has_more", false));
    }

    private void upload(HttpExchange exchange, String path, byte[] content) throws IOException, JSONException {
        File file = fileOf(path);
        file.getParentFile().mkdirs();
        File part = new File(file.getParentFile(), file.getName() + ".part");
        // The write mode argument is ignored and an existing file is always replaced, whereas the
        // real default mode, add, reports a conflict.
        Files.write(part.toPath(), content);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        sendJson(exchange, metadata(file));
    }

    private void download(HttpExchange exchange, String path) throws IOException, JSONException {
        File file = fileOf(path);
        // A folder path gets not_found here, where the real service answers not_file.
        if (!file.isFile()) {
            sendError(exchange, 409, "path/not_found/", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found")));
            return;
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void sendError(HttpExchange exchange, int status, String summary, JSONObject error) throws IOException {
        try {
            send(exchange, status, "application/json", new JSONObject().put("error_summary", summary).put("error", error)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
