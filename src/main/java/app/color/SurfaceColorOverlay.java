package app.color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import colorutil.ThemeColors;

import materialres.ThemeAttrs;

import resolve.AttrResolver;

/**
 * Composites an elevation-dependent overlay onto surface colors.
 */
public class SurfaceColorOverlay {

    /**
     * Math.round(255 * 0.02) = Math.round(5.1) = 5, the alpha given to the accent tint.
     */
    private static final int DEFAULT_ALPHA_STEP = (int) Math.round(255 * 0.02);
    private final boolean enabled;
    private final int overlayColor;
    private final int elevationColor;
    private final int surfaceColor;
    private final float displayDensity;

    public SurfaceColorOverlay(Context context) {
        this(
                AttrResolver.resolveBoolean(context, ThemeAttrs.elevationOverlayEnabled, false),
                ThemeColors.getColor(context, ThemeAttrs.elevationOverlayColor, 0),
                ThemeColors.getColor(context, ThemeAttrs.elevationOverlayAccentColor, 0),
                ThemeColors.getColor(context, ThemeAttrs.colorSurface, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public SurfaceColorOverlay(boolean enabled, int overlayColor, int elevationColor, int surfaceColor, float displayDensity) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.elevationColor = elevationColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }

    private boolean isSurfaceColor(int colorSurface2) {
        // The candidate's alpha is forced to 255 before comparing, so a translucent copy of the
        // surface color still counts as surface.
        return ColorUtils.setAlphaComponent(colorSurface2, 255) == surfaceColor;
    }

    public float calculateOverlayAlpha(float elevation) {

        // A density or elevation of zero or less gives no overlay, which also avoids dividing by a
        // zero density.
        if (displayDensity <= 0 || elevation <= 0) return 0.0f;

        float dp = elevation / displayDensity;
        // Elevation is converted to dp first. Example: 8 px at density 2 is 4 dp, and 4.5 * ln(5)
        // + 2 = 9.24, giving 0.0924. The result is capped at 1.
        float opacity = (4.5f * ((float) Math.log1p(dp)) + 2) / 100.0f;
        return Math.min(opacity, 1.0f);
    }

    public int compositeColor(int surfaceColor, float surfaceElevation) {
        float overlayAlpha = calculateOverlayAlpha(surfaceElevation);
        int alpha = Color.alpha(surfaceColor);
        // The overlay is layered onto an opaque copy, and the caller's original alpha is put back
        // on return.
        int compositeColor = ThemeColors.layer(ColorUtils.setAlphaComponent(surfaceColor, 255), overlayColor, overlayAlpha);
        // The accent is added only when some overlay applies and an accent color is set.
        if (overlayAlpha > 0 && elevationColor != 0)
            compositeColor = ThemeColors.composite(compositeColor, ColorUtils.setAlphaComponent(elevationColor, DEFAULT_ALPHA_STEP));

        return ColorUtils.setAlphaComponent(compositeColor, (alpha));
    }

    public int compositeIfSurface(int color, float surfaceElevation) {
        return (enabled && isSurfaceColor(color)) ? compositeColor(color, surfaceElevation) : color;
    }

    public int compositeSurface(float surfaceElevation) {
        return compositeIfSurface(surfaceColor, surfaceElevation);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
