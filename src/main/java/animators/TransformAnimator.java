/*
 * Keeps the AnimatableTransform it was made from; the class holds no other state.
 */
package animators;

import animation.keyframe.AnimatableTransform;

/**
 * The animation of one transform, made by {@link AnimatableTransform#createAnimation()}.
 */
public class TransformAnimator {
    private final AnimatableTransform transform;

    public TransformAnimator(AnimatableTransform transform) {
        this.transform = transform;
    }
}
