/*
 * Runs Sdb and SdbEx against an in-memory SdbStandIn server. The server is started once for the
 * class on a free port, and the "shop" space is created before any test. startServer must
 * therefore run before seed, which creates a fresh collection in that space. Each test seeds a
 * collection under its own name, so no test sees another's rows. The names helper reduces result
 * rows to their "name" values so that order and content can be compared as short lists.
 */
package tech.ixnolio.bcore.sdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sequoiadb.datasource.DatasourceOptions;
import com.sequoiadb.datasource.SequoiadbDatasource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import sdbstub.SdbStandIn;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.eql.GroupByImpl;
import tech.ixnolio.eql.QLImpl;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

public class SdbTest {
    private static final String CS = "shop";
    private static String url;
    private static Sdb sdb;

    @BeforeClass
    public static void startServer() throws Exception {
        url = "127.0.0.1:" + SdbStandIn.start(0).port();
        sdb = new Sdb(url, "", "");
        assertEquals(0, sdb.sdb(db -> db.createCollectionSpace(CS)).get(Sdb.ERR_CODE));
    }

    private static JSONObject row(String name, String city, int n) {
        return new JSONObject().fluentPut("name", name).fluentPut("city", city).fluentPut("n", n);
    }

    /** Creates collection cl holding a(sh,1), b(bj,2), c(sh,3), d(gz,4). */
    private static String seed(String cl) {
        // Every test passes a different cl, because the envelope of this create is not checked and
        // a repeated name would not stop the seeding.
        sdb.sdb(db -> db.getCollectionSpace(CS).createCollection(cl));
        assertTrue(sdb.metaAdd(CS, cl, Arrays.asList(row("a", "sh", 1), row("b", "bj", 2), row("c", "sh", 3), row("d", "gz", 4))));
        return cl;
    }

    private static List<Object> names(List<?> rows) {
        List<Object> out = new ArrayList<>();
        for (Object r : rows)
            out.add(r instanceof BSONObject ? ((BSONObject) r).get("name") : ((Map<?, ?>) r).get("name"));
        return out;
    }

    @Test
    public void sdbEnvelopeAndFailures() throws Exception {
        String cl = seed("env");
        // The envelope holds errcode 0, errinfo "ok" and the callback's value, here the count 4 of
        // the seeded rows, as a Long.
        JSONObject ok = sdb.sdb(CS, cl, coll -> coll.getCount());
        assertEquals(0, ok.get(Sdb.ERR_CODE));
        assertEquals("ok", ok.get(Sdb.ERR_INFO));
        assertEquals(4L, ok.get(Sdb.RTN_KEY));

        // The missing collection makes the server answer -23. The envelope turns this into errcode
        // 101 with the server code inside errinfo and no return key, and nothing is thrown.
        JSONObject bad = sdb.sdb(CS, "missing", coll -> coll.getCount());
        assertEquals(101, bad.get(Sdb.ERR_CODE));
        assertTrue(bad.get(Sdb.ERR_INFO).toString().contains("-23"));
        assertFalse(bad.containsKey(Sdb.RTN_KEY));
        assertFalse(sdb.metaAdd(CS, "missing", new JSONObject()));
        assertFalse(sdb.metaDel(CS, "missing", new JSONObject()));
        // For a count, failure shows as -1. The other reads show it as null, and the writes as
        // false.
        assertEquals(-1, sdb.metaCount("nospace", cl, new JSONObject()));
        assertNull(sdb.execSql("select * from shop.missing"));
        assertNull(sdb.query("select from", 0, 0));
        assertNull(sdb.aggregate(CS, "missing", null));

        assertThrows(RuntimeException.class, () -> new Sdb((SequoiadbDatasource) null));
        // Opening a socket on port 0 and closing it yields a port that is free at that moment.
        // Nothing listens there, so connecting fails, and sdb is expected to report 101 rather
        // than throw.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals(101, new Sdb("127.0.0.1:" + port, "", "").sdb(db -> 1).get(Sdb.ERR_CODE));
    }

    @Test
    public void metaAddOneAndMany() {
        String cl = seed("add");
        // fresh is stored without an _id. After metaAdd, it must hold the same _id as the loaded
        // row, so the call writes the generated id back into the passed object.
        JSONObject fresh = row("e", "sh", 5);
        assertTrue(sdb.metaAdd(CS, cl, fresh));
        ObjectId given = ObjectId.get();
        assertTrue(sdb.metaAdd(CS, cl, row("f", "bj", 6).fluentPut("_id", given)));

        JSONObject e = sdb.loadOne(CS, cl, QLImpl.matcher("name", "e"));
        assertEquals(fresh.get("_id"), e.get("_id"));
        // An "id" string copy of _id appears only on the row whose _id was generated. Row f, which
        // came with its own ObjectId, has no such field.
        assertEquals(e.get("_id").toString(), e.get("id"));
        // A single string argument is read as an ObjectId and matched against _id.
        JSONObject f = sdb.loadOne(CS, cl, QLImpl.matcher(given.toString()));
        assertEquals("f", f.get("name"));
        assertFalse(f.containsKey("id"));
        // The 4 seeded rows plus e and f make 6.
        assertEquals(6, sdb.metaCount(CS, cl, QLImpl.matcher()));
    }

    @Test
    public void updateAndUpsert() {
        String cl = seed("upd");
        // Seeded rows are a(sh,1), b(bj,2), c(sh,3) and d(gz,4). The first update marks a and c
        // with vip. The second lifts n for c and d to 13 and 14, so only those two pass n > 10.
        assertTrue(sdb.metaUpdate(CS, cl, new JSONObject().fluentPut("city", "sh"),
                new JSONObject().fluentPut("$set", new JSONObject().fluentPut("vip", true))));
        assertTrue(sdb.metaUpdate(CS, cl, QLImpl.matcher().gte("n", 3), QLImpl.modifier().inc("n", 10)));
        assertEquals(Arrays.asList("a", "c"), names(sdb.metaInfo(CS, cl, QLImpl.matcher("vip", true), 0, -1)));
        assertEquals(Arrays.asList("c", "d"), names(sdb.metaInfo(CS, cl, QLImpl.matcher().gt("n", 10), 0, -1)));

        // No row has name z, so the upsert inserts one. It takes name from the matcher but not n,
        // because n sits under $gt, and then applies the $set, which gives city "xa".
        assertTrue(sdb.metaUpsert(CS, cl, QLImpl.matcher("name", "z").gt("n", 0), QLImpl.modifier().set().put("city", "xa").e()));
        // Row a exists, so this upsert only increments n from 1 to 2. The total becomes 4 seeded
        // rows plus the new z, which is 5.
        assertTrue(sdb.metaUpsert(CS, cl, new JSONObject().fluentPut("name", "a"),
                new JSONObject().fluentPut("$inc", new JSONObject().fluentPut("n", 1))));
        JSONObject z = sdb.loadOne(CS, cl, QLImpl.matcher("name", "z"));
        assertEquals("xa", z.get("city"));
        assertFalse(z.containsKey("n"));
        assertEquals(2, sdb.loadOne(CS, cl, QLImpl.matcher("name", "a")).get("n"));
        assertEquals(5, sdb.metaCount(CS, cl, new JSONObject()));
    }

    @Test
    public void execSqlRows() {
        seed("sql");
        // b(2,bj) and c(3,sh) pass both conditions, and descending n puts c first. Only the two
        // selected fields come back, with no _id, hence size 2.
        JSONArray rows = sdb.execSql("select name, n from shop.sql where n > 1 and city <> 'gz' order by n desc");
        assertEquals(Arrays.asList("c", "b"), names(rows));
        assertEquals(2, ((BSONObject) rows.get(0)).keySet().size());
    }

    @Test
    public void metaInfoForms() {
        String cl = seed("info");
        // Skip 1 and take 2 in insertion order, which gives b and c.
        assertEquals(Arrays.asList("b", "c"), names(sdb.metaInfo(CS, cl, QLImpl.matcher(), 1, 2)));
        JSONArray sel = sdb.metaInfo(CS, cl, QLImpl.matcher("city", "sh"), QLImpl.selector("name"), 0, -1);
        assertEquals("{ \"name\" : \"a\" }", sel.get(0).toString());
        assertEquals(Arrays.asList("d", "c", "b"),
                names(sdb.metaInfo(CS, cl, QLImpl.matcher().ne("name", "a"), null, QLImpl.orderby().desc("n"), 0, -1)));
        // Ascending city orders bj(b), gz(d), sh. Inside sh, descending n puts c(3) before a(1),
        // so the full order is b, d, c, a. Skipping 2 and taking 2 leaves c, a.
        assertEquals(Arrays.asList("c", "a"), names(sdb.metaInfo(CS, cl, QLImpl.matcher(), null,
                QLImpl.orderby().asc("city").desc("n"), QLImpl.hint(), 2, 2)));
        assertEquals(Arrays.asList("c"), names(sdb.metaInfo(CS, cl, new JSONObject().fluentPut("city", "sh"),
                null, new JSONObject().fluentPut("n", -1), null, 0, 1)));
    }

    @Test
    public void queryBySqlPagedAndUnpaged() {
        seed("page");
        // The order is a, b, c, d. Page 2 of size 3 starts after 3 rows and so holds only d, while
        // total still counts all 4 matches.
        RecordSet page = sdb.query("select name from shop.page where n >= 1 order by n", 2, 3);
        assertEquals(Long.valueOf(4), page.total);
        assertEquals(2, page.cp);
        assertEquals(3, page.ps);
        assertEquals(Arrays.asList("d"), names(page));
        // cp 0 means unpaged. total stays null, and every row comes back regardless of ps.
        RecordSet all = sdb.query("select * from shop.page order by n desc", 0, 3);
        assertNull(all.total);
        assertEquals(Arrays.asList("d", "c", "b", "a"), names(all));
    }

    @Test
    public void queryByFilterForms() {
        String cl = seed("qf");
        RecordSet page = sdb.query(CS, cl, new JSONObject().fluentPut("city", "sh"), null, null, null, 1, 1);
        assertEquals(Long.valueOf(2), page.total);
        assertEquals(1, page.size());
        // sh and gz match a, c and d, so total is 3. Descending n gives d, c, a, and page 1 of
        // size 2 is d, c.
        page = sdb.query(CS, cl, QLImpl.matcher().in("city", "sh", "gz"), QLImpl.selector("name"), QLImpl.orderby().desc("n"), 1, 2);
        assertEquals(Long.valueOf(3), page.total);
        assertEquals(Arrays.asList("d", "c"), names(page));
        // n < 3 matches a and b; page 2 of size 1 is b.
        assertEquals(Arrays.asList("b"), names(sdb.query(CS, cl, QLImpl.matcher().lt("n", 3), QLImpl.selector("name"), 2, 1)));
        // cp and ps 0 give all of a, c and d, unpaged and in insertion order.
        RecordSet all = sdb.query(CS, cl, QLImpl.matcher().nin("city", "bj"), 0, 0);
        assertNull(all.total);
        assertEquals(Arrays.asList("a", "c", "d"), names(all));
    }

    @Test
    public void loadOneFirstOrNull() {
        String cl = seed("one");
        assertEquals("c", sdb.loadOne(CS, cl, QLImpl.matcher("city", "sh"), null, QLImpl.orderby().desc("n")).get("name"));
        // With no order, the first match in insertion order is a.
        assertEquals("a", sdb.loadOne(CS, cl, new JSONObject().fluentPut("city", "sh"), null, null, null).get("name"));
        assertNull(sdb.loadOne(CS, cl, QLImpl.matcher("city", "cd")));
    }

    @Test
    public void aggregateGroupsRows() {
        String cl = seed("agg");
        // $match keeps b, c and d. Grouping by city gives one row per city, so each num is 1.
        // Sorting on total descending gives gz 4, sh 3, bj 2. The group key itself does not appear
        // in the output rows.
        List<JSONObject> pipeline = Arrays.asList(
                new JSONObject().fluentPut("$match", QLImpl.matcher().gt("n", 1)),
                new JSONObject(new GroupByImpl("city").first("city", "city").sum("total", "n").count("num", "name").toMap()),
                new JSONObject().fluentPut("$sort", QLImpl.init("total", -1)));
        JSONArray rows = sdb.aggregate(CS, cl, pipeline);
        assertEquals("[{ \"city\" : \"gz\" , \"total\" : 4 , \"num\" : 1 }, { \"city\" : \"sh\" , \"total\" : 3 , \"num\" : 1 },"
                + " { \"city\" : \"bj\" , \"total\" : 2 , \"num\" : 1 }]", rows.toString());
    }

    @Test
    public void metaDelAndCount() {
        String cl = seed("del");
        assertEquals(2, sdb.metaCount(CS, cl, QLImpl.matcher("city", "sh")));
        // Removing the sh rows a and c, then b, leaves only d.
        assertTrue(sdb.metaDel(CS, cl, QLImpl.matcher("city", "sh")));
        assertTrue(sdb.metaDel(CS, cl, new JSONObject().fluentPut("name", "b")));
        assertEquals(1, sdb.metaCount(CS, cl, new JSONObject()));
    }

    @Test
    public void sdbExBindsCollectionSpace() {
        String cl = seed("ex");
        // SdbEx is bound to the space CS with its own datasource, so its calls take only the
        // collection name.
        SdbEx ex = new SdbEx(CS, new SequoiadbDatasource(url, "", "", new DatasourceOptions()));
        assertTrue(ex.metaAdd(cl, row("e", "bj", 5)));
        assertTrue(ex.metaAdd(cl, Arrays.asList(row("f", "gz", 6))));
        assertTrue(ex.metaUpdate(cl, new JSONObject().fluentPut("name", "e"),
                new JSONObject().fluentPut("$set", new JSONObject().fluentPut("city", "sh"))));
        assertTrue(ex.metaUpsert(cl, new JSONObject().fluentPut("name", "g"),
                new JSONObject().fluentPut("$set", new JSONObject().fluentPut("n", 7))));
        // Rows e(bj,5) and f(gz,6) are added, e is moved to sh, and the upsert adds g with n 7.
        // The sh rows are now a1, c3 and e5; descending n and a limit of 2 give e and c.
        assertEquals(Arrays.asList("e", "c"), names(ex.metaInfo(cl, new JSONObject().fluentPut("city", "sh"), null,
                new JSONObject().fluentPut("n", -1), 0, 2)));
        assertEquals(7, ex.loadOne(cl, new JSONObject().fluentPut("name", "g"), null, null).get("n"));
        // A group with no key puts every row into one group, so the maximum n over all of them is
        // 7, from g.
        JSONArray agg = ex.aggregate(cl, Arrays.asList(new JSONObject(new GroupByImpl().max("top", "n").toMap())));
        assertEquals(7, ((BSONObject) agg.get(0)).get("top"));
        assertTrue(ex.metaDel(cl, new JSONObject().fluentPut("city", "sh")));
        // Deleting the sh rows a, c and e leaves b, d, f and g. A null matcher counts all of them.
        assertEquals(4, ex.metaCount(cl, null));
    }
}
