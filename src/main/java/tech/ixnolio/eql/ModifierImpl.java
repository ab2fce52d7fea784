/*
 * Builds an update document whose top-level keys are update operators such as "$inc" and "$set".
 * Each operator method puts its argument under that key and returns this. A second call to the
 * same operator replaces the earlier contents rather than merging with them. The no-argument forms
 * store a fresh UItemImpl and return it, so the caller fills in fields there and calls e() to get
 * this modifier back.
 */
package tech.ixnolio.eql;

import java.util.HashMap;
import java.util.Map;

public class ModifierImpl extends QLImpl implements Modifier{

	public ModifierImpl(int initialCapacity) {
		super(initialCapacity);
	}

	public ModifierImpl() {
	}

	public ModifierImpl(Map map) {
		super(map);
	}

	@Override
	public Modifier inc(String key) {
		// The string-based inc forms all build a name-to-amount map and defer to inc(Map). A
		// single key gives "$inc": {"key": 1}.
		Map<String, Integer> values = new HashMap<>();
		values.put(key, 1);
		return inc(values);
	}

	@Override
	public Modifier inc(String... key) {		
		Map<String, Integer> values = new HashMap<>();
		// Repeated names collapse in the map, so inc("a", "a") yields "a": 1, not 2.
		for (String k : key) {
			values.put(k, 1);
		}
		return inc(values);
	}

	@Override
	public Modifier inc(String key, Integer num) {
		Map<String, Integer> values = new HashMap<>();
		values.put(key, num);
		return inc(values);
	}

	@Override
	public Modifier inc(Map<String, Integer> val) {
		// The entries are copied into a new document, in the map's iteration order. Later changes
		// to the caller's map do not reach this update.
		fluentPut("$inc", new QLImpl().fluentPutAll(val));
		return this;
	}

	@Override
	public Modifier inc(QL item) {
		fluentPut("$inc", item);
		return this;
	}

	@Override
	public UItem<Modifier> inc() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$inc", item);
		return item;
	}

	@Override
	public Modifier set(QL item) {
		fluentPut("$set", item);
		return this;
	}

	@Override
	public Modifier unset(QL item) {
		fluentPut("$unset", item);
		return this;
	}

	@Override
	public Modifier addtoset(QL item) {
		fluentPut("$addtoset", item);
		return this;
	}

	@Override
	public Modifier pop(QL item) {
		fluentPut("$pop", item);
		return this;
	}

	@Override
	public Modifier pull(QL item) {
		fluentPut("$pull", item);
		return this;
	}

	@Override
	public UItem<Modifier> set() {		
		UItem<Modifier> item = new UItemImpl<>(this);
		fluentPut("$set", item);
		return item;
	}

	@Override
	public UItem<Modifier> unset() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$unset", item);
		return item;
	}

	@Override
	public UItem<Modifier> addtoset() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$addtoset", item);
		return item;
	}

	@Override
	public UItem<Modifier> pop() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$pop", item);
		return item;
	}

	@Override
	public UItem<Modifier> pull() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$pull", item);
		return item;
	}

	@Override
	public UItem<Modifier> pullAll() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$pull_all", item);
		return item;
	}

	@Override
	public UItem<Modifier> pullBy() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$pull_by", item);
		return item;
	}

	@Override
	public UItem<Modifier> pullAllBy() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$pull_all_by", item);
		return item;
	}

	@Override
	public UItem<Modifier> push() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$push", item);
		return item;
	}

	@Override
	public UItem<Modifier> pushAll() {
		UItem item = new UItemImpl<>(this);
		fluentPut("$push_all", item);
		return item;
	}

	@Override
	public UItem<Modifier> replace() {		
		UItem item = new UItemImpl<>(this);
		fluentPut("$replace", item);
		return item;
	}	
}
