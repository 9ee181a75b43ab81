package com.zallalio.qa;

public final class R$styleable {
    /**
     * Array order fixes each attribute's index, e.g. corner_radius is RoundCorner's index 0.
     */
    public static final int[] RadioPreference = {R.attr.default_selected};
    public static final int[] RoundCorner = {R.attr.corner_radius, R.attr.is_circle, R.attr.stoke_color, R.attr.stoke_radius, R.attr.stoke_width};
}
