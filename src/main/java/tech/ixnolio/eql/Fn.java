package tech.ixnolio.eql;

/**
 * One transform step for Matcher.stream. flag picks what is stored under op: 1 the marker 1, 2
 * the value ov, 3 the list [s1, s2], 4 the type name nvt.
 */
public class Fn {
	public final int flag;
	public final String op;
	public final Object ov;
	public final Number s1;
	public final Number s2;
	public final String nvt;

	private Fn(int flag, String op, Object ov, Number s1, Number s2, String nvt) {
		this.flag = flag;
		this.op = op;
		this.ov = ov;
		this.s1 = s1;
		this.s2 = s2;
		this.nvt = nvt;
	}

	/** e.g. of("$abs") gives "$abs":1 */
	public static Fn of(String op) {
		return new Fn(1, op, null, null, null, null);
	}

	/** e.g. of("$add", 5) gives "$add":5 */
	public static Fn of(String op, Object ov) {
		return new Fn(2, op, ov, null, null, null);
	}

	/** e.g. of("$substr", 0, 3) gives "$substr":[0,3] */
	public static Fn of(String op, Number s1, Number s2) {
		return new Fn(3, op, null, s1, s2, null);
	}

	/** e.g. of("$cast", NType.INT32) gives "$cast":"int32" */
	public static Fn of(String op, NType ntype) {
		return new Fn(4, op, null, null, null, ntype.stype);
	}
}
