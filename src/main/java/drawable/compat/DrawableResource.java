/*
 * Wraps a Drawable as a Glide resource: get hands out a new drawable built from the wrapped one's
 * constant state, and initialize prepares the underlying bitmap before it is drawn.
 */
package drawable.compat;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

public abstract class DrawableResource<T extends Drawable> implements Resource<T>, Initializable {

    protected final T drawable;

    public DrawableResource(T drawable) {
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    @Override
    public void initialize() {
        final Bitmap bitmap;
        // Only bitmap and GIF drawables have a bitmap to prepare, the GIF through its first frame;
        // any other type returns without doing anything.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) this.drawable).getBitmap();
        } else if (drawable instanceof GifDrawable) {
            bitmap = ((GifDrawable) this.drawable).getFirstFrame();
        } else {
            return;
        }
        bitmap.prepareToDraw();
    }

    @SuppressWarnings("unchecked")
    @Override
    public final T get() {
        final Drawable.ConstantState constantState = drawable.getConstantState();
        // Without a constant state no new drawable can be made, so the wrapped instance itself is
        // returned and shared by every caller.
        if (constantState == null) return this.drawable;
        // Each call builds a separate drawable from the shared constant state, so callers get
        // their own instance.
        return (T) constantState.newDrawable();
    }

}
