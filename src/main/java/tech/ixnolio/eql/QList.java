package tech.ixnolio.eql;

import java.util.Arrays;
import java.util.Collection;

import org.bson.types.BasicBSONList;

/**
 * List value stored by the builders, sent as a BSON array.
 */
public class QList extends BasicBSONList {
	public QList() {
	}

	public QList(int size) {
		ensureCapacity(size);
	}

	public static QList init(Object... values) {
		return new QList(values.length).fluentAddAll(Arrays.asList(values));
	}

	public QList fluentAdd(Object v) {
		add(v);
		return this;
	}

	public QList fluentAddAll(Collection c) {
		addAll(c);
		return this;
	}
}
