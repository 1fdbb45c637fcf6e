package glide.module;

import android.content.Context;

import com.bumptech.glide.i_2;

/**
 * Applies options and registers components for Glide.
 */
@Deprecated
public interface LegacyGlideModule {

    /**
     * Options are set through the builder. Components are added separately in registerComponents.
     */
    void applyOptions(Context context, com.bumptech.glide.c_2 builder);

    void registerComponents(Context context, com.bumptech.glide.b_2 glide, i_2 registry);
}
