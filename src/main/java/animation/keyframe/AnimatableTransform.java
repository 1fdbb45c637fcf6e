/*
 * Holds the keyframed properties of a transform: anchor point, position, scale, rotation, opacity,
 * skew, skew angle, and start and end opacity. Each value is set once through the constructor and
 * read back unchanged through its getter. createAnimation builds the running animation from this
 * object. Some properties are animatable model values and others are FloatKeyframeAnimation
 * objects.
 */
package animation.keyframe;

import android.graphics.PointF;

import animators.TransformAnimator;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;
import com.airbnb.lottie.model.animatable.AnimatablePathValue;
import com.airbnb.lottie.model.animatable.AnimatableScaleValue;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;

/**
 * Any property may be null, because nothing checks the constructor arguments. The no-argument
 * constructor leaves all nine null, so every getter then returns null.
 */
public class AnimatableTransform implements ContentModel {
    private final AnimatablePathValue anchorPoint;
    private final AnimatableValue<PointF, PointF> position;
    private final AnimatableScaleValue scale;
    /**
     * Rotation, skew, skew angle and the two opacity bounds are held as FloatKeyframeAnimation
     * objects, not as animatable model values.
     */
    private final FloatKeyframeAnimation rotation;
    private final AnimatableIntegerValue opacity;
    private final FloatKeyframeAnimation skew;
    private final FloatKeyframeAnimation skewAngle;
    private final FloatKeyframeAnimation startOpacity;
    private final FloatKeyframeAnimation endOpacity;

    public AnimatableTransform() {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Stores each argument as given. The five FloatKeyframeAnimation parameters share one type, so
     * swapping two of them, such as skew and skewAngle, still compiles but assigns the wrong
     * property.
     */
    public AnimatableTransform(AnimatablePathValue anchorPoint, AnimatableValue<PointF, PointF> position, AnimatableScaleValue scale,
                               FloatKeyframeAnimation rotation, AnimatableIntegerValue opacity, FloatKeyframeAnimation skew,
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
    public Content toContent(LottieDrawable lottieDrawable, BaseLayer baseLayer) {
        return null;
    }

    public TransformAnimator createAnimation() {
        // Each call passes this transform to a new TransformAnimator.
        return new TransformAnimator(this);
    }

    public AnimatablePathValue getAnchorPoint() {
        return anchorPoint;
    }

    public FloatKeyframeAnimation getSkewAngle() {
        return skewAngle;
    }

    public AnimatableIntegerValue getOpacity() {
        return opacity;
    }

    public AnimatableValue<PointF, PointF> getPosition() {
        return position;
    }

    public FloatKeyframeAnimation getRotation() {
        return rotation;
    }

    public AnimatableScaleValue getScale() {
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
