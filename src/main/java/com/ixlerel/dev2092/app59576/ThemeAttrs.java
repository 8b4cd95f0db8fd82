package com.ixlerel.dev2092.app59576;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resources from the theme, and derives the player controls' colours.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The colour a theme attribute holds, or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // The fallback 0 is fully transparent black, returned when the attribute is unset or
            // is not a colour.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource a theme attribute points at, or 0 when none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference comes back as its resource id instead of being
        // followed. A literal value yields 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The primary text colour of a theme style, e.g. the toolbar theme. */
    public static int getTextColorPrimary(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.textColorPrimary});
        try {
            // Falls back to opaque white when the style sets no textColorPrimary.
            return values.getColor(0, 0xffffffff);
        } finally {
            values.recycle();
        }
    }

    /** The controls' colour for a text colour: the same colour, slightly see-through. */
    public static int defaultColorOf(int textColor) {
        // Keeps the RGB and sets the alpha to 0xdf (223 of 255, about 87 %): 0xff202020 gives
        // 0xdf202020.
        return textColor & 0x00ffffff | 0xdf000000;
    }

    /** The colour of an indicator that is off: the text colour, faint. */
    public static int tintedColor(int textColor, int controlColor) {
        // The alpha becomes a third of the control colour's; >>> keeps the top byte from being
        // sign-extended. With 0xdf the result is 0x4a (223 / 3 = 74).
        return textColor & 0x00ffffff | (controlColor >>> 24) / 3 << 24;
    }
}
