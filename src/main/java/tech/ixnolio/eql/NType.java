package tech.ixnolio.eql;

/**
 * BSON type names used by "$cast" and "$type"; stype is the name written into the document.
 */
public enum NType {
	INT32("int32"), INT64("int64"), DOUBLE("double"), STRING("string"), BOOL("bool"),
	DATE("date"), TIMESTAMP("timestamp"), OID("oid"), OBJECT("object"), ARRAY("array"), NULL("null");

	public final String stype;

	NType(String stype) {
		this.stype = stype;
	}
}
