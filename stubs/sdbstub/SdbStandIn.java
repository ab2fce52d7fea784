/*
 * A stand-in for a SequoiaDB server, not SequoiaDB. It listens on a loopback port and answers the
 * part of the SequoiaDB wire protocol (V1 header, little-endian) that the Java driver sends for the
 * library's calls, keeping collection spaces and collections in memory. What it does not know is
 * answered with error -6 (invalid argument); an unreadable SQL statement with -195.
 *
 * In a test: SdbStandIn.start(0).port(). From the command line: SdbStandIn [port], default 11810.
 */
package sdbstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.BSON;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.bson.types.ObjectId;

public class SdbStandIn {
    private static final Pattern SELECT = Pattern.compile("select\\s+(.+?)\\s+from\\s+(\\S+?)"
            + "(?:\\s+where\\s+(.+?))?(?:\\s+order\\s+by\\s+(.+?))?(?:\\s+limit\\s+(\\d+))?(?:\\s+offset\\s+(\\d+))?\\s*;?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COND = Pattern.compile("(\\w+)\\s*(<>|!=|>=|<=|=|>|<)\\s*(?:'([^']*)'|(-?\\d+(\\.\\d+)?))");
    private static final Pattern COUNT = Pattern.compile("count\\(\\s*(\\w+)\\s*\\)\\s+as\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ORDER = Pattern.compile("(\\w+)(?:\\s+(asc|desc))?", Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> SQL_OPS = new HashMap<>();
    static {
        String[] ops = {"=", "$et", "<>", "$ne", "!=", "$ne", ">", "$gt", ">=", "$gte", "<", "$lt", "<=", "$lte"};
        for (int i = 0; i < ops.length; i += 2)
            SQL_OPS.put(ops[i], ops[i + 1]);
    }

    private final ServerSocket server;
    private final Set<String> spaces = new HashSet<>();
    private final Map<String, List<BSONObject>> collections = new HashMap<>();

    /** An error answered to the driver as the reply's flags. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            this.code = code;
        }
    }

    public SdbStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts on a port (0 = any free one) and serves in the background. */
    public static SdbStandIn start(int port) throws IOException {
        SdbStandIn s = new SdbStandIn(port);
        Thread t = new Thread(s::serve, "sdb-stand-in");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        SdbStandIn s = new SdbStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 11810);
        System.out.println("SequoiaDB stand-in listening on 127.0.0.1:" + s.port());
        s.serve();
    }

    public void serve() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> session(socket));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            in.readFully(new byte[12]);
            out.write(sysInfo());
            while (true) {
                byte[] msg = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(msg, 4, msg.length - 4);
                ByteBuffer req = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
                int op = req.getInt(4);
                if (op == 2008)
                    return;
                if (op == 2009 || op == 2020)
                    continue; // interrupts get no reply
                List<BSONObject> rows;
                int flags = 0;
                try {
                    synchronized (this) {
                        rows = handle(op, req);
                    }
                } catch (RuntimeException e) {
                    rows = Collections.emptyList();
                    flags = e instanceof Fail ? ((Fail) e).code : -6; // a malformed argument: -6
                }
                out.write(reply(req, flags, rows));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static byte[] sysInfo() {
        ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(-1).putInt(0xFFFEFDFC).putInt(128).putInt(0).putInt(0).putLong(System.currentTimeMillis());
        byte[] a = b.array();
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOf(a, 124));
            for (int i = 0; i < 4; i++)
                a[124 + i] = (byte) ~md5[i]; // differs from the digest: protocol V1
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return a;
    }

    private static byte[] reply(ByteBuffer req, int flags, List<BSONObject> rows) {
        ByteArrayOutputStream docs = new ByteArrayOutputStream();
        for (BSONObject r : rows) {
            byte[] e = BSON.encode(r);
            docs.write(e, 0, e.length);
            docs.write(new byte[align(e.length) - e.length], 0, align(e.length) - e.length);
        }
        ByteBuffer b = ByteBuffer.allocate(48 + docs.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(48 + docs.size()).putInt(req.getInt(4) | 0x80000000).putInt(req.getInt(8))
                .putLong(req.getLong(12)).putLong(req.getLong(20));
        b.putLong(-1).putInt(flags).putInt(0).putInt(rows.size()).put(docs.toByteArray());
        return b.array();
    }

    private static int align(int n) {
        return (n + 3) & ~3;
    }

    private List<BSONObject> handle(int op, ByteBuffer req) {
        List<BSONObject> none = Collections.emptyList();
        byte[] msg = req.array();
        // Any user and password are accepted here, unlike SequoiaDB, which checks them once users
        // have been created.
        if (op == 7000)
            return none; // auth: any user
        if (op == 2003) {
            int end = 28;
            while (msg[end] != 0)
                end++;
            return sql(new String(msg, 28, end - 28, StandardCharsets.UTF_8).trim());
        }
        int nameLength = req.getInt(40), pos = op == 2004 ? 60 : 44;
        String name = new String(msg, pos, nameLength, StandardCharsets.UTF_8);
        List<BSONObject> d = new ArrayList<>();
        for (pos += align(nameLength + 1); pos < msg.length; pos += align(req.getInt(pos)))
            d.add(BSON.decode(Arrays.copyOfRange(msg, pos, pos + req.getInt(pos))));
        switch (op) {
        case 2004:
            return name.startsWith("$") ? command(name, d)
                    : find(collection(name), d.get(0), d.get(1), d.get(2), req.getLong(44), req.getLong(52));
        case 2002:
            collection(name).addAll(d);
            return none;
        case 2001:
            update(collection(name), d.get(0), d.get(1), (req.getInt(36) & 1) != 0);
            return none;
        case 2006:
            collection(name).removeIf(r -> matches(r, d.get(0)));
            return none;
        case 2019:
            return aggregate(new ArrayList<>(collection(name)), d);
        default:
            throw new Fail(-100);
        }
    }

    private List<BSONObject> command(String name, List<BSONObject> d) {
        String target = (String) d.get(0).get("Name");
        switch (name) {
        case "$create collectionspace":
            if (!spaces.add(target))
                throw new Fail(-33);
            break;
        case "$create collection":
            checkSpace(target);
            if (collections.putIfAbsent(target, new ArrayList<>()) != null)
                throw new Fail(-22);
            break;
        case "$test collectionspace":
            if (!spaces.contains(target))
                throw new Fail(-34);
            break;
        case "$test collection":
            collection(target);
            break;
        case "$get count":
            long n = collection((String) d.get(3).get("Collection")).stream().filter(r -> matches(r, d.get(0))).count();
            return Collections.singletonList(new BasicBSONObject("Total", n));
        default:
            // Only these few commands are known and every other command answers -6, unlike
            // SequoiaDB, which has many more, such as listing and dropping.
            throw new Fail(-6);
        }
        return Collections.emptyList();
    }

    /** The rows of "cs.cl": -34 when the space is missing, -23 when the collection is. */
    private List<BSONObject> collection(String full) {
        checkSpace(full);
        List<BSONObject> rows = collections.get(full);
        if (rows == null)
            throw new Fail(-23);
        return rows;
    }

    private void checkSpace(String full) {
        int dot = full.indexOf('.');
        if (dot < 0 || !spaces.contains(full.substring(0, dot)))
            throw new Fail(-34);
    }

    private List<BSONObject> find(List<BSONObject> rows, BSONObject matcher, BSONObject selector, BSONObject order,
                                  long skip, long ret) {
        List<BSONObject> out = new ArrayList<>();
        for (BSONObject r : rows)
            if (matches(r, matcher))
                out.add(r);
        sort(out, order.containsField("$sort") ? (BSONObject) order.get("$sort") : order);
        out = page(out, skip, ret);
        out.replaceAll(r -> project(r, selector));
        return out;
    }

    private static List<BSONObject> page(List<BSONObject> rows, long skip, long ret) {
        int from = (int) Math.min(skip, rows.size());
        int to = ret < 0 ? rows.size() : (int) Math.min(rows.size(), from + ret);
        return new ArrayList<>(rows.subList(from, to));
    }

    /** spec {field: 1 | -1, ...}; null or empty keeps the order. */
    private static void sort(List<BSONObject> rows, BSONObject spec) {
        if (spec == null)
            return;
        Comparator<BSONObject> c = (a, b) -> 0;
        for (String k : spec.keySet()) {
            int dir = ((Number) spec.get(k)).intValue();
            if (dir != 1 && dir != -1)
                throw new Fail(-6);
            c = c.thenComparing((a, b) -> dir * order(a.get(k), b.get(k)));
        }
        rows.sort(c);
    }

    /** selector {field: {"$include": 1 | 0}, ...} keeps the fields given 1, or drops those given 0. */
    private static BSONObject project(BSONObject r, BSONObject selector) {
        if (selector.isEmpty())
            return r;
        BasicBSONObject out = new BasicBSONObject();
        Set<String> keep = new LinkedHashSet<>();
        for (String k : selector.keySet()) {
            Object s = selector.get(k);
            if (!(s instanceof BSONObject) || ((BSONObject) s).keySet().size() != 1 || !((BSONObject) s).containsField("$include"))
                throw new Fail(-6);
            if (((Number) ((BSONObject) s).get("$include")).intValue() != 0)
                keep.add(k);
        }
        if (keep.isEmpty()) {
            out.putAll(r);
            selector.keySet().forEach(out::removeField);
        } else
            for (String k : keep)
                if (r.containsField(k))
                    out.put(k, r.get(k));
        return out;
    }

    private static void update(List<BSONObject> rows, BSONObject matcher, BSONObject modifier, boolean upsert) {
        boolean found = false;
        for (BSONObject r : rows)
            if (matches(r, matcher)) {
                modify(r, modifier);
                found = true;
            }
        if (found || !upsert)
            return;
        BSONObject r = new BasicBSONObject("_id", ObjectId.get());
        for (String k : matcher.keySet())
            if (!k.startsWith("$") && !isOps(matcher.get(k)))
                r.put(k, matcher.get(k));
        modify(r, modifier);
        rows.add(r);
    }

    private static void modify(BSONObject r, BSONObject modifier) {
        for (String op : modifier.keySet()) {
            BSONObject fields = (BSONObject) modifier.get(op);
            // Only $set, $unset and $inc are applied and any other update operator answers -6,
            // unlike SequoiaDB, which also supports $push, $pull, $addtoset, $pop and others.
            if (!Arrays.asList("$set", "$unset", "$inc").contains(op))
                throw new Fail(-6);
            for (String k : fields.keySet()) {
                if (op.equals("$set"))
                    r.put(k, fields.get(k));
                else if (op.equals("$unset"))
                    r.removeField(k);
                else
                    r.put(k, add(r.get(k) == null ? 0 : (Number) r.get(k), (Number) fields.get(k)));
            }
        }
    }

    private static Number add(Number a, Number b) {
        if (!(a instanceof Integer || a instanceof Long) || !(b instanceof Integer || b instanceof Long))
            return a.doubleValue() + b.doubleValue();
        long s = a.longValue() + b.longValue();
        return a instanceof Long || b instanceof Long || s != (int) s ? (Number) s : (Number) (int) s;
    }

    private static boolean isOps(Object cond) {
        return cond instanceof BasicBSONObject && !((BSONObject) cond).isEmpty()
                && ((BSONObject) cond).keySet().iterator().next().startsWith("$");
    }

    /** Top-level fields only: a plain value, $et ... $isnull under a field, $and, $or and $not lists. */
    private static boolean matches(BSONObject r, BSONObject matcher) {
        for (String k : matcher.keySet()) {
            Object cond = matcher.get(k);
            boolean ok;
            if (k.equals("$and") || k.equals("$or") || k.equals("$not")) {
                int hits = 0;
                for (Object c : (List<?>) cond)
                    hits += matches(r, (BSONObject) c) ? 1 : 0;
                int all = ((List<?>) cond).size();
                ok = k.equals("$and") ? hits == all : k.equals("$or") ? hits > 0 : hits < all;
            } else if (k.startsWith("$"))
                throw new Fail(-6);
            else
                ok = isOps(cond) ? test(r, k, (BSONObject) cond) : eq(r.get(k), cond);
            if (!ok)
                return false;
        }
        return true;
    }

    private static boolean test(BSONObject r, String k, BSONObject ops) {
        Object v = r.get(k);
        for (String op : ops.keySet()) {
            Object x = ops.get(op);
            Integer c = v == null ? null : compare(v, x);
            boolean ok;
            switch (op) {
            case "$et": ok = eq(v, x); break;
            case "$ne": ok = !eq(v, x); break;
            case "$gt": ok = c != null && c > 0; break;
            case "$gte": ok = c != null && c >= 0; break;
            case "$lt": ok = c != null && c < 0; break;
            case "$lte": ok = c != null && c <= 0; break;
            case "$in": ok = ((List<?>) x).stream().anyMatch(y -> eq(v, y)); break;
            case "$nin": ok = ((List<?>) x).stream().noneMatch(y -> eq(v, y)); break;
            case "$exists": ok = r.containsField(k) == (((Number) x).intValue() != 0); break;
            case "$isnull": ok = (v == null) == (((Number) x).intValue() != 0); break;
            default: throw new Fail(-6);
            }
            if (!ok)
                return false;
        }
        return true;
    }

    private static boolean eq(Object a, Object b) {
        Integer c = a == null || b == null ? null : compare(a, b);
        return c != null ? c == 0 : a == null ? b == null : a.equals(b);
    }

    /** null when a and b are of kinds that do not compare. */
    @SuppressWarnings("unchecked")
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable<Object>) a).compareTo(b);
        return null;
    }

    /** Sort order: missing first, then values that compare, else by kind. */
    private static int order(Object a, Object b) {
        if (a == null || b == null)
            return a == b ? 0 : a == null ? -1 : 1;
        Integer c = compare(a, b);
        return c != null ? c : a.getClass().getName().compareTo(b.getClass().getName());
    }

    private static List<BSONObject> aggregate(List<BSONObject> rows, List<BSONObject> stages) {
        for (BSONObject stage : stages) {
            if (stage.keySet().size() != 1)
                throw new Fail(-6);
            String op = stage.keySet().iterator().next();
            Object arg = stage.get(op);
            switch (op) {
            case "$match": rows.removeIf(r -> !matches(r, (BSONObject) arg)); break;
            case "$group": rows = group(rows, (BSONObject) arg); break;
            case "$sort": sort(rows, (BSONObject) arg); break;
            case "$skip": rows = page(rows, ((Number) arg).longValue(), -1); break;
            case "$limit": rows = page(rows, 0, ((Number) arg).longValue()); break;
            // Only $match, $group, $sort, $skip and $limit are run, unlike SequoiaDB, which also
            // has stages such as $project; any other stage answers -6.
            default: throw new Fail(-6);
            }
        }
        return rows;
    }

    /** _id: "$field", {name: "$field", ...} or absent (one group); the output holds the accumulators. */
    private static List<BSONObject> group(List<BSONObject> rows, BSONObject spec) {
        Object id = spec.get("_id");
        Map<List<Object>, List<BSONObject>> groups = new LinkedHashMap<>();
        for (BSONObject r : rows) {
            List<Object> key = new ArrayList<>();
            if (id instanceof BSONObject)
                for (String k : ((BSONObject) id).keySet())
                    key.add(value(r, ((BSONObject) id).get(k)));
            else if (id != null)
                key.add(value(r, id));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<BSONObject> out = new ArrayList<>();
        for (List<BSONObject> g : groups.values()) {
            BSONObject o = new BasicBSONObject();
            for (String name : spec.keySet()) {
                if (name.equals("_id"))
                    continue;
                BSONObject acc = (BSONObject) spec.get(name);
                if (acc.keySet().size() != 1)
                    throw new Fail(-6);
                String fn = acc.keySet().iterator().next();
                List<Object> vals = new ArrayList<>();
                for (BSONObject r : g)
                    vals.add(value(r, acc.get(fn)));
                o.put(name, accumulate(fn, vals));
            }
            out.add(o);
        }
        return out;
    }

    /** "$field" reads the field; anything else is a constant. */
    private static Object value(BSONObject r, Object ref) {
        return ref instanceof String && ((String) ref).startsWith("$") ? r.get(((String) ref).substring(1)) : ref;
    }

    private static Object accumulate(String fn, List<Object> vals) {
        List<Object> present = new ArrayList<>(vals);
        present.removeIf(v -> v == null);
        BasicBSONList list = new BasicBSONList();
        switch (fn) {
        case "$sum":
        case "$avg":
            Number sum = 0;
            int n = 0;
            for (Object v : present)
                if (v instanceof Number) {
                    sum = add(sum, (Number) v);
                    n++;
                }
            return fn.equals("$sum") ? sum : n == 0 ? null : (Object) (sum.doubleValue() / n);
        case "$min": return present.stream().min(SdbStandIn::order).orElse(null);
        case "$max": return present.stream().max(SdbStandIn::order).orElse(null);
        case "$first": return vals.get(0);
        case "$last": return vals.get(vals.size() - 1);
        case "$count": return (long) present.size();
        case "$push": list.addAll(present); return list;
        case "$addtoset":
            for (Object v : present)
                if (list.stream().noneMatch(x -> eq(x, v)))
                    list.add(v);
            return list;
        default: throw new Fail(-6);
        }
    }

    /** select * | f, ... | count(f) as alias from cs.cl [where ...] [order by ...] [limit n] [offset m] */
    private List<BSONObject> sql(String text) {
        Matcher m = SELECT.matcher(text);
        if (!m.matches())
            throw new Fail(-195);
        BasicBSONList conds = new BasicBSONList();
        if (m.group(3) != null)
            for (String c : m.group(3).split("(?i)\\s+and\\s+")) {
                Matcher cm = COND.matcher(c.trim());
                if (!cm.matches())
                    throw new Fail(-195);
                Object v = cm.group(3) != null ? cm.group(3)
                        : cm.group(5) != null ? (Object) Double.valueOf(cm.group(4)) : Long.valueOf(cm.group(4));
                conds.add(new BasicBSONObject(cm.group(1), new BasicBSONObject(SQL_OPS.get(cm.group(2)), v)));
            }
        BasicBSONObject order = new BasicBSONObject();
        if (m.group(4) != null)
            for (String o : m.group(4).split(",")) {
                Matcher om = ORDER.matcher(o.trim());
                if (!om.matches())
                    throw new Fail(-195);
                order.put(om.group(1), "desc".equalsIgnoreCase(om.group(2)) ? -1 : 1);
            }
        String fields = m.group(1).trim();
        Matcher count = COUNT.matcher(fields);
        BasicBSONObject selector = new BasicBSONObject();
        if (!fields.equals("*") && !count.matches())
            for (String f : fields.split(",")) {
                if (!f.trim().matches("\\w+"))
                    throw new Fail(-195);
                selector.put(f.trim(), new BasicBSONObject("$include", 1));
            }
        List<BSONObject> rows = find(collection(m.group(2)), new BasicBSONObject("$and", conds), selector, order,
                m.group(6) == null ? 0 : Long.parseLong(m.group(6)), m.group(5) == null ? -1 : Long.parseLong(m.group(5)));
        if (!count.matches())
            return rows;
        long n = rows.stream().filter(r -> r.get(count.group(1)) != null).count();
        return Collections.singletonList(new BasicBSONObject(count.group(2), n));
    }
}
