// Stand-in for Elasticsearch 7 SQL: the LogORM subset parsed, run over stored documents and translated to query DSL.
package standin.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.*;

import java.math.BigDecimal;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.elasticsearch.ElasticsearchStandIn.EsError;
import standin.elasticsearch.ElasticsearchStandIn.Index;

import static standin.elasticsearch.ElasticsearchStandIn.M;

/**
 * Parses a small SQL subset (SELECT with a column list, * or COUNT(*), then FROM, an optional
 * WHERE and an optional LIMIT). It can run the query over an index's stored documents and return a
 * Cursor of typed rows, or it can turn the WHERE into query DSL. matches checks query DSL against
 * one document, and eval reuses it for each WHERE leaf. Unlike Elasticsearch SQL, this stub fails
 * with a parsing error on ORDER BY, GROUP BY, functions or anything else after FROM other than
 * WHERE and LIMIT.
 */
final class Sql {
    private static final Pattern TOKEN = Pattern.compile("(?s)\\s*(?:(\"(?:[^\"]|\"\")*\")|('(?:[^']|'')*')"
            + "|(\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?|\\.\\d+(?:[eE][-+]?\\d+)?)|([A-Za-z_@][\\w@.]*)"
            + "|(<=|>=|<>|!=|.)|$)");
    private static final String INTS = "long|integer|short|byte";
    private static final DateTimeFormatter ISO_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /** Rows not sent yet, kept server-side behind a cursor id. */
    static final class Cursor {
        ArrayNode columns = M.createArrayNode();
        final ArrayDeque<JsonNode> rows = new ArrayDeque<>();
        int fetch;
    }

    /** A WHERE node; op is and, or, not, exists, in, like, =, <, <=, >, >=. */
    private static final class Cond {
        String op, col;
        Cond l, r;
        final List<JsonNode> vals = new ArrayList<>();
    }

    private final String s;
    private final JsonNode params;
    private final ZoneId zone;
    private int pos, tokPos, nParam, fromPos;
    private char kind; // q quoted name, s string, n number, w word, o symbol, e end
    private String tok, raw, from;
    private final List<Object[]> colRefs = new ArrayList<>();
    private final List<String> cols = new ArrayList<>();
    private boolean count;
    private Cond where;
    private long limit = -1;
    private final TreeMap<String, String> types = new TreeMap<>();

    Sql(JsonNode in) {
        s = in.path("query").asText("");
        params = in.path("params");
        zone = ElasticsearchStandIn.zone(in);
        next();
        expect("SELECT");
        if (accept("COUNT")) {
            expect("(");
            expect("*");
            expect(")");
            count = true;
        } else if (!accept("*")) {
            do cols.add(column()); while (accept(","));
        }
        expect("FROM");
        fromPos = tokPos;
        if (kind != 'q' && kind != 'w' && !is("*")) throw mismatch("{QUOTED_IDENTIFIER, IDENTIFIER}");
        from = tok;
        if (kind != 'q') { // a bare name runs to the next blank
            for (pos = tokPos; pos < s.length() && !Character.isWhitespace(s.charAt(pos)); pos++) continue;
            from = s.substring(tokPos, pos);
        }
        next();
        if (accept("WHERE")) where = or();
        if (accept("LIMIT")) {
            if (kind != 'n' || !tok.matches("\\d+")) throw mismatch("{INTEGER_VALUE, 'ALL'}");
            limit = Long.parseLong(tok);
            next();
        }
        if (kind != 'e') throw mismatch("<EOF>");
    }

    // ---- scanner and parser ----

    private void next() {
        Matcher m = TOKEN.matcher(s);
        m.region(pos, s.length()).lookingAt();
        kind = 'e';
        tok = raw = "<EOF>";
        tokPos = pos = m.end();
        for (int g = 1; g <= 5; g++) {
            if (m.group(g) == null) continue;
            kind = "qsnwo".charAt(g - 1);
            tokPos = m.start(g);
            tok = raw = m.group(g);
            break;
        }
        String q = raw.substring(0, 1);
        if (kind == 'q' || kind == 's') tok = tok.substring(1, tok.length() - 1).replace(q + q, q);
    }

    private boolean is(String t) {
        return kind == 'w' ? tok.equalsIgnoreCase(t) : kind == 'o' && tok.equals(t);
    }

    private boolean accept(String t) {
        boolean r = is(t);
        if (r) next();
        return r;
    }

    private void expect(String t) {
        if (!accept(t)) throw mismatch("'" + t + "'");
    }

    private EsError mismatch(String what) {
        return new EsError(400, "parsing_exception", "line 1:" + (tokPos + 1) + ": mismatched input '" + raw
                + "' expecting " + what, null, "input_mismatch_exception");
    }

    private String column() {
        if (kind != 'q' && kind != 'w') throw mismatch("{QUOTED_IDENTIFIER, IDENTIFIER}");
        colRefs.add(new Object[] {tok, tokPos});
        String c = tok;
        next();
        return c;
    }

    private static Cond node(String op, Cond l, Cond r) {
        Cond c = new Cond();
        c.op = op;
        c.l = l;
        c.r = r;
        return c;
    }

    private Cond or() {
        Cond c = and();
        while (accept("OR")) c = node("or", c, and());
        return c;
    }

    private Cond and() {
        Cond c = not();
        while (accept("AND")) c = node("and", c, not());
        return c;
    }

    private Cond not() {
        return accept("NOT") ? node("not", not(), null) : primary();
    }

    private Cond primary() {
        if (accept("(")) {
            Cond c = or();
            expect(")");
            return c;
        }
        Cond c = node(null, null, null);
        c.col = column();
        boolean neg = accept("NOT");
        if (!neg && accept("IS")) {
            neg = !accept("NOT");
            expect("NULL");
            c.op = "exists";
        } else if (accept("IN")) {
            c.op = "in";
            expect("(");
            do c.vals.add(value()); while (accept(","));
            expect(")");
        } else if (accept("LIKE")) {
            c.op = "like";
            int p = tokPos;
            String pat = value().asText();
            c.vals.add(TextNode.valueOf(pat));
            if (pat.indexOf('*') >= 0) {
                throw new EsError(400, "parsing_exception", "line 1:" + (p + 1)
                        + ": Invalid char [*] found in pattern [" + pat + "] at position " + pat.indexOf('*')
                        + "; use [\\*] or [**] to escape it", null, null);
            }
        } else if (!neg && kind == 'o' && Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=").contains(tok)) {
            neg = tok.equals("<>") || tok.equals("!=");
            c.op = neg ? "=" : tok;
            next();
            c.vals.add(value());
        } else {
            throw mismatch("{'=', '!=', '<>', '<', '<=', '>', '>=', 'IN', 'LIKE', 'IS', 'NOT'}");
        }
        return neg ? node("not", c, null) : c;
    }

    private JsonNode value() {
        boolean minus = accept("-");
        String t = (minus ? "-" : "") + tok;
        JsonNode v = kind == 'n' ? (t.matches("-?\\d+") ? LongNode.valueOf(Long.parseLong(t))
                : DoubleNode.valueOf(Double.parseDouble(t))) : minus ? null : kind == 's' ? TextNode.valueOf(tok)
                : is("TRUE") || is("FALSE") ? BooleanNode.valueOf(is("TRUE")) : is("NULL") ? NullNode.instance
                : is("?") && nParam < params.size() ? params.get(nParam++) : null;
        if (v == null) throw mismatch("{STRING, INTEGER_VALUE, DECIMAL_VALUE, '?', 'TRUE', 'FALSE', 'NULL'}");
        next();
        return v.isObject() && v.has("value") ? v.get("value") : v;
    }

    // ---- verification, running, translating ----

    private List<Index> verify(ElasticsearchStandIn es) {
        List<Index> xs = es.resolve(from, true);
        if (xs.isEmpty()) {
            throw new EsError(400, "verification_exception", "Found 1 problem\nline 1:" + (fromPos + 1)
                    + ": Unknown index [" + from + "]", null, null);
        }
        for (Index x : xs) x.types().forEach(types::putIfAbsent);
        for (Object[] r : colRefs) {
            if (!types.containsKey(r[0])) {
                throw new EsError(400, "verification_exception", "Found 1 problem\nline 1:" + ((Integer) r[1] + 1)
                        + ": Unknown column [" + r[0] + "]", null, null);
            }
        }
        return xs;
    }

    Cursor run(ElasticsearchStandIn es) {
        List<Index> xs = verify(es);
        List<String> sel = count ? Collections.singletonList("COUNT(*)") : cols.isEmpty()
                ? new ArrayList<>(types.keySet()) : cols;
        Cursor c = new Cursor();
        for (String col : sel) {
            String t = count ? "long" : types.get(col);
            c.columns.addObject().put("name", col).put("type", t.startsWith("date") ? "datetime" : t);
        }
        long n = 0;
        for (Index x : xs) {
            for (ObjectNode d : x.docs.values()) {
                if (where != null && !Boolean.TRUE.equals(eval(where, d)) || !count && n == limit) continue;
                n++;
                if (count) continue;
                ArrayNode row = M.createArrayNode();
                for (String col : sel) row.add(out(types.get(col), d.get(col), zone));
                c.rows.add(row);
            }
        }
        if (count && limit != 0) c.rows.add(M.createArrayNode().add(n));
        return c;
    }

    ObjectNode translate(ElasticsearchStandIn es) {
        verify(es);
        ObjectNode r = M.createObjectNode().put("size", 1000).put("_source", false);
        return where == null ? r : r.set("query", dsl(where));
    }

    /** Three-valued SQL logic (null when a NULL takes part); leaves run as their query DSL. */
    private Boolean eval(Cond c, ObjectNode d) {
        if (c.op.equals("and") || c.op.equals("or")) {
            Boolean a = eval(c.l, d), b = eval(c.r, d), stop = c.op.equals("or");
            return stop.equals(a) || stop.equals(b) ? stop : a == null || b == null ? null : !stop;
        }
        if (c.op.equals("not")) {
            Boolean a = eval(c.l, d);
            return a == null ? null : !a;
        }
        if (!c.op.equals("exists") && (conv(types.get(c.col), d.get(c.col), zone) == null
                || !c.op.equals("in") && c.vals.get(0).isNull())) {
            return null;
        }
        return matches(dsl(c), d, types);
    }

    private static boolean test(String op, int r) {
        return op.equals("=") ? r == 0 : op.equals("<") ? r < 0 : op.equals("<=") ? r <= 0 : op.equals(">") ? r > 0
                : r >= 0;
    }

    private ObjectNode dsl(Cond c) {
        ObjectNode o = M.createObjectNode();
        String t = c.col == null ? null : types.get(c.col);
        JsonNode v = c.vals.isEmpty() ? null : out(t, c.vals.get(0), zone);
        switch (c.op) {
            case "and":
                o.putObject("bool").putArray("filter").add(dsl(c.l)).add(dsl(c.r));
                break;
            case "or":
                o.putObject("bool").put("minimum_should_match", 1).putArray("should").add(dsl(c.l)).add(dsl(c.r));
                break;
            case "not":
                o.putObject("bool").putArray("must_not").add(dsl(c.l));
                break;
            case "exists":
                o.putObject("exists").put("field", c.col);
                break;
            case "in":
                ArrayNode a = o.putObject("terms").putArray(c.col);
                c.vals.forEach(x -> a.add(out(t, x, zone)));
                break;
            case "like":
                String w = v.asText().replace('%', '*').replace('_', '?');
                o.putObject("wildcard").putObject(c.col).put("wildcard", w);
                break;
            case "=":
                o.putObject("term").putObject(c.col).set("value", v);
                break;
            default:
                String op = (c.op.startsWith("<") ? "lt" : "gt") + (c.op.endsWith("=") ? "e" : "");
                o.putObject("range").putObject(c.col).set(op, v);
        }
        return o;
    }

    // ---- values ----

    /** A value as its column type compares it: epoch millis, BigDecimal, Boolean or String; null for NULL. */
    @SuppressWarnings("unchecked")
    static Comparable<Object> conv(String type, JsonNode v, ZoneId z) {
        // Arrays and objects give null here, so an array-valued field never matches a term, terms,
        // range, wildcard or exists clause in this stub, unlike Elasticsearch, which matches when
        // any element of the array does.
        if (v == null || v.isNull() || v.isMissingNode() || v.isContainerNode()) return null;
        try {
            Object r = type.startsWith("date") ? (Object) (v.isNumber() ? v.asLong() : instant(v.asText(), z))
                    : type.matches(INTS + "|double|float|half_float|scaled_float") ? new BigDecimal(v.asText())
                    : type.equals("boolean") ? (Object) Boolean.valueOf(v.asText()) : v.asText();
            return (Comparable<Object>) r;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** ISO-8601 date or date-time, with or without offset (then in the zone), or epoch millis. */
    private static long instant(String t, ZoneId z) {
        if (t.matches("-?\\d+")) return Long.parseLong(t);
        TemporalAccessor a = DateTimeFormatter.ISO_DATE_TIME.parseBest(t.length() == 10 ? t + "T00:00" : t,
                ZonedDateTime::from, LocalDateTime::from);
        ZonedDateTime d = a instanceof ZonedDateTime ? (ZonedDateTime) a : ((LocalDateTime) a).atZone(z);
        return d.toInstant().toEpochMilli();
    }

    /** A value as an answer gives it: dates as ISO-8601 text in the zone, numbers and booleans typed. */
    static JsonNode out(String type, JsonNode v, ZoneId z) {
        Object c = type == null ? null : conv(type, v, z);
        if (c == null) return v == null || v.isMissingNode() ? NullNode.instance : v;
        if (type.startsWith("date")) return TextNode.valueOf(ISO_OUT.format(Instant.ofEpochMilli((Long) c).atZone(z)));
        if (c instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) c;
            return type.matches(INTS) ? LongNode.valueOf(b.longValue()) : DoubleNode.valueOf(b.doubleValue());
        }
        return c instanceof Boolean ? BooleanNode.valueOf((Boolean) c) : TextNode.valueOf((String) c);
    }

    /** A regex where chars of any match any run, chars of one match one char, the rest literally. */
    static Pattern wild(String p, String any, String one) {
        StringBuilder b = new StringBuilder();
        for (char ch : p.toCharArray()) {
            b.append(any.indexOf(ch) >= 0 ? ".*" : one.indexOf(ch) >= 0 ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(b.toString(), Pattern.DOTALL);
    }

    // ---- query DSL evaluation (delete_by_query) ----

    /** True when the document passes every clause of the query object (no clause: match all). */
    static boolean matches(JsonNode q, ObjectNode d, Map<String, String> types) {
        for (Iterator<Map.Entry<String, JsonNode>> it = q.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!clause(e.getKey(), e.getValue(), d, types)) return false;
        }
        return true;
    }

    private static List<JsonNode> list(JsonNode n) {
        List<JsonNode> r = new ArrayList<>();
        if (n != null && n.isArray()) n.forEach(r::add);
        else if (n != null) r.add(n);
        return r;
    }

    private static boolean clause(String k, JsonNode b, ObjectNode d, Map<String, String> types) {
        if (k.equals("match_all")) return true;
        if (k.equals("bool")) {
            List<JsonNode> must = list(b.get("must")), should = list(b.get("should"));
            must.addAll(list(b.get("filter")));
            for (JsonNode x : must) {
                if (!matches(x, d, types)) return false;
            }
            for (JsonNode x : list(b.get("must_not"))) {
                if (matches(x, d, types)) return false;
            }
            int need = b.has("minimum_should_match") ? b.get("minimum_should_match").asInt() : must.isEmpty() ? 1 : 0;
            for (JsonNode x : should) need -= matches(x, d, types) ? 1 : 0;
            return should.isEmpty() || need <= 0;
        }
        if (k.equals("exists")) return conv("keyword", d.get(b.path("field").asText()), ZoneOffset.UTC) != null;
        if (!Arrays.asList("term", "terms", "range", "wildcard").contains(k)) {
            throw new EsError(400, "parsing_exception", "unknown query [" + k + "]", null, null);
        }
        Map.Entry<String, JsonNode> f = b.fields().next();
        String t = types.getOrDefault(f.getKey(), "keyword");
        JsonNode a = f.getValue();
        Comparable<Object> v = conv(t, d.get(f.getKey()), ZoneOffset.UTC);
        if (v == null) return false;
        if (k.equals("wildcard")) {
            JsonNode p = a.isObject() ? (a.has("wildcard") ? a.get("wildcard") : a.get("value")) : a;
            return wild(p.asText(), "*", "?").matcher(v.toString()).matches();
        }
        if (k.equals("range")) {
            // Only the lt, lte, gt and gte keys are read, so range parameters such as time_zone
            // and format are ignored and dates without an offset are always read in UTC, unlike
            // Elasticsearch, which applies those parameters.
            for (Iterator<Map.Entry<String, JsonNode>> it = a.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                String op = (e.getKey().startsWith("l") ? "<" : ">") + (e.getKey().endsWith("e") ? "=" : "");
                Comparable<Object> x = conv(t, e.getValue(), ZoneOffset.UTC);
                if (e.getKey().matches("[lg]te?") && (x == null || !test(op, v.compareTo(x)))) return false;
            }
            return true;
        }
        // Text fields are compared here as whole stored values, whereas Elasticsearch matches a
        // term query on a text field against the field's analyzed tokens.
        for (JsonNode x : list(k.equals("term") && a.isObject() ? a.get("value") : a)) {
            Comparable<Object> w = conv(t, x, ZoneOffset.UTC);
            if (w != null && v.compareTo(w) == 0) return true;
        }
        return false;
    }
}
