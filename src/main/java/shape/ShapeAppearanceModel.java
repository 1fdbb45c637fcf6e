/*
 * Describes a shape with four corner treatments, four corner sizes and four edge treatments.
 * Instances are made through Builder: from scratch, from an existing model with toBuilder, or from
 * Android style resources and view attributes. The style path reads the shapeAppearance and
 * overlay ids from the attributes, then reads a corner family and a size for each corner. A
 * per-corner value falls back to the shared one, and the shared one falls back to a supplied
 * default. withCornerSize and transformCornerSizes return a new model built from a copy of this
 * one's references and leave this model's fields as they were.
 */
package shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;

public class ShapeAppearanceModel {

    private final static RelativeCornerSize relativePill = new RelativeCornerSize(0.5F);

    /**
     * Package-private and not final; the Builder copy constructor and the private constructor copy
     * these references, so models and builders can share treatment objects.
     */
    CornerTreatment topLeftCorner;
    CornerTreatment topRightCorner;
    CornerTreatment bottomRightCorner;
    CornerTreatment bottomLeftCorner;

    /**
     * Resolved against concrete bounds through getCornerSize(RectF), as in isRoundRect, so a
     * relative size can give different pixels for different bounds.
     */
    CornerSize topLeftCornerSize;
    CornerSize topRightCornerSize;
    CornerSize bottomRightCornerSize;
    CornerSize bottomLeftCornerSize;

    /**
     * Defaults come from ShapeFactory; isRoundRect only accepts edges whose class is exactly
     * EdgeTreatment.
     */
    EdgeTreatment topEdge;
    EdgeTreatment rightEdge;
    EdgeTreatment bottomEdge;
    EdgeTreatment leftEdge;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Uses a default corner size of 0, wrapped as an AbsoluteCornerSize, for any corner whose
     * style sets no size.
     */
    public static Builder builderFromStyle(Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId) {
        return builderFromStyleDefault(context, shapeAppearanceResId, shapeAppearanceOverlayResId, 0);
    }

    private static Builder builderFromStyleDefault(Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId, int defaultCornerSize) {
        return builderFromStyleResource(context, shapeAppearanceResId, shapeAppearanceOverlayResId, new AbsoluteCornerSize(defaultCornerSize));
    }

    /**
     * Shared by the style and attribute paths; an overlay id of 0 means no overlay.
     */
    private static Builder builderFromStyleResource(Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId, CornerSize defaultCornerSize) {

        if (shapeAppearanceOverlayResId != 0) {
            // The overlay is read with the base style applied as the theme.
            context = new ContextThemeWrapper(context, shapeAppearanceResId);
        } else {
            // With no overlay the base style is read directly, so the code below always reads from
            // a single style id.
            shapeAppearanceOverlayResId = shapeAppearanceResId;
        }

        TypedArray a =
                context.obtainStyledAttributes(
                        shapeAppearanceOverlayResId, R.styleable.ShapeAppearance);
        // The finally block recycles the TypedArray even when reading a value throws.
        try {
            // Family defaults to 0, and each corner's family falls back to it: with cornerFamily 1
            // and no cornerFamilyTopLeft, top-left gets 1.
            int cornerFamily = a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
            int cornerFamilyTopLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
            int cornerFamilyTopRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
            int cornerFamilyBottomRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
            int cornerFamilyBottomLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);
            // Sizes chain the same way: shared cornerSize falls back to defaultCornerSize, and
            // each corner falls back to the shared size, so cornerSize 8dp with cornerSizeTopLeft
            // 50% gives a relative 0.5 top-left and 8dp in pixels elsewhere.
            CornerSize cornerSize =
                    getCornerSize(a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
            CornerSize cornerSizeTopLeft =
                    getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
            CornerSize cornerSizeTopRight =
                    getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
            CornerSize cornerSizeBottomRight =
                    getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
            CornerSize cornerSizeBottomLeft =
                    getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);
            // Each corner setter builds the treatment from its family first and sets the size
            // second, so the style's size wins over any size the treatment carries.
            return new Builder()
                    .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
                    .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
                    .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
                    .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);

        } finally {
            a.recycle();
        }
    }

    /**
     * Same as builderFromAttributesDefault with a default corner size of 0.
     */
    public static Builder builderFromAttributes(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        return builderFromAttributesDefault(context, attrs, defStyleAttr, defStyleRes, 0);
    }

    /**
     * Wraps the int default as an AbsoluteCornerSize, then reads the style ids from the
     * attributes.
     */
    public static Builder builderFromAttributesDefault(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            int defaultCornerSize) {
        return builderFromAttributeSet(
                context,
                attrs,
                defStyleAttr,
                defStyleRes,
                new AbsoluteCornerSize(defaultCornerSize));
    }

    public static Builder builderFromAttributeSet(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            CornerSize defaultCornerSize) {
        // Resolves attrs with defStyleAttr and defStyleRes as fallbacks, the way
        // obtainStyledAttributes does.
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);
        // Missing ids read as 0; an overlay id of 0 then means the base style alone is read.
        int shapeAppearanceResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
        int shapeAppearanceOverlayResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
        // Recycled before delegating because only the two int ids are needed; the style path
        // obtains its own TypedArray.
        a.recycle();

        return builderFromStyleResource(
                context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
    }

    /**
     * Turns one style attribute into a CornerSize; an absent value, or a type other than dimension
     * or fraction, returns defaultValue.
     */
    private static CornerSize getCornerSize(
            TypedArray a, int index, CornerSize defaultValue) {
        TypedValue value = a.peekValue(index);
        if (value == null) {
            return defaultValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            // Dimensions become whole pixels through complexToDimensionPixelSize with the display
            // metrics, so 8dp at density 2.0 gives 16.
            return new AbsoluteCornerSize(
                    TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Fractions are read with base and pbase both 1, so 50% and 50%p both become a
            // relative size of 0.5.
            return new RelativeCornerSize(value.getFraction(1.0F, 1.0F));
        } else {
            return defaultValue;
        }
    }

    public EdgeTreatment getBottomEdge() {
        return bottomEdge;
    }

    public CornerTreatment getBottomLeftCorner() {
        return bottomLeftCorner;
    }

    public CornerSize getBottomLeftCornerSize() {
        return bottomLeftCornerSize;
    }

    public CornerTreatment getBottomRightCorner() {
        return bottomRightCorner;
    }

    public CornerSize getBottomRightCornerSize() {
        return bottomRightCornerSize;
    }

    public EdgeTreatment getLeftEdge() {
        return leftEdge;
    }

    public EdgeTreatment getRightEdge() {
        return rightEdge;
    }

    public EdgeTreatment getTopEdge() {
        return topEdge;
    }

    public CornerTreatment getTopLeftCorner() {
        return topLeftCorner;
    }

    public CornerSize getTopLeftCornerSize() {
        return topLeftCornerSize;
    }

    public CornerTreatment getTopRightCorner() {
        return topRightCorner;
    }

    public CornerSize getTopRightCornerSize() {
        return topRightCornerSize;
    }

    /**
     * True only when every edge's class is exactly EdgeTreatment, all four sizes resolve to the
     * same pixel value for these bounds, and every corner is a RoundedCornerTreatment.
     */
    public boolean isRoundRect(RectF bounds) {
        boolean hasSameRoundedEdges =
                leftEdge.getClass().equals(EdgeTreatment.class)
                        && rightEdge.getClass().equals(EdgeTreatment.class)
                        && topEdge.getClass().equals(EdgeTreatment.class)
                        && bottomEdge.getClass().equals(EdgeTreatment.class);
        // Sizes are compared after resolving, with exact float equality, so an absolute 20 and a
        // relative size that gives 20 on these bounds count as equal.
        float topLeftCornerSizePixels = topLeftCornerSize.getCornerSize(bounds);
        boolean hasSameCornerSizes =
                topRightCornerSize.getCornerSize(bounds) == topLeftCornerSizePixels
                        && bottomLeftCornerSize.getCornerSize(bounds) == topLeftCornerSizePixels
                        && bottomRightCornerSize.getCornerSize(bounds) == topLeftCornerSizePixels;
        boolean hasSameRoundedCorners =
                (topRightCorner instanceof RoundedCornerTreatment
                        && topLeftCorner instanceof RoundedCornerTreatment
                        && bottomRightCorner instanceof RoundedCornerTreatment
                        && bottomLeftCorner instanceof RoundedCornerTreatment);
        return hasSameRoundedEdges && hasSameCornerSizes && hasSameRoundedCorners;
    }

    /**
     * The new builder holds this model's references, so later setters replace them without
     * changing this model.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Keeps treatments and edges and gives all four corners a new AbsoluteCornerSize of the given
     * value.
     */
    public ShapeAppearanceModel withCornerSize(float cornerSize) {
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    /**
     * All four corners get the same CornerSize object.
     */
    public ShapeAppearanceModel withCornerSize(CornerSize cornerSize) {
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    /**
     * Applies op once per corner, in the order top-left, top-right, bottom-left, bottom-right, and
     * keeps treatments and edges as they are.
     */
    public ShapeAppearanceModel transformCornerSizes(
            CornerSizeUnaryOperator op) {
        return toBuilder()
                .setTopLeftCornerSize(op.apply(getTopLeftCornerSize()))
                .setTopRightCornerSize(op.apply(getTopRightCornerSize()))
                .setBottomLeftCornerSize(op.apply(getBottomLeftCornerSize()))
                .setBottomRightCornerSize(op.apply(getBottomRightCornerSize()))
                .build();
    }

    /**
     * Uses ShapeFactory's default treatments and edges and zero absolute corner sizes, the same
     * values a fresh Builder starts with.
     */
    public ShapeAppearanceModel() {
        this.topLeftCorner = ShapeFactory.createDefaultCornerTreatment();
        this.topRightCorner = ShapeFactory.createDefaultCornerTreatment();
        this.bottomRightCorner = ShapeFactory.createDefaultCornerTreatment();
        this.bottomLeftCorner = ShapeFactory.createDefaultCornerTreatment();

        this.topLeftCornerSize = new AbsoluteCornerSize(0.0F);
        this.topRightCornerSize = new AbsoluteCornerSize(0.0F);
        this.bottomRightCornerSize = new AbsoluteCornerSize(0.0F);
        this.bottomLeftCornerSize = new AbsoluteCornerSize(0.0F);

        this.topEdge = ShapeFactory.createDefaultEdgeTreatment();
        this.rightEdge = ShapeFactory.createDefaultEdgeTreatment();
        this.bottomEdge = ShapeFactory.createDefaultEdgeTreatment();
        this.leftEdge = ShapeFactory.createDefaultEdgeTreatment();
    }

    /**
     * Copies all twelve references from the builder; only build calls this.
     */
    private ShapeAppearanceModel(Builder builder) {

        this.topLeftCorner = builder.topLeftCorner;
        this.topRightCorner = builder.topRightCorner;
        this.bottomRightCorner = builder.bottomRightCorner;
        this.bottomLeftCorner = builder.bottomLeftCorner;

        this.topLeftCornerSize = builder.topLeftCornerSize;
        this.topRightCornerSize = builder.topRightCornerSize;
        this.bottomRightCornerSize = builder.bottomRightCornerSize;
        this.bottomLeftCornerSize = builder.bottomLeftCornerSize;

        this.topEdge = builder.topEdge;
        this.rightEdge = builder.rightEdge;
        this.bottomEdge = builder.bottomEdge;
        this.leftEdge = builder.leftEdge;

    }

    /**
     * Unary operator applied to corner sizes when using
     * {@link ShapeAppearanceModel#transformCornerSizes(CornerSizeUnaryOperator)}.
     */
    public interface CornerSizeUnaryOperator {
        /**
         * Apply a transform to {@code cornerSize}, returning a new corner size.
         *
         * @param cornerSize the corner size to transform.
         * @return the transformed corner size.
         */
        CornerSize apply(CornerSize cornerSize);
    }

    /**
     * A builder class for {@link ShapeAppearanceModel}.
     */
    public static final class Builder {

        /**
         * These defaults match the public no-arg constructor, so build on a fresh Builder gives
         * the same default values.
         */
        private CornerTreatment topLeftCorner = ShapeFactory.createDefaultCornerTreatment();
        private CornerTreatment topRightCorner = ShapeFactory.createDefaultCornerTreatment();
        private CornerTreatment bottomRightCorner = ShapeFactory.createDefaultCornerTreatment();
        private CornerTreatment bottomLeftCorner = ShapeFactory.createDefaultCornerTreatment();

        private CornerSize topLeftCornerSize = new AbsoluteCornerSize(0.0F);
        private CornerSize topRightCornerSize = new AbsoluteCornerSize(0.0F);
        private CornerSize bottomRightCornerSize = new AbsoluteCornerSize(0.0F);
        private CornerSize bottomLeftCornerSize = new AbsoluteCornerSize(0.0F);

        private EdgeTreatment topEdge = ShapeFactory.createDefaultEdgeTreatment();
        private EdgeTreatment rightEdge = ShapeFactory.createDefaultEdgeTreatment();
        private EdgeTreatment bottomEdge = ShapeFactory.createDefaultEdgeTreatment();
        private EdgeTreatment leftEdge = ShapeFactory.createDefaultEdgeTreatment();

        public Builder() {
        }

        /**
         * Create a builder from a {@link ShapeAppearanceModel}.
         */
        public Builder(ShapeAppearanceModel shapeAppearanceModel) {
            // Copies references, not treatments, so the builder and the source model share corner
            // and edge objects until a setter replaces one.
            this.topLeftCorner = shapeAppearanceModel.topLeftCorner;
            this.topRightCorner = shapeAppearanceModel.topRightCorner;
            this.bottomRightCorner = shapeAppearanceModel.bottomRightCorner;
            this.bottomLeftCorner = shapeAppearanceModel.bottomLeftCorner;

            this.topLeftCornerSize = shapeAppearanceModel.topLeftCornerSize;
            this.topRightCornerSize = shapeAppearanceModel.topRightCornerSize;
            this.bottomRightCornerSize = shapeAppearanceModel.bottomRightCornerSize;
            this.bottomLeftCornerSize = shapeAppearanceModel.bottomLeftCornerSize;

            this.topEdge = shapeAppearanceModel.topEdge;
            this.rightEdge = shapeAppearanceModel.rightEdge;
            this.bottomEdge = shapeAppearanceModel.bottomEdge;
            this.leftEdge = shapeAppearanceModel.leftEdge;
        }


        /**
         * Returns the radius of a rounded treatment or the size of a cut one, and -1 for any other
         * treatment, which the corner setters read as no size to apply.
         */
        private static float getSizeValue(CornerTreatment cornerTreatment) {
            if (cornerTreatment instanceof RoundedCornerTreatment) {
                return ((RoundedCornerTreatment) cornerTreatment).radius;
            } else if (cornerTreatment instanceof CutCornerTreatment) {
                return ((CutCornerTreatment) cornerTreatment).size;
            }
            return -1;
        }

        /**
         * A float is wrapped as an AbsoluteCornerSize; the CornerSize overload stores the object
         * as given.
         */
        public Builder setTopLeftCornerSize(float topLeftCornerSize) {
            this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
            return this;
        }

        public Builder setTopLeftCornerSize(CornerSize topLeftCornerSize) {
            this.topLeftCornerSize = topLeftCornerSize;
            return this;
        }

        /**
         * Creates the treatment from the family through ShapeFactory, then sets the size, so the
         * passed size replaces any size the treatment carried.
         */
        public Builder setTopRightCorner(int cornerFamily, CornerSize cornerSize) {
            return setTopRightCorner(ShapeFactory.createCornerTreatment(cornerFamily))
                    .setTopRightCornerSize(cornerSize);
        }

        /**
         * Also sets the corner size when the treatment carries one: a rounded treatment with
         * radius 12 sets an absolute size of 12.
         */
        public Builder setTopRightCorner(CornerTreatment topRightCorner) {
            this.topRightCorner = topRightCorner;
            float cornerSize = getSizeValue(topRightCorner);
            if (cornerSize != -1) {
                setTopRightCornerSize(cornerSize);
            }
            return this;
        }

        public Builder setTopRightCornerSize(float topRightCornerSize) {
            this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
            return this;
        }

        public Builder setTopRightCornerSize(CornerSize topRightCornerSize) {
            this.topRightCornerSize = topRightCornerSize;
            return this;
        }

        /**
         * Each call makes a new model from the builder's current references, so one builder can
         * produce several models.
         */
        public ShapeAppearanceModel build() {
            return new ShapeAppearanceModel(this);
        }

        /**
         * Each corner gets its own AbsoluteCornerSize holding the same value.
         */
        public Builder setAllCornerSizes(float cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize);
        }

        /**
         * All four corners share the one CornerSize instance passed in.
         */
        public Builder setAllCornerSizes(CornerSize cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize);
        }

        /**
         * Same pattern for the bottom-left corner: treatment first, then the given size wins.
         */
        public Builder setBottomLeftCorner(int cornerFamily, CornerSize cornerSize) {
            return setBottomLeftCorner(ShapeFactory.createCornerTreatment(cornerFamily))
                    .setBottomLeftCornerSize(cornerSize);
        }

        /**
         * A treatment that carries a radius or size also overwrites bottomLeftCornerSize.
         */
        public Builder setBottomLeftCorner(CornerTreatment bottomLeftCorner) {
            this.bottomLeftCorner = bottomLeftCorner;
            float cornerSize = getSizeValue(bottomLeftCorner);
            if (cornerSize != -1) {
                setBottomLeftCornerSize(cornerSize);
            }
            return this;
        }

        public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
            this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
            return this;
        }

        public Builder setBottomLeftCornerSize(CornerSize bottomLeftCornerSize) {
            this.bottomLeftCornerSize = bottomLeftCornerSize;
            return this;
        }

        /**
         * Treatment from the family first, given size second, so the given size wins.
         */
        public Builder setBottomRightCorner(int cornerFamily, CornerSize cornerSize) {
            return setBottomRightCorner(ShapeFactory.createCornerTreatment(cornerFamily))
                    .setBottomRightCornerSize(cornerSize);
        }

        public Builder setBottomRightCorner(CornerTreatment bottomRightCorner) {
            this.bottomRightCorner = bottomRightCorner;
            float cornerSize = getSizeValue(bottomRightCorner);
            if (cornerSize != -1) {
                setBottomRightCornerSize(cornerSize);
            }
            return this;
        }

        public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
            this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
            return this;
        }

        public Builder setBottomRightCornerSize(CornerSize bottomRightCornerSize) {
            this.bottomRightCornerSize = bottomRightCornerSize;
            return this;
        }

        /**
         * Used by builderFromStyleResource for the top-left corner; the given size replaces one
         * taken from the treatment.
         */
        public Builder setTopLeftCorner(int cornerFamily, CornerSize cornerSize) {
            return setTopLeftCorner(ShapeFactory.createCornerTreatment(cornerFamily))
                    .setTopLeftCornerSize(cornerSize);
        }

        /**
         * Replaces topLeftCornerSize only when getSizeValue returns something other than -1.
         */
        public Builder setTopLeftCorner(CornerTreatment topLeftCorner) {
            this.topLeftCorner = topLeftCorner;
            float cornerSize = getSizeValue(topLeftCorner);
            if (cornerSize != -1) {
                setTopLeftCornerSize(cornerSize);
            }
            return this;
        }
    }
}
