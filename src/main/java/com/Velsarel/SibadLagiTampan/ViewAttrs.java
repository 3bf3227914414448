package com.Velsarel.SibadLagiTampan;

/**
 * The attribute sets of the app's own views.
 */
final class ViewAttrs
{
    static final class Styleables
    {
        /** fit (flags), heightRatio, relativeTo, widthRatio: the indices AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
