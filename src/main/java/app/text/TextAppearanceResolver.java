package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

/**
 * Utility class to resolve a {@link TypedArray} for text appearance related attributes.
 */
public class TextAppearanceResolver {
    /**
     * Prefers a resource reference resolved through AppCompatResources, then falls back to the
     * array's own lookup. Returns null when the attribute is undefined.
     */
    public static ColorStateList resolveColorStateList(
            Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            final int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        // On API 15 and lower a plain color is read with getColor and -1 as the "absent" marker.
        // -1 is also opaque white (0xFFFFFFFF), so a white value falls through to
        // getColorStateList.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            final int value = a.getColor(index, -1);
            if (value != -1) {
                return ColorStateList.valueOf(value);
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * Same resolution order as resolveColorStateList, but for a TintTypedArray.
     */
    public static ColorStateList resolveColorStateListCompat(
            Context context, TintTypedArray a, int index) {
        if (a.hasValue(index)) {
            final int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            final int value = a.getColor(index, -1);
            if (value != -1) {
                return ColorStateList.valueOf(value);
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * Resolves a dimension value based on the type of value it is. If it is a theme
     * attribute reference it is resolved through the theme, otherwise it is read directly.
     *
     * @param context Context to resolve the attribute.
     * @param a TypedArray to resolve the dimension from.
     * @param index Index of the attribute.
     * @param defaultValue Value returned when the dimension is not defined.
     *
     * @return The resolved value.
     */
    public static int resolveDimensionPixelSize(Context context, TypedArray a, int index, int defaultValue) {
        TypedValue value = new TypedValue();
        // Only a theme attribute reference is redirected. For TYPE_ATTRIBUTE, value.data holds the
        // attribute id to look up in the theme.
        if (a.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray resolvedA =
                    context
                            .getTheme()
                            .obtainStyledAttributes(new int[] {value.data});
            int dimension = resolvedA.getDimensionPixelSize(0, defaultValue);
            // The temporary array is recycled before returning, so nothing may read from it
            // afterwards.
            resolvedA.recycle();
            return dimension;
        }
        return a.getDimensionPixelSize(index, defaultValue);
    }

    /**
     * Resolves a drawable resource value based on the drawable resource id.
     *
     * @param context Context to resolve the attribute.
     * @param a TypedArray to resolve the drawable from.
     * @param index Index of the attribute.
     *
     * @return The resolved drawable value.
     */
    public static Drawable resolveDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable value = AppCompatResources.getDrawable(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }

        return a.getDrawable(index);
    }

    /**
     * Picks index when it has a value, otherwise fallbackIndex. The fallback is returned without
     * checking whether it has a value itself.
     */
    static int resolveAttributeIndex(TypedArray a, int index, int fallbackIndex) {
        return a.hasValue(index) ? index : fallbackIndex;
    }

    /**
     * Returns null when the attribute is unset or is not a resource reference (id 0).
     */
    public static TextAppearance createTextAppearance(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }

    /**
     * Inclusive thresholds: fontScale 1.3 counts as large, and 2.0 counts as both large and huge.
     */
    public static boolean isFontScaleLarge(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isFontScaleHuge(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2f;
    }
}
