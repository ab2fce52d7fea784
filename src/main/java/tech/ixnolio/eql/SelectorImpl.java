/*
 * Builds a projection document that says which fields to return and how to transform them. Each
 * method maps a field to a one-entry operator document, so a later call on the same field replaces
 * the earlier one. For example, select("a") then abs("a") leaves only "a": {"$abs": 1}. Calls
 * return this for chaining.
 */
package tech.ixnolio.eql;

import java.util.Map;

public class SelectorImpl extends QLImpl implements Selector{

	public SelectorImpl(int initialCapacity) {
		super(initialCapacity);
	}

	public SelectorImpl() {
	}

	public SelectorImpl(Map map) {
		super(map);
	}

	@Override
	public Selector select(String... key) {
		for (String k : key) {
			// Each listed field gets "$include": 1. unselect writes 0 in the same shape, so
			// calling unselect after select on a field excludes it.
			fluentPut(k, new QLImpl(1).fluentPut("$include", 1));
		}
		return this;
	}
	
	@Override
	public Selector select(String key, Object val) {
		// val is stored unwrapped, bypassing putValue, so a null key or value is not filtered out
		// here.
		this.fluentPut(key, val);
		return this;
	}

	@Override
	public Selector unselect(String... key) {
		for (String k : key) {
			fluentPut(k, new QLImpl(1).fluentPut("$include", 0));
		}
		return this;
	}



	@Override
	public Selector elemMatch(String key, QL... cond) {
		// The conditions become the list's elements, e.g. "items": {"$elemMatch": [c1, c2]}.
		// elemMatchOne uses the same shape.
		putValues("$elemMatch", key, (Object[]) cond);
		return this;
	}
	
	@Override
	public Selector elemMatchOne(String key, QL... cond) {
		putValues("$elemMatchOne", key, (Object[]) cond);
		return this;
	}


	@Override
	public Selector abs(String key) {
		putValue("$abs", key, 1);
		return this;
	}


	@Override
	public Selector ceiling(String key) {
		putValue("$ceiling", key, 1);
		return this;
	}


	@Override
	public Selector floor(String key) {
		putValue("$floor", key, 1);
		return this;
	}


	@Override
	public Selector mod(String key, Number val) {
		// putValue drops the call when val is null, so mod("n", null) leaves the selector
		// unchanged. The other arithmetic helpers behave the same way.
		putValue("$mod", key, val);
		return this;
	}


	@Override
	public Selector add(String key, Number val) {
		putValue("$add", key, val);
		return this;
	}


	@Override
	public Selector subtract(String key, Number val) {
		putValue("$subtract", key, val);
		return this;
	}


	@Override
	public Selector multiply(String key, Number val) {
		putValue("$multiply", key, val);
		return this;
	}


	@Override
	public Selector divide(String key, Number val) {
		putValue("$divide", key, val);
		return this;
	}


	@Override
	public Selector substr(String key, Number pos) {
		putValue("$substr", key, pos);
		return this;
	}


	@Override
	public Selector substr(String key, Number pos, Number len) {
		// Position and length are sent as a pair: substr("s", 2, 5) yields "s": {"$substr": [2,
		// 5]}. slice with a length does the same.
		putValue("$substr", key, new QList(2).fluentAdd(pos).fluentAdd(len));
		return this;
	}


	@Override
	public Selector slice(String key, Number pos) {
		putValue("$slice", key, pos);
		return this;
	}


	@Override
	public Selector slice(String key, Number pos, Number len) {
		putValue("$slice", key, new QList(2).fluentAdd(pos).fluentAdd(len));
		return this;
	}


	@Override
	public Selector strlen(String key) {
		putValue("$strlen", key, 1);
		return this;
	}


	@Override
	public Selector lower(String key) {
		putValue("$lower", key, 1);
		return this;
	}


	@Override
	public Selector upper(String key) {
		putValue("$upper", key, 1);
		return this;
	}


	@Override
	public Selector ltrim(String key) {
		putValue("$ltrim", key, 1);
		return this;
	}


	@Override
	public Selector rtrim(String key) {
		putValue("$rtrim", key, 1);
		return this;
	}


	@Override
	public Selector trim(String key) {
		putValue("$trim", key, 1);
		return this;
	}

	@Override
	public Selector cast(String key, NType ntype) {		
		// Stores the type name carried by ntype rather than the enum itself.
		putValue("$cast", key, ntype.stype);
		return this;
	}

	@Override
	public Selector size(String key) {
		putValue("$size", key, 1);
		return this;
	}

	@Override
	public Selector type(String key) {
		putValue("$type", key, 2);
		return this;
	}
}
