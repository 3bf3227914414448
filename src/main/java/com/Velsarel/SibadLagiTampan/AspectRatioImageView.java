/*
 * Sizes an ImageView so that its content box follows the drawable's intrinsic aspect ratio. The
 * constructor reads the fit bits, an optional ancestor id and two ratios from XML attributes once.
 * onMeasure then works out the space left after padding, may shrink it to a fraction of the named
 * ancestor's size, and hands exact specs derived from the drawable to ImageView's own measuring.
 * With no drawable, an unusable intrinsic size or no fit bit set, the incoming specs pass through
 * unchanged.
 */
package com.Velsarel.SibadLagiTampan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int relativeToId;
    /**
     * Fraction of the ancestor's width allowed; the ancestor cap runs only when relativeToId is
     * set and either ratio differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, 
            int defaultStyle) {
        super(context, attrs, defaultStyle);
        // Attributes missing from XML fall back to the defaults passed below: fit 0, so nothing is
        // matched, and both ratios 1.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, 
                R.styleable.AspectRatioImageView, defaultStyle, 0);
        // fit is a bit set: 1 matches width, 2 matches height, and both together fit the
        // drawable inside the available box.
        matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means no ancestor is given, and the ancestor cap below is skipped.
        relativeToId = typedArray.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Every attribute is read before this line, because the TypedArray must not be used after
        // recycle.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int paddingLR = getPaddingLeft() + getPaddingRight();
        int paddingTB = getPaddingTop() + getPaddingBottom();
        
        // Limits exclude padding here, and padding is added back when the exact specs are built.
        double maxWidth = MeasureSpec.getSize(widthSpec) - paddingLR;
        double maxHeight = MeasureSpec.getSize(heightSpec) - paddingTB;

        // Limit the size by the scaled size of the ancestor view with the given id
        if (relativeToId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent viewParent = getParent();
            // Walks up the ancestors until an id matches; reaching a parent that is not a View
            // ends the loop with no cap.
            while (viewParent instanceof View) {
                View relativeTo = (View) viewParent;
                if (relativeTo.getId()==relativeToId) {
                    ViewGroup.LayoutParams layoutParams = relativeTo.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width is used when positive; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured width.
                        // Example: layout width 600, widthRatio 0.5 and 20 px of horizontal
                        // padding give a cap of 280.
                        double maxRelWidth = (layoutParams.width > 0) ? 
                                layoutParams.width : relativeTo.getMeasuredWidth();
                        maxRelWidth *= widthRatio;
                        maxRelWidth -= paddingLR;
                        double maxRelHeight = (layoutParams.height > 0) ? 
                                layoutParams.height : relativeTo.getMeasuredHeight();
                        maxRelHeight *= heightRatio;
                        maxRelHeight -= paddingTB;
                        // A non-positive cap is ignored, and a cap can only lower the limit, never
                        // raise it.
                        if (maxRelWidth > 0 && maxWidth > maxRelWidth) {
                            maxWidth = maxRelWidth;
                        }
                        if (maxRelHeight > 0 && maxHeight > maxRelHeight) {
                            maxHeight = maxRelHeight;
                        }
                    }
                    break;
                }
                viewParent = relativeTo.getParent();
            }   
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Scaling by the smaller factor makes the drawable fit both limits. Example:
                    // 300x200 available and a 100x50 drawable give a width factor of 3 and a
                    // height factor of 4, so the factor is 3 and the content is 300x150 before
                    // padding.
                    double widthFactor = Math.abs(maxWidth / drawableWidth);
                    double heightFactor = Math.abs(maxHeight / drawableHeight);
                    double factor = Math.min(widthFactor, heightFactor);
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    int width = paddingLR + ((int) (drawableWidth * factor + 0.5));
                    int height = paddingTB + ((int) (drawableHeight * factor + 0.5));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }                
            } else if (matchWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // Height follows from the width limit, and the width spec itself is passed on
                    // unchanged. Example: maxWidth 400 and a 200x100 drawable give a height of 200
                    // plus vertical padding.
                    double height = maxWidth * drawable.getIntrinsicHeight() / drawableWidth;
                    super.onMeasure(widthSpec,
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingTB, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (matchHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Mirror of the width case: width follows from the height limit, and
                    // heightSpec passes through as given.
                    double width = maxHeight * drawable.getIntrinsicWidth() / drawableHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingLR, MeasureSpec.EXACTLY),
                            heightSpec);
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else {
                super.onMeasure(widthSpec, heightSpec);                
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
        
    }

}
