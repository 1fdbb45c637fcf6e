/*
 * Wraps a non-null Drawable as a Glide Resource and estimates its memory size at four bytes per
 * intrinsic pixel.
 */
package drawable.compat;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class DefaultDrawableResource extends DrawableResource<Drawable> {

    private DefaultDrawableResource(Drawable drawable) {
        super(drawable);
    }

    /**
     * A null drawable yields null rather than a wrapper.
     */
    static Resource<Drawable> create(Drawable drawable) {
        if (drawable != null) {
            return new DefaultDrawableResource(drawable);
        }
        return null;
    }

    @Override
    public int getSize() {
        // Android reports -1 for a missing intrinsic dimension, so the product can be negative;
        // max keeps the size at least 1, e.g. 10x20 gives 800.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public void recycle() {

    }

    @Override
    public Class<Drawable> getResourceClass() {
        //noinspection unchecked
        return (Class<Drawable>) drawable.getClass();
    }

}
