/*
 * Checkbox that reads a button tint and a useMaterialThemeColors flag through the Material theme
 * overlay. When the flag is set and no tint exists at attach time, it builds a cached four-state
 * tint from colorControlActivated, colorOnSurface and colorSurface. setUseMaterialThemeColors
 * applies or clears that tint.
 */
package ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {

    private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

    /**
     * Order matches the defaultColors indexes: enabled checked, enabled unchecked, disabled
     * checked, disabled unchecked; a negated attr means the state is absent.
     */
    private static final int[][] COLOR_STATES = new int[][]{
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };
    private ColorStateList defaultTintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before super, so getContext below returns the overlaid theme.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);

        Context themedContext = getContext();

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, DEF_STYLE_RES);

        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, a, R.styleable.MaterialCheckBox_buttonTint));
        }

        // Only stored here; the theme tint is applied in onAttachedToWindow.
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and reused, so later theme changes do not rebuild it.
        if (defaultTintList == null) {
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int onSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

            int[] defaultColors = new int[COLOR_STATES.length];

            // layer draws the second color over colorSurface at the given alpha: full accent for
            // enabled checked, 54% onSurface for enabled unchecked, 38% for both disabled states.
            defaultColors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1.0F);
            defaultColors[1] = MaterialColors.layer(colorSurface, onSurface, 0.54F);
            defaultColors[2] = MaterialColors.layer(colorSurface, onSurface, 0.38F);
            defaultColors[3] = MaterialColors.layer(colorSurface, onSurface, 0.38F);

            defaultTintList = new ColorStateList(COLOR_STATES, defaultColors);
        }
        return defaultTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An existing tint, e.g. from buttonTint in XML, takes priority over the theme colors.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Passing false clears any tint, including one set from buttonTint.
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

}
