/*
 * Builds an update document. Most operators come in two forms: one takes a finished QL item, and
 * the other takes no argument and opens a UItem<Modifier>, whose e() leads back to this Modifier
 * for further calls.
 */
package tech.ixnolio.eql;

import java.util.Map;

/**
 * Update document.
 */
public interface Modifier extends QL {
	Modifier inc(String key);

	Modifier inc(String... key);

	Modifier inc(String key, Integer num);

	Modifier inc(Map<String, Integer> val);

	Modifier inc(QL item);

	UItem<Modifier> inc();

	Modifier set(QL item);

	Modifier unset(QL item);

	Modifier addtoset(QL item);

	Modifier pop(QL item);

	Modifier pull(QL item);

	UItem<Modifier> set();

	UItem<Modifier> unset();

	UItem<Modifier> addtoset();

	UItem<Modifier> pop();

	UItem<Modifier> pull();

	UItem<Modifier> pullAll();

	UItem<Modifier> pullBy();

	UItem<Modifier> pullAllBy();

	UItem<Modifier> push();

	UItem<Modifier> pushAll();

	UItem<Modifier> replace();
}
