/*
 * Interface with two callbacks that take an Android Context. One receives a GlideBuilder to set
 * options; the other receives the Glide instance and its Registry.
 */
package glide.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

/**
 * Applies options and registers components for Glide.
 */
@Deprecated
public interface LegacyGlideModule {

    void applyOptions(Context context, GlideBuilder builder);

    void registerComponents(Context context, Glide glide, Registry registry);
}
