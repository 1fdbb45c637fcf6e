/*
 * Maps Material CornerFamily values to this package's corner treatment subclasses, each created
 * with its -1 size. It also supplies a plain EdgeTreatment as the default edge.
 */
package shape;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;

/**
 * Creates the corner treatment of a corner family and the default corner and edge treatments.
 */
final class ShapeFactory {

    private ShapeFactory() {
    }

    /**
     * An unknown family gets the default (rounded) treatment.
     */
    static CornerTreatment createCornerTreatment(int cornerFamily) {
        // ROUNDED shares the default branch, so ROUNDED and any unknown family both get a new
        // RoundedCornerTreatment on every call.
        switch (cornerFamily) {
            case CornerFamily.CUT:
                return new CutCornerTreatment();
            case CornerFamily.ROUNDED:
            default:
                return createDefaultCornerTreatment();
        }
    }

    static CornerTreatment createDefaultCornerTreatment() {
        return new RoundedCornerTreatment();
    }

    static EdgeTreatment createDefaultEdgeTreatment() {
        return new EdgeTreatment();
    }
}
