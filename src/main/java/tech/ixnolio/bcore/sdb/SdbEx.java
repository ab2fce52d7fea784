/*
 * Binds Sdb to one collection space chosen at construction, so callers name only the collection.
 * Each method forwards to the matching Sdb overload with CS_NAME as the space; metaInfo and
 * loadOne pass a null hint, and the results and failure values are those of Sdb.
 */
package tech.ixnolio.bcore.sdb;

import com.sequoiadb.datasource.SequoiadbDatasource;

import java.util.List;

import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

public class SdbEx extends Sdb{
    /**
     * Collection space used by every method here; it is set in the constructor and never changed.
     */
    public final String CS_NAME;
    public SdbEx(String cs, String url, String usr, String pwd) {
        super(url, usr, pwd);
        this.CS_NAME = cs;
    }

    /**
     * Reuses an existing pool; a null ds is rejected by the Sdb constructor.
     */
    public SdbEx(String cs, SequoiadbDatasource ds) {
        super(ds);
        this.CS_NAME= cs;
    }

    public boolean metaAdd(String collection ,JSONObject data){
        return this.metaAdd(CS_NAME, collection, data);
    }
    public boolean metaAdd(String collection, List<JSONObject> data){
        return this.metaAdd(CS_NAME, collection, data);
    }

    public boolean metaUpdate(String collection, JSONObject matcher, JSONObject modifier){
        return this.metaUpdate(CS_NAME, collection, matcher, modifier);
    }

    public boolean metaUpsert(String collection, JSONObject matcher, JSONObject modifier){
        return this.metaUpsert(CS_NAME, collection, matcher, modifier);
    }

    /**
     * skipRows and returnRows are forwarded unchanged, with no hint.
     */
    public JSONArray metaInfo(String collection, JSONObject matcher, JSONObject selectors, JSONObject orderBy, long skipRows, long returnRows){
        return this.metaInfo(CS_NAME, collection, matcher, selectors, orderBy, null, skipRows, returnRows);
    }
    public JSONObject loadOne(String collection,JSONObject matcher, JSONObject selectors,JSONObject orderBy){
        return this.loadOne(CS_NAME, collection,matcher, selectors, orderBy, null);
    }
    public JSONArray aggregate(String collection, List<JSONObject> pipeline){
        return this.aggregate(CS_NAME, collection, pipeline);
    }
    public boolean metaDel(String collection,JSONObject matcher){
        return this.metaDel(CS_NAME, collection, matcher);
    }

    public long metaCount(String collection, JSONObject matcher){
        return this.metaCount(CS_NAME, collection, matcher);
    }


}
