/*
 * Glide Resource that wraps one non-null object in memory, counts it as size 1 and has nothing to
 * release on recycle.
 */
package app.resource;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ObjectResource<T> implements Resource<T> {
	protected final T value;
	
	public ObjectResource(T object) {
		value = Preconditions.checkNotNull(object);
	}
	
	@Override
	public final int getSize() {
		return 1;
	}
	
	@Override
	public Class<T> getResourceClass() {
		// Reports the runtime class of the wrapped value, which may be a subclass of T.
		return (Class<T>)value.getClass();
	}
	
	@Override
	public void recycle() {
	}
	
	@Override
	public final T get() {
		return value;
	}
}
