/*
 * Keyframe animation whose keyframes hold ShapeData and whose output is a Path. Each
 * createAnimation call passes the keyframes to a new PathAnimator.
 */
package animation.keyframe;

import android.graphics.Path;

import app.animation.Keyframe;

import java.util.List;

import com.airbnb.lottie.model.content.ShapeData;

public class PathKeyframeAnimation extends BaseKeyframeAnimation<ShapeData, Path> {
    public PathKeyframeAnimation(List<Keyframe<ShapeData>> keyframes) {
        super(keyframes);
    }

    @Override
    public animators.KeyframeAnimator<ShapeData, Path> createAnimation() {
        return new animators.PathAnimator(keyframes);
    }
}
