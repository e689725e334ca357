// Replacement of the Google Drive API v3 server, which can't be had here, for the calls the app makes
// through google-api-services-drive in its app-data space: files.list (q with name, parents and trashed, in pages),
// files.create (folders, and files by resumable upload), files.update (resumable upload), files.delete and
// files.get with alt=media. It runs on this machine; file contents are kept for real in a folder, their
// metadata in memory. The app's debug setting "driveServer" (default preferences) points BackupHelper's
// Drive client at url(); requests need an OAuth bearer token.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOADS = "/upload/drive/v3/files";

    private final HttpServer server;
    private final File root;
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    /** Open resumable uploads: upload id to the metadata of the file they create or update. */
    private final Map<String, JSONObject> uploads = new HashMap<>();

    public DriveServer(File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL for Drive.Builder.setRootUrl. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any Bearer token passes here, where Drive rejects an invalid or expired token with
            // 401.
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                sendError(exchange, 401, "Login Required");
                return;
            }
            String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                    ? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = DropboxServer.readAll(in);

            if (path.equals(FILES) && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals(FILES) && method.equals("POST")) {
                sendJson(exchange, save(new JSONObject(new String(body, StandardCharsets.UTF_8)), null));
            } else if (path.startsWith(UPLOADS) && query.containsKey("upload_id")) {
                // One PUT with the whole body finishes an upload here; Drive also takes it in
                // chunks with Content-Range, answering 308 until the last chunk.
                finishUpload(exchange, query.get("upload_id"), body);
            } else if (path.startsWith(UPLOADS) && (method.equals("POST") || method.equals("PATCH"))) {
                // uploadType is not read: every upload POST or PATCH opens a resumable session,
                // where Drive creates the file at once for media and multipart uploads.
                startUpload(exchange, path.substring(UPLOADS.length()), body);
            } else if (path.startsWith(FILES + "/")) {
                String id = path.substring(FILES.length() + 1);
                JSONObject file = files.get(id);
                if (file == null) {
                    sendError(exchange, 404, "File not found: " + id);
                } else if (method.equals("DELETE")) {
                    files.remove(id);
                    new File(root, id).delete();
                    DropboxServer.send(exchange, 204, "application/json", new byte[0]);
                } else if ("media".equals(query.get("alt"))) {
                    download(exchange, id);
                } else {
                    // A metadata-only files.update (PATCH on this path) returns the file unchanged
                    // here, where Drive applies the sent metadata.
                    sendJson(exchange, file);
                }
            } else {
                sendError(exchange, 404, "Unknown request " + method + " " + path);
            }
        } catch (JSONException | IllegalArgumentException e) {
            sendError(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /**
     * Answers a files.list: every clause of q ("name = 'x'", "parents in 'id'" or "'id' in parents", "trashed = false") must hold.
     * The answer holds pageSize files (100 by default) from pageToken on, and nextPageToken when more follow.
     */
    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String q = query.get("q");
        List<String[]> clauses = new ArrayList<>();
        if (q != null && !q.trim().isEmpty()) {
            for (String clause : q.split("(?i)\\s+and\\s+")) {
                clauses.add(parseClause(clause.trim()));
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject file : files.values()) {
            boolean matches = true;
            for (String[] clause : clauses) {
                if (clause[0].equals("name")) {
                    matches &= file.getString("name").equals(clause[1]);
                } else if (clause[0].equals("parents")) {
                    matches &= parentsOf(file).contains(clause[1]);
                }
            }
            if (matches) {
                result.put(file);
            }
        }
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(result.length(), from + Integer.parseInt(query.getOrDefault("pageSize", "100")));
        JSONArray page = new JSONArray();
        for (int i = from; i < to; i++) {
            page.put(result.get(i));
        }
        JSONObject answer = new JSONObject().put("files", page);
        // Every field of each file is sent and the fields parameter is ignored, where Drive by
        // default lists only kind, id, name and mimeType; the page token is the plain index of the
        // next file.
        sendJson(exchange, to < result.length() ? answer.put("nextPageToken", String.valueOf(to)) : answer);
    }

    private static String[] parseClause(String clause) {
        java.util.regex.Matcher m;
        // The name is compared as written, where Drive's query language first undoes backslash
        // escapes such as \'.
        if ((m = java.util.regex.Pattern.compile("name\\s*=\\s*'(.*)'").matcher(clause)).matches()) {
            return new String[]{"name", m.group(1)};
        }
        if ((m = java.util.regex.Pattern.compile("parents\\s+in\\s+'(.*)'").matcher(clause)).matches()
                || (m = java.util.regex.Pattern.compile("'(.*)'\\s+in\\s+parents").matcher(clause)).matches()) {
            return new String[]{"parents", m.group(1)};
        }
        if (clause.matches("trashed\\s*=\\s*false")) {
            return new String[]{"trashed"};
        }
        throw new IllegalArgumentException("Unsupported query " + clause);
    }

    private static List<String> parentsOf(JSONObject file) throws JSONException {
        List<String> parents = new ArrayList<>();
        JSONArray array = file.optJSONArray("parents");
        for (int i = 0; array != null && i < array.length(); i++) {
            parents.add(array.getString(i));
        }
        return parents;
    }

    /** Creates a file (id null) or updates one with the given metadata, and stamps its modified time. */
    private JSONObject save(JSONObject metadata, String id) throws JSONException {
        JSONObject file = id == null ? new JSONObject().put("id", UUID.randomUUID().toString().replace("-", "")) : files.get(id);
        for (java.util.Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("id")) {
                file.put(key, metadata.get(key));
            }
        }
        if (!file.has("parents")) {
            // A file created with no parents lands in appDataFolder here, where Drive puts it in
            // the root of My Drive.
            file.put("parents", new JSONArray().put("appDataFolder"));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        file.put("modifiedTime", format.format(new Date()));
        files.put(file.getString("id"), file);
        return file;
    }

    private void startUpload(HttpExchange exchange, String target, byte[] body) throws IOException, JSONException {
        String id = target.startsWith("/") ? target.substring(1) : null;
        if (id != null && !files.containsKey(id)) {
            sendError(exchange, 404, "File not found: " + id);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JSONObject metadata = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (id != null) {
            metadata.put("id", id);
        }
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, metadata);
        exchange.getResponseHeaders().set("Location", url() + UPLOADS.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
        DropboxServer.send(exchange, 200, "application/json", new byte[0]);
    }

    private void finishUpload(HttpExchange exchange, String uploadId, byte[] content) throws IOException, JSONException {
        JSONObject metadata = uploads.remove(uploadId);
        if (metadata == null) {
            sendError(exchange, 404, "No upload " + uploadId);
            return;
        }
        JSONObject file = save(metadata, metadata.has("id") ? metadata.getString("id") : null);
        Files.write(new File(root, file.getString("id")).toPath(), content);
        sendJson(exchange, file.put("size", String.valueOf(content.length)));
    }

    private void download(HttpExchange exchange, String id) throws IOException {
        File content = new File(root, id);
        // A folder or a file never uploaded downloads as an empty body here, where Drive answers
        // with an error.
        byte[] bytes = content.isFile() ? Files.readAllBytes(content.toPath()) : new byte[0];
        // The whole content is sent whatever Range asks for, where Drive returns only the
        // requested bytes.
        if (exchange.getRequestHeaders().containsKey("Range") && bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-" + (bytes.length - 1) + "/" + bytes.length);
            DropboxServer.send(exchange, 206, "application/octet-stream", bytes);
        } else {
            DropboxServer.send(exchange, 200, "application/octet-stream", bytes);
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        DropboxServer.send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        String json = "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
        DropboxServer.send(exchange, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
