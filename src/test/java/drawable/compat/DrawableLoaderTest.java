/*
 * Loads AppCompat's back-arrow vector through DrawableLoader and checks its pixel size. It then
 * wraps the drawable with DefaultDrawableResource to check the byte size reported to Glide, and
 * checks that a null drawable gives no resource.
 */
package drawable.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.R;

import com.bumptech.glide.load.engine.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableLoaderTest {

    @Test
    public void loadsAVectorAsASizedResource() {
        Context context = RuntimeEnvironment.getApplication();
        Drawable drawable = DrawableLoader.loadDrawable(context, R.drawable.abc_ic_ab_back_material, context.getTheme());
        // 24 dp is scaled by the density and rounded; at density 1 that is 24 px.
        int side = Math.round(24 * context.getResources().getDisplayMetrics().density);
        assertEquals(side, drawable.getIntrinsicWidth());

        Resource<Drawable> resource = DefaultDrawableResource.create(drawable);
        // Four bytes per pixel: at 24 px a side, 24 * 24 * 4 = 2304.
        assertEquals(side * side * 4, resource.getSize());
        assertNotNull(resource.get());
        assertNull(DefaultDrawableResource.create(null));
    }
}
