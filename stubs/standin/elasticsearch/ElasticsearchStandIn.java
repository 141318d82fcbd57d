// Stand-in for an Elasticsearch 7 cluster with SQL: an in-memory HTTP server for the requests LogORM sends.
package standin.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.*;

public class ElasticsearchStandIn {
    static final ObjectMapper M = new ObjectMapper();
    static final String[] SECTIONS = {"persistent", "transient"};

    /** One index: mapping properties by name, documents by id in insertion order. */
    static class Index {
        final String name;
        final String uuid = uid();
        final TreeMap<String, JsonNode> props = new TreeMap<>();
        final LinkedHashMap<String, ObjectNode> docs = new LinkedHashMap<>();

        Index(String name) {
            this.name = name;
        }

        Map<String, String> types() {
            Map<String, String> t = new HashMap<>();
            props.forEach((k, v) -> t.put(k, v.path("type").asText("object")));
            return t;
        }
    }

    /** An error answer in the Elasticsearch 7 shape. */
    @SuppressWarnings("serial")
    static class EsError extends RuntimeException {
        final int status;
        final String type, index, cause;

        EsError(int status, String type, String reason, String index, String cause) {
            super(reason);
            this.status = status;
            this.type = type;
            this.index = index;
            this.cause = cause;
        }

        ObjectNode body() {
            ObjectNode r = M.createObjectNode(), e = r.putObject("error");
            ObjectNode rc = e.putArray("root_cause").addObject().put("type", type).put("reason", getMessage());
            e.put("type", type).put("reason", getMessage());
            if (index != null) {
                rc.put("index", index);
                e.put("index", index);
            }
            if (cause != null) e.putObject("caused_by").put("type", cause).putNull("reason");
            return r.put("status", status);
        }
    }

    static EsError notFound(String n) {
        return new EsError(404, "index_not_found_exception", "no such index [" + n + "]", n, null);
    }

    final TreeMap<String, Index> indexes = new TreeMap<>();
    final Map<String, Sql.Cursor> cursors = new HashMap<>();
    final String[] autoCreate = new String[2]; // persistent, transient action.auto_create_index
    final String clusterUuid = uid();
    private final ServerSocket server;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());

    private ElasticsearchStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    daemon(() -> serve(s));
                } catch (IOException ignored) {
                    // closed by stop()
                }
            }
        });
    }

    public static ElasticsearchStandIn start(int port) {
        try {
            return new ElasticsearchStandIn(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        close(server);
        synchronized (open) {
            open.forEach(ElasticsearchStandIn::close);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ElasticsearchStandIn es = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in listening on http://127.0.0.1:" + es.getPort());
        Thread.currentThread().join();
    }

    static String uid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "es-standin");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- HTTP/1.1 over a plain socket: one thread per connection, requests until EOF ----

    private void serve(Socket sock) {
        try {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            for (String line; (line = readLine(in)) != null; ) {
                if (line.isEmpty()) continue;
                String[] rl = line.split(" ");
                Map<String, String> h = new HashMap<>();
                for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                    int c = Math.max(l.indexOf(':'), 0);
                    h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
                }
                // Only a Content-Length body is read here; a chunked request body, which
                // Elasticsearch accepts, is not decoded.
                byte[] body = new byte[Integer.parseInt(h.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                int status = 200;
                JsonNode r;
                try {
                    r = handle(rl[0], rl[1], new String(body, StandardCharsets.UTF_8));
                } catch (EsError e) {
                    status = e.status;
                    r = e.body();
                } catch (Exception e) {
                    status = 500;
                    r = new EsError(500, "exception", e.toString(), null, null).body();
                }
                byte[] b = M.writeValueAsBytes(r);
                String reason = status == 200 ? "OK" : status == 400 ? "Bad Request" : status == 404 ? "Not Found"
                        : "Internal Server Error";
                out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: application/json; charset=UTF-8\r\n"
                        + "Content-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                if (!rl[0].equals("HEAD")) out.write(b);
                out.flush();
                if ("close".equalsIgnoreCase(h.get("connection"))) break;
            }
        } catch (IOException ignored) {
            // client went away
        } finally {
            open.remove(sock);
            close(sock);
        }
    }

    /** A line without CR LF; null at EOF. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return null;
            if (c != '\r') b.write(c);
        }
        return b.toString("UTF-8");
    }

    // ---- REST routing ----

    synchronized JsonNode handle(String method, String target, String body) throws IOException {
        int q = target.indexOf('?');
        List<String> p = new ArrayList<>();
        for (String seg : (q < 0 ? target : target.substring(0, q)).split("/")) {
            if (!seg.isEmpty()) p.add(URLDecoder.decode(seg.replace("+", "%2B"), "UTF-8"));
        }
        boolean named = !p.isEmpty() && !p.get(0).startsWith("_");
        String names = named ? p.set(0, "{i}") : null;
        JsonNode in = body.trim().isEmpty() || p.contains("_bulk") ? M.createObjectNode() : M.readTree(body);
        // HEAD is handled as GET, and there is no case for a bare index name, so a HEAD or GET on
        // an index gets a 400 error here, whereas Elasticsearch answers it with 200 or 404.
        switch ((method.equals("HEAD") ? "GET" : method) + " " + String.join("/", p)) {
            case "GET ":
                ObjectNode r = M.createObjectNode().put("name", "standin").put("cluster_name", "standin")
                        .put("cluster_uuid", clusterUuid);
                r.putObject("version").put("number", "7.17.29");
                return r.put("tagline", "You Know, for Search");
            case "GET _cluster/settings":
                return settings();
            case "PUT _cluster/settings":
                return putSettings(in);
            case "POST _bulk":
                return bulk(body);
            case "POST _sql":
                return sql(in);
            case "POST _sql/close":
                cursors.remove(in.path("cursor").asText());
                return M.createObjectNode().put("succeeded", true);
            case "POST _sql/translate":
                return new Sql(in).translate(this);
            case "PUT {i}":
                return createIndex(names, in);
            case "GET {i}/_mapping":
                ObjectNode m = M.createObjectNode();
                for (Index x : resolve(names, false)) {
                    ObjectNode mm = m.putObject(x.name).putObject("mappings");
                    if (!x.props.isEmpty()) mm.putObject("properties").setAll(x.props);
                }
                return m;
            case "PUT {i}/_mapping":
                List<Index> xs = resolve(names, false);
                // Properties here replace any existing ones of the same name, and object
                // sub-fields are replaced rather than merged; Elasticsearch instead rejects a
                // change to a field's type with an error.
                for (Index x : xs) addProps(x, in.path("properties"));
                return xs.isEmpty() ? M.createObjectNode() : M.createObjectNode().put("acknowledged", true);
            case "POST {i}/_flush":
                int n = resolve(names, false).size();
                ObjectNode f = M.createObjectNode();
                if (n > 0) f.putObject("_shards").put("total", n).put("successful", n).put("failed", 0);
                return f;
            case "POST {i}/_delete_by_query":
                return deleteByQuery(names, in.path("query"));
            default:
                throw new EsError(400, "illegal_argument_exception",
                        "no handler found for uri [" + target + "] and method [" + method + "]", null, null);
        }
    }

    /** Matching indexes in name order; a missing concrete name fails unless lenient, a wildcard may match none. */
    List<Index> resolve(String names, boolean lenient) {
        TreeMap<String, Index> r = new TreeMap<>();
        // Only comma-separated names with * wildcards are resolved here, whereas Elasticsearch
        // also resolves aliases, date math and -exclusions; such names are taken literally here.
        for (String n : names.split(",")) {
            for (Index x : indexes.values()) {
                if (Sql.wild(n, "*", "").matcher(x.name).matches()) r.put(x.name, x);
            }
            if (!n.contains("*") && !indexes.containsKey(n) && !lenient) throw notFound(n);
        }
        return new ArrayList<>(r.values());
    }

    private ObjectNode settings() {
        ObjectNode r = M.createObjectNode();
        for (int i = 0; i < 2; i++) {
            if (autoCreate[i] != null) {
                r.putObject(SECTIONS[i]).putObject("action").put("auto_create_index", autoCreate[i]);
            }
        }
        return r;
    }

    private ObjectNode putSettings(JsonNode in) {
        for (int i = 0; i < 2; i++) {
            JsonNode s = in.path(SECTIONS[i]);
            JsonNode v = s.has("action.auto_create_index") ? s.get("action.auto_create_index")
                    : s.path("action").get("auto_create_index");
            if (v != null) autoCreate[i] = v.isNull() ? null : v.asText();
        }
        return settings().put("acknowledged", true);
    }

    /** The auto_create_index rule: transient over persistent, true/false, else the first matching +/- pattern. */
    boolean autoCreateAllowed(String name) {
        String v = autoCreate[1] != null ? autoCreate[1] : autoCreate[0];
        if (v == null || v.trim().equals("true")) return true;
        for (String pat : v.split(",")) {
            pat = pat.trim();
            boolean deny = pat.startsWith("-");
            if (deny || pat.startsWith("+")) pat = pat.substring(1);
            if (!pat.equals("false") && Sql.wild(pat, "*", "").matcher(name).matches()) return !deny;
        }
        return false;
    }

    private ObjectNode createIndex(String name, JsonNode in) {
        Index x = indexes.get(name);
        if (x != null) {
            throw new EsError(400, "resource_already_exists_exception",
                    "index [" + name + "/" + x.uuid + "] already exists", name, null);
        }
        // Index names are not validated here, so a name that Elasticsearch rejects, such as one
        // with uppercase letters, is created; index settings in the body are ignored.
        indexes.put(name, x = new Index(name));
        addProps(x, in.path("mappings").path("properties"));
        return M.createObjectNode().put("acknowledged", true).put("shards_acknowledged", true).put("index", name);
    }

    private static void addProps(Index x, JsonNode props) {
        props.fields().forEachRemaining(e -> x.props.put(e.getKey(), e.getValue()));
    }

    private ObjectNode bulk(String body) throws IOException {
        long t0 = System.currentTimeMillis();
        ArrayNode items = M.createArrayNode();
        boolean errors = false;
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) continue;
            JsonNode act = M.readTree(lines[i]);
            String action = act.fieldNames().next(), name = act.get(action).path("_index").asText();
            String id = act.get(action).hasNonNull("_id") ? act.get(action).get("_id").asText() : uid();
            // Every action takes the line after it as its source, so delete is not handled here,
            // whereas Elasticsearch accepts a delete action with no source line.
            ObjectNode src = (ObjectNode) M.readTree(lines[++i]);
            ObjectNode it = items.addObject().putObject(action).put("_index", name).put("_type", "_doc").put("_id", id);
            Index x = indexes.get(name);
            if (x == null && autoCreateAllowed(name)) indexes.put(name, x = new Index(name));
            ObjectNode old = x == null ? null : x.docs.get(id);
            EsError err = null;
            if (x == null) {
                err = notFound(name);
            } else if (action.equals("create") && old != null) {
                err = new EsError(409, "version_conflict_engine_exception",
                        "[" + id + "]: version conflict, document already exists (current version [1])", name, null);
            } else if (action.equals("update") && old == null) {
                err = new EsError(404, "document_missing_exception", "[_doc][" + id + "]: document missing", name,
                        null);
            } else if (action.equals("update")) {
                // The doc fields are merged only at the top level here, and the item is always
                // reported as updated; Elasticsearch merges nested objects recursively and reports
                // noop when nothing changes.
                dynamicMapping(x, old.setAll((ObjectNode) src.path("doc")));
            } else {
                dynamicMapping(x, src);
                x.docs.put(id, src);
            }
            if (err == null) {
                it.put("status", old == null ? 201 : 200).put("result", old == null ? "created" : "updated");
            } else {
                errors = true;
                it.put("status", err.status).putObject("error").put("type", err.type).put("reason", err.getMessage())
                        .put("index", name);
            }
        }
        ObjectNode r = M.createObjectNode().put("took", System.currentTimeMillis() - t0).put("errors", errors);
        r.set("items", items);
        return r;
    }

    /** Maps stored fields the index does not know: string keyword, whole number long, number double, boolean. */
    private static void dynamicMapping(Index x, JsonNode doc) {
        // Strings map only to keyword here, and objects, arrays and nulls get no mapping;
        // Elasticsearch by default maps strings to text with a keyword sub-field, detects dates,
        // and maps objects and arrays too.
        doc.fields().forEachRemaining(e -> {
            JsonNode v = e.getValue();
            String t = v.isTextual() ? "keyword" : v.isIntegralNumber() ? "long" : v.isNumber() ? "double"
                    : v.isBoolean() ? "boolean" : null;
            if (t != null) x.props.putIfAbsent(e.getKey(), M.createObjectNode().put("type", t));
        });
    }

    private ObjectNode deleteByQuery(String names, JsonNode query) {
        long t0 = System.currentTimeMillis();
        int n = 0;
        for (Index x : resolve(names, false)) {
            Map<String, String> types = x.types();
            for (Iterator<ObjectNode> it = x.docs.values().iterator(); it.hasNext(); ) {
                if (Sql.matches(query, it.next(), types)) {
                    it.remove();
                    n++;
                }
            }
        }
        ObjectNode r = M.createObjectNode().put("took", System.currentTimeMillis() - t0).put("timed_out", false)
                .put("total", n).put("deleted", n);
        r.putArray("failures");
        return r;
    }

    private ObjectNode sql(JsonNode in) {
        String id = in.path("cursor").asText(null);
        Sql.Cursor c = id == null ? new Sql(in).run(this) : cursors.remove(id);
        if (c == null) {
            throw new EsError(404, "search_context_missing_exception", "No search context found for id [" + id + "]",
                    null, null);
        }
        if (id == null) c.fetch = in.path("fetch_size").asInt(0) > 0 ? in.path("fetch_size").asInt() : 1000;
        ObjectNode r = M.createObjectNode();
        if (id == null) r.set("columns", c.columns);
        ArrayNode rows = r.putArray("rows");
        while (!c.rows.isEmpty() && rows.size() < c.fetch) rows.add(c.rows.removeFirst());
        if (!c.rows.isEmpty()) cursors.put(id = uid(), c);
        return c.rows.isEmpty() ? r : r.put("cursor", id);
    }

    static ZoneId zone(JsonNode in) {
        return ZoneId.of(in.path("time_zone").asText("Z"));
    }
}
