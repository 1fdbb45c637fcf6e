/*
 * Checks that ThemeContextHelper.wrapWithStyle wraps a context in the theme overlay a widget style
 * names, does so only once, and returns the context unchanged for a style that names no overlay.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeContextHelperTest {

    @Test
    public void wrapsOnceWithTheStylesThemeOverlay() {
        Context context = RuntimeEnvironment.getApplication();
        Context wrapped = ThemeContextHelper.wrapWithStyle(context, null, 0, R.style.Widget_Design_TextInputLayout);
        // The wrapper's theme is the overlay the TextInputLayout style refers to, not the style
        // itself.
        assertEquals(R.style.ThemeOverlay_Design_TextInputEditText, ((ContextThemeWrapper) wrapped).getThemeResId());
        // Wrapping an already-wrapped context returns the same object, so overlays do not stack.
        assertSame(wrapped, ThemeContextHelper.wrapWithStyle(wrapped, null, 0, R.style.Widget_Design_TextInputLayout));
        // A style without an overlay leaves the context as it is.
        assertSame(context, ThemeContextHelper.wrapWithStyle(context, null, 0, R.style.ShapeAppearance_MaterialComponents));
    }
}
