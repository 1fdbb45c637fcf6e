/*
 * Checks how a Keyframe maps its frame range onto the composition's 0 to 1 progress, and how a
 * FrameValueCallback turns the progress it is given into a value. The composition is set up with
 * only its frame range and frame rate; everything else is empty.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.animation.LinearInterpolator;

import androidx.collection.LongSparseArray;
import androidx.collection.SparseArrayCompat;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.value.LottieFrameInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyframeTest {

    @Test
    public void keyframeCoversItsShareOfTheComposition() {
        // Starts at frame 10 and lasts 100 frames.
        LottieComposition composition = new LottieComposition();
        // Start frame 10 and end frame 110 give a span of 100 frames, and 30 is the frame rate.
        composition.init(new Rect(), 10, 110, 30, Collections.emptyList(), new LongSparseArray<>(),
                Collections.emptyMap(), Collections.emptyMap(), new SparseArrayCompat<>(),
                Collections.emptyMap(), Collections.emptyList());
        Keyframe<Float> keyframe = new Keyframe<>(composition, 1F, 3F, new LinearInterpolator(), 30, 60F);
        // Start progress is (30 - 10) / 100 = 0.2, and end progress adds the keyframe's 30 frames:
        // 0.2 + 30 / 100 = 0.5.
        assertEquals(0.2F, keyframe.getStartProgress(), 1e-6F);
        assertEquals(0.5F, keyframe.getEndProgress(), 1e-6F);
        // The range is half-open: its start counts as inside and its end does not.
        assertTrue(keyframe.containsProgress(0.2F));
        assertFalse(keyframe.containsProgress(0.5F));
        assertFalse(keyframe.isStatic());
        // A keyframe built from a value alone has no composition and covers the whole progress
        // range.
        assertTrue(new Keyframe<>(5F).containsProgress(0.99F));
    }

    @Test
    public void valueCallbackSeesTheKeyframeProgress() {
        FrameValueCallback<Float> halfway = new FrameValueCallback<Float>() {
            @Override
            public Float getValue(LottieFrameInfo<Float> info) {
                float start = info.getStartValue();
                return start + (info.getEndValue() - start) * info.getInterpolatedKeyframeProgress();
            }
        };
        // The sixth argument, 0.25, reaches the callback as the interpolated progress: 1 + (3 - 1)
        // * 0.25 = 1.5. The linear 0.5 would have given 2.
        assertEquals(1.5F, halfway.interpolateValue(30, 60, 1F, 3F, 0.5F, 0.25F, 0.35F), 1e-6F);
        // A callback built with a value returns that value whatever frames and progress it is
        // given.
        assertEquals(7F, new FrameValueCallback<>(7F).interpolateValue(0, 1, 1F, 3F, 0.5F, 0.5F, 0.5F), 0);
    }
}
