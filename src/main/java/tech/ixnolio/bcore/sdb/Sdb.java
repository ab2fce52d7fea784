/*
 * Wraps a pooled SequoiaDB data source in a small record API for inserts, updates, upserts,
 * deletes, counts, queries, paging, aggregation and raw SQL. The work runs through one of the two
 * sdb methods. Each borrows a connection, hands the session or a named collection to a callback,
 * gives the connection back, and wraps the outcome in a JSON reply with errcode, errinfo and data
 * keys. Public methods read only the data key, so a failure inside a callback shows up as false,
 * -1 or null instead of an exception. JSONObject overloads convert their arguments through QLImpl
 * and delegate to the typed overloads, which pass null for any option not given.
 */
package tech.ixnolio.bcore.sdb;

import com.sequoiadb.base.DBCollection;
import com.sequoiadb.base.DBCursor;
import com.sequoiadb.base.Sequoiadb;
import com.sequoiadb.datasource.DatasourceOptions;
import com.sequoiadb.datasource.SequoiadbDatasource;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.ObjectId;

import tech.ixnolio.bcore.mo.Record;
import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.eql.Hint;
import tech.ixnolio.eql.Matcher;
import tech.ixnolio.eql.Modifier;
import tech.ixnolio.eql.OrderBy;
import tech.ixnolio.eql.QL;
import tech.ixnolio.eql.QLImpl;
import tech.ixnolio.eql.Selector;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

public class Sdb implements ISdb<Sequoiadb, DBCollection> {
    /**
     * Connection pool shared by all calls; each operation takes one connection and releases it
     * before returning.
     */
    protected SequoiadbDatasource ds;
    protected final Logger log = LogManager.getLogger();
    /**
     * Keys of the reply built by the sdb methods: errcode is 0 on success and 101 on any caught
     * exception, errinfo holds "ok" or the exception message, and data holds the callback's result
     * only on success.
     */
    public final static String ERR_CODE = "errcode";
    public final static String ERR_INFO = "errinfo";
    public final static String RTN_KEY = "data";

    /**
     * A null data source is refused here, so later getConnection calls never run against a missing
     * pool.
     */
    public Sdb(SequoiadbDatasource ds) {
        if (ds == null)
            throw new RuntimeException("无效的数据源");
        this.ds = ds;
    }

    public Sdb(String url, String usr, String pwd) {
        // Builds its own pool from the address and credentials, with default DatasourceOptions.
        this.ds = new SequoiadbDatasource(url, usr, pwd, new DatasourceOptions());
    }

    /**
     * Runs the callback on a borrowed session and wraps its result; any Exception from getting the
     * connection or from the callback is logged and becomes an errcode 101 reply with no data key.
     */
    public JSONObject sdb(IEx<Object, Sequoiadb> callback) {
        Sequoiadb session = null;
        try {
            session = this.ds.getConnection();
            Object rst = callback.exec(session);
            return new JSONObject()
                    .fluentPut(Sdb.ERR_CODE, 0)
                    .fluentPut(Sdb.ERR_INFO, "ok")
                    .fluentPut(Sdb.RTN_KEY, rst);
        } catch (Exception e) {
            log.warn("执行SDB异常", e);
            return new JSONObject()
                    .fluentPut(Sdb.ERR_CODE, 101)
                    .fluentPut(Sdb.ERR_INFO, e.getLocalizedMessage());
        } finally {
            // The connection goes back to the pool on every path; when getConnection itself
            // failed there is none to give back.
            if (session != null)
                this.ds.releaseConnection(session);
        }
    }

    public JSONObject sdb(String cs, String cl, IEx<Object, DBCollection> callback) {
        Sequoiadb session = null;
        try {
            session = this.ds.getConnection();
            // Opening the collection space and collection happens inside the try, so a missing
            // space or collection becomes an errcode 101 reply, the same as a callback failure.
            Object rst = callback.exec(session.getCollectionSpace(cs).getCollection(cl));
            return new JSONObject()
                    .fluentPut(Sdb.ERR_CODE, 0)
                    .fluentPut(Sdb.ERR_INFO, "ok")
                    .fluentPut(Sdb.RTN_KEY, rst);
        } catch (Exception e) {
            log.warn("执行SDB异常", e);
            return new JSONObject()
                    .fluentPut(Sdb.ERR_CODE, 101)
                    .fluentPut(Sdb.ERR_INFO, e.getLocalizedMessage());
        } finally {
            if (session != null)
                this.ds.releaseConnection(session);
        }
    }

    @Override
    public boolean metaAdd(String cs, String cl, List<JSONObject> lst) {
        // A null list becomes an empty bulk insert.
        if (lst == null)
            lst = new ArrayList<>();
        List<BSONObject> docs = new ArrayList<>(lst.size());
        // A null element throws here, before sdb is entered, so that exception reaches the caller
        // instead of turning into false.
        for (JSONObject data : lst) {
            Object obj = data.get("_id");
            ObjectId id = ObjectId.get();
            // Documents without _id get a new ObjectId as _id and its hex string as id, and the
            // caller's JSONObject is changed in place; documents that already carry _id keep it
            // and get no id field.
            if (obj == null) {
                data.fluentPut("_id", id);
                data.fluentPut("id", id.toString());
            }
            docs.add(new BasicBSONObject(data));
        }
        // The whole list goes in one bulkInsert call; if anything throws, the reply has no data
        // key and the FALSE default is returned.
        return this.sdb(cs, cl, coll -> {
            coll.bulkInsert(docs, 0);
            return true;
        }).getBoolean(Sdb.RTN_KEY, Boolean.FALSE);
    }

    @Override
    public boolean metaAdd(String cs, String cl, JSONObject data) {
        // A null document is inserted as an empty one that holds only the generated _id and id.
        if (data == null)
            data = new JSONObject();
        Object obj = data.get("_id");
        if (obj == null) {
            ObjectId id = ObjectId.get();
            data.fluentPut("_id", id);
            data.fluentPut("id", id.toString());
        }
        // The document is converted once, outside the callback.
        final QL doc = QLImpl.init(data);
        return this.sdb(cs, cl, coll -> {
            coll.insert(doc);
            return true;
        }).getBoolean(Sdb.RTN_KEY, Boolean.FALSE);
    }

    @Override
    public boolean metaUpdate(String cs, String cl, JSONObject _matcher, JSONObject _modifier) {
        // The QLImpl conversion runs before sdb, so an exception from it reaches the caller
        // instead of giving false.
        return this.metaUpdate(cs, cl, QLImpl.matcher(_matcher), QLImpl.modifier(_modifier));
    }

    @Override
    public boolean metaUpdate(String cs, String cl, Matcher matcher, Modifier modifier) {
        return this.sdb(cs, cl, coll -> {
            // The third argument, the hint, is left null.
            coll.update(matcher, modifier, null);
            return true;
        }).getBoolean(Sdb.RTN_KEY, Boolean.FALSE);
    }

    public boolean metaUpsert(String cs, String cl, Matcher matcher, Modifier modifier) {
        return this.sdb(cs, cl, coll -> {
            coll.upsert(matcher, modifier, null);
            return true;
        }).getBoolean(Sdb.RTN_KEY, Boolean.FALSE);
    }

    public boolean metaUpsert(String cs, String cl, JSONObject _matcher, JSONObject _modifier) {
        return this.metaUpsert(cs, cl, QLImpl.matcher(_matcher), QLImpl.modifier(_modifier));
    }

    @Override
    public JSONArray execSql(final String sql) {
        // Runs the SQL on a raw session and collects every returned row into one in-memory array.
        return this.sdb(session -> {
            JSONArray arr = new JSONArray();
            DBCursor rs = session.exec(sql);
            while (rs.hasNext())
                arr.add(rs.getNext());
            return arr;
        }).getJSONArray(Sdb.RTN_KEY);
    }

    @Override
    public JSONArray metaInfo(String cs, String cl, Matcher matcher, long skipRows,
                              long returnRows) {
        // The shorter typed overloads all end in the eight-argument one, filling the missing
        // selector, order and hint with null.
        return this.metaInfo(cs, cl, matcher, null, null, null, skipRows, returnRows);
    }

    @Override
    public JSONArray metaInfo(String cs, String cl, Matcher matcher, Selector selectors,
                              long skipRows, long returnRows) {
        return this.metaInfo(cs, cl, matcher, selectors, null, null, skipRows, returnRows);
    }

    @Override
    public JSONArray metaInfo(String cs, String cl, Matcher matcher, Selector selectors,
                              OrderBy orderBy, long skipRows, long returnRows) {
        return this.metaInfo(cs, cl, matcher, selectors, orderBy, null, skipRows, returnRows);
    }

    @Override
    public JSONArray metaInfo(String cs, String cl, Matcher matcher, Selector selectors,
                              OrderBy orderBy, Hint hint, long skipRows, long returnRows) {
        return this.sdb(cs, cl, coll -> {
            JSONArray arr = new JSONArray();
            // skipRows and returnRows go straight to the driver query, and all rows it yields are
            // buffered before returning.
            DBCursor rs = coll.query(matcher, selectors, orderBy, hint, skipRows, returnRows);
            while (rs.hasNext())
                arr.add(rs.getNext());
            return arr;
        }).getJSONArray(Sdb.RTN_KEY);
    }

    public JSONArray metaInfo(String cs, String cl, JSONObject matcher, JSONObject selectors,
                              JSONObject orderBy, JSONObject hint, long skipRows, long returnRows) {
        return this.metaInfo(cs, cl, QLImpl.matcher(matcher), QLImpl.selector(selectors), QLImpl.orderby(orderBy), QLImpl.hint(hint), skipRows, returnRows);

    }

    @Override
    public RecordSet query(String sql, int cp, int ps) {
        return this.sdb(session -> {
            RecordSet<Record> result;
            DBCursor rs;
            if (ps > 0 && cp > 0) {
                // Build a count query from the FROM part, dropping any trailing ORDER clause
                StringBuilder sb = new StringBuilder();
                // Lowercasing only locates " from " and " order "; substring cuts the original
                // text. For "select a from t where b=1 order by a" this gives "select count(_id)
                // as num  from t where b=1". With no " from ", indexOf returns -1 and substring
                // throws, so the call yields null.
                if (sql.toLowerCase().contains(" order "))
                    sb.append("select count(_id) as num ").append(sql.substring(sql.toLowerCase().indexOf(" from "), sql.toLowerCase().lastIndexOf(" order ")));
                else
                    sb.append("select count(_id) as num ").append(sql.substring(sql.toLowerCase().indexOf(" from ")));
                DBCursor countCursor = session.exec(sb.toString());
                // If the count query returns no row, the total stays 0.
                Long total = 0L;
                if (countCursor.hasNext())
                    total = (Long) countCursor.getNext().get("num");
                result = new RecordSet(total, cp, ps);
                // For cp=3 and ps=10 this appends " limit 10 offset 20", so the page holds
                // matching rows 21 to 30.
                rs = session.exec(sql + " limit " + ps + " offset " + ((cp - 1) * ps));
            } else {
                result = new RecordSet();
                rs = session.exec(sql);
            }
            while (rs.hasNext()) {
                Record record = new Record();
                // Each row is copied into a new Record through its map form.
                record.fluentPutAll(rs.getNext().toMap());
                result.add(record);
            }
            return result;
        }).getObject(Sdb.RTN_KEY, RecordSet.class);
    }

    @Override
    public RecordSet query(String cs, String cl, JSONObject matcher, JSONObject selectors,
                           JSONObject orderBy, JSONObject hint, int cp, int ps) {
        return this.query(cs, cl, QLImpl.matcher(matcher), QLImpl.selector(selectors), QLImpl.orderby(orderBy), QLImpl.hint(hint), cp, ps);
    }

    @Override
    public RecordSet query(String cs, String cl, Matcher matcher, Selector selectors,
                           OrderBy orderBy, int cp, int ps) {
        return this.query(cs, cl, matcher, selectors, orderBy, null, cp, ps);
    }

    @Override
    public RecordSet query(String cs, String cl, Matcher matcher, Selector selectors, int cp,
                           int ps) {
        return this.query(cs, cl, matcher, selectors, null, null, cp, ps);
    }

    @Override
    public RecordSet query(String cs, String cl, Matcher matcher, int cp, int ps) {
        return this.query(cs, cl, matcher, null, null, null, cp, ps);
    }

    @Override
    public RecordSet query(String cs, String cl, Matcher matcher, Selector selectors,
                           OrderBy orderBy, Hint hint, int cp, int ps) {
        return this.sdb(cs, cl, coll -> {
            DBCursor rs;
            RecordSet rss = new RecordSet();
            // Paged only when both page number and page size are positive
            if (ps > 0 && cp > 0) {
                // The total uses the same matcher and hint as the page query, so it counts all
                // matches and not just the page.
                long total = coll.getCount(matcher, hint);
                // For cp=2 and ps=20 this skips 20 rows and returns at most 20.
                rs = coll.query(matcher, selectors, orderBy, hint, (cp - 1) * ps, ps);
                rss = new RecordSet(total, cp, ps);
            } else {
                // Unpaged: every matching row is read into a RecordSet built with no total, page
                // or size.
                rs = coll.query(matcher, selectors, orderBy, hint);
            }
            while (rs.hasNext())
                rss.add(new Record().fluentPutAll(rs.getNext().toMap()));
            return rss;
        }).getObject(Sdb.RTN_KEY, RecordSet.class);
    }

    public JSONObject loadOne(String cs, String cl, JSONObject matcher, JSONObject selectors,
                              JSONObject orderBy, JSONObject hint) {
        return this.loadOne(cs, cl, QLImpl.matcher(matcher), QLImpl.selector(selectors), QLImpl.orderby(orderBy), QLImpl.hint(hint));
    }

    @Override
    public JSONObject loadOne(String cs, String cl, Matcher matcher, Selector selectors,
                              OrderBy orderBy) {
        return this.loadOne(cs, cl, matcher, selectors, orderBy, null);
    }

    @Override
    public JSONObject loadOne(String cs, String cl, Matcher matcher) {
        return this.loadOne(cs, cl, matcher, null, null, null);
    }

    @Override
    public JSONObject loadOne(String cs, String cl, Matcher matcher, Selector selectors,
                              OrderBy orderBy, Hint hint) {
        return this.sdb(cs, cl, coll -> {
            // If queryOne gives null, toMap throws inside the callback and the caller receives
            // null.
            BSONObject rs = coll.queryOne(matcher, selectors, orderBy, hint, 0);
            return new JSONObject(rs.toMap());
        }).getJSONObject(Sdb.RTN_KEY);
    }

    @Override
    public JSONArray aggregate(String cs, String cl, List<JSONObject> pipeline) {
        // A null pipeline becomes an empty stage list; each stage is copied into a
        // BasicBSONObject.
        List<BSONObject> stages = new ArrayList<>();
        if (pipeline != null)
            pipeline.forEach(t -> stages.add(new BasicBSONObject(t)));
        JSONArray arr = new JSONArray();
        // Like the other queries, a failure returns null.
        return this.sdb(cs, cl, coll -> {
            DBCursor rs = coll.aggregate(stages);
            while (rs.hasNext())
                arr.add(rs.getNext());
            return arr;
        }).getJSONArray(Sdb.RTN_KEY);
    }


    @Override
    public boolean metaDel(String cs, String cl, JSONObject matcher) {
        return this.metaDel(cs, cl, QLImpl.matcher(matcher));
    }

    @Override
    public boolean metaDel(String cs, String cl, Matcher matcher) {
        return this.sdb(cs, cl, coll -> {
            // Deletes all records that match; the result is false only when delete throws.
            coll.delete(matcher);
            return true;
        }).getBoolean(Sdb.RTN_KEY, false);
    }

    @Override
    public long metaCount(String cs, String cl, JSONObject matcher) {
        return this.metaCount(cs, cl, QLImpl.matcher(matcher));
    }

    @Override
    public long metaCount(String cs, String cl, Matcher matcher) {
        // -1 is returned when counting fails, which tells it apart from a real count of 0.
        return this.sdb(cs, cl, coll -> coll.getCount(matcher)).getLong(Sdb.RTN_KEY, -1L);
    }
}
