/*
 * Supplies a property's value on each frame. interpolateValue packs the keyframe span, the
 * progress and the frame into one reused frame info and asks getValue for the result. Subclasses
 * override getValue to compute from that info, while the base returns the fixed value.
 */
package app.animation;

import animators.KeyframeAnimator;

import com.airbnb.lottie.value.LottieFrameInfo;

public class FrameValueCallback<T> {
    /**
     * One LottieFrameInfo is reused for every call, so getValue must not keep the instance it receives;
     * the next call overwrites it.
     */
    private final LottieFrameInfo<T> frameInfo = new LottieFrameInfo<>();
    /**
     * Null unless given to the constructor; subclasses can change it because it is protected.
     */
    protected T value = null;

    public FrameValueCallback() {
    }

    public FrameValueCallback(T value) {
        this.value = value;
    }

    public final void setAnimation(KeyframeAnimator<?, ?> animation) {
    }

    /**
     * By default the frame info is ignored and the fixed value is returned.
     */
    public T getValue(LottieFrameInfo<T> ignore) {
        return value;
    }

    /**
     * Fills the shared frame info with the given values and returns {@link #getValue} for it.
     */
    public final T interpolateValue(float startFrame, float endFrame, T startValue, T endValue,
                                    float linearKeyframeProgress, float interpolatedKeyframeProgress, float frame) {
        return getValue(frameInfo.set(startFrame, endFrame, startValue, endValue,
                linearKeyframeProgress, interpolatedKeyframeProgress, frame));
    }
}
