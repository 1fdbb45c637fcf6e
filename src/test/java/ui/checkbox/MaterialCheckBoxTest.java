/*
 * Checks that a MaterialCheckBox under a Material light theme takes its button tint from theme
 * colors once it is attached to a window, and that turning material theme colors off clears that
 * tint.
 */
package ui.checkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.ContextThemeWrapper;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialCheckBoxTest {

    @Test
    public void attachedBoxTakesThemeColors() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaterialCheckBox box = new MaterialCheckBox(
                new ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light), null);
        // The default style asks for theme colors; they are applied on attach.
        activity.setContentView(box);
        // The tint is read back per state: enabled and checked, then enabled only.
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        int[] checked = {android.R.attr.state_enabled, android.R.attr.state_checked};
        // For the unchecked color, white showing through at 46% gives 255 * 0.46 = 117.3, which
        // rounds to 0x75 in each channel.
        int[] unchecked = {android.R.attr.state_enabled};
        assertEquals(0xFF03DAC6, tint.getColorForState(checked, 0));
        // onSurface (black) at 54% over surface (white)
        assertEquals(0xFF757575, tint.getColorForState(unchecked, 0));

        box.setUseMaterialThemeColors(false);
        // With theme colors off, the box drops the tint it had set and is left with none.
        assertNull(CompoundButtonCompat.getButtonTintList(box));
    }
}
