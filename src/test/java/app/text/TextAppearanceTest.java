/*
 * Checks that TextAppearance reads size, font family, style and letter spacing from a Material
 * text style. It also checks that updateTextPaint applies them to a TextPaint and reports the
 * typeface through its callback before returning.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.R;
import com.google.android.material.resources.TextAppearanceFontCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextAppearanceTest {

    @Test
    public void readsStyleAndAppliesItToPaint() {
        Context context = RuntimeEnvironment.getApplication();
        TextAppearance appearance =
                new TextAppearance(context, R.style.Base_TextAppearance_MaterialComponents_Headline6);
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // The style gives 20 scaled pixels, so the stored size is 20 times the scaled density.
        assertEquals(20 * scaledDensity, appearance.getTextSize(), 0.01F);
        assertEquals("sans-serif-medium", appearance.fontFamily);
        assertEquals(Typeface.BOLD, appearance.textStyle);
        assertTrue(appearance.hasLetterSpacing);

        // No font resource: the fallback typeface is final and reported at once.
        Typeface[] delivered = new Typeface[1];
        TextPaint paint = new TextPaint();
        appearance.updateTextPaint(context, paint, new TextAppearanceFontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
                // The callback must run synchronously; otherwise delivered[0] would still be null
                // at the assertions below.
                assertTrue(fontResolvedSynchronously);
                delivered[0] = typeface;
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
                // Any failure reason fails the test at once.
                throw new AssertionError(reason);
            }
        });
        // The typeface passed to the callback is the one the appearance holds, and the one set on
        // the paint.
        assertEquals(appearance.getTypeface(), delivered[0]);
        assertEquals(delivered[0], paint.getTypeface());
        assertEquals(20 * scaledDensity, paint.getTextSize(), 0.01F);
        // The paint receives the style's letter spacing in ems, as read.
        assertEquals(0.0125F, paint.getLetterSpacing(), 1e-6F);
    }
}
