/*
 * Builds a projection document. select and unselect name the fields to keep or to drop. Every
 * other method names one field and a function applied to it, some with a position, a length or a
 * type. Every method returns the Selector, so calls chain.
 */
package tech.ixnolio.eql;

/**
 * Projection document.
 */
public interface Selector extends QL {
	Selector select(String... key);

	Selector select(String key, Object val);

	Selector unselect(String... key);

	Selector elemMatch(String key, QL... cond);

	Selector elemMatchOne(String key, QL... cond);

	Selector abs(String key);

	Selector ceiling(String key);

	Selector floor(String key);

	Selector mod(String key, Number val);

	Selector add(String key, Number val);

	Selector subtract(String key, Number val);

	Selector multiply(String key, Number val);

	Selector divide(String key, Number val);

	Selector substr(String key, Number pos);

	Selector substr(String key, Number pos, Number len);

	Selector slice(String key, Number pos);

	Selector slice(String key, Number pos, Number len);

	Selector strlen(String key);

	Selector lower(String key);

	Selector upper(String key);

	Selector ltrim(String key);

	Selector rtrim(String key);

	Selector trim(String key);

	Selector cast(String key, NType ntype);

	Selector size(String key);

	Selector type(String key);
}
