/*
 * An animator with Float keyframes and Float values; the keyframe list passes to the base
 * unchanged.
 */
package animators;

import app.animation.Keyframe;

import java.util.List;

public class FloatAnimator extends KeyframeAnimator<Float, Float> {
    public FloatAnimator(List<Keyframe<Float>> keyframes) {
        super(keyframes);
    }
}
