/*
 * Base of the animators: it holds the keyframe list that each subclass is built with and exposes
 * it to them.
 */
package animators;

import app.animation.Keyframe;

import java.util.List;

/**
 * Animates one property over its keyframes: K is the keyframe value type, A the animated value.
 */
public abstract class KeyframeAnimator<K, A> {
    protected final List<? extends Keyframe<K>> keyframes;

    protected KeyframeAnimator(List<? extends Keyframe<K>> keyframes) {
        this.keyframes = keyframes;
    }
}
