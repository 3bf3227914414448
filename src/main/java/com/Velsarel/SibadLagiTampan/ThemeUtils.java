/*
 * Every lookup goes through the context's current theme. Colours are read through a one-attribute
 * TypedArray that is recycled after use. getThemedContext wraps a context in another theme, for
 * later lookups or inflation.
 */
package com.Velsarel.SibadLagiTampan;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up colours and styles in a screen's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The colour an attribute of the theme holds. */
    public static int getAttrColor(Context context, int attr)
    {
        // Gives 0, a fully transparent colour, when the theme lacks the attribute.
        return getColor(context, attr, 0);
    }

    /** The resource an attribute of the theme names, or 0 when it names none. */
    public static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so references in the attribute's entry are not followed. The
        // result is 0 when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context)
    {
        // Gives 0 when the theme defines no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback)
    {
        // Returns fallback when the theme has no secondary text colour.
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // TypedArrays are pooled and must be recycled, so the colour is copied out before
        // recycling.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
