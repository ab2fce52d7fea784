/*
 * A QL document with no added behaviour, returned by the hint factories in QLImpl.
 */
package tech.ixnolio.eql;

import java.util.Map;

public class HintImpl extends QLImpl implements Hint{

	public HintImpl(int initialCapacity) {
		super(initialCapacity);
	}

	public HintImpl() {
	}

	public HintImpl(Map map) {
		super(map);
	}
	
}
