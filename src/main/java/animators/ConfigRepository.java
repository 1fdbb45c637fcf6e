package animators;

import animation.keyframe.AnimatableTransform;

/**
 * The animation of one transform, made by {@link AnimatableTransform#createAnimation()}.
 */
public class ConfigRepository {
    private final AnimatableTransform transform;

    public ConfigRepository(AnimatableTransform transform) {
        this.transform = transform;
    }
}
