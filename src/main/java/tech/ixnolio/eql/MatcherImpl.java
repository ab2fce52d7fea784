/*
 * Builds a query filter document through fluent calls that each return the matcher. A field
 * condition maps a field to a small operator document, such as "age": {"$gt": 18}. It replaces any
 * earlier condition on that field, so gt then lt on one field keeps only the lt. Logical operators
 * instead collect sub-conditions in a list under a top-level key and keep appending to it. The
 * no-argument and, not and or add an empty UItemImpl to that list and hand it back; the caller
 * fills it and returns here with e().
 */
package tech.ixnolio.eql;

import java.util.Arrays;
import java.util.Map;

public class MatcherImpl extends QLImpl implements Matcher{
	public MatcherImpl(int initialCapacity) {
		super(initialCapacity);
	}
	
	public MatcherImpl() {
	}
	
	public MatcherImpl(Map map) {
		super(map);
	}
	
	/**
	 * Logical operators keep a list of sub-conditions at the top level rather than under a field.
	 * A later call on the same operator adds to that list.
	 */
	private Matcher putValues(String op, QL... val) {
		// get returns null for a missing operator, which fails the instanceof test. So the first
		// call creates the list and later calls extend it: and(a).and(b) yields "$and": [a, b].
		if (get(op) instanceof QList)
			((QList) get(op)).fluentAddAll(Arrays.asList(val));
		else
			fluentPut(op, new QList(val.length).fluentAddAll(Arrays.asList(val)));
		return this;
	}
	
	@Override
	public Matcher put(OP op, String key, Number val) {
		// Uses the operator string carried by op, so the comparison can be chosen at run time. A
		// null key or value adds nothing, since putValue returns early.
		putValue(op.op, key, val);
		return this;
	}
	
	@Override
	public Matcher put(String key, Object v) {
		super.put(key, v);
		return this;
	}

	@Override
	public Matcher oid(String id) {
		super.oid(id);
		return this;
	}
	
	@Override
	public Matcher gt(String key, Object val) {
		putValue("$gt", key, val);
		return this;
	}

	@Override
	public Matcher gte(String key, Object val) {
		putValue("$gte", key, val);
		return this;
	}

	@Override
	public Matcher lt(String key, Object val) {
		putValue("$lt", key, val);
		return this;
	}

	@Override
	public Matcher lte(String key, Object val) {
		putValue("$lte", key, val);
		return this;
	}

	@Override
	public Matcher ne(String key, Object val) {
		putValue("$ne", key, val);
		return this;
	}

	@Override
	public Matcher et(String key, Object val) {
		putValue("$et", key, val);
		return this;
	}

	@Override
	public Matcher mod(String key, Number val1, Number val2) {
		// This resolves to the inherited putValues and puts both numbers into one list: mod("n",
		// 4, 1) yields "n": {"$mod": [4, 1]}.
		putValues("$mod", key, val1, val2);
		return this;
	}

	@Override
	public Matcher in(String key, Object... val) {
		// val is passed on as the varargs array, so in("c", 1, 2) yields "c": {"$in": [1, 2]}.
		// With no values the list is empty.
		putValues("$in", key, val);
		return this;
	}

	@Override
	public Matcher nin(String key, Object... val) {
		putValues("$nin", key, val);
		return this;
	}

	@Override
	public Matcher all(String key, Object... val) {
		putValues("$all", key, val);
		return this;
	}

	@Override
	public Matcher isNull(String key) {
		// isNull and isNotNull share "$isnull" and differ only in 1 versus 0, so calling both on
		// one field keeps the later one.
		putValue("$isnull", key, 1);
		return this;
	}

	@Override
	public Matcher isNotNull(String key) {
		putValue("$isnull", key, 0);
		return this;
	}

	@Override
	public Matcher exists(String key) {
		putValue("$exists", key, 1);
		return this;
	}

	@Override
	public Matcher notExists(String key) {
		putValue("$exists", key, 0);
		return this;
	}

	@Override
	public Matcher expand(String key) {
		putValue("$expand", key, 1);
		return this;
	}

	@Override
	public Matcher and(QL... cond) {
		putValues("$and", cond);
		return this;
	}

	@Override
	public Matcher not(QL... cond) {
		putValues("$not", cond);
		return this;
	}

	@Override
	public Matcher or(QL... cond) {
		putValues("$or", cond);
		return this;
	}

	@Override
	public UItem<Matcher> and() {
		UItem item = new UItemImpl<>(this);
		putValues("$and", item);
		return item;
	}

	@Override
	public UItem<Matcher> not() {
		UItem item = new UItemImpl<>(this);
		putValues("$not", item);
		return item;
	}
	@Override
	public UItem<Matcher> or() {
		UItem item = new UItemImpl<>(this);
		putValues("$or", item);
		return item;
	}
	
	@Override
	public Matcher elemMatch(String key, QL... cond) {
		// The cast makes the conditions the list's elements: elemMatch("items", c1, c2) yields
		// "items": {"$elemMatch": [c1, c2]}.
		putValues("$elemMatch", key, (Object[]) cond);
		return this;
	}

	@Override
	public Matcher size(String key, OP op, Number size) {
		if (key == null)
			return this;
		// The field gets a function entry and then a comparison, e.g. "tags": {"$size": 1, op.op:
		// 3}. The helpers down to divide use this same two-entry shape and ignore a null key.
		fluentPut(key, new QLImpl(2).fluentPut("$size", 1).fluentPut(op.op, size));
		return this;
	}

	@Override
	public Matcher cast(String key, NType ntype, OP op, Object val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$cast", ntype.stype).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher type(String key, NType ntype) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$type", 2).fluentPut("$et", ntype.stype));
		return this;
	}
	
	@Override
	public Matcher abs(String key, OP op, Number val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$abs", 1).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher ceiling(String key, OP op, Number val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$ceiling", 1).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher floor(String key, OP op, Number val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$floor", 1).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher strlen(String key, OP op, Number val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$strlen", 1).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher lower(String key, OP op, String val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$lower", 1).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher upper(String key, OP op, String val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$upper", 1).fluentPut(op.op, val));
		return this;
	}


	@Override
	public Matcher ltrim(String key, OP op, String val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$ltrim", 1).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher rtrim(String key, OP op, String val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$rtrim", 1).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher trim(String key, OP op, String val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$trim", 1).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher trim(String key, NType ntype, OP op, String val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$trim", 1).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher mod(String key, Number opv, OP op, Number val) {
		if (key == null)
			return this;
		// Here "$mod" holds the operand rather than 1: mod("n", 3, op, 0) yields "n": {"$mod": 3,
		// op.op: 0}. add, subtract, multiply and divide follow this form.
		fluentPut(key, new QLImpl(2).fluentPut("$mod", opv).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher add(String key, Number opv, OP op, Number val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$add", opv).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher subtract(String key, Number opv, OP op, Number val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$subtract", opv).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher multiply(String key, Number opv, OP op, Number val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$multiply", opv).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher divide(String key, Number opv, OP op, Number val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$divide", opv).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher stream(Object val, OP op, String key, Fn... fns) {
		QL result = new QLImpl(false);
		for (Fn fn : fns) {
			// Flag 1 stores 1, flag 2 the operand ov, flag 3 a two-element list of s1 and s2, and
			// flag 4 nvt. Any other flag adds nothing, and an Fn whose op repeats overwrites the
			// earlier entry.
			switch (fn.flag) {
			case 1:
				result.put(fn.op, 1);
				break;
			case 2:
				result.put(fn.op, fn.ov);
				break;
			case 3:
				result.put(fn.op, QList.init(fn.s1, fn.s2));
				break;
			case 4:
				result.put(fn.op, fn.nvt);
				break;
			}
		}

		// The comparison entry goes in after all function entries. The finished document replaces
		// any earlier condition on key.
		fluentPut(key, result.fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher substr(String key, Number pos, OP op, String val) {
		if (key == null)
			return this;
		fluentPut(key, new QLImpl(2).fluentPut("$substr", pos).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher substr(String key, Number pos, Number len, OP op, String val) {
		if (key == null)
			return this;
		// Position and length travel as a two-element list, e.g. "name": {"$substr": [0, 3],
		// op.op: "abc"}.
		fluentPut(key, new QLImpl(2).fluentPut("$substr", new QList().fluentAdd(pos).fluentAdd(len)).fluentPut(op.op, val));
		return this;
	}

	@Override
	public Matcher field(String keya, OP op, String keyb) {
		if (keya == null || keyb == null)
			return this;
		// Compares two fields of the same document: field("a", op, "b") yields "a": {op.op:
		// {"$field": "b"}}. If either key is null, nothing is added.
		fluentPut(keya, new QLImpl(1).fluentPut(op.op, new QLImpl(1).fluentPut("$field", keyb)));
		return this;
	}
	
	private Matcher regex(String key, String val, String option) {
		if (key == null)return this;
		// The single-letter option chosen by the public regex methods goes beside the pattern
		// under "$options". Unlike putValue, this stores a null pattern as is.
		fluentPut(key, new QLImpl(2).fluentPut("$regex", val).fluentPut("$options", option));
		return this;
	}

	@Override
	public Matcher regexi(String key, String val) {
		return regex(key, val, "i");
	}

	@Override
	public Matcher regexm(String key, String val) {
		return regex(key, val, "m");
	}


	@Override
	public Matcher regexx(String key, String val) {
		return regex(key, val, "x");
	}

	@Override
	public Matcher regexs(String key, String val) {
		return regex(key, val, "s");
	}
}
