/*
 * Builds an aggregation group stage. The constructor places one inner document under "$group" and
 * sets its "_id" from the key fields. Each accumulator method then adds one output field to that
 * same inner document. Every accumulator rejects an empty output name, turns the source field into
 * a "$"-prefixed reference through kname, and returns this so calls chain. If an output name is
 * used twice, only the last accumulator is kept.
 */
package tech.ixnolio.eql;

import tech.ixnolio.util.TL;

public class GroupByImpl extends QLImpl implements GroupBy{
	/**
	 * This object is placed under "$group" in the constructor, and accumulators are added to it
	 * afterwards, so it must stay the same object for the life of the builder.
	 */
	private QL group = new QLImpl();
	
	public GroupByImpl(String... key) {
		super(false);
		fluentPut("$group", group);
		// With no keys "_id" is left unset. One key city gives "_id": "$city". Keys city and state
		// give "_id": {"city": "$city", "state": "$state"}.
		switch (key.length) {
		case 0:break;
		case 1:group.fluentPut("_id", "$"+key[0]);break;
		default: 
			QL idFields = new QLImpl();
			for (String k : key) {
				idFields.fluentPut(k, "$"+k);
			}
			group.fluentPut("_id", idFields);
			break;
		}
	}
	
	@Override
	public GroupBy distinct(String key) {
		// The field name doubles as the output name, so distinct("tags") adds "tags":
		// {"$addtoset": "$tags"}.
		return distinct(key, key);
	}
	
	/**
	 * Turns a field name into a field reference by prefixing "$". It throws on a null or empty key.
	 */
	private String kname(String key){
		if (TL.isEmpty(key)) {
			throw new RuntimeException("key can't empty.");
		}
		return "$"+key;
	}
	
	@Override
	public GroupBy distinct(String name, String key) {
		if (TL.isEmpty(name)) {
			throw new RuntimeException("name can't empty.");
		}
		group.fluentPut(name, QLImpl.init("$addtoset", kname(key)));
		return this;
	}
	
	@Override
	public GroupBy first(String name, String key) {
		if (TL.isEmpty(name)) {
			throw new RuntimeException("name can't empty.");
		}
		//"totalSaleAmount": { "$first": "$subtotalPrice" }
		group.fluentPut(name, QLImpl.init("$first", kname(key)));
		return this;
	}
	
	
	@Override
	public GroupBy last(String name, String key) {
		if (TL.isEmpty(name)) {
			throw new RuntimeException("name can't empty.");
		}
		//"totalSaleAmount": { "$last": "$subtotalPrice" }
		group.fluentPut(name, QLImpl.init("$last", kname(key)));
		return this;
	}
	
	@Override
	public GroupBy max(String name, String key) {
		if (TL.isEmpty(name)) {
			throw new RuntimeException("name can't empty.");
		}
		//"totalSaleAmount": { "$max": "$total" }
		group.fluentPut(name, QLImpl.init("$max", kname(key)));
		return this;
	}
	
	@Override
	public GroupBy min(String name, String key) {
		if (TL.isEmpty(name)) {
			throw new RuntimeException("name can't empty.");
		}
		//"totalSaleAmount": { "$min": "$total" }
		group.fluentPut(name, QLImpl.init("$min", kname(key)));
		return this;
	}
	
	@Override
	public GroupBy avg(String name, String key) {
		if (TL.isEmpty(name)) {
			throw new RuntimeException("name can't empty.");
		}
		//"averageQuantity": { "$avg": "$quantity" }
		group.fluentPut(name, QLImpl.init("$avg", kname(key)));
		return this;
	}
	
	@Override
	public GroupBy push(String name, String key) {
		if (TL.isEmpty(name)) {
			throw new RuntimeException("name can't empty.");
		}
		group.fluentPut(name, QLImpl.init("$push", kname(key)));
		return this;
	}
	
	@Override
	public GroupBy sum(String name, String key) {
		if (TL.isEmpty(name)) {
			throw new RuntimeException("name can't empty.");
		}
		
		group.fluentPut(name, QLImpl.init("$sum", kname(key)));
		return this;
	}

	@Override
	public GroupBy count(String name, String key) {
		if (TL.isEmpty(name)) {
			throw new RuntimeException("name can't empty.");
		}
		
		// Like sum, count is given the field reference: count("n", "qty") adds "n": {"$count":
		// "$qty"}.
		group.fluentPut(name, QLImpl.init("$count", kname(key)));
		return this;
	}

}
