/*
 * Keyframe animation of float values. createAnimation gives this object's keyframes to a new
 * FloatAnimator, and the package-private constructor passes a single value of 0 to the base class
 * instead of keyframes.
 */
package animation.keyframe;

import app.animation.Keyframe;

import java.util.List;

public class FloatKeyframeAnimation extends BaseKeyframeAnimation<Float, Float> {
    FloatKeyframeAnimation() {
        super(Float.valueOf(0));
    }

    public FloatKeyframeAnimation(List<Keyframe<Float>> keyframes) {
        super(keyframes);
    }

    @Override
    public animators.KeyframeAnimator<Float, Float> createAnimation() {
        return new animators.FloatAnimator(keyframes);
    }
}
