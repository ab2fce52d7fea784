package tech.ixnolio.qson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered key/value document. The typed getters read back what was stored under a key and give
 * the default (or null) when the key is missing.
 */
public class JSONObject extends LinkedHashMap<String, Object> {
    public JSONObject() {
    }

    public JSONObject(Map map) {
        super(map);
    }

    public JSONObject fluentPut(String key, Object value) {
        put(key, value);
        return this;
    }

    public JSONObject fluentPutAll(Map map) {
        putAll(map);
        return this;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = get(key);
        return v == null ? defaultValue : (Boolean) v;
    }

    public long getLong(String key, long defaultValue) {
        Object v = get(key);
        return v == null ? defaultValue : ((Number) v).longValue();
    }

    public JSONArray getJSONArray(String key) {
        return (JSONArray) get(key);
    }

    public JSONObject getJSONObject(String key) {
        return (JSONObject) get(key);
    }

    public <T> T getObject(String key, Class<T> clazz) {
        return clazz.cast(get(key));
    }
}
