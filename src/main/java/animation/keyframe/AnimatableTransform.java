package animation.keyframe;

import android.graphics.PointF;

import animators.ConfigRepository;

import content.Content;

import layer.BaseLayer;

import model.ContentModel;

/**
 * Holds the transform's properties exactly as passed in. Any of them may be null, and the getters
 * return them without substituting defaults.
 */
public class AnimatableTransform implements ContentModel {
    private final BytesValue anchorPoint;
    private final PointKeyframeAnimation<PointF, PointF> position;
    private final ScaleValue scale;
    private final FloatKeyframeAnimation rotation;
    private final BooleanValue opacity;
    private final FloatKeyframeAnimation skew;
    private final FloatKeyframeAnimation skewAngle;
    private final FloatKeyframeAnimation startOpacity;
    private final FloatKeyframeAnimation endOpacity;

    public AnimatableTransform() {
        // Leaves every property null, so callers must null-check each getter result.
        this(null, null, null, null, null, null, null, null, null);
    }

    public AnimatableTransform(BytesValue anchorPoint, PointKeyframeAnimation<PointF, PointF> position, ScaleValue scale,
                               FloatKeyframeAnimation rotation, BooleanValue opacity, FloatKeyframeAnimation skew,
                               FloatKeyframeAnimation skewAngle, FloatKeyframeAnimation startOpacity,
                               FloatKeyframeAnimation endOpacity) {
        this.anchorPoint = anchorPoint;
        this.position = position;
        this.scale = scale;
        this.rotation = rotation;
        this.opacity = opacity;
        this.skew = skew;
        this.skewAngle = skewAngle;
        this.startOpacity = startOpacity;
        this.endOpacity = endOpacity;
    }

    @Override
    public Content toContent(com.airbnb.lottie.a_2 lottieDrawable, BaseLayer baseLayer) {
        return null;
    }

    public ConfigRepository createAnimation() {
        // Each call passes this transform to a new ConfigRepository.
        return new ConfigRepository(this);
    }

    public BytesValue getAnchorPoint() {
        return anchorPoint;
    }

    public FloatKeyframeAnimation getSkewAngle() {
        return skewAngle;
    }

    public BooleanValue getOpacity() {
        return opacity;
    }

    public PointKeyframeAnimation<PointF, PointF> getPosition() {
        return position;
    }

    public FloatKeyframeAnimation getRotation() {
        return rotation;
    }

    public ScaleValue getScale() {
        return scale;
    }

    public FloatKeyframeAnimation getStartOpacity() {
        return startOpacity;
    }

    public FloatKeyframeAnimation getEndOpacity() {
        return endOpacity;
    }

    public FloatKeyframeAnimation getSkew() {
        return skew;
    }
}
