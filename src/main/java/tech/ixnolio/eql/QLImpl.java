/*
 * Base document for the query builders. It stores key-value pairs as a BSON object and prints
 * itself as JSON. It also offers static factories for plain documents, matchers, modifiers, sort
 * orders, hints and selectors. The put variants return this so calls chain. The protected putValue
 * and putValues give subclasses a common field-to-operator shape.
 */
package tech.ixnolio.eql;

import java.util.Arrays;
import java.util.Map;

import org.bson.BasicBSONObject;
import org.bson.types.ObjectId;
import org.bson.util.JSON;

public class QLImpl extends BasicBSONObject implements QL {
	public QLImpl(boolean sort) {
		super(sort);
	}

	public QLImpl() {
	}

	public QLImpl(int size) {
		super(size);
	}

	public QLImpl(String key, Object value) {
		super(key, value);
	}

	public QLImpl(Map map) {
		super(map);
	}
	

	public static QL init(){
		return new QLImpl();
	}

	public static QL init(Map map) {
		// A null map yields an empty document. The matcher, modifier, hint and selector factories
		// follow the same rule.
		if (map == null)
			return new QLImpl();
		return new QLImpl(map);
	}
	
	public static QL init(String key, Object v) {
		return new QLImpl().fluentPut(key, v);
	}
	
	public static QL init(int capacity) {
		return new QLImpl(capacity);
	}
	
	public static Matcher matcher(){
		return new MatcherImpl();
	}

	public static Matcher matcher(Map map) {
		return map == null ? new MatcherImpl() : new MatcherImpl(map);
	}
	
	public static Matcher matcher(String oid){
		return new MatcherImpl().oid(oid);
	}
	
	public static Matcher matcher(String key, Object val){
		return new MatcherImpl().put(key, val);
	}

	
	
	public static Modifier modifier() {
		return new ModifierImpl();
	}

	public static Modifier modifier(Map map) {
		return map == null ? new ModifierImpl() : new ModifierImpl(map);
	}
	
	

	public static OrderBy orderby() {
		return new OrderByImpl();
	}

	public static OrderBy orderby(Map map) {
		return new OrderByImpl(map);
	}
	
	
	public static Hint hint() {
		return new HintImpl();
	}
	
	public static Hint hint(Map map) {
		return map == null ? new HintImpl() : new HintImpl(map);
	}

	
	
	public static Selector selector() {
		return new SelectorImpl();
	}

	public static Selector selector(Map map){
		return map == null ? new SelectorImpl() : new SelectorImpl(map);
	}

	public static Selector selector(String... keys) {
		return new SelectorImpl().select(keys);
	}


	@Override
	public QL put(String key, Object v) {
		super.put(key, v);
		return this;
	}

	@Override
	public QL put(String key, Object... vals) {
		// Wraps the values in a QList. A call with one non-array value binds to put(String,
		// Object) instead and is stored as is.
		return put(key, QList.init(vals));
	}	



	@Override
	public QL oid(String id) {
		// ObjectId parses a 24-character hex string and throws IllegalArgumentException on
		// anything else.
		return put("_id", new ObjectId(id));
	}


	@Override
	public QL fluentPut(String key, Object v) {
		super.put(key, v);
		return this;
	}


	@Override
	public QL fluentPutAll(Map map) {
		super.putAll(map);
		return this;
	}

	@SuppressWarnings("unchecked")
	protected void putValue(String op, String key, Object val) {
		// A null key or value drops the call silently. Otherwise the field maps to a one-entry
		// document, e.g. "age": {"$gt": 18}, replacing what the field held.
		if (key == null || val == null)return;
		fluentPut(key, new QLImpl(1).fluentPut(op, val));
	}


	@SuppressWarnings("unchecked")
	protected void putValues(String op, String key, Object... val) {
		if (key == null)
			return;
		// Only a null key is rejected. The values become a list, e.g. "c": {"$in": [1, 2]}.
		fluentPut(key, new QLImpl(1).fluentPut(op, new QList(val.length).fluentAddAll(Arrays.asList(val))));
	}
	
	@Override
	public String toString() {
		return JSON.serialize(this);		
	}

}
