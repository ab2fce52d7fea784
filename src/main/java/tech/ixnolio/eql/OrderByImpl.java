package tech.ixnolio.eql;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrderByImpl extends QLImpl implements OrderBy{
	
	/**
	 * LinkedHashMap keeps call order, which becomes the sort priority order.
	 */
	private Map sort = new LinkedHashMap();
	
	public OrderByImpl(int initialCapacity) {
		super(initialCapacity);
		put("$sort", sort);
	}

	public OrderByImpl() {
		put("$sort", sort);
	}

	public OrderByImpl(Map map) {
		// The keys are copied into sort, so later asc and desc calls reach the document.
		if (map != null)
			sort.putAll(map);
		put("$sort", map == null ? null : sort);
	}

	@Override
	public OrderBy asc(String... keys) {
		for (String k : keys) {
			sort.put(k, 1);
		}
		return this;
	}
	@Override
	public OrderBy desc(String... keys) {
		for (String k : keys) {
			// Descending is -1 and ascending is 1. A key passed to both keeps the last direction
			// but its first position.
			sort.put(k, -1);
		}
		return this;
	}
}
