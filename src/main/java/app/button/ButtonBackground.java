package app.button;

import a0.b_2;

import a3.y_2;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;
import com.brariro.ezmobileandroid.R;

import g0.x_2;

import w1.a_2;
import y1.f_2;
import y1.i_2;
import y1.l_2;

/**
 * Builds and updates the layered ripple background of a MaterialButton.
 */
public final class ButtonBackground {
    public i_2 shapeAppearance;

    public int insetLeft;

    public int insetTop;

    public int insetRight;

    public int insetBottom;

    public int strokeWidth;

    public ColorStateList strokeColor;

    public ColorStateList backgroundTint;

    public PorterDuff.Mode iconTintMode;

    public ColorStateList rippleColor;

    public boolean useSurfaceColor = false;

    public boolean initialized = false;

    public boolean toggled = false;

    public boolean isDirty;

    public int shadowElevation;

    public RippleDrawable rippleDrawable;

    public f_2 rippleMask;

    public final MaterialButton button;

    public int unusedSize;

    public ButtonBackground(MaterialButton button, i_2 shapeAppearance) {
        this.button = button;
        this.shapeAppearance = shapeAppearance;
    }

    /**
     * The model is stored first so a later updateBackground uses it; existing layers are updated
     * in place and are null before the first build.
     */
    public final void setShapeAppearance(i_2 shapeAppearance) {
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
     * Top and bottom padding shift by the inset change so the content keeps its place. Example:
     * padding 10, old inset 4, new 6 gives 12. The first and third values go back unchanged.
     */
    public final void updateInsets(int topInset, int bottomInset) {
        int bottomPaddingTop = x_2.e_2.f(button);
        int topPaddingTop = button.getPaddingTop();
        int bottomPaddingBottom = x_2.e_2.e(button);
        int topPaddingBottom = button.getPaddingBottom();
        int oldTopInset = insetTop;
        int oldBottomInset = insetBottom;
        insetBottom = bottomInset;
        insetTop = topInset;
        // Insets are assigned above so a rebuild here picks them up; once initialized, no rebuild
        // happens.
        if (!initialized) {
            updateBackground();
        }
        x_2.e_2.k(button, bottomPaddingTop, topPaddingTop + topInset - oldTopInset, bottomPaddingBottom, topPaddingBottom + bottomInset - oldBottomInset);
    }

    public final void updateBackground() {
        f_2 buttonBackground = new f_2(shapeAppearance);
        buttonBackground.m(button.getContext());
        b_2.h(buttonBackground, backgroundTint);
        if (iconTintMode != null) {
            b_2.i(buttonBackground, iconTintMode);
        }
        buttonBackground.r(strokeWidth, strokeColor);
        f_2 shapeBackground = new f_2(shapeAppearance);
        shapeBackground.setTint(0);
        shapeBackground.q(strokeWidth, useSurfaceColor ? y_2.i(button, R.attr.colorSurface) : 0);

        // The mask uses the same shape, so the ripple stays inside the button outline.
        rippleMask = new f_2(shapeAppearance);

        b_2.g(rippleMask, -1);
        ColorStateList rippleColor = a_2.a(this.rippleColor);
        // Order matters: getShapeLayer reads index 0 as the transparent shape layer and index 1 as
        // the tinted, stroked layer.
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
        button.setInternalBackground(rippleDrawable);

        // Must run after rippleDrawable is assigned, since getShapeLayer reads it; before that it
        // returns null.
        f_2 shapeLayer = getShapeLayer(false);
        if (shapeLayer != null) {
            shapeLayer.n(shadowElevation);
        }
    }

    public final void updateTintColors() {
        f_2 surface = getShapeLayer(false);
        f_2 background = getShapeLayer(true);
        if (surface != null) {
            surface.r(strokeWidth, strokeColor);
            // The second layer is restroked only when the first exists, as both come from the same
            // build.
            if (background != null) {
                background.q(strokeWidth, useSurfaceColor ? y_2.i(button, R.attr.colorSurface) : 0);
            }
        }
    }

    /**
     * true returns layer 0, false returns layer 1 of the inset layer list; null before
     * updateBackground has run.
     */
    public final f_2 getShapeLayer(boolean background) {
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 0) {
            return (f_2)
                    ((LayerDrawable) ((InsetDrawable) rippleDrawable.getDrawable(0)).getDrawable()).getDrawable(!background ? 1 : 0);
        }
        return null;
    }

    /**
     * Returns ripple layer 2 when there are three, else layer 1, which updateBackground fills with
     * rippleMask.
     */
    public final l_2 getForegroundLayer() {
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 1) {
            return (l_2)
                    (rippleDrawable.getNumberOfLayers() > 2
                            ? rippleDrawable.getDrawable(2)
                            : rippleDrawable.getDrawable(1));
        }

        return null;
    }
}
