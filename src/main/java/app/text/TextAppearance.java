/*
 * Holds text styling read once from a text appearance style resource and applies it to a
 * TextPaint. The constructor copies size, color, style, font family, shadow and letter spacing
 * into fields, while the typeface is resolved lazily. updateTypeface builds a fallback from the
 * family name or typeface index. loadTypeface loads the font resource on the calling thread, and
 * fetchFont does the same or starts an asynchronous load that reports through a
 * TextAppearanceFontCallback. These share typeface and fontResolved, which stop repeated loading
 * once a result or failure is known.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

import com.google.android.material.R;
import com.google.android.material.resources.TextAppearanceConfig;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class TextAppearance {
    private static final String TAG = "TextAppearance";

    /**
     * Set once a resource font load has finished or failed, or when there is no font resource;
     * after that, loads return the cached typeface.
     */
    private boolean fontResolved = false;
    public final int textStyle;
    public final int typefaceStyleIndex;
    /**
     * Zero when the family attribute is not a resource reference, such as a plain family name;
     * that family is then used only through Typeface.create by name.
     */
    private final int fontId;

    public final String fontFamily;
    public final float letterSpacing;
    public final boolean hasLetterSpacing;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    private Typeface typeface;
    private ColorStateList textColor;
    private float textSize;

    public TextAppearance(Context context, int id) {
        final TypedArray a =
                context.obtainStyledAttributes(id, R.styleable.TextAppearance);
        setTextSize(a.getDimension(R.styleable.TextAppearance_android_textSize, 0F));
        setTextColor(TextAppearanceResolver.resolveColorStateList(context, a, R.styleable.TextAppearance_android_textColor));
        TextAppearanceResolver.resolveColorStateList(context, a, R.styleable.TextAppearance_android_textColorHint);
        TextAppearanceResolver.resolveColorStateList(context, a, R.styleable.TextAppearance_android_textColorLink);
        this.textStyle = a.getInt(R.styleable.TextAppearance_android_textStyle, 0);
        // Defaults to 1, which updateTypeface maps to sans serif.
        this.typefaceStyleIndex = a.getInt(R.styleable.TextAppearance_android_typeface, 1);

        // The fontFamily attribute takes precedence, and android:fontFamily is used only when it
        // is absent.
        final int fontFamilyIndex = TextAppearanceResolver.resolveAttributeIndex(a, R.styleable.TextAppearance_fontFamily, R.styleable.TextAppearance_android_fontFamily);
        fontId = a.getResourceId(fontFamilyIndex, 0);
        fontFamily = a.getString(fontFamilyIndex);

        a.getBoolean(R.styleable.TextAppearance_textAllCaps, false);

        shadowColor = TextAppearanceResolver.resolveColorStateList(context, a, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = a.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
        shadowDy = a.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
        shadowRadius = a.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);
        // The array is recycled before the second obtainStyledAttributes call and must not be read
        // after this.
        a.recycle();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedArray a2 =
                    context.obtainStyledAttributes(id, R.styleable.MaterialTextAppearance);
            // hasLetterSpacing separates an explicit spacing, including 0, from no spacing, so
            // applyFontToPaint leaves the paint's spacing alone when it is unset.
            hasLetterSpacing = a2.hasValue(R.styleable.MaterialTextAppearance_android_letterSpacing);
            letterSpacing = a2.getFloat(R.styleable.MaterialTextAppearance_android_letterSpacing, 0);
            a2.recycle();
        } else {
            hasLetterSpacing = false;
            letterSpacing = 0;
        }
    }

    /**
     * Fills only a null typeface, first by family name and style and then by the index mapping.
     * For example, no family, index 2 and textStyle BOLD give Typeface.create(SERIF, BOLD).
     */
    private void updateTypeface() {
        if (typeface == null && fontFamily != null) {
            typeface = Typeface.create(this.fontFamily, this.textStyle);
        }
        if (typeface == null) {
            switch (typefaceStyleIndex) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                case 0:
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            typeface = Typeface.create(typeface, this.textStyle);
        }
    }

    /**
     * Loading on the calling thread is allowed when TextAppearanceConfig forces it or when the
     * font resource is already cached; with fontId 0, only the forced case passes.
     */
    private boolean canLoadFont(Context context) {
        if (TextAppearanceConfig.shouldLoadFontSynchronously()) {
            return true;
        }
        Typeface typeface =
                fontId != 0 ? ResourcesCompat.getCachedFont(context, fontId) : null;
        return typeface != null;
    }

    public Typeface getTypeface() {
        updateTypeface();
        return typeface;
    }

    /**
     * Loads the resource font on the calling thread and applies textStyle. A restricted context
     * skips loading; not-found and unsupported errors are ignored, and other errors are logged.
     * updateTypeface then supplies the fallback. Either way the font counts as resolved, so later
     * calls return the same typeface.
     */
    public Typeface loadTypeface(Context context) {
        if (fontResolved) {
            return typeface;
        }
        if (!context.isRestricted()) {
            try {
                typeface = ResourcesCompat.getFont(context, fontId);
                if (typeface != null) {
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException
                    | Resources.NotFoundException e) {
            } catch (Exception e) {
                Log.d(TAG, "Error loading font " + fontFamily, e);
            }
        }
        updateTypeface();
        fontResolved = true;
        return typeface;
    }

    public void applyTextAppearance(
            Context context, final TextPaint textPaint, final TextAppearanceFontCallback callback) {
        // The fallback is applied at once so the paint is usable while the real font loads; the
        // wrapper below re-applies the font when it arrives, then forwards it to callback.
        Typeface typeface = getTypeface();
        applyFontToPaint(textPaint, typeface);

        fetchFont(
                context,
                new TextAppearanceFontCallback() {
                    @Override
                    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
                        applyFontToPaint(textPaint, typeface);
                        callback.onFontRetrieved(typeface, fontResolvedSynchronously);
                    }

                    @Override
                    public void onFontRetrievalFailed(int reason) {
                        callback.onFontRetrievalFailed(reason);
                    }
                });
    }

    /**
     * Reports synchronously with true when the font is already resolved or there is no font
     * resource; otherwise it requests the font asynchronously and reports false on success.
     */
    public void fetchFont(Context context, final TextAppearanceFontCallback callback) {
        if (canLoadFont(context)) {
            loadTypeface(context);
        } else {
            updateTypeface();
        }
        if (fontId == 0) {
            // Without a resource id there is nothing to fetch, so the typeface from updateTypeface
            // is final.
            fontResolved = true;
        }
        if (fontResolved) {
            callback.onFontRetrieved(typeface, true);
            return;
        }
        try {
            ResourcesCompat.getFont(
                    context,
                    fontId,
                    new ResourcesCompat.FontCallback() {
                        @Override
                        public void onFontRetrievalFailed(int reason) {
                            // A failure also marks the font resolved, so later calls report the
                            // current typeface instead of retrying.
                            fontResolved = true;
                            callback.onFontRetrievalFailed(reason);
                        }

                        @Override
                        public void onFontRetrieved(Typeface typeface) {
                            TextAppearance.this.typeface =
                                    Typeface.create(typeface, textStyle);
                            fontResolved = true;
                            callback.onFontRetrieved(TextAppearance.this.typeface, false);
                        }
                    },
                    null);
        } catch (Resources.NotFoundException e) {
            fontResolved = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
        } catch (Exception e) {
            Log.d(TAG, "Error loading font " + fontFamily, e);
            fontResolved = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
    }

    public ColorStateList getTextColor() {
        return textColor;
    }


    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(ColorStateList textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * The color comes from textColor for the paint's drawable state, or black when there is none;
     * the shadow is transparent when no shadow color is set.
     */
    public void updateDrawState(Context context, TextPaint drawState, TextAppearanceFontCallback callback) {
        updateTextPaint(context, drawState, callback);
        if (textColor != null) {
            int color =
                    textColor.getColorForState(drawState.drawableState, textColor.getDefaultColor());
            drawState.setColor(color);
        } else {
            drawState.setColor(Color.BLACK);
        }
        drawState.setShadowLayer(
                shadowRadius,
                shadowDx,
                shadowDy,
                shadowColor != null
                        ? shadowColor.getColorForState(
                        drawState.drawableState, shadowColor.getDefaultColor())
                        : Color.TRANSPARENT);
    }

    /**
     * Uses the synchronous path when canLoadFont allows it; otherwise the paint gets the fallback
     * now and the real font later through callback.
     */
    public void updateTextPaint(Context context, TextPaint textPaint, TextAppearanceFontCallback callback) {
        if (canLoadFont(context)) {
            Typeface typeface = loadTypeface(context);
            applyFontToPaint(textPaint, typeface);
        } else {
            applyTextAppearance(context, textPaint, callback);
        }
    }

    public void applyFontToPaint(TextPaint textPaint, Typeface typeface) {
        textPaint.setTypeface(typeface);

        // Simulate the requested styles that the typeface itself does not provide.
        int fakeStyle = textStyle & ~typeface.getStyle();
        // For example, textStyle BOLD_ITALIC over a bold typeface leaves only ITALIC, so bold is
        // not faked and the text is skewed by -0.25.
        textPaint.setFakeBoldText((fakeStyle & Typeface.BOLD) != 0);
        textPaint.setTextSkewX((fakeStyle & Typeface.ITALIC) != 0 ? -0.25f : 0);

        textPaint.setTextSize(textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasLetterSpacing) {
            textPaint.setLetterSpacing(letterSpacing);
        }
    }
}
