package app.animation;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import com.airbnb.lottie.LottieComposition;

/**
 * A single piece of an animation: a start and an end value between a start frame and an
 * optional end frame, eased either by one interpolator or by separate x and y interpolators.
 * <p>
 * Keyframe is generic so that it may hold floats, ints or any other value type.
 */
public class Keyframe<T> {

    private final LottieComposition composition;

    // Cached unboxed values; the sentinels mark a value that has not been read yet.
    private float cachedStartValueFloat = -3.9876458E06F;
    /**
     * A real value equal to the sentinel is unboxed again on every call; the result stays correct.
     */
    private float cachedEndValueFloat = -3.9876458E06F;

    /**
     * The value at the start frame.
     */
    public final T startValue;
    /**
     * The value at the end frame.
     */
    public T endValue;
    /**
     * Same scheme for ints: a real value equal to the sentinel is unboxed on each call.
     */
    private int cachedStartValueInt = 784923401;
    private int cachedEndValueInt = 784923401;
    /**
     * The frame on which this keyframe occurs.
     */
    public final float startFrame;
    /**
     * The last frame affected by this keyframe. If null, the keyframe lasts until the end of the progress range.
     */
    public Float endFrame;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative; here it only marks a
     * progress not yet computed. Once computed it is never recomputed, so endFrame must be set
     * before the first read.
     */
    private float startProgress = Float.MIN_VALUE;
    private float endProgress = Float.MIN_VALUE;
    /**
     * The interpolator used between the start and end values of this keyframe.
     */
    public final Interpolator interpolator;
    /**
     * Separate interpolators for the x and y components.
     */
    public final Interpolator xInterpolator;
    public final Interpolator yInterpolator;
    public PointF startValuePoint = null;
    public PointF endValuePoint = null;

    /**
     * Creates a keyframe eased by a single interpolator.
     */
    public Keyframe(LottieComposition composition, T startValue, T endValue,
                    Interpolator interpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Eases x and y separately; interpolator stays null, so isStatic is false only when one of
     * these two is set.
     */
    public Keyframe(LottieComposition composition, T startValue, T endValue, Interpolator xInterpolator,
                    Interpolator yInterpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    protected Keyframe(LottieComposition composition, T startValue, T endValue, Interpolator interpolator,
                       Interpolator xInterpolator, Interpolator yInterpolator, float startFrame,
                       Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * A static keyframe: with no composition, progress always spans 0 to 1 and the frame fields
     * are not used.
     */
    public Keyframe(T value) {
        this.composition = null;
        this.startValue = value;
        this.endValue = value;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * Half-open range: a keyframe ending at progress 0.5 does not contain 0.5, and a static
     * keyframe never contains 1.
     */
    public boolean containsProgress(float progress) {
        return progress >= getStartProgress() && progress < getEndProgress();
    }

    public float getEndProgress() {
        if (composition == null) {
            // The keyframe has no composition or start/end frames which means it is a static value.
            // It isn't meant to be animated and the progress is irrelevant.
            return 1f;
        }
        if (endProgress == Float.MIN_VALUE) {
            // A null endFrame extends the keyframe to progress 1.
            if (endFrame == null) {
                endProgress = 1f;
            } else {
                float startProgress = getStartProgress();
                // Example: composition starting at frame 10 and 100 frames long, startFrame 30,
                // endFrame 60 gives 0.2 + 0.3 = 0.5.
                float endValueProgress = (endFrame - startFrame) / composition.getDurationFrames();
                endProgress = startProgress + endValueProgress;
            }
        }
        return endProgress;
    }

    /**
     * Returns the start value as a float, assuming that it is one.
     */
    public float getStartValueFloat() {
        // Throws ClassCastException unless startValue is a Float, and NullPointerException if it
        // is null.
        if (cachedStartValueFloat == -3.9876458E06F) {
            cachedStartValueFloat = (Float) startValue;
        }
        return cachedStartValueFloat;
    }

    /**
     * Returns the end value as a float, assuming that it is one.
     */
    public float getEndValueFloat() {
        if (cachedEndValueFloat == -3.9876458E06F) {
            cachedEndValueFloat = (Float) endValue;
        }
        return cachedEndValueFloat;
    }

    /**
     * Throws ClassCastException unless endValue is an Integer; cached like the other getters.
     */
    public int getEndValueInt() {
        if (cachedEndValueInt == 784923401) {
            cachedEndValueInt = (Integer) endValue;
        }
        return cachedEndValueInt;
    }

    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        }
        if (startProgress == Float.MIN_VALUE) {
            // Fraction of the composition's duration, measured from its first frame; see
            // getEndProgress for a worked example.
            startProgress = (startFrame - composition.getStartFrame()) / composition.getDurationFrames();
        }
        return startProgress;
    }

    /**
     * Returns the start value as an int, assuming that it is one.
     */
    public int getStartValueInt() {
        if (cachedStartValueInt == 784923401) {
            cachedStartValueInt = (Integer) startValue;
        }
        return cachedStartValueInt;
    }

    /**
     * Whether this keyframe has no interpolator at all.
     */
    public boolean isStatic() {
        // A keyframe built with null interpolators also counts as static, not only one built from
        // a single value.
        return interpolator == null && xInterpolator == null && yInterpolator == null;
    }

    @Override
    public String toString() {
        return "Keyframe{" + "startValue=" + startValue + ", endValue=" + endValue + ", startFrame="
                + startFrame + ", endFrame=" + endFrame + ", interpolator=" + interpolator + '}';
    }


}
