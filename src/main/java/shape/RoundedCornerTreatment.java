/*
 * Material rounded corner subclass that adds a radius field defaulting to -1.
 */
package shape;

/**
 * A rounded corner. {@code radius} -1 means it has no size of its own, so setting it as a corner
 * keeps that corner's size.
 */
public class RoundedCornerTreatment extends com.google.android.material.shape.RoundedCornerTreatment {
    float radius = -1;
}
