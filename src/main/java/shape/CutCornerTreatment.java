/*
 * Material cut corner subclass that adds a size field defaulting to -1.
 */
package shape;

/**
 * A cut corner. {@code size} -1 means it has no size of its own, so setting it as a corner keeps
 * that corner's size.
 */
public class CutCornerTreatment extends com.google.android.material.shape.CutCornerTreatment {
    float size = -1;
}
