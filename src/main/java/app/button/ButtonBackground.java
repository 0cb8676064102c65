/*
 * Builds and updates a MaterialButton's background: a RippleDrawable whose content is an
 * InsetDrawable around a two-layer LayerDrawable, with a white shape as the ripple mask. The
 * bottom layer draws only a surface-colored or transparent stroke, and the top layer holds the
 * tint and the real stroke. updateBackground creates all of these from the current fields and
 * installs them. setShapeAppearance, updateStroke and the layer getters reach the existing layers
 * through rippleDrawable, so they change nothing until updateBackground has run. updateInsets
 * moves the button's padding by the change in insets.
 */
package app.button;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;
import com.brariro.ezmobileandroid.R;

public final class ButtonBackground {
    public ShapeAppearanceModel shapeAppearance;

    public int insetLeft;

    public int insetTop;

    public int insetRight;

    public int insetBottom;

    public int strokeWidth;

    public ColorStateList strokeColor;

    public ColorStateList backgroundTint;

    public PorterDuff.Mode backgroundTintMode;

    public ColorStateList rippleColor;

    /**
     * When true, the bottom layer's stroke uses the theme's colorSurface instead of transparent.
     */
    public boolean useSurfaceColor = false;

    /**
     * While false, updateInsets rebuilds the whole background so the new insets reach the
     * InsetDrawable.
     */
    public boolean initialized = false;

    public boolean toggled = false;

    public boolean isDirty;

    public int shadowElevation;

    public RippleDrawable rippleDrawable;

    public MaterialShapeDrawable rippleMask;

    public final MaterialButton button;

    public int unusedSize;

    public ButtonBackground(MaterialButton button, ShapeAppearanceModel shapeAppearance) {
        this.button = button;
        this.shapeAppearance = shapeAppearance;
    }

    /**
     * The model is stored first so a later updateBackground uses it, then pushed to any layers
     * that already exist.
     */
    public final void setShapeAppearance(ShapeAppearanceModel shapeAppearance) {
        this.shapeAppearance = shapeAppearance;
        if (getShapeLayer(false) != null) {
            getShapeLayer(false).setShapeAppearanceModel(shapeAppearance);
        }
        if (getShapeLayer(true) != null) {
            getShapeLayer(true).setShapeAppearanceModel(shapeAppearance);
        }
        if (getForegroundLayer() != null) {
            getForegroundLayer().setShapeAppearanceModel(shapeAppearance);
        }
    }

    /**
     * Padding and old insets are read before the fields change; with top padding 10, old top inset
     * 4 and new top inset 6, the new top padding is 10 + 6 - 4 = 12.
     */
    public final void updateInsets(int topInset, int bottomInset) {
        int paddingStart = ViewCompat.getPaddingStart(button);
        int paddingTop = button.getPaddingTop();
        int paddingEnd = ViewCompat.getPaddingEnd(button);
        int paddingBottom = button.getPaddingBottom();
        int oldTopInset = insetTop;
        int oldBottomInset = insetBottom;
        insetBottom = bottomInset;
        insetTop = topInset;
        if (!initialized) {
            // An InsetDrawable takes its insets when constructed, so a rebuild is needed for new
            // values to show.
            updateBackground();
        }
        ViewCompat.setPaddingRelative(button, paddingStart, paddingTop + topInset - oldTopInset, paddingEnd, paddingBottom + bottomInset - oldBottomInset);
    }

    public final void updateBackground() {
        MaterialShapeDrawable buttonBackground = new MaterialShapeDrawable(shapeAppearance);
        buttonBackground.initializeElevationOverlay(button.getContext());
        DrawableCompat.setTintList(buttonBackground, backgroundTint);
        if (backgroundTintMode != null) {
            DrawableCompat.setTintMode(buttonBackground, backgroundTintMode);
        }
        buttonBackground.setStroke(strokeWidth, strokeColor);
        MaterialShapeDrawable shapeBackground = new MaterialShapeDrawable(shapeAppearance);
        shapeBackground.setTint(Color.TRANSPARENT);
        // The bottom layer is filled transparent, so only its stroke can show, and only when
        // useSurfaceColor is set.
        shapeBackground.setStroke(strokeWidth, useSurfaceColor ? MaterialColors.getColor(button, R.attr.colorSurface) : Color.TRANSPARENT);

        // Kept in a field and built from the same shape model so the ripple is clipped to the
        // button's outline; the mask's opaque white means every pixel inside the shape can show
        // the ripple.
        rippleMask = new MaterialShapeDrawable(shapeAppearance);

        DrawableCompat.setTint(rippleMask, Color.WHITE);
        // Passes the ripple color through Material's RippleUtils before the RippleDrawable is
        // built.
        ColorStateList rippleColor = RippleUtils.sanitizeRippleDrawableColor(this.rippleColor);
        // Order matters: getShapeLayer reads index 0 as the surface layer and index 1 as the
        // tinted button shape.
        Drawable[] layers =
                new Drawable[]{
                        shapeBackground,
                        buttonBackground,
                };
        LayerDrawable rippleDrawableContent = new LayerDrawable(layers);
        InsetDrawable drawableInset =
                new InsetDrawable(rippleDrawableContent, insetLeft, insetTop, insetRight, insetBottom);
        rippleDrawable =
                new RippleDrawable(rippleColor, drawableInset, rippleMask);
        button.setBackground(rippleDrawable);

        // This is the buttonBackground layer just built, reached through the new ripple; elevation
        // is applied after installation.
        MaterialShapeDrawable shapeLayer = getShapeLayer(false);
        if (shapeLayer != null) {
            shapeLayer.setElevation(shadowElevation);
        }
    }

    /**
     * The surface layer is updated only if the stroked layer exists; both come from the same
     * updateBackground call.
     */
    public final void updateStroke() {
        MaterialShapeDrawable strokedLayer = getShapeLayer(false);
        MaterialShapeDrawable surfaceLayer = getShapeLayer(true);
        if (strokedLayer != null) {
            strokedLayer.setStroke(strokeWidth, strokeColor);
            if (surfaceLayer != null) {
                surfaceLayer.setStroke(strokeWidth, useSurfaceColor ? MaterialColors.getColor(button, R.attr.colorSurface) : Color.TRANSPARENT);
            }
        }
    }

    /**
     * Walks rippleDrawable's layer 0 to the InsetDrawable, its LayerDrawable, and then index 0 for
     * the surface layer or 1 for the button shape; returns null until updateBackground has created
     * the ripple.
     */
    public final MaterialShapeDrawable getShapeLayer(boolean surfaceLayer) {
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 0) {
            return (MaterialShapeDrawable)
                    ((LayerDrawable) ((InsetDrawable) rippleDrawable.getDrawable(0)).getDrawable()).getDrawable(surfaceLayer ? 0 : 1);
        }
        return null;
    }

    /**
     * Returns layer 2 when the ripple has three or more layers and layer 1 when it has exactly
     * two; with only the content and the mask from updateBackground, layer 1 is the mask, which is
     * Shapeable.
     */
    public final Shapeable getForegroundLayer() {
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 1) {
            return (Shapeable)
                    (rippleDrawable.getNumberOfLayers() > 2
                            ? rippleDrawable.getDrawable(2)
                            : rippleDrawable.getDrawable(1));
        }

        return null;
    }
}
