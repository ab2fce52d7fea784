/*
 * Declares the database calls in pairs of forms. Most take the collection as a space name cs and a
 * collection name cl. Filter, projection, order and hint come either as JSONObject documents or as
 * the eql builder types Matcher, Selector, OrderBy and Hint. Reads come back as JSONArray rows, as
 * a RecordSet page or as a single JSONObject, counts come back as a long, and writes answer with a
 * boolean.
 */
package tech.ixnolio.bcore.sdb;

import java.util.List;

import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.eql.Hint;
import tech.ixnolio.eql.Matcher;
import tech.ixnolio.eql.Modifier;
import tech.ixnolio.eql.OrderBy;
import tech.ixnolio.eql.Selector;
import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

/**
 * Database operations; S is the session and C the collection handed to the sdb(...) callbacks.
 */
public interface ISdb<S, C> {
    /**
     * Hands the callback a session of type S and gives back a JSONObject rather than the
     * callback's own Object, so the caller reads the outcome from that document.
     */
    JSONObject sdb(IEx<Object, S> callback);

    /**
     * Same, but the callback gets the collection C named by cs and cl instead of the session.
     */
    JSONObject sdb(String cs, String cl, IEx<Object, C> callback);

    boolean metaAdd(String cs, String cl, List<JSONObject> lst);

    boolean metaAdd(String cs, String cl, JSONObject data);

    boolean metaUpdate(String cs, String cl, JSONObject matcher, JSONObject modifier);

    boolean metaUpdate(String cs, String cl, Matcher matcher, Modifier modifier);

    JSONArray execSql(String sql);

    /**
     * skipRows rows are passed over before at most returnRows are given. Each following overload
     * adds one argument to this one: first a selector, then an order, then a hint.
     */
    JSONArray metaInfo(String cs, String cl, Matcher matcher, long skipRows, long returnRows);

    JSONArray metaInfo(String cs, String cl, Matcher matcher, Selector selectors, long skipRows,
                       long returnRows);

    JSONArray metaInfo(String cs, String cl, Matcher matcher, Selector selectors, OrderBy orderBy,
                       long skipRows, long returnRows);

    JSONArray metaInfo(String cs, String cl, Matcher matcher, Selector selectors, OrderBy orderBy,
                       Hint hint, long skipRows, long returnRows);

    /**
     * cp and ps are the page number and page size carried by the RecordSet that comes back.
     */
    RecordSet query(String sql, int cp, int ps);

    RecordSet query(String cs, String cl, JSONObject matcher, JSONObject selectors,
                    JSONObject orderBy, JSONObject hint, int cp, int ps);

    RecordSet query(String cs, String cl, Matcher matcher, Selector selectors, OrderBy orderBy,
                    int cp, int ps);

    RecordSet query(String cs, String cl, Matcher matcher, Selector selectors, int cp, int ps);

    RecordSet query(String cs, String cl, Matcher matcher, int cp, int ps);

    RecordSet query(String cs, String cl, Matcher matcher, Selector selectors, OrderBy orderBy,
                    Hint hint, int cp, int ps);

    /**
     * Gives a single document rather than a list of rows.
     */
    JSONObject loadOne(String cs, String cl, Matcher matcher, Selector selectors, OrderBy orderBy);

    JSONObject loadOne(String cs, String cl, Matcher matcher);

    JSONObject loadOne(String cs, String cl, Matcher matcher, Selector selectors, OrderBy orderBy,
                       Hint hint);

    JSONArray aggregate(String cs, String cl, List<JSONObject> pipeline);

    boolean metaDel(String cs, String cl, JSONObject matcher);

    boolean metaDel(String cs, String cl, Matcher matcher);

    /**
     * Answers with a long count instead of the rows themselves.
     */
    long metaCount(String cs, String cl, JSONObject matcher);

    long metaCount(String cs, String cl, Matcher matcher);
}
