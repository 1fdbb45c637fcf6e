/*
 * An animator typed to take ShapeData keyframes and produce an android Path; it only hands its
 * keyframes to the base.
 */
package animators;

import android.graphics.Path;

import app.animation.Keyframe;

import com.airbnb.lottie.model.content.ShapeData;

import java.util.List;

/**
 * Animates a path whose keyframes hold shape data.
 */
public class PathAnimator extends KeyframeAnimator<ShapeData, Path> {
    public PathAnimator(List<Keyframe<ShapeData>> keyframes) {
        super(keyframes);
    }
}
