/*
 * Holds the keyframe list of one animated property for subclasses, which turn it into an animator
 * through createAnimation; a lone value is wrapped as a single keyframe.
 */
package animation.keyframe;

import animators.KeyframeAnimator;

import app.animation.Keyframe;

import java.util.Collections;
import java.util.List;

/**
 * The keyframes of one animated property, from which {@link #createAnimation} builds an animator.
 * A single value becomes one static keyframe.
 */
public abstract class BaseKeyframeAnimation<K, A> {
    final List<Keyframe<K>> keyframes;

    BaseKeyframeAnimation(K value) {
        this(Collections.singletonList(new Keyframe<>(value)));
    }

    BaseKeyframeAnimation(List<Keyframe<K>> keyframes) {
        this.keyframes = keyframes;
    }

    public abstract KeyframeAnimator<K, A> createAnimation();
}
