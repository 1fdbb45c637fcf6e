/*
 * Wraps a view's context in a ContextThemeWrapper for the materialThemeOverlay style, resolved
 * from the view attributes and default style. Any android:theme or app theme set in those
 * attributes is then applied on top. wrapWithStyle is the entry point, and each private resolver
 * reads one TypedArray and recycles it.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeContextHelper {

    /**
     * The order matters: index 0 is read as android:theme and index 1 as R.attr.theme in
     * resolveThemeStyleId.
     */
    private static final int[] themeAttrs = { android.R.attr.theme, R.attr.theme };

    /**
     * There is a single entry, so resolveStyleResId reads index 0.
     */
    private static final int[] styleAttrs = { R.attr.materialThemeOverlay };

    @SuppressWarnings("ResourceType")
    private static int resolveThemeStyleId(Context context, AttributeSet attributeSet) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, themeAttrs);
        int themeId = a.getResourceId(0, 0);
        int appThemeId = a.getResourceId(1, 0);
        a.recycle();

        // android:theme takes precedence over the app theme attribute, and 0 means neither is set.
        return themeId != 0 ? themeId : appThemeId;
    }

    @SuppressWarnings("ResourceType")
    private static int resolveStyleResId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // Passing defStyleAttr and defStyleRes lets the overlay come from the default style when
        // the attributes do not set it.
        TypedArray a = context.obtainStyledAttributes(attributeSet, styleAttrs, defStyleAttr, defStyleRes);

        int styleResId = a.getResourceId(0, 0);
        a.recycle();

        return styleResId;
    }

    public static Context wrapWithStyle(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int styleResId = resolveStyleResId(context, attributeSet, defStyleAttr, defStyleRes);

        // A ContextThemeWrapper already themed with styleResId is returned as is, so the context
        // is not wrapped twice for the same style.
        boolean rewrap = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == styleResId;
        if (styleResId != 0 && !rewrap) {
            Context themedContext = new ContextThemeWrapper(context, styleResId);

            // The theme is read from the original context's attributes and applied with
            // force=true, so its values override those of the overlay.
            int themeResId = resolveThemeStyleId(context, attributeSet);
            if (themeResId != 0) {
                themedContext.getTheme().applyStyle(themeResId, true);
            }
            return themedContext;
        }

        // The context is returned unchanged when no overlay resolves (id 0) or when it already
        // carries this overlay.
        return context;
    }
}
