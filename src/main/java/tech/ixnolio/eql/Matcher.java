/*
 * Builds a filter document one field condition at a time. Every method returns the Matcher, so
 * calls chain. Comparisons take an OP, transforms such as cast, abs or substr take the field,
 * their own argument, then the comparison, and stream lets several Fn steps run before one
 * comparison. The logic methods and(), not() and or() open a nested UItem, whose e() leads back to
 * this Matcher.
 */
package tech.ixnolio.eql;

/**
 * Filter document.
 */
public interface Matcher extends QL {
	/**
	 * The comparison is chosen by an OP, and that OP's text is what is written under key.
	 */
	Matcher put(OP op, String key, Number val);

	@Override
	Matcher put(String key, Object v);

	@Override
	Matcher oid(String id);

	Matcher gt(String key, Object val);

	Matcher gte(String key, Object val);

	Matcher lt(String key, Object val);

	Matcher lte(String key, Object val);

	Matcher ne(String key, Object val);

	Matcher et(String key, Object val);

	Matcher mod(String key, Number val1, Number val2);

	Matcher in(String key, Object... val);

	Matcher nin(String key, Object... val);

	Matcher all(String key, Object... val);

	Matcher isNull(String key);

	Matcher isNotNull(String key);

	Matcher exists(String key);

	Matcher notExists(String key);

	Matcher expand(String key);

	Matcher and(QL... cond);

	Matcher not(QL... cond);

	Matcher or(QL... cond);

	/**
	 * Opens a nested item. Fill it with put, then call e() to continue the chain on this Matcher.
	 */
	UItem<Matcher> and();

	UItem<Matcher> not();

	UItem<Matcher> or();

	Matcher elemMatch(String key, QL... cond);

	Matcher size(String key, OP op, Number size);

	Matcher cast(String key, NType ntype, OP op, Object val);

	Matcher type(String key, NType ntype);

	Matcher abs(String key, OP op, Number val);

	Matcher ceiling(String key, OP op, Number val);

	Matcher floor(String key, OP op, Number val);

	Matcher strlen(String key, OP op, Number val);

	Matcher lower(String key, OP op, String val);

	Matcher upper(String key, OP op, String val);

	Matcher ltrim(String key, OP op, String val);

	Matcher rtrim(String key, OP op, String val);

	Matcher trim(String key, OP op, String val);

	Matcher trim(String key, NType ntype, OP op, String val);

	Matcher mod(String key, Number opv, OP op, Number val);

	Matcher add(String key, Number opv, OP op, Number val);

	Matcher subtract(String key, Number opv, OP op, Number val);

	Matcher multiply(String key, Number opv, OP op, Number val);

	Matcher divide(String key, Number opv, OP op, Number val);

	/**
	 * The Fn steps are applied to key in the order given, then the result is compared with val by
	 * op. Each Fn's flag decides what is stored for its step.
	 */
	Matcher stream(Object val, OP op, String key, Fn... fns);

	Matcher substr(String key, Number pos, OP op, String val);

	Matcher substr(String key, Number pos, Number len, OP op, String val);

	Matcher field(String keya, OP op, String keyb);

	Matcher regexi(String key, String val);

	Matcher regexm(String key, String val);

	Matcher regexx(String key, String val);

	Matcher regexs(String key, String val);
}
