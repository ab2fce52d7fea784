package tech.ixnolio.eql;

/**
 * Nested item of a builder; e() returns the builder it belongs to.
 */
public interface UItem<T> extends QL {
	@Override
	UItem<T> put(String key, Object val);

	T e();
}
