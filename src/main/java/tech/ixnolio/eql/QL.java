package tech.ixnolio.eql;

import java.util.Map;

import org.bson.BSONObject;

/**
 * Document type shared by every builder. The driver takes it directly as a BSON document.
 */
public interface QL extends BSONObject {
	@Override
	QL put(String key, Object v);

	QL put(String key, Object... vals);

	QL oid(String id);

	QL fluentPut(String key, Object v);

	QL fluentPutAll(Map map);
}
