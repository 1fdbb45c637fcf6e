/*
 * Checks the local ShapeAppearanceModel: corner sizes read from a Material shape style plus an
 * overlay style, when a model counts as a round rect, and that transformCornerSizes builds a new
 * model while leaving the old one alone. All sizes are measured against one 100 x 40 rectangle.
 */
package shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import com.google.android.material.R;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.RelativeCornerSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapeAppearanceModelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RectF bounds = new RectF(0, 0, 100, 40);

    @Test
    public void styleSetsCornerSizesAndOverlayWins() {
        // The style gives its sizes in dp, so they read back scaled by the density. A delta of 0
        // asks for exact equality.
        float density = context.getResources().getDisplayMetrics().density;
        ShapeAppearanceModel small = ShapeAppearanceModel.builderFromStyle(
                context, R.style.ShapeAppearance_MaterialComponents_SmallComponent, 0).build();
        assertEquals(4 * density, small.getTopLeftCornerSize().getCornerSize(bounds), 0);
        assertEquals(4 * density, small.getBottomRightCornerSize().getCornerSize(bounds), 0);
        assertTrue(small.isRoundRect(bounds));

        ShapeAppearanceModel overlaid = ShapeAppearanceModel.builderFromStyle(context,
                R.style.ShapeAppearance_MaterialComponents_SmallComponent,
                R.style.ShapeAppearance_MaterialComponents_Test).build();
        // The overlay is applied over the base style, and its bottom-left value wins over the
        // base's.
        assertEquals(10, overlaid.getBottomLeftCornerSize().getCornerSize(bounds), 0);
    }

    @Test
    public void cutOrUnequalCornersAreNoRoundRect() {
        ShapeAppearanceModel model = ShapeAppearanceModel.builder().setAllCornerSizes(8).build();
        assertTrue(model.isRoundRect(bounds));
        // A cut corner is not a round rect, even when its size, 8, matches the other three
        // corners.
        assertFalse(model.toBuilder().setTopLeftCorner(CornerFamily.CUT, new RelativeCornerSize(0.2F))
                .setTopLeftCornerSize(8).build().isRoundRect(bounds));
        // RelativeCornerSize takes its fraction of the shorter side of the bounds: 0.5 * 40 = 20.
        ShapeAppearanceModel halved = model.transformCornerSizes(size -> new RelativeCornerSize(0.5F));
        assertEquals(20, halved.getTopRightCornerSize().getCornerSize(bounds), 0);
        // transformCornerSizes left the source model untouched, still at 8.
        assertEquals(8, model.getTopRightCornerSize().getCornerSize(bounds), 0);
    }
}
