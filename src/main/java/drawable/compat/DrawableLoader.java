/*
 * Loads a drawable by id through AppCompatResources first, wrapping the context in a given theme,
 * then falls back to ResourcesCompat with that theme or themeContext's own. A NoClassDefFoundError
 * turns the AppCompat path off for every later call in the process.
 */
package drawable.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public final class DrawableLoader {

    private static volatile boolean vectorEnabled = true;

    public static Drawable loadDrawable(Context context, int id, Resources.Theme theme) {
        // With one context in both roles the package names match, so an IllegalStateException is
        // always rethrown.
        return loadDrawableInternal(context, context, id, theme);
    }

    public static Drawable loadDrawableWithContext(Context context, Context themeContext, int id) {
        // No explicit theme: the fallback uses themeContext's theme.
        return loadDrawableInternal(context, themeContext, id, null);
    }

    /**
     * context serves only for the package-name check; resources come from themeContext.
     */
    private static Drawable loadDrawableInternal(Context context, Context themeContext, int id, Resources.Theme theme) {
        try {
            if (vectorEnabled) {
                return loadVectorDrawable(themeContext, id, theme);
            }
        } catch (NoClassDefFoundError e) {
            // Set once and never reset, so later calls go straight to the framework loader.
            vectorEnabled = false;
        } catch (IllegalStateException e) {
            // Rethrow for our own package; for another package fall back to ContextCompat.
            if (context.getPackageName().equals(themeContext.getPackageName())) {
                throw e;
            }
            return ContextCompat.getDrawable(themeContext, id);
        } catch (Resources.NotFoundException ignore) {
            // Fall through to the framework loader.
        }
        // Reached when vectors are disabled, after NoClassDefFoundError, or when AppCompat finds
        // no resource.
        return loadFrameworkDrawable(themeContext, id, theme == null ? themeContext.getTheme() : theme);
    }

    private static Drawable loadFrameworkDrawable(Context context, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), id, theme);
    }

    private static Drawable loadVectorDrawable(Context context, int id, Resources.Theme theme) {
        if (theme != null) {
            context = new ContextThemeWrapper(context, theme);
        }
        return AppCompatResources.getDrawable(context, id);
    }

}
