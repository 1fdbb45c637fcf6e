package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import j.d_2;

import app.resources.b_2;

public class ThemeContextHelper {

    /**
     * The order matters: index 0 is read as android:theme and index 1 as b_2.P in
     * resolveThemeStyleId.
     */
    private static final int[] themeAttrs = { android.R.attr.theme, b_2.P };

    private static final int[] styleAttrs = { b_2.z };

    @SuppressWarnings("ResourceType")
    private static int resolveThemeStyleId(Context context, AttributeSet attributeSet) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, themeAttrs);
        int themeId = a.getResourceId(0, 0);
        int themeOverlay = a.getResourceId(1, 0);
        a.recycle();

        // android:theme wins when both are set; 0 means neither attribute resolved to a resource.
        return themeId != 0 ? themeId : themeOverlay;
    }

    @SuppressWarnings("ResourceType")
    private static int resolveStyleResId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, styleAttrs, defStyleAttr, defStyleRes);

        int styleResId = a.getResourceId(0, 0);
        a.recycle();

        return styleResId;
    }

    public static Context wrapWithStyle(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int styleResId = resolveStyleResId(context, attributeSet, defStyleAttr, defStyleRes);

        // A d_2 whose c() already equals styleResId is returned as is, so the context is not
        // wrapped twice for the same style.
        boolean rewrap = context instanceof d_2 && ((d_2)context).c() == styleResId;
        if (styleResId != 0 && !rewrap) {
            Context themedContext = new d_2(context, styleResId);

            // Resolved against the incoming context's attributes, not the new wrapper.
            int themeResId = resolveThemeStyleId(context, attributeSet);
            if (themeResId != 0) {
                // force=true lets these theme values override ones the style already put in the
                // theme.
                themedContext.getTheme().applyStyle(themeResId, true);
            }
            return themedContext;
        }

        return context;
    }
}
