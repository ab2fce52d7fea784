/*
 * Checks the QLImpl and GroupByImpl builders by the text form of the documents they produce. The
 * json helper drops every space, so the expected strings are compact. Those strings also fix key
 * order, which follows the order of the calls. Separate tests cover matcher logic, transforms,
 * null and repeat handling, modifiers, selectors with sort orders, $group stages, and the factory
 * methods.
 */
package tech.ixnolio.eql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Collections;

import org.bson.types.ObjectId;
import org.junit.Test;

public class EqlTest {

	private static String json(Object o) {
		// The spaces inside values are removed as well, so the expected values contain none.
		return o.toString().replace(" ", "");
	}

	@Test
	public void matcherComparisonsListsAndLogic() {
		Matcher m = QLImpl.matcher().gt("age", 18).put(OP.LTE, "score", 90).ne("name", "x")
				.in("city", "a", "b").nin("n", 1).all("tags", "t").isNull("d").exists("e").expand("arr")
				.and(QLImpl.init("k", 1), QLImpl.init("j", 2));
		// Every put on the opened item lands in one element of the $or list. This is why x and y
		// share one object, and e() then continues on m.
		UItem<Matcher> or = m.or();
		or.put("x", 1);
		m = or.put("y", 2).e().not().put("z", 3).e().elemMatch("items", QLImpl.init("q", 1));
		assertEquals("{\"age\":{\"$gt\":18},\"score\":{\"$lte\":90},\"name\":{\"$ne\":\"x\"},"
				+ "\"city\":{\"$in\":[\"a\",\"b\"]},\"n\":{\"$nin\":[1]},\"tags\":{\"$all\":[\"t\"]},"
				+ "\"d\":{\"$isnull\":1},\"e\":{\"$exists\":1},\"arr\":{\"$expand\":1},"
				+ "\"$and\":[{\"k\":1},{\"j\":2}],\"$or\":[{\"x\":1,\"y\":2}],\"$not\":[{\"z\":3}],"
				+ "\"items\":{\"$elemMatch\":[{\"q\":1}]}}", json(m));
		// a second and() or and(QL...) adds to the list
		assertEquals("{\"$and\":[{\"k\":1},{\"j\":2},{\"i\":3}]}",
				json(QLImpl.matcher().and(QLImpl.init("k", 1)).and().put("j", 2).e().and().put("i", 3).e()));
	}

	@Test
	public void matcherTransformsAndStream() {
		Matcher m = QLImpl.matcher().size("tags", OP.GT, 2).cast("a", NType.INT32, OP.ET, 5)
				.type("b", NType.STRING).abs("c", OP.LT, 3).divide("d", 2, OP.GTE, 4)
				.substr("s", 1, 2, OP.ET, "bc").field("x", OP.GT, "y").regexi("r", "^a");
		// Each transform writes its own operator before the comparison under the same field.
		// Examples are $size:1 before $gt:2, and $cast with the type name before $et.
		assertEquals("{\"tags\":{\"$size\":1,\"$gt\":2},\"a\":{\"$cast\":\"int32\",\"$et\":5},"
				+ "\"b\":{\"$type\":2,\"$et\":\"string\"},\"c\":{\"$abs\":1,\"$lt\":3},"
				+ "\"d\":{\"$divide\":2,\"$gte\":4},\"s\":{\"$substr\":[1,2],\"$et\":\"bc\"},"
				+ "\"x\":{\"$gt\":{\"$field\":\"y\"}},\"r\":{\"$regex\":\"^a\",\"$options\":\"i\"}}", json(m));
		// steps keep their order and the comparison comes last
		m = QLImpl.matcher().stream(3, OP.GT, "n", Fn.of("$substr", 0, 3), Fn.of("$add", 2), Fn.of("$cast", NType.INT64),
				Fn.of("$abs"));
		// The four Fn kinds show up in the order given: a list for $substr, a value for $add, a
		// type name for $cast and the marker 1 for $abs. The comparison $gt comes last.
		assertEquals("{\"n\":{\"$substr\":[0,3],\"$add\":2,\"$cast\":\"int64\",\"$abs\":1,\"$gt\":3}}", json(m));
	}

	@Test
	public void matcherReplacesAndSkipsNulls() {
		// A second condition on the same key replaces the first: gt then lt on a keeps only $lt:5,
		// and isNull then isNotNull gives $isnull:0. Calls with a null key or a null value add
		// nothing, so c, d and e are absent.
		Matcher m = QLImpl.matcher().gt("a", 1).lt("a", 5).isNull("b").isNotNull("b")
				.gt("c", null).put(OP.GT, null, 1).put(OP.GT, "d", null).size(null, OP.GT, 1).field("e", OP.GT, null);
		assertEquals("{\"a\":{\"$lt\":5},\"b\":{\"$isnull\":0}}", json(m));
	}

	@Test
	public void modifierForms() {
		Modifier m = QLImpl.modifier().inc("a", "b").set(QLImpl.init("s", 1)).unset(QLImpl.init("u", ""))
				.addtoset(QLImpl.init("t", 1)).pop(QLImpl.init("p", 1)).pull(QLImpl.init("q", 2))
				.push().put("arr", 1).e().pullAll().put("pa", 2).e().replace().put("r", 3).e();
		// The pullAll item is written as "$pull_all".
		assertEquals("{\"$inc\":{\"a\":1,\"b\":1},\"$set\":{\"s\":1},\"$unset\":{\"u\":\"\"},\"$addtoset\":{\"t\":1},"
				+ "\"$pop\":{\"p\":1},\"$pull\":{\"q\":2},\"$push\":{\"arr\":1},\"$pull_all\":{\"pa\":2},"
				+ "\"$replace\":{\"r\":3}}", json(m));
		// each operator keeps only its last call
		assertEquals("{\"$inc\":{\"c\":5}}", json(QLImpl.modifier().inc("a").inc("c", 5)));
		// inc with a map stores the map's entries under $inc.
		assertEquals("{\"$inc\":{\"m\":2}}", json(QLImpl.modifier().inc(Collections.singletonMap("m", 2))));
		assertEquals("{\"$inc\":{\"q\":1},\"$set\":{\"s\":2}}",
				json(QLImpl.modifier().inc(QLImpl.init("q", 1)).set().put("s", 2).e()));
	}

	@Test
	public void selectorAndOrderBy() {
		// select writes $include 1 and unselect writes $include 0. substr with a position and a
		// length gives a two-element list.
		Selector s = QLImpl.selector("a", "b").unselect("c").substr("d", 0, 3).cast("e", NType.DOUBLE).slice("f", 1);
		assertEquals("{\"a\":{\"$include\":1},\"b\":{\"$include\":1},\"c\":{\"$include\":0},"
				+ "\"d\":{\"$substr\":[0,3]},\"e\":{\"$cast\":\"double\"},\"f\":{\"$slice\":1}}", json(s));
		// call order is the sort priority; a key given twice keeps its first place
		assertEquals("{\"$sort\":{\"b\":1,\"a\":-1,\"c\":-1}}", json(QLImpl.orderby().asc("b").desc("a").asc("c").desc("c")));
		// A sort seeded from a map keeps its keys first, and later calls are appended after them.
		assertEquals("{\"$sort\":{\"a\":1,\"b\":-1}}", json(QLImpl.orderby(Collections.singletonMap("a", 1)).desc("b")));
	}

	@Test
	public void groupByKeysAndAccumulators() {
		// A group built with no key has no _id.
		assertEquals("{\"$group\":{\"n\":{\"$count\":\"$x\"}}}", json(new GroupByImpl().count("n", "x")));
		// distinct with one argument uses the key as the output name and writes $addtoset.
		assertEquals("{\"$group\":{\"_id\":\"$city\",\"total\":{\"$sum\":\"$amt\"},\"city\":{\"$addtoset\":\"$city\"}}}",
				json(new GroupByImpl("city").sum("total", "amt").distinct("city")));
		// Two group keys make _id an object that maps each key to its "$key" reference.
		GroupBy g = new GroupByImpl("a", "b").avg("v", "x").min("lo", "x").max("hi", "x").first("f", "x")
				.last("l", "x").push("all", "x").distinct("d", "x");
		assertEquals("{\"$group\":{\"_id\":{\"a\":\"$a\",\"b\":\"$b\"},\"v\":{\"$avg\":\"$x\"},\"lo\":{\"$min\":\"$x\"},"
				+ "\"hi\":{\"$max\":\"$x\"},\"f\":{\"$first\":\"$x\"},\"l\":{\"$last\":\"$x\"},\"all\":{\"$push\":\"$x\"},"
				+ "\"d\":{\"$addtoset\":\"$x\"}}}", json(g));
		// An empty name or a null key is refused with a RuntimeException whose message names the
		// empty part.
		assertEquals("name can't empty.", assertThrows(RuntimeException.class, () -> new GroupByImpl().sum("", "x")).getMessage());
		assertEquals("key can't empty.", assertThrows(RuntimeException.class, () -> new GroupByImpl().max("m", null)).getMessage());
	}

	@Test
	public void factories() {
		String id = new ObjectId().toString();
		// A one-argument string is parsed as an ObjectId and stored under _id. Text that is not an
		// id fails with IllegalArgumentException.
		assertEquals(new ObjectId(id), QLImpl.matcher(id).get("_id"));
		assertThrows(IllegalArgumentException.class, () -> QLImpl.matcher("not-an-id"));
		assertEquals("{\"k\":\"v\"}", json(QLImpl.matcher("k", "v")));
		// put with several values stores them as one list.
		assertEquals("{\"k\":[1,2,3]}", json(QLImpl.init().put("k", 1, 2, 3)));
		assertEquals("{\"idx\":\"\"}", json(QLImpl.hint(Collections.singletonMap("idx", ""))));
		// A null map gives an empty document rather than an error.
		assertEquals("{}", json(QLImpl.init(null)));
		assertEquals("{}", json(QLImpl.matcher((java.util.Map) null)));
	}
}
