/*
 * Glide transformation that returns each resource unchanged and adds nothing to the disk cache
 * key, shared as a single instance.
 */
package app.resource;

import android.content.Context;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

public final class IdentityTransformation<T> implements Transformation<T> {
	private static final Transformation<?> INSTANCE = new IdentityTransformation<>();
	
	private IdentityTransformation() {
	}
	
	@SuppressWarnings("unchecked")
	public static <T> IdentityTransformation<T> getInstance() {
		// The unchecked cast works for every T because the instance holds no state and only hands
		// back its input.
		return (IdentityTransformation<T>)INSTANCE;
	}
	
	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
	}
	
	@Override
	public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
		return resource;
	}
}
