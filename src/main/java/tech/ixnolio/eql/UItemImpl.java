/*
 * A nested document that keeps the builder that created it: put chains on the item, and e()
 * returns to that builder.
 */
package tech.ixnolio.eql;

public class UItemImpl<T> extends QLImpl implements UItem<T> {
	
	private final T ref;  
    
	public UItemImpl(T t) {  
		ref = t;  
	}    
    
	@Override  
	public UItem<T> put(String key, Object val) {  
		super.put(key, val);  
        return this;  
	}  
	  
    @Override  
	public T e() {  
        return ref;  
	}  
}
