package tech.ixnolio.eql;

/**
 * Comparison operators; op is the text written into the document.
 */
public enum OP {
	ET("$et"), NE("$ne"), GT("$gt"), GTE("$gte"), LT("$lt"), LTE("$lte");

	public final String op;

	OP(String op) {
		this.op = op;
	}
}
